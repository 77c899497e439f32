/*
 * Replaces hep.aida.ITree of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Holds the tuples made in it; commit writes them as XML to the tree's store file. */
public class ITree {

    private final File store;
    private final List<ITuple> tuples = new ArrayList<>();

    ITree(File store) {
        this.store = store;
    }

    void add(ITuple tuple) {
        tuples.add(tuple);
    }

    public void commit() throws IOException {
        if (store == null) {
            throw new IOException("this tree has no store file");
        }
        try (PrintWriter out = new PrintWriter(store, StandardCharsets.UTF_8)) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<aida>");
            for (ITuple t : tuples) {
                t.write(out);
            }
            out.println("</aida>");
        }
    }
}
