// Replaces RowRef of STIL's cross-match package uk.ac.starlink.table.join, which the served STIL
// jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

/**
 * A row of one of the tables given to a RowMatcher.
 */
public class RowRef {
    private final long rowIndex;

    public RowRef(long rowIndex) {
        this.rowIndex = rowIndex;
    }

    public long getRowIndex() {
        return rowIndex;
    }
}
