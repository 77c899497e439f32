package gov.velvetro.eag.sim.catalog;

import cern.colt.list.DoubleArrayList;

/**
 *         use getLambdaMin() method which returns the start of the zeroth bin
 * 
 * NOTE WavelengthBin's are half open,
 * i.e. a bin at lambda x contains all wavelengths x such that
 * x (inclusive) < lambda  (exclusive)
 * 
 */
public class WavelengthScale implements Iterable<WavelengthBin>, Cloneable {
	
	public enum Scaling {
		// all fields that take one of these values should be declared as type Scaling
		LINEAR,
		LOGARITHMIC
	}
	
	private static double defaultLambdaMin = 91d;  // this is the H ionization threshold
	private static double defaultLambdaMax = 97400d;
	private static Scaling defaultScaling = Scaling.LOGARITHMIC;
	/**
	 * The default log10 bin width is (log10 97400 - log10 91)/10000, about 3.03e-4. Each bin is
	 * therefore about 0.07% wider than the one before.
	 */
	private static int defaultNBin = 10000;
	
	private double lambdaMin;
	private double lambdaMax;
	private int nBin;
	private Scaling scaling;

	private double[] meanLambdas = null;
	

	/**
	 * Create a WavelengthScale with the specified parameters.
	 *
	 * @param lambdaMin -- the minimum wavelength of the scale, i.e. the starting edge
	 * of the 0th bin
	 * @param lambdaMax -- the maximum wavelength of the scale, i.e. the ending edge of
	 * the last bin
	 * @param nBin -- int: the number of wavelength bins, e.g. 100
	 * @param scaling -- linear or logarithmic bin spacing, e.g. Scaling.LINEAR
	 */
	public WavelengthScale(double lambdaMin, double lambdaMax, int nBin, Scaling scaling) {
		// The scaling is not checked, and a null scaling makes iteration throw
		// NullPointerException at the switch.
		if (nBin <= 0) {
			throw new IllegalArgumentException("nBin must be positive by nBin=" + nBin);
		}
		if (lambdaMax <= lambdaMin) {
			throw new IllegalArgumentException(String.format("lambdaMin=+%20.15f lambdaMax=%20.15f",lambdaMin,lambdaMax));
		}
		this.lambdaMin = lambdaMin;
		this.lambdaMax = lambdaMax;
		this.nBin = nBin;
		this.scaling = scaling;
	}
	
	/**
	 * @param in -- the bin center wavelengths, evenly spaced linearly or logarithmically
	 */
	public WavelengthScale(DoubleArrayList in)  {
		if (in.size() < 2) {
			throw new IllegalArgumentException("need at least two wavelengths to define a WavelengthScale");
		}
		boolean isLinear = true;
		boolean isLogarithmic = true;
		// Only the first step is checked for sign. A later non-positive step fails both the linear
		// and the log test and ends at the throw below.
		double delta = in.get(1) - in.get(0);
		if (delta <= 0d) {
			throw new IllegalArgumentException(" delta wavelength must be >= 0 ");
		}
		double deltaLog = Math.log10(in.get(1)) - Math.log10(in.get(0));
		for (int i = 1; i < in.size(); i++) {
			double thisDelta = in.get(i) - in.get(i-1);
			// The linear test needs exactly equal steps. The log test allows a relative tolerance
			// of 1e-6 in log10 step.
			if (thisDelta != delta) {
				isLinear = false;
			}
			if (thisDelta > 0d) {
				double thisDeltaLog = Math.log10(in.get(i)) - Math.log10(in.get(i-1));
				double temp = Math.abs(thisDeltaLog - deltaLog);
				if (temp > 1.e-6*deltaLog) {
					isLogarithmic = false;
				}
			} else {
				isLogarithmic = false;
			}
		}
		if (isLinear) {
			// Centers are turned into edges by half a step, e.g. centers 100, 200, 300 give 50 to
			// 350 with 3 bins.
			this.lambdaMin = in.get(0) - delta/2d;
			this.lambdaMax = in.get(in.size()-1) + delta/2d;
			this.nBin = in.size();
			this.scaling = Scaling.LINEAR;
		} else if (isLogarithmic) {
			// Log centers are turned into edges by half a log step, e.g. centers 10, 100, 1000
			// give about 3.162 to 3162.
			this.lambdaMin = Math.pow(10d,Math.log10(in.get(0)) - deltaLog/2d);
			this.lambdaMax = Math.pow(10d,Math.log10(in.get(in.size()-1)) + deltaLog/2d);
			this.nBin = in.size();
			this.scaling = Scaling.LOGARITHMIC;
		} else {
			throw new UnsupportedOperationException(" can only deal with scales that are linear or logarithmic");
		}
	}
	
