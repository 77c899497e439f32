package gov.velvetro.eag.sim.pixel.wavelet;

/**
 * Fits the circle of a DeblendedArc the way ArcFit does: a simplex search for the centre that
 * minimizes the spread of the pixel distances around their mean. m_pro must be set, with a
 * starting m_darc_center; afterwards m_pro's m_darc_center and m_drad_curv hold the fit.
 */
public class CircleFit extends SimplexOptimize {

	DeblendedArc m_pro = null;

	void vFitCircle() {
		setupOptimization();
		Optimize(0.001);
	}

	/** The x and y coordinates of the arc centre, within plus or minus 1e6, first step 0.2. */
	@Override
	void setupOptimization() {
		m_inum_total_variables = 2;
		m_inum_opt_variables = 2;
		m_variable = new COptimizeVariable[m_inum_total_variables];
		m_ilookup = new int[m_inum_total_variables];
		m_FwriteAmoebaText = null;
		for (int j = 0; j < m_inum_total_variables; j++) {
			m_variable[j] = new COptimizeVariable();
			m_variable[j].finit_value = m_pro.m_darc_center[j];
			m_variable[j].fmin = -1.0e6;
			m_variable[j].fmax = 1.0e6;
			m_variable[j].fstep = 0.2e0;
			m_variable[j].fvalue = m_pro.m_darc_center[j];
			m_ilookup[j] = j;
		}
		m_iopt_limit_type = 1;
		m_fsim_limit = 100;
	}

	@Override
	double fChiSquare() {
		m_pro.m_darc_center[0] = m_variable[0].fvalue;
		m_pro.m_darc_center[1] = m_variable[1].fvalue;
		return m_pro.dRadiusFit(false);
	}
}
