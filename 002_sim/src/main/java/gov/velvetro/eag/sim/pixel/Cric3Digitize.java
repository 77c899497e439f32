/*
 * Maps an electron count to a 16 bit word. The low 14 bits hold (int)(electrons/gain+bias+0.5),
 * clamped to 0..16383, for one of three gain ranges, and bits 14 and 15 hold a code naming that
 * range. The constructor derives each range's bias, its switch-over limit and a wider min/max band
 * from the gains, read noises, ADU threshold and bias offset. getIndex(double) picks a range from
 * those limits, getIndex(int) reads the range back from a digitized word, and restore inverts the
 * mapping with gain*(value-bias).
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.UnflaggedOption;

import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;

import java.util.Iterator;

import nom.tam.fits.HeaderCardException;

/**
 * Converts image values from units of electrons to units of digitized ADU values which range from 0 to 16383.
 */

public class Cric3Digitize extends LookupTable {

	public static double[] gainDefault = { 0.5D, 8D, 16D };
	/**
	 * 80 percent of the 14 bit full scale, 13107.2, the ADU level at which ranges 0 and 1 switch
	 * over.
	 */
	public static double aduThresholdDefault = .8D * Math.pow(2D, 14D);
	public static double[] readNoiseDefault = { 4D, 9.6D, 19.2D };
	public static double arminBiasDefault = -1000D;

	private double[] readNoise;
	private double[] gain;
	/**
	 * Electron count at which range i reaches aduThreshold ADU (full scale for range 2);
	 * getIndex(double) switches range there. The defaults give about 3457.35, 40317.6 and 132064.
	 */
	private double[] limit;
	/**
	 * limitMin and limitMax widen each range by six read noises beyond its edges; Cric3Compress
	 * uses them to size each range's compressed band.
	 */
	private double[] limitMin;
	private double[] limitMax;
	/**
	 * Per-range offset in ADU; the defaults give 6192, 8067 and 8129.5.
	 */
	private double[] bias;

	/**
	 * Maps a range index to the 2 bit code stored in bits 14 and 15; code 1 is never produced.
	 */
	static int[] indexToMask = new int[] { 0, 2, 3 };
	/**
	 * Inverse of indexToMask; the -9999 entry for code 1 is never read, because getIndex(int)
	 * throws first.
	 */
	static int[] maskToIndex = new int[] { 0, -9999, 1, 2 };

	public Cric3Digitize(double[] readNoise, double[] gain, double aduThreshold, double arminBias) {
		// Copies, so later changes to the caller's arrays do not alter this digitizer; both arrays
		// need at least three entries.
		this.readNoise = readNoise.clone();
		this.gain = gain.clone();
		bias = new double[3];
		for (int i = 0; i < 3; i++) {
			// Example with the defaults: -1000/0.5 + 8192 = 6192.
			this.bias[i] = (arminBias / gain[i]) + 8192D;
		}
		
		limit = new double[3];
		limitMin = new double[3];
		limitMax = new double[3];

		limitMin[0] = -6D * readNoise[0];
		limitMax[0] = (gain[0] * (aduThreshold - (bias[0]) - (0.5D))) + 6D * readNoise[0];
		limit[0] = gain[0] * (aduThreshold - bias[0] - 0.5D);

		// Range 1 starts where range 0 switches over (limit[0]), less six of its own read noises;
		// range 2 likewise starts at limit[1].
		limitMin[1] = gain[0] * (aduThreshold - bias[0] - 0.5D) - 6D * readNoise[1];
		limitMax[1] = (gain[1] * (aduThreshold - (bias[1]) - (0.5D))) + 6D * readNoise[1];
		limit[1] = gain[1] * (aduThreshold - bias[1] - 0.5D);

		limitMin[2] = gain[1] * (aduThreshold - bias[1] - 0.5D) - 6D * readNoise[2];
		// Range 2 has no higher range, so its top is the 14 bit full scale rather than
		// aduThreshold.
		limitMax[2] = (gain[2] * (Math.pow(2D, 14D) - bias[2] - 0.5D)) + 6D * readNoise[2];
		limit[2] = gain[2] * (Math.pow(2D, 14D) - bias[2] - 0.5D);
	}

	public Cric3Digitize() {
		this(readNoiseDefault, gainDefault, aduThresholdDefault, arminBiasDefault);
	}

