/*
 * Computes the radial moments of a circular Gaussian cut off at a radius. From their ratio it
 * gives the width that a moment measurement inside that radius reports, either unweighted or with
 * a Gaussian weight.
 */
package gov.velvetro.eag.sim.extractor;

public class Moment {

	//perform convolution integral of circularly symmetric gaussian within radius
	public static double integrateR(double sigma, double rMax) {
		// This is the integral of r·exp(-r²/2σ²) from 0 to rMax, and it tends to σ² as rMax grows.
		return (sigma * sigma) * (1-Math.exp(-rMax* rMax/2/sigma/ sigma));
	}
	public static double integrateR(double sigma) {
		return (sigma * sigma) ;
	}
	public static double integrateR3(double sigma, double rMax) {
		double s2 = sigma * sigma;
		double r2 = rMax * rMax;
		// This is the integral of r³·exp(-r²/2σ²) from 0 to rMax, and it tends to 2σ⁴.
		return s2*(2 * s2 - (r2+2*s2)*Math.exp(-r2/2/s2));
	}
	public static double integrateR3(double sigma) {
		double s2 = sigma * sigma;
		return s2*(2 * s2) ;
	}

	public static double sigmaExpected(double sigma, double radius) {
		double sigmaExpected = 0;
		if(sigma >0) {
			double num = integrateR3(sigma,radius);
			double den = integrateR(sigma,radius);
			// Computes sqrt(<r²>/2) inside the radius: sigma=5 and radius=10 give
			// sqrt(742.5/2/21.62) ≈ 4.14 rather than 5. A radius of zero makes both integrals
			// zero.
			sigmaExpected=  Math.sqrt(num/2/den);
        } else {
        	sigmaExpected = 0;
        }
		return sigmaExpected;
	}
	
	//returns expected sigma when measured with weighted moments, sigmaW is weight. 
	public static double sigmaExpectedWindowed(double radius, double sigmaW, double trueSigma) {
        // The star Gaussian times the weight Gaussian is a Gaussian with 1/sw² = 1/σ² + 1/σw², so
        // σ = σw = 5 gives about 3.54.
        double sw = trueSigma * sigmaW/ Math.sqrt(trueSigma * trueSigma+sigmaW * sigmaW);
		return sigmaExpected(sw,radius);
	}
}
