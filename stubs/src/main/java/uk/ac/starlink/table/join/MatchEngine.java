// Replaces MatchEngine of STIL's cross-match package uk.ac.starlink.table.join, which the served
// STIL jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

/**
 * Decides which rows match. Rows that may match share at least one bin.
 */
public interface MatchEngine {

    /**
     * @param tuple the values of one row that the engine reads
     * @return keys of the bins the row goes into
     */
    Object[] getBins(Object[] tuple);

    /**
     * @return a score, smaller for a better match, or a negative value when the rows don't match
     */
    double matchScore(Object[] tuple1, Object[] tuple2);
}
