/*
 * Picks an SED from a fixed list, with each entry equally likely, using a SimRandomUniform stream,
 * and returns a clone of the pick. Every call to next draws from the stream whether or not a value
 * is wanted, so generators that skip entries stay in step with those that return them.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.ArrayList;

/**
 * An {@link SEDGenerator} which draws uniformly from a list of {@link SED}.
 */
public class SEDGeneratorUniform implements SEDGenerator {

    ArrayList<SED> seds;
    
    SimRandomUniform sru;
    
    public SEDGeneratorUniform(ArrayList<SED> seds, SimRandomUniform sru) {
        this.seds = seds;
        this.sru = sru;
    }

    /**
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#copy()
     */
    public SEDGenerator copy() {
        // The copy rebuilds the stream from the same seed index and replays as many draws as the
        // original has made, so both make the same next choice; the new list holds the same SED
        // objects.
        final SimRandomUniform sruCopy = new SimRandomUniform(sru.getIseedIndex());
        for (int i = 0; i < sru.getIgenerated(); i++) {
            sruCopy.next();
        }
        final ArrayList<SED> clone = new ArrayList<SED>();
        clone.addAll(seds);
        SEDGenerator retval = new SEDGeneratorUniform(clone, sruCopy);
        return retval;
    }

    /**
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#getISeed()
     */
    public int getISeed() {
        final int retval = sru.getIseedIndex();
        return retval;
    }

    /**
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#getWavelengthScale()
     */
    public WavelengthScale getWavelengthScale() {
        return null;
    }

    public SED next() {
        return next(true);
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#next(boolean)
     */
    public SED next(boolean returnValue) {
        // The draw happens before the flag is checked; on an empty list, seds.get fails when a
        // value is requested.
        final int index = (int)sru.next(0, seds.size());
        SED retval = null;
        if (returnValue) retval = seds.get(index).clone();
        return retval;
    }

    /* (non-Javadoc)
     * @see gov.velvetro.eag.sim.catalog.SEDGenerator#next(gov.velvetro.eag.wcs.SphericalCoordinate)
     */
    public SED next(SphericalCoordinate sc) {
        return next(true);
    }

}
