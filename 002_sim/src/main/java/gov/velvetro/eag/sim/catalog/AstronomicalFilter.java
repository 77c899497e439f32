package gov.velvetro.eag.sim.catalog;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.Interpolator;
import gov.velvetro.eag.util.misc.ResourceList;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;
import gov.velvetro.eag.util.yanny.Table;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import uk.ac.starlink.table.RowListStarTable;

/**
 * AstronomicalFilter is responsible to representing transmission over a WavelengthScale.  Units of values for setting
 * fields is Angstroms.
 *
 */
public class AstronomicalFilter implements Iterable<ValuedBin>
{
    /**
     * <ul>
     * <li>ENERGY
     * <li>PHOTONS
     * <li>D4000
     * </ul>
     */
    public enum TransmissionType {
    	/**  */
    	ENERGY,
    	/**  */
    	PHOTONS,
    	/**  */
    	D4000;

    	/**
    	 * get type from PEGASE transmission type
    	 * @param pegaseTransmissionType
    	 * @return type associated with transmission pegaseTransmissionType
    	 */
    	public static TransmissionType get(int pegaseTransmissionType) {
    		// Maps the integer codes stored in filter files. Any code outside 0 to 2 throws rather
    		// than falling back to a default.
    		switch (pegaseTransmissionType) {
    		case 0:
    			return ENERGY;
    		case 1:
    			return PHOTONS;
    		case 2:
    			return D4000;
    		default:
    			throw new IllegalArgumentException("can not deal with pegaseTransmissionType="+pegaseTransmissionType);
    		}
    	}
    }

    private TransmissionType transmissionType;
    private CalibrationType calibrationType;
    private String name;
    private String description;
    private double[] meanTransmission;
    private WavelengthScale lambda;
    private ArrayList<Point2D.Double> points;
    private double transmissionMax;
    
	public AstronomicalFilter(double lambda, double transmission) {
		// A single bin 2e-9 Angstrom wide centred on lambda. No points are stored and init is not
		// run, so getPoints returns null and the calibration denominator is not set here.
		this.lambda = new WavelengthScale(lambda-1.0e-9, lambda+1.0e-9, 1, WavelengthScale.Scaling.LINEAR);
		meanTransmission = new double[] {transmission};
    	this.transmissionType = TransmissionType.PHOTONS;
    	this.calibrationType = CalibrationType.AB;
	}

	/**
	 * The caller's list is kept as is, not copied. Later changes to it are not seen by
	 * meanTransmission, which is fixed by init.
	 */
	public AstronomicalFilter(String name, ArrayList<Point2D.Double> points, WavelengthScale scale) {
		this.name = name;
		this.points = points;
		lambda = scale;
    	this.transmissionType = TransmissionType.PHOTONS;
    	this.calibrationType = CalibrationType.AB;
		init();
	}
	
	/**
	 * loadPoints must run before init, because init reads points and calls setDenominator on the
	 * calibrationType that loading sets. Text files set no transmissionType, so it stays null
	 * here.
	 */
	public AstronomicalFilter(String name, WavelengthScale scale) {
		this.name = name;
		loadPoints();
		lambda = scale;
		init();
	}

	/**
	 * the AstronomicalFilter represented by product of filters
	 * @param filters array of AstronomicalFilter's to make a AstronomicalFilter from
	 * @throws IllegalArgumentException if filters is null, it has zero length, any of the lambdas are not the same, any of the transmissionTypes are not the same, any of the calibration types are not the same
	 */
	public AstronomicalFilter(AstronomicalFilter[] filters) {
		// Builds the bin-by-bin product of the filters. For example, transmissions 0.5 and 0.8 in
		// a bin give 0.4. The name gets a trailing space.
		if (filters == null) {
			throw new IllegalArgumentException("filters can not be null");
		}
		if (filters.length == 0) {
			throw new IllegalArgumentException("must have at least one filter");
		}
		lambda = filters[0].getLambda();
		transmissionType = filters[0].getTransmissionType();
		calibrationType = filters[0].getCalibrationType();
		name = "";
		description = "product of ";
		// start with transmission of unity
		meanTransmission = new double[lambda.size()];
		for (int i=0;i<meanTransmission.length;i++) {
			meanTransmission[i] = 1;
		}
		for (AstronomicalFilter filter:filters) {
			if (! filter.getLambda().equals(lambda)) {
				throw new IllegalArgumentException("all wavelength scales need to be the same");
			}
			// A filter loaded from a text file has a null transmissionType, so null is accepted,
			// but only when every filter has null.
			if (transmissionType == null) {
				if (filter.getTransmissionType() != null) {
					throw new IllegalArgumentException("all transmissionType need to be the same");
				}
			}
			else {
				if (! filter.getTransmissionType().equals(transmissionType)) {
					throw new IllegalArgumentException("all transmissionType need to be the same");
				}
			}
			// Assumes every calibrationType is non-null. No denominator is computed for the
			// product.
			if (! filter.getCalibrationType().equals(calibrationType)) {
				throw new IllegalArgumentException("all calibrationType need to be the same");
			}
			for (int i=0;i<meanTransmission.length;i++) {
				meanTransmission[i] *= filter.meanTransmission[i];
			}
			name += filter.name+" ";
			description += filter.name+" ";
		}
	}

