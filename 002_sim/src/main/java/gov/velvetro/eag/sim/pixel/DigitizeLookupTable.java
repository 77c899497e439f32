package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import nom.tam.fits.HeaderCardException;

/**
 *  This is a Lookup table for going between ADU (Analog to Digital Units) and
 *  Digitized Output From the A to D conversion for the NIR array simulation
 */
public class DigitizeLookupTable extends LookupTable {
	
	/**
	 * Step size of the table in the bright, square-root region, in read-noise units; init turns
	 * 0.3·readNoise/gain into lbin, e.g. 0.3·10/2 = 1.5, truncated to 1.
	 */
	static double BINPAR = 0.3;// Index spacing as a multiple of read noise
														 // for bright pixels
	static double BINUND = 5.0;// Number of read noise sigma below signal where
														 // precise indexing is required
	static double bigFlt = 1.0e+06;
	
	static double epsilon = 1.0e-10;
	/**  Table converting from full depth to compressed depth */
	int[] iv;
  /**
   * nirCompress probes steps of 1<<(NSQBIT-i) for i from is to NSQBIT, so with is=1 the steps are
   * 512, 256, ..., 1 and can reach index 1023 at most.
   */
  public final static int NSQBIT = 10;
  int is;  // Removed None bits, where none = 16-NSQBIT
	double gain, bias;
	
	/**
	 *  Constructor for the DigitizeLookupTable object
	 */
	public DigitizeLookupTable() {
		// With these defaults the table has 1025 entries and iv[0] is about 975, five read-noise
		// sigma (in DN) below the bias.
		int maxtab = 1024;
		int nu = maxtab;
		double readNoise = 10.;
		double gainIn = 2.0;
		double biasIn = 1000.;
		int maxValue = 65535;
		int isIn = 1;
		init(nu, readNoise, gainIn, biasIn, maxValue, isIn);
	}
	
	
	/**
	 *  Constructor for the DigitizeLookupTable object
	 *
	 * @param  nu          size of lookup table (dimension of iv)
	 * @param  readNoise   the read noise in unpacked units
	 * @param  gain        the gain for setting bias and iv scale
	 * @param  bias        the bias for setting bias and iv scale
	 * @param  maxValue    maximum allowed value
	 * @param  is          the number of removed none bits, counting from high
	 *      order bit
	 */
	public DigitizeLookupTable(
			int nu,
			double readNoise,
			double gain,
			double bias,
			int maxValue,
			int is) {
		init(nu, readNoise, gain, bias, maxValue, is);
	}
	

