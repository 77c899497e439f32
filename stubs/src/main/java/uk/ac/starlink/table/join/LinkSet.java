// Replaces LinkSet of STIL's cross-match package uk.ac.starlink.table.join, which the served STIL
// jar no longer holds. A small replacement written for this project.
package uk.ac.starlink.table.join;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The matches that a RowMatcher found.
 */
public class LinkSet implements Iterable<RowLink> {
    private final ArrayList<RowLink> links = new ArrayList<RowLink>();

    public void addLink(RowLink link) {
        links.add(link);
    }

    public Iterator<RowLink> iterator() {
        return links.iterator();
    }
}
