/*
 * Turns an electron count into an nBits code in two stages. First, a Cric3Digitize yields a 16 bit
 * word whose top two bits name one of three gain ranges and whose low 14 bits hold the value. Then
 * one CompressSqrt per range maps that 14 bit value into the range's own band of codes, bounded by
 * compressedLimit. Restoring runs backwards: it finds the band from the code alone, undoes that
 * band's compressor, then has the digitizer turn the 14 bit value back into electrons with that
 * range's gain and bias. Every constructor calls init, which builds the three compressors that
 * compress, restore and nValues rely on.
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
 * Convert image values to output values which are compressed: the electrons are digitized with a
 * Cric3Digitize, and the 14 bit base value of each of its three gain ranges is compressed with a
 * square root compression into its own slice of the nBits output range.
 */
public class Cric3Compress extends LookupTable {

	/**
	 * Digitizer used by both compress and restore; its range numbering must match the one each
	 * compressor in compressSqrts was built for.
	 */
	private Cric3Digitize cd;
	/**
	 * One compressor per gain range, indexed 0 to 2 in the same order as the Cric3Digitize ranges.
	 */
	private CompressSqrt[] compressSqrts;
	/**
	 * Exclusive upper code of each range's band; band i starts at compressedLimit[i-1], or at 0
	 * for i=0, and getIndex assumes the three values rise.
	 */
	private int[] compressedLimit = new int[3];
	private int nBits;

	public static int nBitsDefault = 10;
	/**
	 * Instance field, so it is initialized before the no-argument constructor body runs, and each
	 * object gets its own default digitizer.
	 */
	public Cric3Digitize cric3DigitizeDefault = new Cric3Digitize();
	
	public Cric3Compress() {
		init(cric3DigitizeDefault, nBitsDefault,null);
	}

	public Cric3Compress(Cric3Digitize cd, int nBits) {
		init(cd, nBits,null);
	}
	
	public Cric3Compress(Cric3Digitize cd, int nBits,int[]compressedLimit) {
		init(cd, nBits,compressedLimit);
	}

	/**
	 * Stores the digitizer and fills compressedLimit, then builds each range's compressor from the
	 * 14 bit values the digitizer gives at that range's electron limits. A supplied
	 * compressedLimitIn needs at least three entries, and only the first three are copied.
	 */
	private void init(Cric3Digitize cdIn, int nBitsIn,int[]compressedLimitIn) {
		cd = cdIn;
		nBits = nBitsIn;
		
		if ( compressedLimitIn == null ) {
			// The default split gives range 0 half of the codes and ranges 1 and 2 a quarter each;
			// for nBits=10 the limits are 512, 768 and 1024.
			compressedLimit[0] = (int) Math.pow(2D, (nBitsIn - 1));
			compressedLimit[1] = compressedLimit[0] + (int) Math.pow(2D, (nBitsIn - 2));
			compressedLimit[2] = compressedLimit[1] + (int) Math.pow(2D, (nBitsIn - 2));
		} else {
			compressedLimit[0]=compressedLimitIn[0];
			compressedLimit[1]=compressedLimitIn[1];
			compressedLimit[2]=compressedLimitIn[2];
		}
		compressSqrts = new CompressSqrt[3];
		for (int i = 0; i < 3; i++) {
			double electronsMin = cdIn.getLimitMin(i);
			double electronsMax = cdIn.getLimitMax(i);

			// The range is forced to i rather than chosen from the electron count, so the limits,
			// which reach six read noises past the range edges, still map through this range's
			// gain and bias; the mask strips the range bits.
			int uncompressedMin = cdIn.digitize(electronsMin, i) & 0x3FFF;
			int uncompressedMax = cdIn.digitize(electronsMax, i) & 0x3FFF;

			int compressedMin = 0;
			if (i > 0) {
				compressedMin = compressedLimit[i - 1];
			}
			int compressedMax = compressedLimit[i];
			compressSqrts[i] = new CompressSqrt(uncompressedMin, uncompressedMax, compressedMin, compressedMax);
		}
	}

	@Override
	public int compress(double electrons) {
		// The range is chosen from the electron count, and the top two bits of the result carry
		// it.
		int digitized = cd.digitize(electrons);

		// This is the int overload, so the range is decoded from bits 14 and 15 of the digitized
		// word, not from an electron limit.
		int index = cd.getIndex(digitized);
		int base = digitized & 0x3FFF;
		int retval = compressSqrts[index].compress(base);
		return retval;
	}

	@Override
	public int getNBits() {
		return nBits;
	}

