/*
 * Holds a spectrum as one flux value per wavelength bin and does photometry, redshifting and
 * plotting on it. Spectra are built from (wavelength, flux) points read from a local .sed file, a
 * .sed or .fit class-path resource, or a given stream, and each bin's value is the integral of
 * those points over that bin. Most operations walk the bins through iterator() or
 * photonIterator(), which pair a copy of the values with the wavelength scale. Filter operations
 * walk an AstronomicalFilter in step, so they need it on the same scale. Redshifting converts to
 * photon counts, moves them onto a new scale and converts back, and static helpers turn spectra
 * into JFreeChart series and charts.
 */
package gov.velvetro.eag.sim.catalog;

import cern.colt.list.DoubleArrayList;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.ResourceList;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.RowListStarTable;

public class SED implements Iterable<ValuedBin>, Cloneable {
	
	
	/**
	 * Raw (wavelength, flux) points the bins were integrated from; set only by the constructors
	 * that load or receive points.
	 */
	private ArrayList<Point2D.Double> points;
	/**
	 * One value per bin of lambda, index i matching the i-th bin; every method that walks flux and
	 * the scale together relies on their lengths agreeing.
	 */
	private double[] flux;
	private WavelengthScale lambda;
	private String name = "";
	/**
	 * Template file names, filled lazily on the first getGlfcTemplateName call and reused after
	 * that.
	 */
	private static String[] glfcFileNames = null;
	
	public SED(double[] flux, WavelengthScale scale) {
		// setFlux must come first because setLambda asserts against flux.length.
		setFlux(flux);
		setLambda(scale);
	}
	
	public SED(int nBin, WavelengthScale.Scaling scaling, String name) {
		setName(name);
		points = loadPoints(name);
		
		// The scale spans the first to the last point, so points must be non-empty and are taken
		// to be in ascending wavelength order.
		double min = points.get(0).x;
		double max = points.get(points.size() - 1).x;
		WavelengthScale ws = new WavelengthScale(min, max, nBin, scaling);
		
		this.lambda = ws;
		flux = new double[ws.size()];
		int i = 0;
		// Each bin's value is the integral of the loaded points over that bin; a bin where the
		// integral is undefined aborts construction with an Error.
		for (ValuedBin vb : this) {
			try {
				flux[i] = vb.getWavelengthBin().integrate(points);
				i++;
			} catch (IntegralNotDefinedException e) {
				throw new Error(e);
			}
		}
	}
	
	/**
	 * Tries three sources in turn: a file named name + ".sed" in the working directory, then a
	 * class-path .sed resource under data/seds/ relative to this class's package, then a .fit
	 * resource there. The first one found wins, and if none is found an IllegalArgumentException
	 * is thrown.
	 */
	public static ArrayList<Point2D.Double> loadPoints(String name) throws Error {
		ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
		String baseFileName = "data/seds/" + name;
		
		InputStream inputStream;
		try {
			inputStream = new FileInputStream(name + ".sed");
		} catch (FileNotFoundException e) {
			String fullFileName=baseFileName;
			// The extension is added only when missing, so both "foo" and "foo.sed" (as returned
			// by getNames) resolve to the same resource.
			if (!fullFileName.endsWith(".sed")) {
				fullFileName += ".sed";
			}
			inputStream = SED.class.getResourceAsStream(fullFileName);
		}
		
		if (inputStream != null) {
			points = loadPointsText(inputStream);
			return points;
		}
		
		String fullFileName=baseFileName;
		if (!fullFileName.endsWith(".fit")) {
			fullFileName += ".fit";
		}
		inputStream = SED.class.getResourceAsStream(fullFileName);
		if (inputStream!= null) {
			// The .fit table is read as column 0 = wavelength and column 1 = flux, both cast from
			// Float, so other column types fail with a ClassCastException.
			RowListStarTable rlst = ImageRepository.readRlst(inputStream, 0);
			for (long row = 0L; row < rlst.getRowCount(); row++) {
				Object[] temp = rlst.getRow(row);
				double lambda = (Float) temp[0];
				double flux = (Float)temp[1];
				Point2D.Double lf = new Point2D.Double(lambda, flux);
				points.add(lf);
			}
			return points;
		}
		
		throw new IllegalArgumentException("can not load points for name=" + name);
	}

	/**
	 * Collapses runs of whitespace, splits on single spaces and keeps only lines with exactly two
	 * tokens; comment lines starting with '#' are skipped. Any read or number-format failure is
	 * rethrown as an Error, so the caller gets either a full list or no list.
	 */
	public static ArrayList<Point2D.Double> loadPointsText(
			InputStream inputStream) {
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
		
		
		try {
			
			String line;
			while ( (line = bufferedReader.readLine()) != null) {
				String[] tokens = StringUtil.removeDuplicateWhitespace(line).toString().split(" ");
				if (tokens[0].startsWith("#")) continue;
				if (tokens.length != 2) {
					continue;
				}
				double lambda = Double.parseDouble(tokens[0]);
				double flux  = Double.parseDouble(tokens[1]);
				Point2D.Double lf = new Point2D.Double(lambda, flux);
				points.add(lf);
			}
			
			return points;
			
		} catch (Exception e) {
			throw new Error(e);
		}
	}
	
	/**
	 * Loads points by name as loadPoints does and integrates them onto the given scale rather than
	 * one derived from the points.
	 */
	public SED(WavelengthScale ws, String name) {
		setName(name);
		points = loadPoints(name);
		this.lambda = ws;
		init();
	}
	