	private void init() {
		meanTransmission = new double[lambda.size()];
		int i = 0;
		/*
		 * for each bin compute the average value of the linear interpoplation across the
		 * bin.  Since this is linear, this can be done analytically as follows.  Assume
		 *  v = al + b.  Integrate this from lmin to lmax:
		 * <p>
		 * 	(.5 a lmax^2 + b lmax) - (.5 a lmin^2 + b lmin) 
		 * <p>
		 * while dropping all quadratic and above terms on 1/lambda^2.  This reduces to
		 * <p>
		 *  .5a (lmax^2-lmin^2) + b(lmax-lmin)
		 *  <p>
		 *  This turns out to be
		 *  <p>
		 *  a(lmax-lmin)(lmax+lmin)/2 + b(lmax-lmin)
		 *  <p>
		 *  Now divide by lmax-lmin and approximate (lmax+lmin)/2 = lmean
		 *  <p>
		 *  a*lmean + b
		 *  <p>
		 *  And since al+b is the value at lmean, this is just the value at lmean
		 *  <p>
		 *  So you end up using the value at lmean in each bin for lambda dependent
		 *  stuff.
		 *  <p>
		 *  However, this is careful to account for the full variability of the 
		 *  filter in each wavelength bin equally.
		 */
		for (WavelengthBin wb:lambda) {
			// Bin mean = integral over the bin / bin width. For example, a ramp from 0.2 to 0.6
			// across a bin gives 0.4.
			try {
				meanTransmission[i] = wb.integrate(points)/wb.binWidth();
			} catch (IntegralNotDefinedException e) {
				// A bin where the integral is not defined counts as zero transmission and is not
				// an error.
				meanTransmission[i] = 0.0;
			}
			i++;
		}
		// Must follow the loop, because setDenominator iterates over this filter's
		// meanTransmission.
		calibrationType.setDenominator(this);
		// The peak comes from the raw points, not from the bin means. It is floored at 0, so empty
		// or all-negative points leave it 0, which getArea divides by.
		transmissionMax = 0.0;
		for (Point2D.Double point:points) {
			transmissionMax = Math.max(transmissionMax, point.y);
		}
	}

