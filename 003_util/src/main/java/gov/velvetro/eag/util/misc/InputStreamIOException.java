/*
 * An InputStream whose read always throws an IOException, so any read through it fails on the
 * first byte.
 */
package gov.velvetro.eag.util.misc;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamIOException extends InputStream {

    @Override
    public int read() throws IOException {
        throw new IOException("IO is always exceptional");
    }

}
