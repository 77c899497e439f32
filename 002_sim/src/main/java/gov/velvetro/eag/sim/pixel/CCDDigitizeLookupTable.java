package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import java.awt.geom.Point2D;

import nom.tam.fits.HeaderCardException;

/**
 * Instead of lots of calculations per pixel, we do lot of calculations ONCE and
 * make 3 LookupTables.
 */
public class CCDDigitizeLookupTable extends LookupTable {
	
	/**
	 * One DigitizeLookupTable for each index; index 0 covers the lowest values.
	 */
	private DigitizeLookupTable[] dlts = new DigitizeLookupTable[3];
	/**
	 * Only limit[0] and limit[1] are compared when choosing a region; anything at or above
	 * limit[1] goes to index 2, so limit[2] only sets that region's top code in the constructor.
	 */
	private double[] limit;
	/**
	 * Maps index to the 2-bit mask stored in bits 14-15 of a packed value. Mask 1 is never
	 * produced, which is why getIndex(int) rejects it.
	 */
	static int[] indexToMask = {0, 2, 3};
	/**
	 * mask 1 not allowed.  3 regions (indexes) are mapped from masks 0, 2 and 3
	 */
	static int[] maskToIndex = {0, -9999, 1, 2};
	/**
	 * how many values for all indexes below 
	 */
	private int[] offset = new int[3];
	public static final double[] readNoiseDefault = { 3.56, 10.97, 21.09 };
	/**
	 * e- per ADU 
	 */
	public static final double[] gainDefault = { 1 / 2., 8, 16 };
	public static final double[] biasDefault = { 4000, 7500, 7750 }; 
	/**
	 * upper limit in electrons for each index 
	 */
	public static final double[] limitDefault = { 4000, 36000, 132000 };