	/**
	 * Returns the first range whose limit exceeds the count, else 2; with the defaults, 1000 gives
	 * 0, 10000 gives 1 and 50000 gives 2.
	 */
	public int getIndex(double electrons) {
		int index = 2;
		for (int i = 0; i < 2; i++) {
			if (electrons < limit[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Noise is added in two steps. A provisional range sets the scale of a first noise draw, and
	 * the noisy count picks the true range; then a second, independent draw scaled by that range's
	 * read noise is added before digitizing in it. Each draw is standardized with the generator's
	 * own mean and sigma.
	 */
	public int digitize(double electrons, SimRandomNormal srn) {
		double mean = srn.getMean();
		double sigma = srn.getSigma();

		int tempIndex = getTempIndex(electrons);
		double next0 = srn.next();
		double tempReadNoise = readNoise[tempIndex] * (next0 - mean) / sigma;
		int trueIndex = getIndex(electrons + tempReadNoise);
		double next1 = srn.next();
		double trueReadNoise = readNoise[trueIndex] * (next1 - mean) / sigma;
		int retval = digitize(electrons + trueReadNoise, trueIndex);
		return retval;
	}

	private int getTempIndex(double electrons) {
		int index = getIndex(electrons);
		if (index == 0) {
			return 1;
		} else if (index == 2) {
			return 2;
		} else {
			// Within range 1, counts below the midpoint of limit[0] and limit[1] (about 21887 with
			// the defaults) use range 1's noise, and counts above it use range 2's.
			if (electrons < (0.5D * (limit[0] + limit[1]))) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	public int digitize(double electrons) {
		// Integer.MIN_VALUE serves as a negative index, which makes the two-argument form choose
		// the range itself.
		return digitize(electrons, Integer.MIN_VALUE);
	}

	public int digitize(double electrons, int index) {

		if (index < 0) {
			index = getIndex(electrons);
		}
		// the range index is encoded in the two bits above the 14 bit value
		int mask = (indexToMask[index]) << 14;
		// (int) truncates toward zero, so adding 0.5 rounds non-negative values; for example, 1000
		// electrons in range 0 give 2000+6192+0.5, stored as 8192.
		int retval = (int) ((electrons / gain[index]) + bias[index] + (0.5D));
		// Clamping comes before the mask is added, so the value never spills into the range bits.
		retval = Math.min(retval, 16383);
		retval = Math.max(retval, 0);
		retval += mask;
		return retval;
	}

	/**
	 * Returns floating point value which is proportional to the digitized value but not truncated to an integer and not
	 * limited to 16383.
	 */
	public double digitizeTruth(double electrons) {
		int index = getIndex(electrons);
		double retval = electrons / gain[index] + bias[index];
		return retval;
	}

	@Override
	public double restore(int digitized) {
		// This is the int overload, so the range comes from the word's top bits rather than from
		// the electron limits.
		int index = getIndex(digitized);
		int base = digitized & 0x3fff;
		double retval = restore(base, index);
		return retval;
	}

	public double restore(double uncompressed, int index) {
		double retval = gain[index] * (uncompressed - bias[index]);
		return retval;
	}

	public int getIndex(int in) {
		// Example: 49152+100 carries code 3, giving index 2; the 0x03 mask ignores any bits above
		// 15.
		int mask = 0x03 & (in >> 14);
		if (mask == 1) {
			throw new IllegalArgumentException("code=1 is not legal in=" + in);
		}
		int index = maskToIndex[mask];
		return index;
	}

	public double getLimit(int index) {
		return limit[index];
	}

	public double getLimitMin(int index) {
		return limitMin[index];
	}

	public double getLimitMax(int index) {
		return limitMax[index];
	}

	public double getReadNoise(int index) {
		return readNoise[index];
	}

	public double getGain(int index) {
		return gain[index];
	}

	public double getBias(int index) {
		return bias[index];
	}

	@Override
	public int compress(double electrons) {
		return digitize(electrons);
	}

	@Override
	public int getNBits() {
		// 14 value bits plus 2 range bits.
		return 16;
	}

	@Override
	public int nValues(int compressed) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Same command-line round trip as Cric3Compress.main, but through this digitizer alone, with
	 * no nBits compression.
	 */
	public static void main(String args[]) throws HeaderCardException, JSAPException {

		JSAP jsap = new JSAP();

		// required
		jsap.registerParameter(new UnflaggedOption("inputFileName", JSAP.STRING_PARSER, true, "input file name"));
		jsap.registerParameter(new UnflaggedOption("outputFileName", JSAP.STRING_PARSER, true, "output file name"));

		// optional
		jsap
				.registerParameter(new FlaggedOption("expTimeKeyword", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'e',
						"expTimeKeyword"));
		jsap.registerParameter(new FlaggedOption("skyPerSecond", JSAP.DOUBLE_PARSER, JSAP.NO_DEFAULT, false, 's',
				"skyPerSecond"));

		jsap.registerParameter(new FlaggedOption("readNoises", JSAP.STRING_PARSER, StringUtil.toString(readNoiseDefault),
				false, 'r', "readNoises"));
		jsap.registerParameter(new FlaggedOption("compressedLimits", JSAP.STRING_PARSER, "default",
		false, 'c', "compressedLimits"));
		jsap.registerParameter(new FlaggedOption("gains", JSAP.STRING_PARSER, StringUtil.toString(gainDefault), false,
				'g', "gains"));
		jsap.registerParameter(new FlaggedOption("arminBias", JSAP.DOUBLE_PARSER, Double.toString(arminBiasDefault),
				false, 'a', "arminBias"));
		jsap.registerParameter(new FlaggedOption("aduThreshold", JSAP.DOUBLE_PARSER, Double
				.toString(aduThresholdDefault), false, 't', "aduThreshold"));
		jsap.registerParameter(new FlaggedOption("scaleFactor", JSAP.DOUBLE_PARSER, "1.0", false, 'f', "scaleFactor"));

		JSAPResult result = jsap.parse(args);
		if (!result.success()) {
			for (Iterator<?> iterator = result.getErrorMessageIterator(); iterator.hasNext();) {
				Object em = iterator.next();
				System.out.println(em);
			}
			System.out.print("Usage: java " + Cric3Digitize.class.getName());
			System.out.println(" " + jsap.getUsage());
			return;
		}

		String inputFileName = result.getString("inputFileName");
		PixeledImage pi = ImageRepository.readPixeledImage(inputFileName);

		String outputFileName = result.getString("outputFileName");

		double expTime = 1D;
		if (result.userSpecified("expTimeKeyword")) {
			String expTimeKeyword = result.getString("expTimeKeyword");
			expTime = pi.header.getDoubleValue(expTimeKeyword);
			System.out.println("Cric3Digitize.main:  multiply by expTime=" + expTime);
			pi.multiplyScalar(expTime);
		}

		double skyPerSecond = 0D;
		if (result.userSpecified("skyPerSecond")) {
			skyPerSecond = result.getDouble("skyPerSecond");
			double skyValue = skyPerSecond * expTime;
			System.out.println("Cric3Digitize.main: skyPerSecond=" + skyPerSecond + " add sky value = " + skyValue);
			pi.addScalar(skyValue);
		}

		double[] readNoise = StringUtil.toDoubleArray(result.getString("readNoises"));
		double[] gain = StringUtil.toDoubleArray(result.getString("gains"));
		double arminBias = result.getDouble("arminBias");
		double aduThreshold = result.getDouble("aduThreshold");
		Cric3Digitize c3d = new Cric3Digitize(readNoise, gain, aduThreshold, arminBias);

		double scaleFactor = result.getDouble("scaleFactor");
		pi.multiplyScalar(scaleFactor);
		c3d.compressDecompress(pi);
		pi.multiplyScalar(1. / scaleFactor);

		pi.header.addValue("SKY", skyPerSecond,"counts per second added before compress/uncompress and then subtracted");

		if (skyPerSecond != 0D) {
			double skyValue = skyPerSecond * expTime;
			System.out.println("Cric3Digitize.main:  subtract skyValue=" + skyValue);
			pi.addScalar(-1. * skyPerSecond * expTime);
		}

		// Skipped when the header exposure time is 0, avoiding a division by zero.
		if (expTime != 0D) {
			double factor = 1. / expTime;
			System.out.println("Cric3Compress.main:  expTime=" + expTime + " so multiply by " + factor);
			pi.multiplyScalar(factor);
		}

		System.out.println("Cric3Digitize:  write outFileName=" + outputFileName);
		ImageRepository.write(outputFileName, pi, FitsDataFormat.FLOAT, true);

	}

}
