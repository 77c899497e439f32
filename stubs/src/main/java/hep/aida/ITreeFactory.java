/*
 * Replaces hep.aida.ITreeFactory of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.io.File;
import java.io.IOException;

public class ITreeFactory {

    /** A tree in memory only. */
    public ITree create() {
        return new ITree(null);
    }

    /** A tree that commit writes to the file storeName; only a new, writable "xml" store. */
    public ITree create(String storeName, String storeType, boolean readOnly, boolean createNew)
            throws IOException {
        if (!"xml".equals(storeType) || readOnly || !createNew) {
            throw new IOException("only a new, writable xml store can be made: " + storeName);
        }
        return new ITree(new File(storeName));
    }
}