	/**
	 * Tries the name with the "filter-" prefix first, then the bare name. For each, .dat is tried
	 * before .fit, and the first match wins.
	 */
	private void loadPoints() {
		String pres[] = new String[] {"filter-", ""};
		for (String pre:pres) {
			String baseFileName = "data/filters/"+pre+name;
			InputStream inputStream = Spectrum.class.getResourceAsStream(baseFileName+".dat");
			if (inputStream != null) {
				loadPointsText(inputStream);
				return;
			}
			inputStream = AstronomicalFilter.class.getResourceAsStream(baseFileName+".fit");
			if (inputStream != null) {
				RowListStarTable rlst;
				try {
					rlst = ImageRepository.readRlst(inputStream, 0);
				}
				catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Can not open baseFileName="+baseFileName);
				}
				finally {
					try { inputStream.close(); } catch (IOException e) { /* nothing more can be done */ }
				}
				description = rlst.getParameterByName("FDESCRIP").getValueAsString(100);
				// The header codes go through the enum lookups, so an unknown code throws. A
				// missing keyword or a non-integer value fails here.
				transmissionType = TransmissionType.get(Integer.parseInt(rlst.getParameterByName("TRNSTYPE").getValueAsString(100)));
				calibrationType = CalibrationType.get(Integer.parseInt(rlst.getParameterByName("CLBRTYPE").getValueAsString(100)));
				int transmissionIndex = Table.getIndexByName(rlst, "transmission");
				int wavelengthIndex = Table.getIndexByName(rlst, "wavelength");
				points = new ArrayList<Point2D.Double>();
				for (int i=0;i<rlst.getRowCount();i++) {
					Object[] row = rlst.getRow(i);
					// Both columns must hold Double values. Points keep the row order of the
					// table.
					points.add(new Point2D.Double(((Double)row[wavelengthIndex]).doubleValue(), ((Double)row[transmissionIndex]).doubleValue()));
					
				}
				return;
			}
		}
		throw new IllegalArgumentException("can not loadPoints for name="+name);
	}
	
	private void loadPointsText(InputStream inputStream) {
		points = new ArrayList<Point2D.Double>();
		if (name == null) {
			throw new IllegalArgumentException();
		}
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				String[] tokens = StringUtil.tokenize(line, " ");
				// Lines starting with "#" are skipped. Any line without exactly two tokens is
				// silently ignored.
				if (tokens[0].startsWith("#")) {
					// comment line, skipped
				}
				else if (tokens.length == 2) {
					double lambda = Double.parseDouble(tokens[0]);
					double transmission = Double.parseDouble(tokens[1]);
					points.add(new Point2D.Double(lambda, transmission));
				}
			}
		}
		catch (NumberFormatException e) {
			// A malformed number or a read failure is rethrown as Error, not as an exception.
			throw new Error(e);
		}
		catch (IOException e) {
			throw new Error(e);
		}
		finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				// nothing more can be done if closing fails
			}
		}
		// Text files always get STANDARD calibration. Constructors that run init afterwards may
		// overwrite it.
		calibrationType = CalibrationType.STANDARD;
	}

	/**
	 * @return Returns the points.
	 */
	public ArrayList<Point2D.Double> getPoints() {
		return points;
	}

	/**
	 * @param name name of the filter to load
	 * @param nBins number of linear bins spanning the wavelengths of the filter points
	 */
	public AstronomicalFilter(String name, int nBins) {
		this.name = name;
		loadPoints();
		// The scale spans the smallest to the largest point wavelength, whatever order the points
		// are in.
		double min = Double.MAX_VALUE;
		double max = -min;
		for (Point2D.Double point:points) {
			min = Math.min(min, point.x);
			max = Math.max(max, point.x);
		}
		WavelengthScale scale = new WavelengthScale(min, max, nBins, WavelengthScale.Scaling.LINEAR);
		lambda = scale;
    	// This replaces any types read from a .fit header with PHOTONS and AB.
    	this.transmissionType = TransmissionType.PHOTONS;
    	this.calibrationType = CalibrationType.AB;
		init();
	}

	/**
	 * Only "filter-<name>.fit" is read. The first and last rows are taken as the minimum and
	 * maximum, so the rows must be in ascending wavelength order.
	 */
	final public static WavelengthScale deriveScale(String name, int nBins){
		// we need to derive the max and min wavelengths of the filter
		InputStream inputStream = AstronomicalFilter.class.getResourceAsStream("data/filters/filter-"+name+".fit");
		RowListStarTable rlst = ImageRepository.readRlst(inputStream, 0);
		try { inputStream.close(); } catch (IOException e) { /* nothing more can be done */ }
		int wavelengthIndex = Table.getIndexByName(rlst, "wavelength");
		Object[] row = rlst.getRow(0);
		double min = ((Double)row[wavelengthIndex]).doubleValue();
		row = rlst.getRow(rlst.getRowCount()-1);
		double max = ((Double)row[wavelengthIndex]).doubleValue();
		// the scale has nBins linear bins
		WavelengthScale scale = new WavelengthScale(min, max, nBins, WavelengthScale.Scaling.LINEAR);
	    return scale;
	}
	
	/**
	 * The length of transmission is not checked against scale.size(). setDenominator runs last
	 * because it reads the filled meanTransmission.
	 */
	public AstronomicalFilter(String name, String description, TransmissionType transmissionType, CalibrationType calibrationType, WavelengthScale scale, DoubleArrayList transmission) {
		this.transmissionType = transmissionType;
		this.calibrationType = calibrationType;
		this.name = name;
		this.description = description;
		lambda = scale;
		meanTransmission = new double[transmission.size()];
		for (int i=0;i<meanTransmission.length;i++) {
			meanTransmission[i] = transmission.get(i);
		}
		calibrationType.setDenominator(this);
	}

	public AstronomicalFilter(String name, String description, TransmissionType transmissionType, CalibrationType calibrationType, WavelengthScale wavelength, double[] transmission) {
		this(name, description, transmissionType, calibrationType, wavelength, new DoubleArrayList(transmission));
	}

	public DoubleArrayList getMeanTransmission() {
		return new DoubleArrayList(meanTransmission);
	}
	
	/**
	 * The list's backing array is used directly, so later changes to the list show up in this
	 * filter.
	 */
	public void setMeanTransmission(DoubleArrayList value) {
		value.trimToSize();
		meanTransmission = value.elements();
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return Returns the lambda.
	 */
	public WavelengthScale getLambda() {
		return lambda;
	}

	/**
	 * names of all the filters.
	 * @return names of all the filters
	 */
	public static Collection<String> getNames() {
		// Resource names are stripped of the "filter-" prefix and the extension. A filter with
		// both .fit and .dat files appears twice in the sorted list. The PEGASE2 filter list in the
		// same folder is not a filter and is skipped.
		ArrayList<String> retval = new ArrayList<String>();
		String types[] = new String[] {"fit", "dat"};
		for (String type:types) {
			Collection<String> resourceList = ResourceList.getResources(Pattern.compile(".*gov/velvetro/eag/sim/catalog/data/filters/.*."+type));
			for (String resource:resourceList) {
				if (resource.endsWith("PEGASE2-filters.dat")) continue;
				String[] tokens = resource.split("/");
				retval.add(tokens[tokens.length-1].replace("filter-", "").replace("."+type, ""));
			}
		}
		Collections.sort(retval);
		return retval;
	}

	/**
	 * decides which files to accept
	 * @param name name of file to decide to accept
	 * @return true if we accept a file with name name
	 */
	public static boolean acceptFile(String name) {
		// Only ".fit" files whose name starts with "filter" are accepted. ".dat" files are never
		// accepted.
		if (name.endsWith(".fit") && name.startsWith("filter")) {
			return true;
		}
		return false;
	}

	/**
	 * @return Returns the calibrationType.
	 */
	public CalibrationType getCalibrationType() {
		return calibrationType;
	}

	/**
	 * @return Returns the transmissionType.
	 */
	public TransmissionType getTransmissionType() {
		return transmissionType;
	}
	
	public static JFreeChart plotAllFilters(double min, double max) throws Exception {
		Logger logger = Logger.getLogger("gov.velvetro.eag.sim");
		XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
		for (String name:getNames()) {
    		XYSeries xySeries = new XYSeries(name);
			// Every filter is rebuilt with 512 linear bins. Only those whose mean wavelength lies
			// strictly between min and max are added.
			AstronomicalFilter filter = new AstronomicalFilter(name, 512);
			double mean = filter.getMeanWavelength();
			if (mean > min && mean < max) {
				logger.fine("name="+name);
				for (ValuedBin bin:filter) {
					xySeries.add(bin.getWavelengthBin().meanLambda(), bin.getValue());
				}
				// ready for JFreeChart
				xySeriesCollection.addSeries(xySeries);
			}
		}
		JFreeChart chart = JFreeChartUtil.makeChart(xySeriesCollection, "AstronomicalFilter with "+min+"< mean wavelength < "+max, "Angstrom", "transmission", null);
		JFreeChartUtil.linesShapesVisible(chart, true, false);
		return chart;
	}

	public JFreeChart getChart() {
		return getChart((Double)null, (Double)null);
	}

	/**
	 * 
	 * @param filters iterable over filters to add to chart
	 * @param chartName title of the chart
	 * @return chart 
	 */
	public static JFreeChart getChart(Iterable<AstronomicalFilter> filters, String chartName) {
		XYSeriesCollection xysc = new XYSeriesCollection();
		for (AstronomicalFilter filter:filters) {
			XYSeries xySeries = getSeries(filter, filter.getName());
			xysc.addSeries(xySeries);
		}
		JFreeChart chart = ChartFactory.createScatterPlot(chartName, "wavelength", "transmission", xysc, PlotOrientation.VERTICAL, true, true, true);
		JFreeChartUtil.linesShapesVisible(chart, true, false);
		return chart;
	}

	/**
	 * A null bound means unbounded. Bounds are exclusive and compared against meanLambda/1.0e4,
	 * i.e. in units 10^4 times the bin wavelengths.
	 */
	public JFreeChart getChart(Double minIn, Double maxIn) {
		double min;
		if (minIn == null) {
			min = - Double.MAX_VALUE;
		}
		else {
			min = minIn.doubleValue();
		}
		double max;
		if (maxIn == null) {
			max = Double.MAX_VALUE;
		}
		else {
			max = maxIn.doubleValue();
		}
		XYSeriesCollection xySeriesCollection = new XYSeriesCollection();
		XYSeries xySeries = new XYSeries(name);
		for (ValuedBin bin : this) {
			double wavelength = bin.getWavelengthBin().meanLambda()/1.0e4;
			if (wavelength > min && wavelength < max) {
				xySeries.add(wavelength, bin.getValue());
			}
		}
		xySeriesCollection.addSeries(xySeries);
		JFreeChart chart = ChartFactory.createScatterPlot(name, "wavelength", "transmission", xySeriesCollection, PlotOrientation.VERTICAL, true, true, true);
        XYLineAndShapeRenderer xyItemRenderer = (XYLineAndShapeRenderer) chart.getXYPlot().getRendererForDataset(xySeriesCollection);
        xyItemRenderer.setSeriesLinesVisible(0, true);
        xyItemRenderer.setSeriesShapesVisible(0, false);
		return chart;
	}

	public double getMinWavelength() {
		return lambda.getLambdaMin();
	}
	
	public double getMaxWavelength() {
		return lambda.getLambdaMax();
	}

	public DoubleArrayList wavelength() {
		DoubleArrayList wavelength = new DoubleArrayList();
		for (ValuedBin bin:this) {
			wavelength.add(bin.getWavelengthBin().meanLambda());
		}
		return wavelength;
	}

	public double getMeanWavelength() {
		// Transmission-weighted mean of the bin centres. For example, centres 4000 and 5000 with
		// weights 1 and 3 give 4750. All-zero transmission gives 0/0.
		return new Double(Descriptive.weightedMean(wavelength(), new DoubleArrayList(meanTransmission))).doubleValue();
	}

	/**
	 * The values are boxed into a new array on each call, so the iterator reflects
	 * meanTransmission as it is at the time of the call.
	 */
	public ValuedBinIterator iterator() {
		Double[] t = new Double[meanTransmission.length];
		int index = 0;
		for (double d:meanTransmission) {
			t[index++] = new Double(d);
		}
		return new ValuedBinIterator(t, lambda);
	}

	public static void main(String[] args) throws Exception {
		Collection<String> list = getNames();
		System.out.println(" number of defined filters:  "+list.size());
		JFreeChart chart = plotAllFilters(0.0, 5000.0);
		String fileName = StringUtil.getFileName("-1", "png");
	    ChartUtilities.saveChartAsPNG(new File(fileName), chart, 800, 400);
		JFreeChart chart1 = plotAllFilters(5000.0, 50000.0);
		String fileName1 = StringUtil.getFileName("-2", "png");
	    ChartUtilities.saveChartAsPNG(new File(fileName1), chart1, 800, 400);
		JFreeChart chart2 = plotAllFilters(50000.0, 5E10);
		String fileName2 = StringUtil.getFileName("-3", "png");
	    ChartUtilities.saveChartAsPNG(new File(fileName2), chart2, 800, 400);
	}

	public int size() {
		return meanTransmission.length;
	}

	/**
	 * get value at wavelength
	 * @param d angstroms to get value at
	 * @return value at d angstroms
	 */
	public double getValueAt(double d) {
			// Interpolates between the bin means, not the raw points.
			double[] lambdas = lambda.getMeanLambdas();
			return Interpolator.linear(lambdas, meanTransmission, d);
	}

	/**
	 * @param filter AstronomicalFilter to get XYSeries for
	 * @param legend name of the series
	 * @return XYSeries representing filter
	 */
	public static XYSeries getSeries(AstronomicalFilter filter, String legend) {
		XYSeries retval = new XYSeries(legend);
		WavelengthScale.Scaling scaling = filter.getLambda().getScaling();
		for (ValuedBin vb:filter) {
			double lambda = vb.getWavelengthBin().getMeanLambda(scaling);
			double value = vb.getValue();
			// Bins with zero or negative transmission are left out of the series.
			if (value > 0) {
				retval.add(lambda, value);
			}
		}
		return retval;
	} 

	/**
	 * @return minimum Wavelength with non-zero transmission
	 */
	public double getMinNonzeroWavelength() {
		// Returns the lower edge of the first nonzero bin. With no nonzero bin, it returns the
		// scale minimum.
		for (ValuedBin vb:this) {
			if (vb.getValue() != 0) {
				return vb.getWavelengthBin().getLambdaMin();
			}
		}
		return lambda.getLambdaMin();
	}

	/**
	 * @return maximum Wavelength with non-zero transmission
	 */
	public double getMaxNonzeroWavelength() {
		// Returns the centre of the last nonzero bin, not its upper edge. With no nonzero bin, it
		// returns the scale maximum.
		ValuedBin maxVb = null;
		for (ValuedBin vb:this) {
			if (vb.getValue() != 0) {
				maxVb = vb;
			}
		}
		if (maxVb == null) {
			return lambda.getLambdaMax();
		}
		else {
			return maxVb.getWavelengthBin().getMeanLambda(lambda.getScaling());
		}
	}

	/**
	 * @return String with name, transmissionType
	 */
	@Override
	public String toString() {
		String retval = "AstronomicalFilter:  name="+getName()+" transmissionType="+transmissionType;
		return retval;
	}

	/**
	 * get the 'area' under the filter: the sum over all bins of transmission
	 * times bin width, divided by the maximum transmission of the filter points,
	 * or of the bins when the filter has no points.
	 * Dividing out the maximum transmission makes this a measure of width.
	 */
	public double getArea() {
		// For example, two bins 10 Angstrom wide at 0.5, with a peak point of 0.5, give 20.
		double retval = 0.0;
		for (ValuedBin vb:this) {
			double value = vb.getValue();
			retval += value*vb.getWavelengthBin().binWidth();
		}
		double max = transmissionMax;
		if (points == null) {
			for (double t:meanTransmission) {
				max = Math.max(max, t);
			}
		}
		retval /= max;
		return retval;
	}
	
	/**
	 * get effective wavelength of this filter when observing sed.  This is the
	 * mean wavelength over the bins, weighted by transmission times flux times bin width.
	 * @param sed spectrum observed, on the same wavelength scale as this filter
	 * @return return effective wavelength of this filter when observing sed
	 */
	public double getEffectiveWavelength(SED sed) {
	    if (sed == null) {
            throw new IllegalArgumentException("sed can not be null");
        }
        // The SED must share this filter's scale, so bin i of both refers to the same wavelengths.
        if (! lambda.equals(sed.getLambda()) ) {
        	throw new IllegalArgumentException("ws not equal:  lambda="+lambda+" sed.getLambda="+sed.getLambda());
        }
		double numerator = 0.0;
		double denominator = 0.0;
		for (ValuedBin vb:this) {
			double wavelength = vb.getWavelengthBin().getMeanLambda(lambda.getScaling());
			double dWavelength = vb.getWavelengthBin().binWidth();
			double transmission = getValueAt(wavelength);
			double flux = sed.getFlux(wavelength);
			numerator += transmission*flux*wavelength*dWavelength;
			denominator += transmission*flux*dWavelength;
		}
		// sum(T*F*lambda*dlambda) / sum(T*F*dlambda). It is 0/0 when transmission times flux is
		// zero in every bin.
		double retval = numerator/denominator;
		return retval;
	}

    public static JFreeChart getChart(AstronomicalFilter[] filters, String string) {
    	ArrayList<AstronomicalFilter> temp = new ArrayList<AstronomicalFilter>(Arrays.asList(filters));
    	return getChart(temp, string);
    }
}
