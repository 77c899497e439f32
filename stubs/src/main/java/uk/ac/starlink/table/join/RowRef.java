// Replaces RowRef of STIL's cross-match package uk.ac.starlink.table.join, which the served STIL
// jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

/**
 * A row of one of the tables given to a RowMatcher.
 */
public class RowRef {
    private final int tableIndex;
    private final long rowIndex;

    public RowRef(int tableIndex, long rowIndex) {
        this.tableIndex = tableIndex;
        this.rowIndex = rowIndex;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public long getRowIndex() {
        return rowIndex;
    }
}
