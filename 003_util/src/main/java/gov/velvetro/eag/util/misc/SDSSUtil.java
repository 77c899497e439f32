/*
 * Builds the path of a gzipped fpC file under a root from run, rerun, camcol, field and filter.
 */
package gov.velvetro.eag.util.misc;

public class SDSSUtil {
    public static String fpCFullFileName(String sdssDasRoot, int run, int rerun, int camcol, int field, String filter) {
        // Run is zero-padded to six digits and field to four. For example, root /das, run 756,
        // rerun 44, camcol 3, filter r and field 120 give
        // /das/756/44/corr/3/fpC-000756-r3-0120.fit.gz.
        String retval = String.format(
            "%s/%d/%d/corr/%d/fpC-%06d-%s%d-%04d.fit.gz",
            sdssDasRoot,
            run,
            rerun,
            camcol,
            run,
            filter,
            camcol,
            field);
        return retval;
    }
}
