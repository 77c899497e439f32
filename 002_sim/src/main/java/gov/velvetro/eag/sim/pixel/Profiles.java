/*
 * Draws random radii for four surface-brightness shapes (Gaussian, de Vaucouleurs, exponential,
 * hyperbolic secant) by the inverse-CDF method and records each draw. The constructor tabulates,
 * on a uniform radius grid, the running sum of r·f(r) per shape and normalizes it to end at 1,
 * giving a discrete cumulative distribution of radius in the plane. rho takes a uniform number
 * from the inherited generator, finds the bracketing grid points by binary search and interpolates
 * linearly. Each draw, in scale-length units, goes into that shape's kernel density estimate,
 * which kdePlot and getHgStats read.
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimatePlotter;
import gov.velvetro.eag.util.densityEstimate.UniformKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * uses the inverse method to generate profile.
 */
public class Profiles extends SimRandomUniform {
    /**
     * Grid radii i·dr starting at 0, shared by all four tables.
     */
    protected double[] radius = null;

    protected double[] gaussProfile = null;
    /**
     * Scale lengths stay 1 in the shown code; rho divides the interpolated radius by them.
     */
    protected double reGauss = 1.;
    protected double[] deVaucProfile = null;
    public final static double DEFAULT_RADIUS_MAX = 30.;
    public final static int DEFAULT_NPOINTS = 3000;
    protected double reDevauc = 1.;
    protected double[] expProfile = null;
    protected double reExp = 1.;
    protected double[] sechProfile = null;
    protected double reSech = 1.;
    /**
     * One uniform kernel shared by all four density estimates.
     */
    private SimpleFunction kernel = new UniformKernel(1.);
    private KernelDensityEstimate hgGauss;
    private KernelDensityEstimate hgExp;
    private KernelDensityEstimate hgDevauc;
    private KernelDensityEstimate hgSech;

    public Profiles() {
        this(DEFAULT_NPOINTS, DEFAULT_RADIUS_MAX);
    }