	/**
	 * Uses the caller's points list directly for integration and later getPoints calls.
	 */
	public SED(WavelengthScale ws, String name, ArrayList<Point2D.Double> points) {
		setName(name);
		this.points = points;
		this.lambda = ws;
		init();
	}
	
	/**
	 * Fills flux by integrating points over each bin of lambda; both points and lambda must be set
	 * before this is called.
	 */
	private void init()  {
		flux = new double[lambda.size()];
		int i = 0;
		for (ValuedBin vb : this) {
			try {
				WavelengthBin wb = vb.getWavelengthBin();
				
				flux[i] = wb.integrate(points);
				i += 1;
			} catch (IntegralNotDefinedException e) {
				throw new Error(e);
			}
		}
	}
	
	/**
	 * Same integration as init, but the points come from a text stream in the loadPointsText
	 * format.
	 */
	public SED(WavelengthScale ws, InputStream inputStream, String name) {
		setName(name);
		points = loadPointsText(inputStream);
		this.lambda = ws;
		flux = new double[ws.size()];
		int i = 0;
		for (ValuedBin vb : this) {
			try {
				WavelengthBin wb = vb.getWavelengthBin();
				flux[i] = wb.integrate(points);
				i += 1;
			} catch (IntegralNotDefinedException e) {
				throw new Error(e);
			}
		}
	}
	
	/**
	 * Copies the flux values element by element and takes a copy of the scale, so later scaling or
	 * redshifting of the copy leaves this SED unchanged.
	 */
	public SED(SED sed) {
		flux = new double[sed.flux.length];
			
		for (int i = 0; i < flux.length; i++) {
			flux[i] = sed.flux[i];
		}
		lambda = sed.lambda.copy();
		setName(new String(sed.getName()));
	}

	/**
	 * Compares the wavelength scale first and then the flux arrays element by element.
	 */
	public boolean equals(SED that) {
		if (!lambda.equals(that.lambda)) {
			return false;
		} else {
			return Arrays.equals(flux, that.flux);
		}
		
	}

	@Override
	public SED clone() {
		return new SED(this);
	}
	
	/**
	 * Returns resource names with the directory prefix removed and the extension kept, first every
	 * .sed match and then every .fit match; these names can be passed back to loadPoints.
	 */
	public static Collection<String> getNames () {
		Collection<String> retval = new ArrayList<String>();
		
		String path = "gov/velvetro/eag/sim/catalog/data/seds/";
		
		Collection<String> resourceList = ResourceList.getResources(Pattern.compile(".*" + "gov/velvetro/eag/sim/catalog/data/seds/" + ".*.sed"));
		for (String resource : resourceList) {
			int index = resource.indexOf(path);
			String name = resource.substring(index + path.length());
			retval.add(name);
		}
		
		Collection<String> resourceList1 = ResourceList.getResources(Pattern.compile(".*" + "gov/velvetro/eag/sim/catalog/data/seds/" + ".*.fit"));
		for (String resource : resourceList1) {
			int index = resource.indexOf(path);
			String name = resource.substring(index + path.length());
			retval.add(name);
		}
		
		return retval;
		
	}
	
	public double[] getFlux () {
		return flux;
	}
	
	
	public void setFlux(double[] value) {
		this.flux = value;
	}
	
	
	
	public WavelengthScale getLambda() {
		return lambda;
	}

	private void setLambda(WavelengthScale value) {
		assert(flux.length == value.size());
		this.lambda = value;
	}
	
	/**
	 * Replaces each bin's value with its product with the matching filter bin. iterator() reads
	 * from a copy of flux, so writing flux inside the loop does not change the values still to be
	 * read.
	 */
	public void multiply (AstronomicalFilter filter) {
		if (!filter.getLambda().equals(this.getLambda())) {
			throw new IllegalArgumentException("scales must be identical but filter scale=" + filter.getLambda() + " sed=" + getLambda());
		}
		
		
		ValuedBinIterator fluxIterator = this.iterator();
		int fluxIndex = 0;
		for (ValuedBin filterBin : filter) {
			ValuedBin fluxBin = fluxIterator.next();
			flux[fluxIndex++] = fluxBin.getValue() * filterBin.getValue();
		}
		
	}
	
	/**
	 * With a non-zero redshift a clone is shifted onto the filter's scale, so this SED stays
	 * unchanged and the bins line up for the bin-by-bin check in integrateEnergy(filter).
	 */
	public double integrateEnergy(AstronomicalFilter filter, double redshift) {
		SED shiftedSED;
		if (redshift == 0.0) {
			shiftedSED = this;
		} else {
			shiftedSED = clone();
			shiftedSED.redshift(redshift, filter.getLambda());
		}
		
		double retval = shiftedSED.integrateEnergy(filter);
		return retval;
	}

	/**
	 * Sums flux times transmission over bins, walking the filter and this spectrum in step. It
	 * throws on the first bin pair whose WavelengthBins differ.
	 */
	public double integrateEnergy(AstronomicalFilter filter) {
		
		ValuedBinIterator fluxIterator = this.iterator();
		ValuedBin fluxBin = null;
		double integratedFlux = 0.0;
		for (ValuedBin filterBin : filter) {
			fluxBin = fluxIterator.next();
			if (!fluxBin.getWavelengthBin().equals(filterBin.getWavelengthBin())) {
				throw new IllegalArgumentException("WavelengthBins not equal:  flux=" + fluxBin.getWavelengthBin() + " filter=" + filterBin.getWavelengthBin());
			}
			double fluxValue = fluxBin.getValue();
			double filterValue = filterBin.getValue();
			integratedFlux += fluxValue*filterValue;
		}
		
		return integratedFlux;
		
	}
	