	/**
	 *  Stores the parameters and builds the table iv.
	 */
	private void init(int nu, double readNoise, double gainIn, double biasIn, int maxValue, int isIn) {
        gain = gainIn;
        bias = biasIn;
        is = isIn;

		// Holds nu+1 entries; index nu-1 is placed at maxValue (urange = nu-1), and index nu lies
		// one step beyond it.
		iv = new int[nu + 1];
		// Smallest DN step in the dim, linear part. It is forced to at least 1 so consecutive
		// entries can differ.
		int lbin = (int) (BINPAR * readNoise / gain);
		lbin = Math.max(lbin, 1);

		// Defaults give 1000 - 5·10/2 = 975. The clamp keeps the table from starting below zero
		// DN.
		double vmin = bias - BINUND * readNoise / gain;
		vmin = Math.max(vmin, 0.0);
		// Keeps vmin at least epsilon away from an integer, so the (int) truncation of entries
		// near vmin is not flipped by one through rounding error.
		double delta = vmin - Math.floor(vmin);
		if (delta < epsilon) {
			vmin = Math.floor(vmin) + epsilon;
		}
		else if (delta > 1.0 - epsilon) {
			vmin = Math.floor(vmin) + 1.0  - epsilon;
		} 
		
		double vmax = maxValue + epsilon;
		double q;     // Used to transform from core to wings
		double uc;    // Value where bright data begins, and
		double vc;    // dim pixels give way to cosmic rays
		double umin;  // First index of table
		double urange = nu - 1;
		q = -1.0;
		// The square-root mapping u = 2q√d works on d = v - bias + readNoise²/gain. Defaults: dmin
		// = 975 - 1000 + 50 = 25, dmax ≈ 64585.
		double dmin = vmin - bias + readNoise * readNoise / gain;
		double dmax = vmax - bias + readNoise * readNoise / gain;

		
		if (dmin > 0.0) {
			// q makes 2q(√dmax - √dmin) span urange exactly; defaults give q ≈ 1023/(2·249.1) ≈
			// 2.05.
			q = urange / (2.0 * (Math.sqrt(dmax) - Math.sqrt(dmin)));

		}

		// The square-root table steps by √d/q per index. If that step is already at least lbin at
		// dmin, no linear section is needed. Defaults: √25/1 = 5 ≥ 2.05, so this branch runs and
		// umin ≈ 20.5.
		if (dmin > 0.0 && q <= Math.sqrt(dmin) / lbin) {
			// Entire data set is in the bright pixel regime
			vc = vmin;
			uc = 0.;
			umin = 2.0 * q * Math.sqrt(dmin);
		}
		else {
			// quadratic eqn chosen so that q is consistent at high end
			double aco = lbin;
			// Below vc the table steps by exactly lbin and above it follows the square root. The
			// root of lbin·q² - 2√dmax·q + urange + dmin/lbin = 0 puts the top index on vmax with
			// equal step sizes at the join.
			double bco = -2.0 * Math.sqrt(dmax);
			double cco = urange + dmin / lbin;
			double rad = bco * bco - 4.0 * aco * cco;
			
			// A negative discriminant means nu entries cannot cover vmin..vmax with this spacing.
			if (rad < 0.) {
				throw new Error("rad need to be positive but rad=" + rad);
			}
			// The smaller root is taken.
			q = (-bco - Math.sqrt(rad)) / (2.0 * aco);

			if (q < 0.) {
				throw new Error("q needs to be positive but q=" + q);
			}
			//  Transition values
			vc = q * lbin * q * lbin - readNoise * readNoise / gain + bias;
			uc = 2.0 * q * Math.sqrt(vc - bias + readNoise * readNoise / gain);
			umin = (vmin - vc) / lbin + uc;
		}

		//  Set table
		for (int iu = 0; iu < iv.length; iu++) {
			double u = iu + umin;
			double v;
			if (u > uc) {
				//  uc>0 implies q>0
				double ut = u / (2.0 * q);
				v = ut * ut - readNoise * readNoise / gain + bias;
			}
			else {
				v = lbin * (u - uc) + vc;
			}
			iv[iu] = (int) v;
			// Entries must be strictly increasing; the search in nirCompress and the bin midpoints
			// in nirDecompress depend on it.
			if (iu > 0 && iv[iu]<=iv[iu-1]) {
				throw new Error( "iv should increase but iv[" + iu + "]=" + iv[iu] + " and iv[" + (iu-1) + "]=" + iv[iu-1] );
			}
		}
	}

	/**
	 *  Digitize and Compress Model input data.
	 *
	 * @param  in  data value to compress
	 * @return     value in compressed form
	 */
	public int nirCompress(int in) {
		// Returns i with iv[i] <= in < iv[i+1]. Inputs below iv[0] share index 0, and inputs at or
		// above the last entry share the top index.
		if (in < iv[0]) {
      return 0;
		}
		if (in >= iv[iv.length - 1]) {
			return iv.length - 1;
		}

      // Binary search for the largest index whose table value is <= in
      int i1 = 0;
      for (int i=is; i<=NSQBIT; ++i) {
         int im = i1 + (1<<(NSQBIT-i));
         if (in>=iv[im]) i1 = im;
      }

		return i1;
	}


