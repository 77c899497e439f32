package gov.velvetro.eag.healpix;

import javax.vecmath.Vector3d;

/**
 * HEALPix pixel numbering (Gorski et al. 2005): the sphere cut into 12*nSide^2 pixels of equal
 * area, numbered in the RING scheme from the north pole, ring by ring, eastwards from phi=0.
 */
public class PixTools {

	/**
	 * @param nSide  resolution, a power of 2
	 * @param vector direction, any nonzero length
	 * @return RING-scheme index of the pixel holding the direction, in [0, 12*nSide^2)
	 */
	public long vect2pix_ring(int nSide, Vector3d vector) {
		double z = vector.z / vector.length();
		double phi = Math.atan2(vector.y, vector.x);
		if (phi < 0) {
			phi += 2 * Math.PI;
		}
		double za = Math.abs(z);
		double tt = phi / (0.5 * Math.PI); // in [0,4)
		long n = nSide;
		long nl4 = 4 * n;
		long ncap = 2 * n * (n - 1);
		long npix = 12 * n * n;

		if (za <= 2.0 / 3.0) {
			// equatorial region: index the edge lines of ascending and descending slope
			double temp1 = n * (0.5 + tt);
			double temp2 = n * z * 0.75;
			long jp = (long) (temp1 - temp2);
			long jm = (long) (temp1 + temp2);
			long ir = n + 1 + jp - jm; // ring counted from z=2/3, in [1, 2n+1]
			long kshift = 1 - (ir & 1);
			long ip = (jp + jm - n + kshift + 1) / 2;
			ip = ((ip % nl4) + nl4) % nl4;
			return ncap + (ir - 1) * nl4 + ip;
		}
		// polar caps
		double tp = tt - Math.floor(tt);
		double tmp = n * Math.sqrt(3 * (1 - za));
		long jp = (long) (tp * tmp);
		long jm = (long) ((1 - tp) * tmp);
		long ir = jp + jm + 1; // ring counted from the nearer pole
		long ip = (long) (tt * ir);
		ip = ip % (4 * ir);
		if (z > 0) {
			return 2 * ir * (ir - 1) + ip;
		}
		return npix - 2 * ir * (ir + 1) + ip;
	}
}