	/**
	 * Like integrateEnergy(filter) but on photon counts per bin, and it checks the whole scale
	 * once up front instead of bin by bin.
	 */
	public double integratePhotons(AstronomicalFilter filter) {
		if (!this.lambda.equals(filter.getLambda())) {
			throw new Error("flux and filter wavelength scales are not identical");
		}
		
		ValuedBinIterator fluxIterator = this.photonIterator();
		ValuedBin fluxBin = null;
		double integratedFlux = 0.0;
		for (ValuedBin filterBin : filter) {
			fluxBin = fluxIterator.next();
			double temp = fluxBin.getValue() * filterBin.getValue();
			integratedFlux += temp;
		}
		
		return integratedFlux;
	}
	
	public JFreeChart getChart (String title) {
		XYSeries temp = new XYSeries(getName());
		WavelengthScale.Scaling scaling = lambda.getScaling();
		for (ValuedBin vb : this) {
			// Points are plotted at each bin's mean wavelength for the scale's own scaling.
			double x = vb.getWavelengthBin().getMeanLambda(scaling);
			double y = vb.getValue();
			temp.add(x, y);
		}
		XYSeriesCollection xysc =new XYSeriesCollection(temp);
		JFreeChart retval = ChartFactory.createScatterPlot(title, "wavelength [Angstrom]", "flux [ergs/sec/cm^2] per bin", xysc, PlotOrientation.VERTICAL, true, true, true);
		
		XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer) retval.getXYPlot().getRendererForDataset(xysc);
		xyItemRenderer.setSeriesLinesVisible(0, true);
		xyItemRenderer.setSeriesShapesVisible(0, false);
		