	/**
	 *  Decompress the compressed data.
	 *
	 * @param  in     data value to decompress
	 * @return     value in decompressed form
	 */
	public double nirDecompress(int in) {
		double value;
		if (in < 0) {
			value = iv[0];
		}
		else if (in > iv.length - 2) {
			value = iv[iv.length - 1];
		}
		else {
			// Midpoint of the integer DNs in bin in, iv[in] through iv[in+1]-1; entries 975 and
			// 977 give 975.5. Out-of-range indices clamp to the end entries.
			value = (iv[in] + iv[in + 1] - 1) / 2.0;
		}
       // The result is in unpacked units, not DN: defaults turn 975.5 into 2·(975.5 - 1000) = -49.
       double retval = gain*(value-bias);
		return retval;
	}
	/**
	 *  Decompress the compressed data.
	  * The returned value is a randomly chosen
	  * value within the midpoints of the next higher and next lower
	  * compressed value.
	 *
	 * @param  in     data value to decompress
	 * @param  sru     uniform random number generator
	 * @return     value in decompressed form
	 */
	public double nirDecompress(
			int in,
			SimRandomUniform sru) {
		// nirDecompress clamps the neighbours at the ends, so at the top index v2 equals v1 and
		// the draw never exceeds v1.
		double v0 = nirDecompress(in - 1);
		double v1 = nirDecompress(in);
		double v2 = nirDecompress(in + 1);
		double min = .5 * (v0 + v1);
		double max = .5 * (v1 + v2);
		double retval = sru.next(min, max);
		return retval;
	}

	/**
	 *  Decompress the compressed value.
	 * The price paid for not throwing an exception is far slower speed.
	 * Still throws an exception if the value is beyond the end of the table.
	 * Use this very sparingly.
	 *
	 * @param  in      compressed data value to decompress
	 * @return     value in decompressed form
	 */
	public double nirDecompressNoException(int in) {
		double value;
		try {
			// The top index reads past the end here and falls back to iv[in].
			value = (iv[in] + iv[in + 1] - 1) / 2.0;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Negative indices fall back to iv[0]. An index at or past iv.length throws again from
			// iv[in].
			if (in < 0) {
				value = iv[0];
			}
			else {
				value = iv[in];
			}
		}
		double retval = gain*(value-bias);			
		return retval;
	}
	/**
	 *  Take an input model value and digitize it.
	 * DN = ADUInput/gain + bias
	 *
	 * @param  in    input data value to be compressed
	 * @param bias   bias
	 * @param gain     gain
	 * @return      compressed data
	 */
	public static int nirDigitize(double in, double gain, double bias) {
		in = Math.min(in, bigFlt);
		in = Math.max(in, -bigFlt);

		// Adding 0.5 before truncation rounds to nearest for non-negative sums: in=101, gain 2,
		// bias 1000 gives 1051. The result is then clamped to 0..65535.
		int retval = (int) ( in / gain + bias + 0.5 );
		retval = Math.min(retval, 65535);
		retval = Math.max(retval, 0);

		return retval;
	}




	
	/**
	 *  Unpack the digitized input value.
	 * unpacked value = gain*(int value - bias)
	 *
	 * @param  in     input value to be decompressed
	 * @param bias   bias
	 * @param gain     gain
	 * @return     decompressed value
	 */
	public static double nirUnpack(int in, double gain, double bias) {
		double retval = gain * ((double) in - bias);
		return retval;
	}


	/**
	 *  Returns the tiny difference used during table building.
	 *
	 * @return    epsilon
	 */
	public static double getEpsilon() {
		return epsilon;
	}


