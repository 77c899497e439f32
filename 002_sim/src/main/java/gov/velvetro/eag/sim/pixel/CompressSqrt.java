/*
 * Compresses values in a range onto fewer integer codes along a square-root curve, and restores
 * each code as the mean of the integer inputs that share it. init must run first: it sets the
 * curve parameters, then passes every integer in [uncompressedMin, uncompressedMax) through
 * compress to fill the per-code counts and mean restore values.
 */
package gov.velvetro.eag.sim.pixel;

public class CompressSqrt extends LookupTable {

	double offset, slope, slopeTimesUncompressedMin;
	int uncompressedMin, uncompressedMax;
	int compressedMin, compressedMax;
	double[] uncompressedLookupTable;
	int[] valueCount;

	private void init(int uncompressedMinTemp, int uncompressedMaxTemp, int compressedMinTemp, int compressedMaxTemp) {

		uncompressedMin = uncompressedMinTemp;
		uncompressedMax = uncompressedMaxTemp;
		compressedMin = compressedMinTemp;
		compressedMax = compressedMaxTemp;
		offset = compressedMin - 0.5;
		// The slope makes the square root span exactly the code range, e.g. inputs 0..1024 onto 16
		// codes gives slope 256/1024 = 0.25.
		slope = Math.pow(compressedMax - compressedMin, 2) / (uncompressedMax - uncompressedMin);
		slopeTimesUncompressedMin = slope * uncompressedMin;

		valueCount = new int[compressedMax - compressedMin];
		int[] sum = new int[compressedMax - compressedMin];

		for (int i = uncompressedMin; i < uncompressedMax; ++i) {
			int compressed = compress(i);
			sum[compressed - compressedMin] += i;
			++valueCount[compressed - compressedMin];
		}

		uncompressedLookupTable = new double[compressedMax - compressedMin];
		for (int i = compressedMin; i < compressedMax; ++i) {
			try {
				// A code that no input reaches has sum and count zero, so this double division
				// gives NaN.
				uncompressedLookupTable[i - compressedMin] = (double) sum[i - compressedMin] / valueCount[i - compressedMin];
			} catch (ArithmeticException e) {
				uncompressedLookupTable[i - compressedMin] = Double.NaN;
			}
		}
	}

	public CompressSqrt(int uncompressedMin, int uncompressedMax, int nBits) {
		int compressedMinTemp = 0;
		// There are 2^nBits codes starting at zero, e.g. nBits 8 gives codes 0..255.
		int compressedMaxTemp = (int) Math.pow(2, nBits);
		init(uncompressedMin, uncompressedMax, compressedMinTemp, compressedMaxTemp);

	}

	public CompressSqrt(int uncompressedMin, int uncompressedMax, int compressedMin, int compressedMax) {
		init(uncompressedMin, uncompressedMax, compressedMin, compressedMax);
	}

	@Override
	public int compress(double uncompressed) {
		if (uncompressed <= uncompressedMin) {
			return compressedMin;
		} else if (uncompressed >= uncompressedMax) {
			return compressedMax - 1;
		}
		// Since 0.5 + offset equals compressedMin, this is compressedMin + sqrt(slope * (u -
		// uncompressedMin)); with slope 0.25 and minimum 0, u = 100 maps to code 5.
		int retval = (int) Math.floor(sqrtABC(uncompressed));
		return retval;
	}

	public double sqrtABC(double uncompressed) {
		double retval = .5 + offset + Math.sqrt(slope * uncompressed - slopeTimesUncompressedMin);
		return retval;
	}

	@Override
	public double restore(int compressed) {
		if (compressed <= compressedMin) {
			return uncompressedMin;
		} else if (compressed >= compressedMax) {
			return uncompressedMax;
		}
		double retval = uncompressedLookupTable[compressed - compressedMin];
		return retval;
	}

	@Override
	public int nValues(int compressed) {
		if (compressed <= compressedMin) {
			return valueCount[0];
		} else if (compressed >= compressedMax) {
			return uncompressedMax;
		}
		int retval = valueCount[compressed - compressedMin];
		return retval;
	}

	@Override
	public int getNBits() {
		// Rounds log2 of the code count up, e.g. 200 codes need 8 bits.
		double temp = Math.log(compressedMax - compressedMin) / Math.log(2);
		int retval = (int) Math.ceil(temp);
		return retval;
	}

}