		return retval;

	}

	/**
	 * Scales every bin by target / current, so afterwards integrateEnergy(filter) returns
	 * targetFlux. A current value of zero gives an infinite or NaN ratio.
	 */
	public void normalizeEnergy(AstronomicalFilter filter, double targetFlux) {
		double currentFlux = integrateEnergy(filter);
		double ratio = targetFlux / currentFlux;
		scaleFlux(ratio);
	}

	public void normalizePhotons(AstronomicalFilter filter, double targetFlux) {
		double currentFlux = integratePhotons(filter);
		double ratio = targetFlux / currentFlux;
		scaleFlux(ratio);
	}

	/**
	 * Uses the filter's own calibration type.
	 */
	public void setLuminosity(AstronomicalFilter filter,
			double magnitude) {
		
		setLuminosity(filter, magnitude, filter.getCalibrationType());
		
	}
	
	public void setLuminosity(AstronomicalFilter filter,
			double magnitude, CalibrationType calibrationType) {
		
		double ratio = getRatio(filter, magnitude, calibrationType);
		scaleFlux(ratio);
	}
	
	public void scaleFlux( double factor ) {
		for ( int i = 0; i < flux.length; i ++ ) {
			flux[i] *= factor; 
		}
	}

	public   double getRatio(
			AstronomicalFilter filter, double magnitude) {
		
		CalibrationType calibrationType = filter.getCalibrationType();
		return getRatio( filter,  magnitude,calibrationType);
	}
	

	/**
	 * Ratio is 10^(0.4 * (current - target)); for a current magnitude of 20 and a target of 15 the
	 * ratio is 10^2 = 100, since a 5 magnitude brighter target needs 100 times the flux.
	 */
	public   double getRatio(
			AstronomicalFilter filter, double magnitude, CalibrationType calibrationType) {
		
		double currentMagnitude = getMagnitude(filter, calibrationType);
		double ratio = Math.pow(10.0, 0.4 * (currentMagnitude - magnitude) );
		return ratio;
	}
	
	/**
	 * Bins already hold the flux per bin, so the total is a plain sum with no width factor.
	 */
	public double integrateEnergy() {
		double integratedFlux = 0.0;
		for (ValuedBin bin : this) {
			integratedFlux += bin.getValue();
		}
		return integratedFlux;
	}
	
	public double integratePhotons() {
		double integratedPhotons = 0.0;
		ValuedBinIterator vbi = photonIterator();
		while (vbi.hasNext()) {
			ValuedBin bin = vbi.next();
			integratedPhotons += bin.getValue();
		}
		return integratedPhotons;
	}
	
	/**
	 * Gives the first and last bins half weight; three bins of 10 photons each sum to 5 + 10 + 5 =
	 * 20.
	 */
	public double integratePhotonsSnap() {
		double integratedPhotons = 0.0;
		ValuedBinIterator vbi = photonIterator();
		int i = 0;
		while (vbi.hasNext()) {
			double fudge = 1.0;
			if ( (i == 0) || (i == (this.size()  - 1))) {
				fudge = 0.5;
			}
			ValuedBin bin = vbi.next();
			integratedPhotons += fudge * bin.getValue();
			i++;
		}
		return integratedPhotons;
	}

	public void normalizeEnergy(double targetEnergy) {
		double currentFlux = integrateEnergy();
		double ratio = targetEnergy / currentFlux;
		scaleFlux(ratio);
		
	}

	public void normalizePhotons(double targetPhotons) {
		double currentFlux = integratePhotons();
		double ratio = targetPhotons / currentFlux;
		scaleFlux(ratio);
	}

	/**
	 * The current magnitude is measured with the redshift applied, but the scaling is applied to
	 * this unshifted spectrum.
	 */
	public void normalizeMagnitude(AstronomicalFilter filter, double finalMagnitude, double redshift) {
		double currentMagnitude = getMagnitude(filter, redshift);
		scaleFlux(currentMagnitude, finalMagnitude);
	}
	
	public void normalizeMagnitude(AstronomicalFilter filter, double finalMagnitude) {
		double currentMagnitude = getMagnitude(filter);
		scaleFlux(currentMagnitude, finalMagnitude);
	}

	/**
	 * Same relation as getRatio: 10^((current - final) / 2.5), so current 12 and final 17 gives a
	 * ratio of 0.01.
	 */
	public void scaleFlux(double currentMagnitude, double finalMagnitude) {
		double ratio = Math.pow(10.0, (currentMagnitude - finalMagnitude) / 2.5);
		scaleFlux(ratio);
		
	}

	/**
	 * redshiftFast checks its preconditions before changing any state, so when it throws
	 * IllegalArgumentException the spectrum is still intact for redshiftSlow.
	 */
	public void redshift(double z,
			WavelengthScale newScale) {
		
		try {
			redshiftFast(z, newScale);
		} catch (IllegalArgumentException e) {
			redshiftSlow(z, newScale);
		}
		
	}
	
	/**
	 * Spreads each stretched old bin's photons over the new bins it overlaps, in proportion to
	 * overlap length, which treats photons as uniform within an old bin. The result is turned back
	 * into flux per bin.
	 */
	public void redshiftSlow(double z,
			WavelengthScale newScale) {
		
		double[] newFlux = new double[newScale.size()];
		
		Iterator<ValuedBin> oldIterator = photonIterator();

		
		while (oldIterator.hasNext()) {
			ValuedBin oldBin = oldIterator.next();
			
    		// The old bin's edges are stretched by (1 + z), giving the interval the photons land
    		// in.
    		double oMin = (1 + z) * oldBin.getWavelengthBin().getLambdaMin();
    		double oMax = (1 + z) * oldBin.getWavelengthBin().getLambdaMax();
    		
    		double photons = oldBin.getValue();
    		// The new bins are searched from the start for each old bin, and the search stops at
    		// the first new bin starting at or past oMax, so new bins must be in ascending order.
    		Iterator<WavelengthBin> newIterator = newScale.iterator();
    		int iNewBin = 0;
			while (newIterator.hasNext()) {
				WavelengthBin newBin = newIterator.next();

				double nMin = newBin.getLambdaMin();
				double nMax = newBin.getLambdaMax();

				if (nMin >= oMax) {
					break;
				} else if (nMax <= oMin) {
					iNewBin++;
					continue;
				} else if ((nMin >= oMin) && (nMin < oMax)
						&& (nMax >= oMax)) {
					newFlux[iNewBin] += (photons * (oMax - nMin)) / (oMax - oMin);
				} else if ((nMin >= oMin) && (nMin < oMax)
						&& (nMax >= oMin) && (nMax < oMax)) {
					newFlux[iNewBin] += (photons * (nMax - nMin))
					/ (oMax - oMin);
				} else if ((oMin >= nMin) && (oMin < nMax)
						&& (oMax >= nMin) && (oMax < nMax)) {
					newFlux[iNewBin] += photons;
				} else if ((nMin < oMin) && (nMax >= oMin)
						&& (nMax < oMax)) {
					newFlux[iNewBin] += (photons * (nMax - oMin))
					/ (oMax - oMin);
				}
				iNewBin++;
			}			
		}
		
		flux = newFlux;
		// The scale is replaced before converting back so each bin's photons are weighted by the
		// new bins' mean wavelengths.
		lambda = newScale;
		convertPhotonsToErgs();
	}
	
	/**
	 * Multiplies each bin by its mean wavelength divided by the two constants, turning energy per
	 * bin into photon count per bin.
	 */
	private void convertErgsToPhotons() {
		int iBin = 0;
		for (WavelengthBin wb : lambda) {
			flux[iBin++] *= wb.getMeanLambda(lambda.getScaling())
			/ 6.6260693e-27
			/ 2.99792458E18;
		}
	}
	
	/**
	 * Exact inverse of convertErgsToPhotons for the same scale, dividing by the same factor.
	 */
	private void convertPhotonsToErgs() {
		int iBin = 0;
		for (WavelengthBin wb : lambda) {
			flux[iBin++] /= wb.getMeanLambda(lambda.getScaling())
			/ 6.6260693e-27
			/ 2.99792458E18;
		}
	}
	
	public void convertErgsToPhotonsAndBackAgain() {
		convertErgsToPhotons();
		convertPhotonsToErgs();
	}
	
	/**
	 * Shifts whole bins instead of splitting them, which needs both scales to be logarithmic with
	 * equal bin sizes; a redshift then becomes a constant offset in log wavelength. Any mismatch
	 * throws IllegalArgumentException before flux is touched.
	 */
	public void redshiftFast(double z, WavelengthScale newScale) {
		
		if (lambda.getScaling() != WavelengthScale.Scaling.LOGARITHMIC) {
			throw new IllegalArgumentException ("redshiftFast only works for scaling=LOGARITHMIC");
		}
				
		if (newScale.getScaling() != WavelengthScale.Scaling.LOGARITHMIC) {
			throw new IllegalArgumentException ("redshiftFast only works for scaling=LOGARITHMIC");
		}
		  
		double logBinSize = lambda.getBinSize();
		double temp = 1.0 - (logBinSize / newScale.getBinSize());
		if (Math.abs(temp) > 1.0e-12) {
			throw new IllegalArgumentException ("redshiftFast only works if binsizes are the same but temp=" + temp + " logBinSize=" + logBinSize + " newScale.getBinSize()=" + newScale.getBinSize());
		}
		  
		// Offset in bins between old bins stretched by (1 + z) and the new scale. With a bin size
		// of 0.01 in log10, an old minimum of 1000 stretched by 10^0.05 and a new minimum of 1000,
		// delta is 5.
		double delta = (Math.log10( (1 + z) * lambda.getLambdaMin()) - Math.log10(newScale.getLambdaMin())) / logBinSize;
		// Floor drops any fraction of a bin, so the shift is always a whole number of bins and no
		// flux is split between neighbours. The small allowance keeps a whole shift that rounding
		// left just below its integer, such as 4.999999999999982, at that integer.
		int iDelta = (int) Math.floor(delta + 1.0e-9);
		
		// Values are moved as photon counts and reconverted on the new scale, because a shifted
		// bin has a different mean wavelength.
		convertErgsToPhotons();
		// The new array is sized from the new scale, which setLambda below asserts when assertions
		// are enabled.
		double[] newFlux = new double[newScale.size()];
		for (int i = 0; i < newFlux.length; i++) {
			try {
				// New bin i takes old bin i - iDelta; with iDelta = 5, new bins 0 to 4 read
				// negative indices and stay zero.
				newFlux[i] = flux[i - iDelta];
			} catch (ArrayIndexOutOfBoundsException e) {
				// bins shifted in from outside the old range stay zero
			}
		}
		
		setFlux(newFlux);
		setLambda( newScale);
		convertPhotonsToErgs();
		
	}
	
	/**
	 * Builds the target scale from the current one and the redshift, then shifts whole bins onto
	 * it.
	 */
	public void redshiftFast(double redshift) {
		WavelengthScale wsNew = lambda.redshift(redshift);
		redshiftFast(redshift, wsNew);
		
	}

	public static JFreeChart getChart( String title, SED[] seds, String[] names, boolean ergs, boolean logLambda, boolean logFlux, double photonSphereSurface) {
		return getChart(title, seds, names, ergs, logLambda, false, logFlux, photonSphereSurface, null, null);
	}
	
	/**
	 * Builds one line series per SED, with names[j] as the legend of seds[j], so names needs at
	 * least seds.length entries. It can switch either axis to a logarithmic scale and clamp the
	 * wavelength range in microns.
	 */
	public static JFreeChart getChart( String title, SED[] seds, String[] names, boolean ergs, boolean logLambda, boolean plotLogLambda, boolean logFlux, double photonSphereSurface, Double minLambda, Double maxLambda) {
		XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
		int j = 0;
		String rangeLabel = getRangeLabel(ergs, logLambda, photonSphereSurface);
		for (SED sed : seds) {
			XYSeries xySeries = getSeries(sed, names[j++], ergs, logLambda,  photonSphereSurface);
			xySeriesCollection.addSeries(xySeries);
		}
		
		JFreeChart tempChart = ChartFactory.createScatterPlot(title, "wavelength [microns]", rangeLabel, xySeriesCollection, PlotOrientation.VERTICAL, true, true, true);
		
		XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer) tempChart.getXYPlot().getRendererForDataset(xySeriesCollection);
		for (int iSeries = 0; iSeries < seds.length; iSeries++) {
			xyItemRenderer.setSeriesLinesVisible(iSeries, true);
			xyItemRenderer.setSeriesShapesVisible(iSeries, false);	
		}			
		
		LogarithmicAxis rangeAxis = new LogarithmicAxis(rangeLabel);
		rangeAxis.setLog10TickLabelsFlag(true);					
		if (logFlux) {

			double minValue = getMin(logFlux, seds);
			double maxValue = getMax(seds);
			
			// Each side is padded by dLog * 0.05 / 0.9 decades, so the data fills 90% of the axis;
			// for values from 1 to 10^4 the pad is about 0.22 decades on each side.
			double dLog = Math.log10(maxValue) - Math.log10(minValue);
			
			double fraction = 0.05;
			double rangeMin = Math.pow(10.0, Math.log10(minValue) - dLog * fraction/(1.0 - 2 * fraction));
			double rangeMax = Math.pow(10.0, Math.log10(maxValue) + dLog * fraction/(1.0 - 2 * fraction));
			rangeAxis.setLowerBound(rangeMin);
			rangeAxis.setUpperBound(rangeMax);
			
			((XYPlot)tempChart.getPlot()).setRangeAxis(rangeAxis);	
		}
		
		JFreeChartUtil.setRangeTicks(tempChart.getXYPlot(), minLambda, maxLambda);
		
		if (plotLogLambda) {
			LogarithmicAxis domainAxis = new LogarithmicAxis("wavelength [microns]");
			domainAxis.setLog10TickLabelsFlag(true);			
			((XYPlot)tempChart.getPlot()).setDomainAxis(domainAxis);
		}

		// Casting to NumberAxis also holds when the domain axis has been replaced by a
		// LogarithmicAxis.
		NumberAxis domain = (NumberAxis) tempChart.getXYPlot().getDomainAxis();
		if (minLambda != null) {
			domain.setLowerBound(minLambda);
		}
		
		if (maxLambda != null) {
			domain.setUpperBound(maxLambda);
		}
		
		return tempChart;
		
	}
	
	/**
	 * Largest finite flux across all SEDs; the first SED's maximum seeds the result.
	 */
	private static double getMax(SED[] seds) {
		double retval = Double.NaN;

		for (SED sed : seds) {
			double max = sed.getMaxValue();
			if (Double.isNaN(retval)) {
				retval = max;
			}
			
			if (!Double.isNaN(max)) {
				
				retval = Math.max(retval, max);
			}
		}
		return retval;	
	}

	/**
	 * Any comparison with NaN is false, so the first non-NaN value replaces the NaN start and
	 * later values replace it only when not smaller.
	 */
	private double getMaxValue() {
		double retval = Double.NaN;
		
		for (double value : flux) {
			if (Double.isNaN(value)) {
				continue;
			}
			
			if ((value < retval)) {
				continue;
			}
			
			retval = value;
			
		}
		
		return retval;
	}

	/**
	 * Smallest usable flux across SEDs, skipping any SED that has no usable value.
	 */
	private static double getMin(boolean logFlux, SED[] seds) {
		double retval = Double.NaN;

		for (SED sed : seds) {
			double min = sed.getMinValue(logFlux);
			if (Double.isNaN(min)) {
				continue;
			} else {
				if (Double.isNaN(retval)) {
					retval = min;
				}			
				if (!Double.isNaN(min)) {
					
					retval = Math.min(retval, min);
				}
			}
		}
		return retval;
	}

	/**
	 * When logarithmicRange is set, zero and negative values are left out so the log axis gets a
	 * positive lower bound.
	 */
	private double getMinValue(boolean logarithmicRange) {
		double retval = Double.NaN;
		
		for (double value : flux) {
			if (Double.isNaN(value)) {
				continue;
			}
			
			if ((value > retval)) {
				continue;
			}
			
			if (logarithmicRange && (value <= Double.MIN_VALUE)) {
				// for LogarithmicAxis, values must be larger than Double.MIN_VALUE
				continue;
			}
			
			retval = value;
			
		}
		
		return retval;
	}

	/**
	 * For ergs = true, a positive surface and logLambda = false the label is "flux
	 * [ergs/sec/cm^2/Angstrom]".
	 */
	private static String getRangeLabel(boolean ergs, boolean logLambda, double photonSphereSurface) {
		String retval = "flux [";
		if (ergs) {
			retval += "ergs/sec";
		} else {
			retval += "photons/sec";
		}
		
		if (photonSphereSurface > 0)  {
			retval += "/cm^2";
		}
		
		if (logLambda) {
			retval += "/log lambda";
		} else {
			retval += "/Angstrom";
		}
		
		retval += "]";
		return retval;
	}	
	
	public static XYSeries getSeries(SED sed, String legend, boolean ergs,
			boolean logLambda,
			double photonSphereSurface) {
		return getSeries( sed, legend, ergs, logLambda, photonSphereSurface, null, null);	
		
	}
	/**
	 * x is the bin's mean wavelength divided by 10000, matching the chart's micron label, and only
	 * bins strictly between min and max are kept when they are given. y is the bin value scaled to
	 * a luminosity, or spread over photonSphereSurface when that is positive, and divided by the
	 * linear or log bin width.
	 */
	public static XYSeries getSeries(SED sed, String legend, boolean ergs,
	        boolean logLambda, double photonSphereSurface, Double min, Double max) {	
		
		XYSeries xySeries =new XYSeries(legend);
		
		WavelengthScale.Scaling scaling = sed.lambda.getScaling();
		Iterator<ValuedBin> iterator;
		if (ergs) {
			iterator = sed.iterator();
		} else {
			iterator = sed.photonIterator();
		}
		boolean notDone = true;
		while (iterator.hasNext()) {
			ValuedBin bin = iterator.next();
			double lambda = bin.getWavelengthBin().getMeanLambda(scaling) / 10000.0;
			
			// Written as !(lambda > min) so a NaN wavelength is also skipped.
			if ( ( (min != null) && (!(lambda > min))) || ( (max != null) && (!(lambda < max))) ) {
				continue;
			}

			double value = bin.getValue();
			if (photonSphereSurface > 0) {
				value *= 1.1964951822497888E40 / photonSphereSurface;
			} else {
				// 4 pi (10 pc)^2 in cm^2
				value *= 1.1964951822497888E40;	
			}
			if (logLambda) {
				value /= bin.getWavelengthBin().logBinWidth();
			} else {
				value /= bin.getWavelengthBin().binWidth();
			}
			
			// notDone limits the diagnostic print to the first bin past 0.49 microns.
			if (notDone && (lambda > .49)) {
				System.out.println("SED lambda=" + lambda + " value=" + value);
			}
			xySeries.add(lambda, value);
			if (notDone && (lambda > .49)) {
				notDone = false;
			}
		}
		
		return xySeries;
	}
	
	
	
	
	/**
	 * Same values as getSeries, but each point is placed at (1 + redshift) times the bin's
	 * wavelength, and the min and max bounds apply to that shifted wavelength.
	 */
	public static XYSeries getSeriesRedshifted(SED sed, double redshift, String legend, boolean ergs, boolean logLambda, double photonSphereSurface, Double min, Double max) {
		
		XYSeries xySeries =new XYSeries(legend);
		
		WavelengthScale.Scaling scaling = sed.lambda.getScaling();
		Iterator<ValuedBin> iterator;
		if (ergs) {
			iterator = sed.iterator();
		} else {
			iterator = sed.photonIterator();
		}
		
		while (iterator.hasNext()) {
			ValuedBin bin = iterator.next();
			double lambda = bin.getWavelengthBin().getMeanLambda(scaling) / 10000.0;
			double lambdaShifted = lambda * (1.0 +  redshift);
			
			if ( ( (min != null) && (!(lambdaShifted > min))) || ( (max != null) && (!(lambdaShifted < max))) ) {
				continue;
			}				
			
			double value = bin.getValue();
			if (photonSphereSurface > 0) {
				// A positive photonSphereSurface divides the luminosity over that surface, as in
				// getSeries.
				value *= 1.1964951822497888E40 / photonSphereSurface;
			} else {
				value *= 1.1964951822497888E40;	
			}
			if (logLambda) {
				value /= bin.getWavelengthBin().logBinWidth();
			} else {
				value /= bin.getWavelengthBin().binWidth();
			}
			xySeries.add( (1.0 + redshift) * lambda, value);
		}
		
		return xySeries;
	}

	/**
	 * Photon counts per log bin width against the bin's mean wavelength in the scale's own units,
	 * with no micron conversion and no range bounds.
	 */
	public static XYSeries getSeriesLogLambda(SED sed, String legend) {
		XYSeries xySeries =new XYSeries(legend);
		
		WavelengthScale.Scaling scaling = sed.lambda.getScaling();
		Iterator<ValuedBin> iterator = sed.photonIterator();
		while (iterator.hasNext()) {
			ValuedBin bin = iterator.next();
			double value = bin.getValue() * 1.1964951822497888E40;
			value /= bin.getWavelengthBin().logBinWidth();
			xySeries.add(bin.getWavelengthBin().getMeanLambda(scaling), value);
		}
		
		return xySeries;
	}

	/**
	 * Wraps a boxed copy of flux, so changes to flux after this call are not seen by the returned
	 * iterator.
	 */
	public ValuedBinIterator iterator() {
		
		Double[] f = new Double[flux.length];
		int index = 0;
		for (double d : flux) {
			f[index++] = Double.valueOf(d);
		}
		
		return new ValuedBinIterator(f, lambda);
	}
	
	/**
	 * Boxed copy of flux turned into photon counts per bin with each bin's meanLambda and the same
	 * two constants as convertErgsToPhotons.
	 */
	public  ValuedBinIterator photonIterator() {
		
		Double[] f = new Double[flux.length];
		
		int index = 0;
		WavelengthBinIterator wbi = lambda.iterator();
		for (double d : flux) {
			WavelengthBin wb = wbi.next();
			f[index++] = Double.valueOf( d * wb.meanLambda() / 6.6260693e-27 / 2.99792458E18);
		}
		
		return new ValuedBinIterator(f, lambda);
	}
	
	public double getMagnitude(AstronomicalFilter filter) {
		
		return getMagnitude(filter, 0.0);
	}
	
	public double getMagnitude(AstronomicalFilter filter, double redshift) {
		return getMagnitude(filter, filter.getCalibrationType(), redshift);
	}
	
	public double getMagnitude(AstronomicalFilter filter, CalibrationType calibrationType) {
		return getMagnitude(filter, calibrationType, 0.0);
	}
		
	/**
	 * The magnitude is -2.5 * log10(numerator / denominator) + zeropoint, so a numerator 100 times
	 * the denominator gives zeropoint - 5. setDenominator must run before getDenominator reads the
	 * value for this filter.
	 */
	public double getMagnitude(AstronomicalFilter filter, CalibrationType calibrationType, double redshift) {
		double numerator = integrateEnergy(filter, redshift);
		calibrationType.setDenominator(filter);
		double denominator = calibrationType.getDenominator();
		double zeropoint = calibrationType.getZeropoint();
		double retval = -2.5 * Math.log10(numerator / denominator);
		retval += zeropoint;
		return retval;
	}


	
	public int size() {
		return lambda.size();
	}


	public static void main(String[] args)  {
		System.out.println(" Number of SEDs defined is " + SED.getNames().size());
	}

	/**
	 * bin is passed to getContainingBin and its width is read afterwards, so the stored per-bin
	 * value is divided by the log width of the bin holding the wavelength.
	 */
	public double getErgsPerLogLambda(double wavelength) {
		WavelengthBin bin = new WavelengthBin(0.0, 1.0);

		int iBin = lambda.getContainingBin(wavelength, bin);
		double value = flux[iBin];
		double logLambda = bin.logBinWidth();
		double retval = value/logLambda;
		return retval;
	}	
	
	/**
	 * Per-bin value divided by the linear width of the containing bin, giving flux per unit
	 * wavelength.
	 */
	public double getFlux(double wavelength) {
		WavelengthBin bin = new WavelengthBin(0.0, 1.0);

		int iBin = lambda.getContainingBin(wavelength, bin);
		double value = flux[iBin];
		double binWidth = bin.binWidth();
		double retval = value/binWidth;
		return retval;
	}
	
	
	
	/**
	 * Converts the containing bin's value to photons with its mean wavelength and divides by its
	 * log width.
	 */
	public double getPhotonsPerLogLambda(double wavelength) {
		WavelengthBin bin = new WavelengthBin(0.0, 1.0);

		int iBin = lambda.getContainingBin(wavelength, bin);
		double value = flux[iBin];
		double meanLambda = bin.meanLambda();
		double logBinWidth = bin.logBinWidth();
		double retval = value * meanLambda
			/ 6.6260693e-27
			/ 2.99792458E18
			/ logBinWidth ;
		return retval;
	}
	
	/**
	 * Scales by (10 pc / distance)^2, so a distance of 10 pc gives 1 and 100 pc gives 0.01.
	 */
	public  void setDistance(double distance) {
		// The flux is taken at 10 pc; distance is in cm, like the 10 pc constant.
		double ratio = Math.pow(3.0856775807E19 / distance, 2);
		scaleFlux(ratio);
	}

	public ArrayList<Point2D.Double> getPoints() {
		return points;
	}

	public static JFreeChart getChart(String title, SED[] seds,
			String[] names, boolean ergs, boolean logLambda,
			double photonSphereSurface) {
		return getChart(title, seds, names, ergs, logLambda, false, photonSphereSurface);
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Hashes only the flux array, not the scale or the name.
	 */
	public int fluxHashCode() {
		int retval = Arrays.hashCode(flux);
		return retval;
	}

	/**
	 * Subtracts the distance modulus and the K-correction, both in magnitudes, from the apparent
	 * magnitude.
	 */
	public double getAbsoluteMagnitude(
			AstronomicalFilter absoluteFilter,
			double apparentMagnitude,
			AstronomicalFilter apparentFilter, 
			double distanceModulus, double redshift) {
		
		double kCorrection = getKCorrection(absoluteFilter, apparentFilter, redshift);
		double retval =  apparentMagnitude - distanceModulus - kCorrection;
		
		return retval;
	}

	public double getKCorrection(AstronomicalFilter absoluteFilter,
			AstronomicalFilter apparentFilter, double redshift) {
		double magz = -2.5 * Math.log10(redshift+1);
		magz = 0.0;
		// The absolute-filter magnitude is taken at rest and the apparent-filter magnitude on the
		// redshifted spectrum.
		double magAbsolute = getMagnitude(absoluteFilter);
		double magApparent = getMagnitude(apparentFilter, redshift);
		// kCorrection = magEmission - magObserved
		double kCorrection = magz + magAbsolute - magApparent;
		
		System.out.println("SED.getKCorrection magz=" + magz);
		System.out.println("SED.getKCorrection magAbsolute=" + magAbsolute);
		System.out.println("SED.getKCorrection magApparent=" + magApparent);
		
		return kCorrection;
	}

	public static SED getGlfcTemplate(WavelengthScale wavelengthScale, int index) throws IOException {
		String fullFileName = getGlfcTemplateName (index);
		
		SED retval = new SED (wavelengthScale, fullFileName);
		
		return retval;
	}

	/**
	 * index is 1-based, from 1 to 66. The first call reads the first 66 lines of the list resource
	 * and keeps the first space-separated token of location + line, so the name has the location
	 * prefix that loadPoints resolves under data/seds/.
	 */
	public static String getGlfcTemplateName(int index) throws IOException {
		String location = "lephare/sed/GAL/"; // in resources
		if ((index < 1) || (index > 66)) {
			throw new IllegalArgumentException ("index must be from 1 to 66 inclusive, but index=" + index);
		}
		
		if (glfcFileNames == null) {
			
			
			// load up the file names
			glfcFileNames = new String [66];
			String fileName = "data/seds/" + location + "CE_NEW/CE_NEW_MOD.list";
			InputStream inputStream = SED.class.getResourceAsStream(fileName);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			for (int i = 0; i < 66; i++) {
				glfcFileNames[i] = StringUtil.tokenize(location + bufferedReader.readLine(), " ")[0];
			}
			
		}
		
		return glfcFileNames[index - 1];
	}

	/**
	 * Transmission- and wavelength-weighted mean flux, sum1 / sum2, turned into a magnitude with a
	 * fixed offset. The filter's mean transmissions are read by bin index and must line up with
	 * this scale, which the equality check above enforces.
	 */
	public double getABMagnitude(AstronomicalFilter filter) {
		if (filter == null) {
			throw new IllegalArgumentException ("filter can not be null");
		}
		
		if (!filter.getLambda().equals(this.lambda)) {
			throw new IllegalArgumentException( "lambda=" + this.lambda + " not equal to filter.lambda=" + filter.getLambda());
		}
		
		double[] meanLambdas = this.lambda.getMeanLambdas();
		DoubleArrayList transmissions = filter.getMeanTransmission();
		
		
		double sum1 = 0.0;
		double sum2 = 0.0;
		for (int iBin = 0; iBin < lambda.getNBin(); iBin++) {
			double fLambda = flux[iBin];
			double meanLambda = meanLambdas[iBin];
			double transmission = transmissions.get(iBin);
			sum1 += transmission * fLambda * meanLambda;
			sum2 += transmission * meanLambda;
		}
		
		double retval =  -2.5 * Math.log10(sum1/sum2) - 48.60;
		
		System.out.println("SED.getABMagnitude:  filter=" + filter + " sum1=" + sum1 + " sum2=" + sum2 + " retval=" + retval);
		
		return retval;
	}

	
}
