package gov.velvetro.eag.util.misc;

import java.util.Arrays;

public class Interpolator {

    /**
     * 
     * @param x
     * @param y
     * @param xLookup
     * @return retval = value of y | y value interpolated -- if xLookup is outside the range of x return = 0.0
     */
    public static double linear(double x[], double y[], double xLookup) {
        double retval;
        // x must be sorted ascending for binarySearch; an exact hit returns the matching y.
        int index = Arrays.binarySearch(x, xLookup);
        if(index>=0) {
            retval = y[index];
        } else {
            // Insertion point 0 or x.length means outside the range, which gives 0.0 with no
            // extrapolation. Example: x={1,3}, y={10,30}, lookup 2 gives 20.
            int i = -1 - index;
            if(i==0 || i == x.length) {
                retval = 0.0;
            } else {
                double slope = (y[i]-y[i-1])/(x[i]-x[i-1]);
                retval = y[i-1]+slope*(xLookup - x[i-1]);
            }
        }
        return retval;
    }
}
