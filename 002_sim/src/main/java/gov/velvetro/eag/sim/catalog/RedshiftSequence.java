/*
 * Returns evenly spaced redshifts from redshiftMin to redshiftMax inclusive, one per call to next,
 * and wraps back to redshiftMin after nRedshift values; iRedshift counts the calls.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomRedshift;

/**
 * A <code>SimRandomRedshift</code> that cycles through evenly spaced
 * redshifts from redshiftMin to redshiftMax.
 */
public class RedshiftSequence extends SimRandomRedshift {

    double redshiftMin;
    double redshiftMax;
    int nRedshift;
    int iRedshift;

    public RedshiftSequence(double redshiftMin, double redshiftMax,
            int nRedshift) {
        iRedshift = 0;
        this.redshiftMin = redshiftMin;
        this.redshiftMax = redshiftMax;
        this.nRedshift = nRedshift;
    }

    @Override
    public double next() {
        // With fewer than two points there is no spacing to divide by, so redshiftMin is returned
        // and the counter is not advanced.
        if (nRedshift < 2) {
            return redshiftMin;
        }
        // Example: min 0.1, max 0.5 and n 5 give 0.1, 0.2, 0.3, 0.4, 0.5, then 0.1 again.
        final int index = iRedshift % nRedshift;
        double retval = redshiftMin + (index * (redshiftMax - redshiftMin))
                / (nRedshift - 1);
        iRedshift++;
        return retval;
    }

    @Override
    public RedshiftSequence copy() {
        // SimRandomRedshift.copy needs a cosmology, which a sequence does not have.
        RedshiftSequence retval = new RedshiftSequence(redshiftMin, redshiftMax, nRedshift);
        // The copy starts over at index 0 because iRedshift is not carried across.
        retval.setDefinedAsDistancePc(getDefinedAsDistancePc());
        return retval;
    }

    @Override
    public double next(boolean isContainedThisCpu) {
        return next();
    }
}