	@Override
	public double restore(int compressed) {
		// The band has to identify the range here, because a compressed code carries no range
		// bits.
		int index = getIndex(compressed);
		double uncompressed = compressSqrts[index].restore(compressed);
		// Converts the restored 14 bit value back to electrons as gain*(value-bias) for that
		// range.
		double retval = cd.restore(uncompressed, index);
		return retval;
	}

	@Override
	public int nValues(int compressed) {
		int index = getIndex(compressed);
		// Delegates to the band's compressor, which reports how many 14 bit values share this
		// code.
		int retval = compressSqrts[index].nValues(compressed);
		return retval;
	}

	
	/**
	 * Example with the nBits=10 defaults: 300 gives 0, 600 gives 1, and 900 or anything at or
	 * above 1024 gives 2; negative codes give 0.
	 */
	private int getIndex(int compressed) {
		int index;
		if (compressed < compressedLimit[0]) {
			index = 0;
		} else if (compressed < compressedLimit[1]) {
			index = 1;
		} else {
			index = 2;
		}
		return index;
	}

	/**
	 * Command-line round trip: reads an image, optionally multiplies it by an exposure time from a
	 * header keyword and adds sky, and passes it through compressDecompress with the configured
	 * digitizer and compressor. It then removes the sky and exposure scaling and writes a FLOAT
	 * FITS image.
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

		jsap.registerParameter(new FlaggedOption("readNoises", JSAP.STRING_PARSER,
				StringUtil.toString(Cric3Digitize.readNoiseDefault), false, 'r', "readNoises"));
		// The value "default" keeps the limits derived from nBits; any other value is parsed as
		// comma-separated integers.
		jsap.registerParameter(new FlaggedOption("compressedLimits", JSAP.STRING_PARSER, "default", false, 'c',
		"compressedLimits"));
		jsap.registerParameter(new FlaggedOption("gains", JSAP.STRING_PARSER, StringUtil
				.toString(Cric3Digitize.gainDefault), false, 'g', "gains"));
		jsap.registerParameter(new FlaggedOption("arminBias", JSAP.DOUBLE_PARSER, Double
				.toString(Cric3Digitize.arminBiasDefault), false, 'a', "arminBias"));
		jsap.registerParameter(new FlaggedOption("aduThreshold", JSAP.DOUBLE_PARSER, Double
				.toString(Cric3Digitize.aduThresholdDefault), false, 't', "aduThreshold"));
		jsap.registerParameter(new FlaggedOption("nBits", JSAP.INTEGER_PARSER, Integer.toString(nBitsDefault), false,
				'n', "nBits"));
		jsap.registerParameter(new FlaggedOption("scaleFactor", JSAP.DOUBLE_PARSER, "1.0", false, 'f', "scaleFactor"));

		// The value "null" turns the report off; otherwise the first two parsed values are read as
		// sky level and sky sigma.
		jsap.registerParameter(new FlaggedOption("showBernsteinParameter",JSAP.STRING_PARSER,"null",false,'b',"showBernsteinParameter"));

		JSAPResult result = jsap.parse(args);
		if (!result.success()) {
			for (Iterator<?> iterator = result.getErrorMessageIterator(); iterator.hasNext();) {
				Object em = iterator.next();
				System.out.println(em);
			}
			System.out.print("Usage: java " + Cric3Compress.class.getName());
			System.out.println(" " + jsap.getUsage());
			return;
		}

		String inputFileName = result.getString("inputFileName");
		PixeledImage pi = ImageRepository.readPixeledImage(inputFileName);

		String outputFileName = result.getString("outputFileName");

		// Stays 1 when no keyword is given, so the later division leaves values unchanged.
		double expTime = 1D;
		if (result.userSpecified("expTimeKeyword")) {
			String expTimeKeyword = result.getString("expTimeKeyword");
			expTime = pi.header.getDoubleValue(expTimeKeyword);
			System.out.println("Cric3Compress.main:  multiply by expTime=" + expTime);
			pi.multiplyScalar(expTime);
		}

		double skyPerSecond = 0D;
		if (result.userSpecified("skyPerSecond")) {
			skyPerSecond = result.getDouble("skyPerSecond");
			double skyValue = skyPerSecond * expTime;
			System.out.println("Cric3Compress.main: skyPerSecond=" + skyPerSecond + " add sky value = " + skyValue);
			pi.addScalar(skyValue);
		}

		
		
		
		double[] readNoise = StringUtil.toDoubleArray(result.getString("readNoises"));
		double[] gain = StringUtil.toDoubleArray(result.getString("gains"));
		double arminBias = result.getDouble("arminBias");
		double aduThreshold = result.getDouble("aduThreshold");
		Cric3Digitize c3d = new Cric3Digitize(readNoise, gain, aduThreshold, arminBias);
		int nBits = result.getInt("nBits");
		String compressedLimitsString = result.getString("compressedLimits");
		int[] compressedLimits;
		if ( compressedLimitsString.equalsIgnoreCase("default") ) {
			compressedLimits = null;
		} else {
			compressedLimits = StringUtil.toIntArray(compressedLimitsString,",");
		}
		Cric3Compress cdlt = new Cric3Compress(c3d, nBits, compressedLimits);
		
		String showBernsteinParameter = result.getString("showBernsteinParameter");
		if ( ! showBernsteinParameter.equalsIgnoreCase("null") ) {
			double[]sbp = StringUtil.toDoubleArray(showBernsteinParameter);
			double sky = sbp[0];
			double skySigma = sbp[1];
			// Computed before the image is processed and only printed; it does not change the
			// output.
			double bp = cdlt.calculateBernsteinParameter(sky,skySigma);
			System.out.println("Bernstein Parameter="+bp+" for skyLevel="+sky+" skySigma="+skySigma);
		}

		// Scaling before and dividing after means the round trip sees scaleFactor times the
		// electrons, while the written image keeps the original units plus the quantization error.
		double scaleFactor = result.getDouble("scaleFactor");
		pi.multiplyScalar(scaleFactor);
		cdlt.compressDecompress(pi);
		pi.multiplyScalar(1. / scaleFactor);

		pi.header.addValue("CCDVER", Cric3Compress.getVersion(), "Cric3Compress version");
		pi.header.addValue("SKY", skyPerSecond,
				"counts per second added before compress/uncompress and then subtracted");

		// Removes exactly the sky added earlier, skyPerSecond*expTime; skipped when no sky was
		// given.
		if (skyPerSecond != 0D) {
			double skyValue = skyPerSecond * expTime;
			System.out.println("Cric3Compress.main:  subtract skyValue=" + skyValue);
			pi.addScalar(-skyPerSecond * expTime);
		}

		// Undoes the earlier multiplication by expTime; skipped when expTime is 0, avoiding a
		// division by zero.
		if (expTime != 0D) {
			double factor = 1. / expTime;
			System.out.println("Cric3Compress.main:  expTime=" + expTime + " so multiply by " + factor);
			pi.multiplyScalar(factor);
		}

		System.out.println("Cric3Compress:  write outFileName=" + outputFileName);
		ImageRepository.write(outputFileName, pi, FitsDataFormat.FLOAT, true);

	}

	public static String getVersion() {
		// Fixed identifier written to the CCDVER header card.
		String version = "Cric3Compress.java,v 1.4 2008/04/27 19:02:37 descvs Exp";
		return version;
	}

	public Cric3Digitize getCd() {
		return cd;
	}

	/**
	 * Calculates the Bernstein parameter based on the sky level and the sky sigma.
	 * @param skyLevel
	 * @param skySigma
	 * @return log base 2 of skySigma divided by the mean number of values per compressed step
	 */
	public double calculateBernsteinParameter(double skyLevel, double skySigma) {
		double nValuesPerStep = calculateNValuesPerStep(skyLevel,skySigma);
		// Log base 2 computed from natural logs; for example, skySigma=16 with 4 values per step
		// gives log2(4)=2.
		double retval = Math.log(skySigma/nValuesPerStep)/Math.log(2D);
		return retval;
	}

	/**
	 * Samples the sky 100 times from a normal distribution and measures the number of uncompressed values
	 * that map to each sample's compressed value.
	 * @param skyLevel
	 * @param skySigma
	 * @return mean number of values per compressed step at this sky level
	 */
	public double calculateNValuesPerStep(double skyLevel, double skySigma) {
		int n = 100;
		// Samples are in electrons and go through the full compress path, so the digitizer chooses
		// the range for each sample.
		SimRandomNormal srn = new SimRandomNormal(123,skyLevel,skySigma,"",false);
		double sum = 0D;
		for ( int i=0; i<n; i++ ) {
			double value = srn.next();
			// The path runs from digitizer to band to compressor, so a sky level near a range edge
			// can average step sizes from two bands.
			int compressed = compress(value);
			int nValues = nValues(compressed);
			sum += (double)nValues;
		}
		double retval = sum/((double)n);
		return retval;
	}

	
}
