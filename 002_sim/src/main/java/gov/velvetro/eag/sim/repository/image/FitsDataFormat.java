/*
 * Pairs each FITS pixel format with its BITPIX code, the BZERO and BSCALE header values and the
 * range of values it can hold, which clip enforces.
 */
package gov.velvetro.eag.sim.repository.image;

public enum FitsDataFormat {
	DOUBLE(-64,0,1,-Double.MAX_VALUE,Double.MAX_VALUE),
	FLOAT(-32,0,1,-Float.MAX_VALUE,Float.MAX_VALUE),
	/**
	 * BITPIX 16 stores signed 16-bit integers, and BZERO 32768 shifts them so that a stored -32768
	 * reads as 0 and 32767 as 65535, giving the range 0 to 65535.
	 */
	USHORT(16,Math.pow(2, 15),1,0,Math.pow(2, 16) - 1)
	;
	
	private final int bitpix;
	private final double bzero;
	private final double bscale;
	private final double min;
	private final double max;
	
	FitsDataFormat(int bitpix,double bzero,double bscale,double min,double max) {
		this.bitpix = bitpix;
		this.bzero = bzero;
		this.bscale = bscale;
		this.min = min;
		this.max = max;
	}

	/**
	 * @return the bitpix
	 */
	public int getBitpix() {
		return bitpix;
	}

	/**
	 * @return the bzero
	 */
	public double getBzero() {
		return bzero;
	}

	/**
	 * @return the bscale
	 */
	public double getBscale() {
		return bscale;
	}
	
	/**
	 * For USHORT, clip(70000) returns 65535 and clip(-3) returns 0; NaN fails both tests and comes
	 * back unchanged.
	 */
	public double clip(double value) {
		if (value < min)
			return min;
		else if (value > max)
			return max;
		else
			return value;
	}

	/**
	 * @return the min
	 */
	public double getMin() {
		return min;
	}

	/**
	 * @return the max
	 */
	public double getMax() {
		return max;
	}
	
	
}