	/**
	 * Returns the size in wavelength of each bin
	 * It will return different values for linear and logarithmic scales.
	 * For logarithmic scales it will return the size of the bin in units of log(wavelength)
	 * @return
	 */
	public double getBinSize() {
		double binSize = 0d;
		if (this.scaling == Scaling.LINEAR) { 
			// Example: 100 to 10000 with 2 bins gives 4950 when linear and 1.0 when logarithmic.
			binSize = (this.lambdaMax - this.lambdaMin)/this.nBin;	
		} else if (this.scaling == Scaling.LOGARITHMIC) {
			binSize = (Math.log10(this.lambdaMax) - Math.log10(this.lambdaMin))/this.nBin;
		} else {
			throw new UnsupportedOperationException(" can only deal with scales that are linear or logarithmic");
		}
		return binSize;
	}
	/**
	 * Return the
	 * @return lambdaMin -- the starting wavelength for the 0th wavelength bin in the scale
	 */
	public double getLambdaMin() {
		return lambdaMin;
	}

	/**
	 * Set the
	 * @param value -- the starting wavelength  for the 0th wavelength bin in the scale
	 */
	public void setLambdaMin(double value) {
		// The setters skip the constructor's checks and do not clear the cached meanLambdas.
		lambdaMin = value;
	}

	/**
	 * Return the
	 * @return lambdaMax -- the ending wavelength of the last wavelength bin in the scale
	 */
	public double getLambdaMax() {
		return lambdaMax;
	}

	/**
	 * Set the
	 * @param value -- end of scale wavelength
	 */
	public void setLambdaMax(double value) {
		lambdaMax = value;
	}

	/**
	 * The size is the number of wavelength bins in this scale
	 * @return
	 */
	public int size() {
		return nBin;
	}

	/**
	 * Set the
	 * @param value -- number of wavelength bins in this scale
	 */
	public void setNBin(int value) {
		nBin = value;
	}

	/**
	 * @return scaling -- the linear or logarithmic scaling 
	 * @see Scaling
	 */
	public Scaling getScaling() {
		return scaling;
	}

	/**
	 * Set the linear or logarithmic scaling
	 * @param value
	 * @see Scaling
	 */
	public void setScaling(Scaling value) {
		scaling = value;
	}
	
	public Double[] getWavelengths() {
		// Each entry is a bin's lower edge, not its center.
		Double[] binMins = new Double[nBin];
		int binIndex = 0;
		for (WavelengthBin bin : this) {
			binMins[binIndex++] = bin.getLambdaMin();
		}
		return binMins;
	}

