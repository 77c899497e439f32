/*
 * Holds one flux value per bin of a WavelengthScale, taken either from a checked copy of a given
 * array or by integrating points read from a file, a .sed resource or a .fit resource over each
 * bin. Against a standard spectrum on the same scale, such as the one getABStandard builds,
 * getMagnitude turns wavelength- and filter-weighted sums into a magnitude and leaves both sums in
 * the public numerator and denominator fields. getNPhoton divides the same kind of sum by h*c, and
 * getChart plots the fluxes with and without the filter.
 */
package gov.velvetro.eag.sim.catalog;

import cern.colt.list.DoubleArrayList;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.RowListStarTable;

/**
 * For spectroscopic testing
 */
public class Spectrum {
	private WavelengthScale ws;
	/**
	 * flux[i] belongs to the i-th bin in the order the WavelengthScale iterates, and every loop
	 * here relies on that match.
	 */
	private double [] flux;
        
        //temps to test ABstandardFlux interface
        public double denominator;
        /**
         * Both sums are overwritten by each getMagnitude call and hold the values from the last
         * one.
         */
        public double numerator;
    /**
     * @param ws A WavelengthScale
     * @param flux An array of fluxes that covers the ws
     */
    public Spectrum(WavelengthScale ws, double [] flux) {
        init(ws, flux);
    }
	/**
	 * @param ws A {@link WavelengthScale}
	 * @param name The name of an SED file or resource with points
	 */
	public Spectrum(WavelengthScale ws, String name) {
	            // This path skips init, so the array length is set from ws.size() rather than
	            // checked.
	            this.ws = ws;
                   final ArrayList<Point2D.Double> points = loadPoints(name);
		   flux = new double[ws.size()];
                   int iBin = 0;
		   for (WavelengthBin wb : ws) {
                       try {
                           // Each bin integrates the loaded points over its own range; a bin where
                           // that is not defined aborts construction with an Error.
                           flux[iBin] = wb.integrate(points);
                           iBin++;
                       } catch (IntegralNotDefinedException e) {
                           throw new Error(e);
                       }
                   }
	}

	private void init(WavelengthScale wsIn, double [] fluxIn) {
            if (wsIn == null || fluxIn == null) {
                throw new IllegalArgumentException("no nulls allowed but ws="+wsIn+" flux="+fluxIn);
            }
     
            if (wsIn.size() != fluxIn.length) {
                throw new IllegalArgumentException("ws.size()="+wsIn.size()+"  flux.length="+fluxIn.length);
            }
            // Cloning keeps later changes to the caller's array out of this spectrum.
            flux = fluxIn.clone();
		ws = wsIn;
	}
	
	public double getMagnitude(AstronomicalFilter filter, Spectrum stdFlux) {
            if (filter == null || stdFlux == null) {
                throw new IllegalArgumentException("no nulls allowed but filter="+filter+" stdFlux="+stdFlux);
            }
            
            // Fluxes, transmissions and standard fluxes are matched by bin index, so all three
            // must use an equal scale.
            if (! (ws.equals(filter.getLambda()) && ws.equals(stdFlux.ws))){
                throw new IllegalArgumentException("ws must all be equal but ws="+ws+" filter.lambda="+filter.getLambda()+" stdFlux.ws="+stdFlux.ws);
            }
            
		numerator = 0.;
		denominator = 0.;
		int iBin = 0;
		final WavelengthScale.Scaling scaling = ws.getScaling();
		DoubleArrayList meanTransmission = filter.getMeanTransmission();
		for (WavelengthBin bin: ws) {
			double meanLambda = bin.getMeanLambda(scaling);
			// Weighting each bin by its mean wavelength makes the sum proportional to photon
			// counts, as getNPhoton's division by h*c relies on.
			numerator += meanLambda * flux[iBin] * meanTransmission.get(iBin);
			denominator += meanLambda * stdFlux.flux[iBin] * meanTransmission.get(iBin);
			iBin++;
		}
		// Example: if every flux is ten times the standard, the ratio is 10 and the magnitude is
		// -2.5; a zero numerator gives positive infinity.
		final double retval = -2.5*Math.log10(numerator/denominator);
		return retval;
	}
        
        /**
         * Sums the same terms as getMagnitude's numerator, but does not compare the filter's scale
         * with this one.
         */
        public double getNPhoton(AstronomicalFilter filter) {
            double countsPerSecond = 0.;
            final WavelengthScale.Scaling scaling = ws.getScaling();
            DoubleArrayList meanTransmission = filter.getMeanTransmission();
            int iBin = 0;
            for (WavelengthBin bin: ws) {
                final double meanLambda = bin.getMeanLambda(scaling);
                countsPerSecond += meanLambda * flux[iBin] * meanTransmission
                        .get(iBin);
                iBin++;
            }
            //divide by the photon energy constant h*c
            countsPerSecond /= 1.9864456023253395e-08;
            return countsPerSecond;
        }