	/**
	 *  Returns the NIR image simulator rounding tolerence in unpacked units.
	 *
	 * @param  iCompressed  compressed input value
	 * @return              gain* ( (iv[iCompressed+1]+iv[iCompressed])/2.0 -
	 *      (iv[iCompressed]+iv[iCompressed-1])/2.0 )
	 */
	public double getNirTolerence(int iCompressed) {
		double retval;
		try {
			// Half the width of bin iCompressed plus one DN, in unpacked units; a bin from 975 to
			// 977 with gain 2 gives 2·(2+2)/2 = 4.
			retval = gain * (iv[iCompressed + 1] - iv[iCompressed] + 2) / 2.0;
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			//  Assume iCompressed is at one end
			if (iCompressed <= 0) {
				throw ex;
			}
			retval = gain * (iv[iCompressed] - iv[iCompressed - 1] + 2) / 2.0;
		}
		return retval;
	}


	
	/**
	 * Raw DN bounds of the table, not unpacked values.
	 */
	public int getIvMin() {
		return iv[0];
	}

	public int getIvMax() {
		return iv[iv.length-1];
	}
	
	/**
	 *  Digitize the input using object gain and bias.
	 *
	 * @param  in    input for digitization
	 * @return    digitized value
	 */
	public int nirDigitize(double in) {
		return nirDigitize(in, gain, bias);
	}


	/**
	 *  Unpack the value using object gain and bias.
	 *
	 * @param  in     value to unpacked
	 * @return    unpacked value
	 */
	public double nirUnpack(int in) {
		return nirUnpack(in, gain, bias);
	}

	
	/**
	 *  Main for testing and illustrating how to use this class.
	 *
	 * @param  args    String argument list
	 *                 args should have infile, and outfile.
	 * @exception  HeaderCardException  FITS problem
	 */
	public static void main(String[] args) throws HeaderCardException {
		if (args.length!=2) {
			System.out.println("Run SNAP NIR compression and decompression algorithm, and write output file as ushort FITS image");
			String name = DigitizeLookupTable.class.getName();
			System.out.println("Usage:  "+name+" inputFileName outputFileName");
			return;
		}
		String inFileName=args[0];
		String outFileName=args[1];
		if(inFileName.equals(outFileName)) {
			System.out.println("Error:  inFileName and outFileName are the same");
			return;
		}
		PixeledImage pi=ImageRepository.readPixeledImage(inFileName);
		int maxtab=1024, nu=maxtab;
		double readNoise=10.;
		double gain=2.0;
		double bias=1000.;
		int maxValue=65535, is=1;
		DigitizeLookupTable dlt=new DigitizeLookupTable(nu, readNoise, gain, bias, maxValue, is);
		// Each pixel goes value → DN → table index → restored unpacked value, overwriting the
		// image in place.
		for(int row=pi.getRowMin();row<pi.getRowMax();++row) {
			for(int col=pi.getColumnMin();col<pi.getColumnMax();++col) {
				double value=pi.getByRowCol(row,col);
				int iv=nirDigitize(value,gain,bias);
				int iCompressed = dlt.nirCompress(iv);
				value =dlt.nirDecompress(iCompressed);
				pi.setByRowCol(row,col, value);
			}
		}
		// Put some information about the program in the header posterity's sake.
		pi.header.addValue("DLTVER", getVersion(), "CCDDigitizeLookupTable version");
		ImageRepository.write(outFileName, pi, FitsDataFormat.USHORT, true);
	}
	/**
	 *  Returns version of this digitize lookup table algorithm.
	 *
	 * @return    String version
	 */
	public static String getVersion() {
		String version = "DigitizeLookupTable.java,v 1.5 2008/01/04 19:10:00 descvs Exp";
		return version;
	}
	/**
	 *  to get the array iv
	 *
	 * @return    the array iv itself, not a copy
	 */
	public int[] getIv() {
		// Changing entries changes compression too; they must stay strictly increasing.
		return iv;
	}
	@Override
	public int compress(double ADUInput) {
		// Takes unpacked units, and restore returns unpacked units, so compressDecompress
		// round-trips through the table.
		return nirCompress(nirDigitize(ADUInput));
	}
	@Override
	public int getNBits() {
		return NSQBIT;
	}
	@Override
	public double restore(int compressed) {
		return nirDecompress(compressed);
	}
	@Override
	public int nValues(int compressed) {
		// Always throws.
		throw new UnsupportedOperationException();
	}
}