	public double[] getMeanLambdas() {
		// Computed once and cached. Later setter calls do not refresh it, and callers share the
		// returned array, so writes to it change the cache.
		if (meanLambdas == null) {
			meanLambdas = new double[nBin];
			int binIndex = 0;
			for (WavelengthBin bin : this) {
				if (scaling.equals(Scaling.LINEAR)) {
					meanLambdas[binIndex++] = bin.meanLambda();
				} else if (scaling.equals(Scaling.LOGARITHMIC)) {
					meanLambdas[binIndex++] = bin.meanLambdaLog();
				} else {
					throw new Error("can not deal with scaling=" + scaling);
				}
			}
		}
		return meanLambdas;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	public WavelengthBinIterator iterator() {
		return new WavelengthBinIterator(this);
	}

	/**
	 * @param ws -- the scale to copy
	 */
	protected WavelengthScale(WavelengthScale ws) {
            // The meanLambdas cache is not copied, so the copy recomputes it on first use.
            lambdaMin = ws.lambdaMin;
            lambdaMax = ws.lambdaMax;
            nBin = ws.nBin;
            scaling = ws.scaling;
	}

	public WavelengthScale() {
            this(defaultLambdaMin,defaultLambdaMax,defaultNBin,defaultScaling);
	}

	/**
	 * @param that
	 * @return
	 * true if all members values are equal between this and that 
	 */
	public boolean equals(WavelengthScale that) {
		if (lambdaMin != that.lambdaMin) {
			return false;
		}
		if (lambdaMax != that.lambdaMax) {
			return false;
		}
		if (nBin != that.nBin) {
			return false;
		}
		if (scaling != that.scaling) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String retval = "lambdaMin=" + lambdaMin + " labmdaMax=" + lambdaMax + " nBin=" + nBin + " scaling=" + scaling;
		return retval;
	}

	public WavelengthScale redshift(double redshift) {
		// Both edges scale by (1+z), e.g. z=1 maps 91 to 97400 onto 182 to 194800. Log bin widths
		// stay the same, while linear widths double. A z at or below -1 is rejected by the
		// constructor when lambdaMin is positive.
		WavelengthScale retval = new WavelengthScale(lambdaMin*(1d+redshift),lambdaMax*(1d+redshift),nBin,scaling);
		return retval;
	}

	/**
	 * Changes the WavelengthBin bin to contain the starting and ending wavelengths for the 
	 * wavelength that is contained by the bin.
	 * @param wavelength -- the wavelength of interest
	 * @param bin -- the ending and starting wavelengths in the bin that the wavelength is contained
	 */
	public int getContainingBin(double wavelength, WavelengthBin bin) {
		// The negated form also rejects NaN. Unlike WavelengthBin.contains, lambdaMax itself is
		// accepted.
		if (!(wavelength >= lambdaMin) || !(wavelength <= lambdaMax)) {
			throw new IllegalArgumentException("wavelength not contained in lambdaMin="
					+lambdaMin+" and lambdaMax="+lambdaMax);
		}
		double l0,l1;
		int iBin;
		switch (scaling) {
		case LINEAR:
			double binWidth = (lambdaMax-lambdaMin)/nBin;
			// Example: 100 to 200 with 4 bins and wavelength 160 gives iBin 2. The bin passed in
			// is overwritten with [150,175), so it must not be null.
			iBin = Math.min((int) ((wavelength - lambdaMin)/binWidth), nBin - 1);
			l0 = lambdaMin + iBin*binWidth;
			l1 = l0 + binWidth;
			break;
		case LOGARITHMIC:
			double logLambdaMin = Math.log10(lambdaMin);
			double logLambdaMax = Math.log10(lambdaMax);
			double logBinWidth = (logLambdaMax - logLambdaMin)/nBin;
			double logWavelength = Math.log10(wavelength);
			iBin = Math.min((int) ((logWavelength - logLambdaMin)/logBinWidth), nBin - 1);
			double logL0 = logLambdaMin + iBin*logBinWidth;
			double logL1 = logL0 + logBinWidth;
			l0 = Math.pow(10d,logL0);
			l1 = Math.pow(10d,logL1);
			
			break;
		default:
			throw new IllegalArgumentException ("scaling="+scaling+" is not supported");
		}
		
		bin.setMinMax(l0,l1);
		return iBin;
	}
	
	public WavelengthScale copy() {
		WavelengthScale retval = new WavelengthScale(lambdaMin,lambdaMax,nBin,scaling);
		return retval;
	}
	
	public int getNBin() {
		return nBin;
	}
	
	/**
	 * Returns the bin number for a given wavelength.  
	 * The wavelength is not checked against the range of the scale.
	 * @param wavelength
	 * @return
	 */
	public int getIBin(double wavelength) {
		double binSize = this.getBinSize();
		int retval = Integer.MIN_VALUE;
		switch (this.scaling) {
			case LINEAR:
				// Uses floor rather than an int cast so wavelengths below lambdaMin give negative
				// bins, e.g. -0.5 becomes -1, not 0.
				retval = (int) Math.floor(((wavelength - lambdaMin)/binSize));
				break;
			case LOGARITHMIC:
				// binSize is in units of log10(wavelength) here
				retval = (int) Math.floor(((Math.log10(wavelength) - Math.log10(lambdaMin))/binSize));
				break;
		}
		return retval;
	}

}