    public Profiles(int npoints, double radiusMax) {
        // Every instance uses seed index 123.
        setIseedIndex(123);

        radius = new double[npoints];
        // The defaults give dr = 30 / 3000 = 0.01.
        double dr = radiusMax / npoints;

        gaussProfile = new double[npoints];
        double gaussSum = 0.;

        deVaucProfile = new double[npoints];
        double deVaucSum = 0.;

        expProfile = new double[npoints];
        double expSum = 0.;

        sechProfile = new double[npoints];
        double sechSum = 0.;

        for (int i = 0; i < npoints; i++) {
            radius[i] = i * dr;

            // The r factor weights each shell by its area, making these sums radius distributions
            // in a plane; the first term is zero because radius[0] is 0.
            gaussSum += radius[i] * Math.exp(-.5 * radius[i] * radius[i] / (reGauss * reGauss));
            gaussProfile[i] = gaussSum;

            deVaucSum += radius[i] * Math.exp(-7.67 * Math.pow((radius[i] / reDevauc), .25));
            deVaucProfile[i] = deVaucSum;

            expSum += radius[i] * Math.exp(-radius[i] / reExp);
            expProfile[i] = expSum;

            sechSum += radius[i] / Math.cosh(radius[i] / reSech);
            sechProfile[i] = sechSum;
        }

        // scale to one
        for (int i = 0; i < npoints; i++) {
            // Dividing by the total makes each table nondecreasing from 0 and end at exactly 1.
            gaussProfile[i] = gaussProfile[i] / gaussSum;
            deVaucProfile[i] = deVaucProfile[i] / deVaucSum;
            expProfile[i] = expProfile[i] / expSum;
            sechProfile[i] = sechProfile[i] / sechSum;
        }

        try {
            // Estimates span 0 to 10 scale lengths; any construction failure is rethrown as an
            // Error.
            hgGauss = new KernelDensityEstimate(0., 10. * reGauss, 200, kernel);
            hgExp = new KernelDensityEstimate(0., 10. * reExp, 200, kernel);
            hgDevauc = new KernelDensityEstimate(0., 10. * reDevauc, 200, kernel);
            hgSech = new KernelDensityEstimate(0., 10. * reSech, 200, kernel);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /** stretch rho by scale and return it */
    public double rho(String shape, double scale) {
        double rho = 0.;
        // Drawn before the shape test, so an unknown shape still consumes a random number and
        // returns 0 without recording; names match ignoring case.
        double uniformRandomNumber = this.next();

        if (shape.equalsIgnoreCase("gauss")) {
            int index = binarySearch(gaussProfile, uniformRandomNumber);
            // index is the first table entry not below the random number, and index - 1 the entry
            // before it.
            double r0 = radius[index - 1];
            double r1 = radius[index];
            double p0 = gaussProfile[index - 1];
            double p1 = gaussProfile[index];

            // Linear interpolation: with p0 0.40 at r0 1.00, p1 0.60 at r1 1.01 and u 0.50, rho =
            // 1.00 + 0.01 × 0.5 = 1.005 before dividing by the scale length.
            rho = (r0 + (r1 - r0) * (uniformRandomNumber - p0) / (p1 - p0)) / reGauss;
            // The value is recorded before scaling, so the density estimates do not depend on
            // scale.
            hgGauss.add(rho);
            rho *= scale;
        } else if (shape.equalsIgnoreCase("devauc")) {
            int index = binarySearch(deVaucProfile, uniformRandomNumber);
            double r0 = radius[index - 1];
            double r1 = radius[index];
            double p0 = deVaucProfile[index - 1];
            double p1 = deVaucProfile[index];

            rho = (r0 + (r1 - r0) * (uniformRandomNumber - p0) / (p1 - p0)) / reDevauc;
            hgDevauc.add(rho);
            rho *= scale;
        } else if (shape.equalsIgnoreCase("exp")) {
            int index = binarySearch(expProfile, uniformRandomNumber);
            double r0 = radius[index - 1];
            double r1 = radius[index];
            double p0 = expProfile[index - 1];
            double p1 = expProfile[index];

            rho = (r0 + (r1 - r0) * (uniformRandomNumber - p0) / (p1 - p0)) / reExp;
            hgExp.add(rho);
            rho *= scale;
        } else if (shape.equalsIgnoreCase("sech")) {
            int index = binarySearch(sechProfile, uniformRandomNumber);
            double r0 = radius[index - 1];
            double r1 = radius[index];
            double p0 = sechProfile[index - 1];
            double p1 = sechProfile[index];

            rho = (r0 + (r1 - r0) * (uniformRandomNumber - p0) / (p1 - p0)) / reSech;
            hgSech.add(rho);
            rho *= scale;
        }

        return rho;
    }

    public static int binarySearch(double[] profile, double number) {
        // Arrays.binarySearch returns -(insertion point) - 1 on a miss; this turns it into the
        // insertion point, the first entry greater than number. Example: {0, 0.2, 0.5, 1} with 0.3
        // gives -3, then 2. Exact hits keep their own index.
        int index = Arrays.binarySearch(profile, number);

        if (index < 0) {
            index = -index - 1;
        }

        return index;
    }

    public void kdePlot(String baseFileName) {
        // One PNG per shape, named baseFileName plus a shape suffix, then a 500×500 combined plot.
        KernelDensityEstimatePlotter.toPng(hgGauss, baseFileName + "Gauss.png", "gauss");
        KernelDensityEstimatePlotter.toPng(hgExp, baseFileName + "Exp.png", "exp");
        KernelDensityEstimatePlotter.toPng(hgDevauc, baseFileName + "Devauc.png", "deVauc");
        KernelDensityEstimatePlotter.toPng(hgSech, baseFileName + "Sech.png", "sech");

        ArrayList<KernelDensityEstimate> kdeList = new ArrayList<KernelDensityEstimate>();

        kdeList.add(hgGauss);
        kdeList.add(hgExp);
        kdeList.add(hgDevauc);
        kdeList.add(hgSech);

        ArrayList<String> legends = new ArrayList<String>();

        // Legend order must match the order of kdeList.
        legends.add("Gaussian");
        legends.add("Exponential");
        legends.add("DeVaucoleurs");
        legends.add("Hyperbolic Secant");

        KernelDensityEstimatePlotter kdep = new KernelDensityEstimatePlotter(kdeList, null, null, legends);
        kdep.setXSize(500);
        kdep.setYSize(500);
        kdep.setXLabel("radius (scale length)");
        kdep.setYLabel("dNdr");
        kdep.toPng(baseFileName + "All.png");
    }

    public Hashtable<String, Double> getHgStats() {
        Hashtable<String, Double> retval = new Hashtable<String, Double>();

        // Mean and sigma of every draw recorded so far, in scale-length units.
        retval.put("gaussMean", new Double(hgGauss.getMean()));
        retval.put("gaussRms", new Double(hgGauss.getSigma()));

        retval.put("expMean", new Double(hgExp.getMean()));
        retval.put("expRms", new Double(hgExp.getSigma()));

        retval.put("devaucMean", new Double(hgDevauc.getMean()));
        retval.put("devaucRms", new Double(hgDevauc.getSigma()));

        retval.put("sechMean", new Double(hgSech.getMean()));
        retval.put("sechRms", new Double(hgSech.getSigma()));

        return retval;
    }
}