    /**
     * Assuming a spectroscopic detector, calculate the standard spectrum flux
     * necessary for calculating the AB magnitude. This function returns a
     * Spectrum object in units of ergs/s/cm2/Hz.
     * 
     * @param ws the wavelength scale of the returned Spectrum
     * @return A Spectrum object in units of ergs/s/cm2/Hz.
     */
    public static Spectrum getABStandard(WavelengthScale ws) {
        // This is the AB zero-point flux density in erg/s/cm2/Hz; c below is the speed of light in
        // Angstrom per second, so bin limits are read in Angstrom.
        final double g_nu = 3.631e-20;
        final double[] abStandardFlux = new double[ws.size()];
        int iBin = 0;
        for (WavelengthBin bin : ws) {
            //Assume flux is constant in each bin
            final double lambdaMin = bin.getLambdaMin();
            final double lambdaMax = bin.getLambdaMax();
            final double c = 2.99792458e18;
            final double nuMin = c / lambdaMin;
            final double nuMax = c / lambdaMax;
            // Integrating the constant flux density over frequency gives energy per bin, and the
            // shorter wavelength has the higher frequency. Example: a 4000 to 5000 Angstrom bin
            // spans about 1.499e14 Hz and gets about 5.44e-6.
            double energyInBin = g_nu * (nuMin - nuMax);
            abStandardFlux[iBin] = energyInBin;
            iBin++;
        }
        Spectrum retval = new Spectrum(ws, abStandardFlux);
        return retval;
    }
        
    /**
     * Tries name as a file path first, then the resource data/seds/<name>.sed resolved relative to
     * the SED class's package, then data/seds/<name>.fit; if none is found, an Error is thrown.
     */
    public static ArrayList<Point2D.Double> loadPoints(String name) throws Error {
        InputStream is;
        FileInputStream fi;
        final String baseFileName = "data/seds/" + name;
        try {
            //first try name as a file name
            fi = new FileInputStream(name);
            is = fi;
        } catch (FileNotFoundException e2) {
            is = SED.class.getResourceAsStream(baseFileName + ".sed");
        }

        ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
        if (is != null) {
            try {
                // The finally block closes the stream even when parsing throws.
                points = loadPointsText(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more can be done if closing fails
                }
            }
        } else {
            //Try loading from the FITS file
            is = SED.class.getResourceAsStream(baseFileName + ".fit");
            if (is == null) {
                throw new Error("can not read fileName=" + baseFileName);
            } else {
                RowListStarTable rlst = ImageRepository.readRlst(is, 0);
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more can be done if closing fails
                }

                for (long row = 0; row < rlst.getRowCount(); row++) {
                    Object[] temp = rlst.getRow(row);
                    // The first two table columns must hold Float values, and each row becomes one
                    // (wavelength, flux) point.
                    final double lambda = (Float) temp[0];
                    final double flux = (Float) temp[1];
                    final Point2D.Double lf = new Point2D.Double(lambda, flux);
                    points.add(lf);
                }
            }
        }
        return points;
    }

    public static ArrayList<Point2D.Double> loadPointsText(InputStream is) {
        // Runs of whitespace are collapsed before splitting on single spaces, so only lines with
        // exactly two fields and no leading # become points, for example "4000   1.2e-17"; any
        // read or number error becomes an Error.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] tokens = StringUtil.removeDuplicateWhitespace(
                        line).toString().split(" ");

                if (!tokens[0].startsWith("#") && tokens.length == 2) {
                    final double lambda = Double.parseDouble(tokens[0]);
                    final double flux = Double.parseDouble(tokens[1]);
                    final Point2D.Double lf = new Point2D.Double(lambda, flux);
                    points.add(lf);
                }
            }
        } catch (Exception e) {
            throw new Error(e);
        }
        return points;
    }

    /**
     * Plots two series at each bin's mean wavelength: the stored flux, and that flux times the
     * filter transmission at the same wavelength.
     */
    public JFreeChart getChart(AstronomicalFilter filter) {
        final XYSeriesCollection xysc = new XYSeriesCollection();
        final XYSeries xyFlux = new XYSeries("flux");
        final XYSeries xyFluxFiltered = new XYSeries("flux filtered");
        xysc.addSeries(xyFlux);
        xysc.addSeries(xyFluxFiltered);
        int iBin = 0;
        for (WavelengthBin wb : ws) {
            final double lambda = wb.getMeanLambda(ws.getScaling());
            xyFlux.add(lambda, flux[iBin]);
            final double transmission = filter.getValueAt(lambda);
            xyFluxFiltered.add(lambda, flux[iBin]*transmission);
            ++iBin;
        }
        final JFreeChart retval = JFreeChartUtil.makeChart(xysc,
                "Spectrum.getChart", "lambda(A", "flux", null);
        return retval;
    }

}
