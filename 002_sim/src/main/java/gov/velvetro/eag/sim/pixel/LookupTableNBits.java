package gov.velvetro.eag.sim.pixel;

/**
 * A very simple lookup table that converts fractional electrons 
 * to integers, rounding down and limiting to some specified number
 * of bits.
 */
public class LookupTableNBits extends LookupTable {
    private int nBits;
    private int maxValue;
    public LookupTableNBits(int nBits) {
        this.nBits=nBits;
        // nBits 10 gives 1023.
        maxValue = (int)Math.pow(2, nBits)-1;
    }
    @Override
    public int compress(double electrons) {
        // Floor, then clamp: 3.7 → 3, -0.2 → 0, anything above maxValue → maxValue.
        int retval = (int)Math.floor(electrons);
        retval=Math.max(retval,0);
        retval=Math.min(retval,maxValue);
        return retval;
    }

    @Override
    public int getNBits() {
        return nBits;
    }

    @Override
    public double restore(int compressed) {
        // Returns the integer unchanged, so a round trip loses only the fraction and the clamped
        // range.
        return compressed;
    }
    @Override
    public int nValues(int compressed) {
        throw new UnsupportedOperationException();
    }
}
