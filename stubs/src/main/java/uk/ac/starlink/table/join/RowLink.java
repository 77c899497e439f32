// Replaces RowLink of STIL's cross-match package uk.ac.starlink.table.join, which the served STIL
// jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

/**
 * Rows of different tables that match, in the order of their tables, with the match score.
 */
public class RowLink {
    private final RowRef[] refs;
    private final double score;

    public RowLink(RowRef[] refs, double score) {
        this.refs = refs;
        this.score = score;
    }

    public RowRef getRef(int i) {
        return refs[i];
    }

    public double getScore() {
        return score;
    }
}
