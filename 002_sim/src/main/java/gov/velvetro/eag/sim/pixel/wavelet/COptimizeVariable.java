package gov.velvetro.eag.sim.pixel.wavelet;

/**
 * One variable of a SimplexOptimize fit: its starting value, its limits, its first step and its
 * current value.
 */
public class COptimizeVariable {
	double finit_value;
	double fmin;
	double fmax;
	double fstep;
	double fvalue;
}
