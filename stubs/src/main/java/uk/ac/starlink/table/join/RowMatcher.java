// Replaces RowMatcher of STIL's cross-match package uk.ac.starlink.table.join, which the served
// STIL jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import uk.ac.starlink.table.RowSequence;
import uk.ac.starlink.table.StarTable;

/**
 * Finds the rows of two tables that match by a MatchEngine; each row's values are the engine's
 * tuple.
 */
public class RowMatcher {
    private final MatchEngine engine;
    private final StarTable[] tables;

    public RowMatcher(MatchEngine engine, StarTable[] tables) {
        this.engine = engine;
        this.tables = tables;
    }

    /**
     * Compares each row of the second table with the rows of the first that share a bin with it.
     * @param bestOnly keep for each row only its best match: the pairs are taken best score first,
     * and a pair is left out when one of its rows is already taken
     * @return links of two rows, the first table's row first
     */
    public LinkSet findPairMatches(boolean bestOnly) throws IOException {
        ArrayList<Object[]> rows0 = new ArrayList<Object[]>();
        HashMap<Object, ArrayList<Integer>> bins = new HashMap<Object, ArrayList<Integer>>();
        RowSequence rs = tables[0].getRowSequence();
        while (rs.next()) {
            Object[] row = rs.getRow();
            for (Object bin : engine.getBins(row)) {
                bins.computeIfAbsent(bin, k -> new ArrayList<Integer>()).add(rows0.size());
            }
            rows0.add(row);
        }
        rs.close();

        ArrayList<RowLink> pairs = new ArrayList<RowLink>();
        rs = tables[1].getRowSequence();
        for (long i1 = 0; rs.next(); i1++) {
            Object[] row = rs.getRow();
            HashSet<Integer> seen = new HashSet<Integer>();
            for (Object bin : engine.getBins(row)) {
                for (int i0 : bins.getOrDefault(bin, new ArrayList<Integer>())) {
                    double score = seen.add(i0) ? engine.matchScore(rows0.get(i0), row) : -1;
                    if (score >= 0) {
                        pairs.add(new RowLink(new RowRef[] {new RowRef(i0), new RowRef(i1)}, score));
                    }
                }
            }
        }
        rs.close();

        LinkSet retval = new LinkSet();
        if (bestOnly) {
            Collections.sort(pairs, Comparator.comparingDouble(RowLink::getScore));
            HashSet<Long> taken0 = new HashSet<Long>();
            HashSet<Long> taken1 = new HashSet<Long>();
            for (RowLink link : pairs) {
                if (!taken0.contains(link.getRef(0).getRowIndex()) && !taken1.contains(link.getRef(1).getRowIndex())) {
                    taken0.add(link.getRef(0).getRowIndex());
                    taken1.add(link.getRef(1).getRowIndex());
                    retval.addLink(link);
                }
            }
        } else {
            for (RowLink link : pairs) {
                retval.addLink(link);
            }
        }
        return retval;
    }
}
