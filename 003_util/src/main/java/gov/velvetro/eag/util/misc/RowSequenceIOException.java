/*
 * A RowSequence whose every method, close included, throws an IOException with no message, so any
 * code reading rows from it fails at its first call.
 */
package gov.velvetro.eag.util.misc;

import java.io.IOException;

import uk.ac.starlink.table.RowSequence;

public class RowSequenceIOException implements RowSequence {

    @Override
    public void close() throws IOException {
        throw new IOException();
    }

    @Override
    public Object getCell(int arg0) throws IOException {
        throw new IOException();
    }

    @Override
    public Object[] getRow() throws IOException {
        throw new IOException();
    }

    @Override
    public boolean next() throws IOException {
        throw new IOException();
    }

}