	public CCDDigitizeLookupTable() {
		this(readNoiseDefault, gainDefault, biasDefault, limitDefault);
	}
	/**
	 * PixeledImage in electrons is modified to be values converted by
	 * gain already subtracted out;
	 * @param pi
	 */
	public static void packUnpackStatic( PixeledImage pi) {
		// Builds a fresh default table on every call.
		CCDDigitizeLookupTable  cdlt = new CCDDigitizeLookupTable();
		cdlt.packUnpack(pi);
	}
	/**
	 * 
	 * @param pi in electrons is modified to be values converted by
	 * gain already subtracted out;
	 */
	public void packUnpack( PixeledImage pi) { 
		for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
			for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
				double value = pi.getByRowCol(row, col);
				int packed = ccdDigitize(value);
				
				// Only digitizing is applied here, so the result shows quantization without the
				// compression step.
				value = ccdUnpack(packed);
				pi.setByRowCol(row, col, value);
			}
		}
	}
	/**
	 * PixeledImage in electrons is modified to be values converted by
	 * gain already subtracted out;
	 * @param pi
	 */
	public static void compressDecompressStatic( PixeledImage pi) {
		CCDDigitizeLookupTable  cdlt = new CCDDigitizeLookupTable();
		cdlt.compressDecompress(pi);
	}
	@Override
	public void compressDecompress( PixeledImage pi) {
		for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
			for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
				double value = pi.getByRowCol(row, col);
				int packed = ccdDigitize(value);
				int compressed = ccdCompress(packed);
				value = ccdDecompress(compressed);
				pi.setByRowCol(row, col, value);
			}
		}
	}
	/**
	 * PixeledImage in electrons is modified to be values converted by
	 * gain already subtracted out;
	 * @param pi
	 */
	public static void compressDecompressStatic( PixeledImage pi, SimRandomUniform sru) { 
		CCDDigitizeLookupTable  cdlt = new CCDDigitizeLookupTable();
		cdlt.compressDecompress(pi, sru);
	}
	/**
	 * 
	 * @param pi in electrons is modified to be values converted by
	 * gain already subtracted out;
	 */ 
	public void compressDecompress( PixeledImage pi,SimRandomUniform sru) { 
		for (int row = pi.getRowMin(); row < pi.getRowMax(); row++) {
			for (int col = pi.getColumnMin(); col < pi.getColumnMax(); col++) {
				double value = pi.getByRowCol(row, col);
				int packed = ccdDigitize(value);
				int compressed = ccdCompress(packed);
				value = ccdDecompress(compressed, sru);
				pi.setByRowCol(row, col, value);
			}
		}
	}
	/**
	 * Instead of a few calculations per pixel, we do a few calculations ONCE
	 * and make 3 LookupTables.
	 * @param readNoise
	 * @param gain
	 * @param bias
	 * @param limit 
	 */ 
	public CCDDigitizeLookupTable(double[] readNoise, double[] gain,
			double[] bias, double[] limit) {
		if (readNoise.length != 3)
			throw new IllegalArgumentException(
					"readNoise.length must be 3 but readNoise.length="
							+ readNoise.length);
		if (gain.length != 3)
			throw new IllegalArgumentException(
					"gain.length must be 3 but gain.length=" + gain.length);
		if (bias.length != 3)
			throw new IllegalArgumentException(
					"bias.length must be 3 but bias.length=" + bias.length);
		if (limit.length != 3)
			throw new IllegalArgumentException(
					"bias.length must be 3 but limit.length=" + limit.length);
		// Compressed codes per region. They add up to 1024, the 10 bits of getNBits, and the band
		// edges 256 and 512 are what getMaskFromCompressed assumes, so changing these means changing
		// that method too.
		int[] nu = { 1 << (8), 1 << (8), 1 << (9) }; 
		int[] is = {3, 3, 2 }; 
		for (int i = 0; i < 3; i++) {
			// Highest code for the region: the electron limit plus ten read noises, converted by
			// gain, plus bias. Index 0 with defaults: (4000 + 35.6) / 0.5 + 4000 = 12071.2,
			// floored to 12071. Index 2 gives 16013, still under the 14-bit limit of 16383.
			int maxValue =(int)Math.floor( (limit[i]+10*readNoise[i])/gain[i] + bias[i]);
			dlts[i] = new DigitizeLookupTable(nu[i], readNoise[i], gain[i], bias[i],maxValue, is[i]);
			// offset[0] stays 0 from array initialisation.
			if(i>0){ 
				offset[i] = offset[i-1] + nu[i-1]; 
			}
		}
		this.limit = limit;
	}

	/**
	 * Digitize electrons out of 14 bits:  bottom 14 bits are code and top 2 bits are index. 
	 * @param value in electrons out of 14 bits
	 * @return bottom 14 bits are code and top 2 bits are index. 
	 */
	public int ccdDigitize(double value) {
		// The first limit the value is below picks the region. With defaults, 5000 e- goes to
		// index 1, and negative values go to index 0.
		int index = 2;
		for (int i = 0; i < 2; i++) {
			if (value < limit[i]) {
				index = i;
				break;
			}
		}
		int retval = dlts[index].nirDigitize(value);
		// Clamping keeps the code inside 14 bits so it can never spill into the mask bits.
		retval = Math.max(0, retval);
		retval = Math.min((1<<14)-1, retval);
		// Index 0 has mask 0, so its packed value equals the plain code.
		retval |= indexToMask[index] << 14;
		return retval;
	}
	/**
	 * 
	 * @param in packed
	 * @return in electrons for ideal readout with no read noise
	 */
	public double ccdUnpack(int in) {
		int index = getIndex(in);
		int base = in & ((1<<14) - 1);
		double retval = dlts[index].nirUnpack(base);
		return retval;
	}
	/**
	 * Get index in table from packed value
	 * @param in
	 * @return
	 */
	public int getIndex(int in) {
		// Mask 1 can only come from a value that ccdDigitize did not produce.
		int mask = (3 & (in >> 14));
		if (mask == 1) {
			throw new IllegalArgumentException("code=1 is not legal in=" + in);
		}
		int index = maskToIndex[mask];
		return index;
	}
	/**
	 * Get index in table from value.  
	 * @param value array value i.e. not with packing.
	 * @return
	 */
	public int getIndex(double value) {
		int index = 2;
		for (int i = 0; i < 2; i++) {
			if (value < limit[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Take in packed value and output compressed value
	 * @param in packed value 
	 * @return compressed value
	 */
	public int ccdCompress(int in) {
		int index = getIndex(in);
		// Strips the mask bits, leaving the 14-bit code.
		int base = in & ((1<<14) - 1);
		int value = dlts[index].nirCompress(base);

		// Shifts the region's code into that region's band of the compressed range.
		int retval = value + offset[index];
		return retval;
	}
	/**
	 * Take in compressed value and output restored value
	 * @param in
	 * @return
	 */
	public double ccdDecompress(int in) {
		// The region is recovered from the band the compressed value falls in, not from any bits.
		int mask = getMaskFromCompressed(in);
		int index = maskToIndex[mask];
		int inToNirDecompress = in - offset[index];
		double retval = dlts[index].nirDecompress(inToNirDecompress);
		return retval;
	}
	/**
	 * Take in compressed value and output restored value, using sru
	 * @param in
	 * @return
	 */ 
	public double ccdDecompress(int in,SimRandomUniform sru) {
		int mask = getMaskFromCompressed(in);
		int index = maskToIndex[mask];
		int inToNirDecompress = in - offset[index];
		double retval = dlts[index].nirDecompress(inToNirDecompress,sru);
		return retval;
	}
	/**
	 * top 2 bits of 10 bits
	 * @param in
	 * @return
	 */
	public int getMaskFromCompressed(int in) {
		// Takes a compressed value. Below 256 gives mask 0 (index 0), 256 to 511
		// gives mask 2 (index 1), and 512 or more gives mask 3 (index 2), matching offset.
		int max = 1<<10;
		int mask;
		if (in < max / 4) {
			mask = 0;
		} else if (in >= max / 4 && in < max / 2) {
			mask = 2;
		} else {
			mask = 3;
		}
		return mask;
	}
	public double getCcdTolerence(int iCompressed) {
		// Tolerance is looked up in the region's own table, using the code relative to the start
		// of its band.
		int index = maskToIndex[getMaskFromCompressed(iCompressed)];
		return dlts[index].getNirTolerence(iCompressed - offset[index]);
	}
	public int getIvMin(int index) {
		return dlts[index].getIvMin();
	}
	public int getIvMax(int index) {
		return dlts[index].getIvMax();
	}
	/**
	 * Method main.
	 * 
	 * @param args
	 * @throws HeaderCardException
	 */
	public static void main(String[] args) throws HeaderCardException {
		if(args.length<2){
			System.out.println("Run SNAP CCD compression and decompression algorithm, and write output file as ushort FITS image");
			String name = CCDDigitizeLookupTable.class.getName();
			System.out.println("Usage:  "+name+" inputFileName outputFileName [exptime keyword]");
			return;
		}
		String inFileName = args[0];
		String outFileName = args[1];
		if(inFileName.equals(outFileName)){
			System.out.println("Error:  inFileName and outFileName are the same");
			return;
		}
		System.out.println("CCDDigitizeLookupTable:  read inFileName="+inFileName);

		PixeledImage pi = ImageRepository.readPixeledImage(inFileName);

		// A default of 1 makes the later division a no-op when no keyword is given.
		double expTime = 1;
		if(args.length>=3){
			String expKeyword = args[2];
			expTime = pi.header.getDoubleValue(expKeyword);
			System.out.println("CCDDigitizeLookupTable.main:  multiply by expTime="+expTime);
			pi.multiplyScalar(expTime);
			
		}
		double skyPerSecond = 0;
		if(args.length>=4){
			skyPerSecond = Double.parseDouble(args[3]);
			double skyValue = skyPerSecond*expTime;
			System.out.println("CCDDigitizeLookupTable.main: skyPerSecond="+skyPerSecond + " add sky value = "+skyValue);
			pi.addScalar(skyValue);
		}
		// The scaled input is written before compression, for comparison.
		ImageRepository.write(inFileName+".scaled", pi);
		
		CCDDigitizeLookupTable cdlt = new CCDDigitizeLookupTable();
		
		// Sky is added before compressing, so it can move pixels into a higher region.
		cdlt.compressDecompress(pi);
		pi.header.addValue("CCDVER", getVersion(), "CCDDigitizeLookupTable version");
		pi.header.addValue("SKY", skyPerSecond, "counts per second added before compress/uncompress and then subtracted");
		// Undo sky first and then exposure time, the reverse of the order they were applied.
		if(skyPerSecond!=0){
			double skyValue = skyPerSecond*expTime;
			System.out.println("CCDDigitizeLookupTable.main:  subtract skyValue="+skyValue);
			pi.addScalar(-skyPerSecond*expTime);
		}
		if(expTime!=0){
			double factor = 1/expTime;
			System.out.println("CCDDigitizeLookupTable.main:  expTime="+expTime+" so multiply by "+factor);
			pi.multiplyScalar(factor);
		}
		System.out.println("CCDDigitizeLookupTable:  write outFileName="+outFileName);
		ImageRepository.write(outFileName, pi, FitsDataFormat.FLOAT,true);
	}
	
	/**
	 * Method getVersion.
	 * 
	 * @return String
	 */
	public static String getVersion() {
		String version = "CCDDigitizeLookupTable.java,v 1.5 2008/01/04 18:56:50 builder Exp";
		return version;
	}
	/**
	 * @return Returns the dlts.
	 */
	public DigitizeLookupTable[] getDigitizeLookupTables() {
		return dlts;
	}
	/**
	 * for a particular value, what is the range that converts to same compress value.
	 * 
	 * @param originalValue
	 * @return lower (x) and upper (y) values that compress the same
	 */
	public Point2D.Double getRange(double originalValue) {
		int packed = ccdDigitize(originalValue);
		int compressed = ccdCompress(packed);
		double unCompressed = ccdDecompress(compressed);
		// The neighbouring codes bracket this code's range; findEdge requires each pair to differ
		// by exactly one compressed code.
		double unCompressedPlus = ccdDecompress(compressed+1);
		double max = findEdge(unCompressed,unCompressedPlus);
		
		double unCompressedMinus = ccdDecompress(compressed-1);
		double min = findEdge(unCompressedMinus,unCompressed);
		Point2D.Double retval = new Point2D.Double(min,max);
		return retval;
	}
	/**
	 * 
	 * @param v0
	 * @param v1
	 * @return edge where they compress differently
	 */
	private double findEdge(double v0, double v1) {
		int packedV0 = ccdCompress(ccdDigitize(v0));
		int packedV1 = ccdCompress(ccdDigitize(v1));
		// Precondition: v0 must compress exactly one code below v1, otherwise there is no single
		// edge between them.
		if(packedV0!= packedV1 -1){
			throw new IllegalArgumentException("v0="+v0+" v1="+v1+" p0="+packedV0+" p1="+packedV1);
		}
		double vMin = v0;
		double vThis = v0;
		double vMax = v1;
		int pThis = packedV0;
		double delta = Double.MAX_VALUE;
		// Bisection: vMin and vMax keep compressing to packedV0 and packedV1, and vThis steps
		// halfway toward whichever side it is not on. It stops once a step is 1e-12 or smaller, or
		// smaller than the spacing of doubles at vThis, so the result lies within that distance of
		// the edge, on either side.
		do{
			if(pThis==packedV0){
				delta = (vMax - vThis)/2;
				vThis += delta;
				pThis = ccdCompress(ccdDigitize(vThis));
				if(pThis==packedV1){
					vMax = vThis;
				}
			}else{
				delta = (vThis- vMin)/2;
				vThis -= delta;
				pThis = ccdCompress(ccdDigitize(vThis));
				if(pThis==packedV0){
					vMin = vThis;
				}
			}
		}while(delta>1e-12 && delta>=Math.ulp(vThis));
		
		return vThis;
	}
	@Override
	public int compress(double electrons) {
		return ccdCompress(ccdDigitize(electrons));
	}
	@Override
	public int getNBits() {
		return 10;
	}
	@Override
	public double restore(int compressed) {
		return ccdDecompress(compressed);
	}
	@Override
	public int nValues(int compressed) {
		// Not supported for this table.
		throw new UnsupportedOperationException();
	}

}
