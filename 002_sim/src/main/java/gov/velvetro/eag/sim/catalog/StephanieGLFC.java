/*
 * Builds a simulated galaxy catalog from many object generators, one for each row of a
 * luminosity-function table. The constructor first loads three ranges of template SEDs into
 * uniform pickers keyed by type. For each row it then creates a redshift sampler and a Schechter
 * magnitude sampler in h-scaled units, derives a surface density from the two, and adds a uniform
 * sky-position generator. It registers each combined generator with the parent. The magnitude
 * samplers are kept so makePlots can render them afterwards.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomLuminosity;
import gov.velvetro.eag.sim.random.SimRandomRedshift;
import gov.velvetro.eag.sim.random.SimRandomSchechter;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.random.UniformCoordinateGenerator;
import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class StephanieGLFC extends AstroCatalogGenerator {
	/**
	 * In each row, column 0 is a type matching the first column of typeMinMax, column 2 is
	 * phiStar, column 3 is the characteristic magnitude and column 4 is the slope; the twenty rows
	 * give twenty object generators.
	 */
	double lf[][] = {
	{1.0, 0.50,  0.00167,-21.15, -0.71 },
	{1.0, 0.75,  0.00180,-21.13, -0.50 },
	{1.0, 1.00,  0.00095,-21.72, -0.98 },
	{1.0, 2.00,  0.00085,-21.72, -0.98 },
	{1.0, 3.00,  0.00075,-21.72, -0.98 },
	{1.0, 4.00,  0.00065,-21.72, -0.98 },
	{2.0, 0.50,  0.00240,-21.08, -1.37 },
	{2.0, 0.75,  0.00250,-21.29, -1.17 },
	{2.0, 1.00,  0.00250,-21.20, -1.10 },
	{2.0, 1.50,  0.00244,-21.15, -0.05 },
	{2.0, 2.00,  0.00244,-21.15, -0.99 },
	{2.0, 3.00,  0.00244,-21.15, -0.99 },
	{2.0, 6.00,  0.00244,-21.15, -0.85 },
	{3.0, 0.50,  0.00486,-18.84, -1.10 },
	{3.0, 0.75,  0.00331,-19.67, -1.18 },
	{3.0, 1.00,  0.00331,-20.55, -1.52 },
	{3.0, 1.50,  0.00300,-20.62, -1.62 },
	{3.0, 2.00,  0.00250,-20.72, -1.70 },
	{3.0, 3.00,  0.00250,-20.72, -1.80 },
	{3.0, 6.00,  0.00250,-20.72, -1.80 }
	};
	/**
	 * typeMinMax [i][n] for ith group of seds, n=0 is type, n=1 is the minimum index into sed templates, n=2 is maximum index into sed templates
	 */
	int[][] typeMinMax = {
		{1,1,17},
		{2,18,55},
		{3,56,66}
	};
	String filterName;
	double[] alpha = {-0.16, -0.54, -0.90, -1.66}, mStar = {-19.03, -19.18, -19.31, -19.36},
		phiStar = {3.35, 4.83, 7.32, 4.09};
	String sedNames[] = {"CWW_E_ext", "CWW_Sbc_ext", "CWW_Scd_ext", "CWW_Im_ext"};
	/**
	 * Both arrays are sized from lf.length by field initializers, which run before the constructor
	 * body, so index i in the loop below always fits.
	 */
	SimRandomRedshift[] redshiftGenerators = new SimRandomRedshift[lf.length];
	SimRandomSchechter[] luminosityGenerators = new SimRandomSchechter[lf.length];
	
	public StephanieGLFC(SphericalCoordinate min, SphericalCoordinate max, int seed, Cosmo cosmo, double zMin, double zMax, WavelengthScale ws) 
	throws IOException {
		double h = cosmo.getLittleH();
		// phiStar is a per-volume density, so it is scaled by h cubed; h=0.7 gives 0.343.
		double hCubed = Math.pow(h,3);

		// Init SEDGenerators
		Hashtable<Integer,SEDGenerator> sedGenerators = new Hashtable<Integer,SEDGenerator>();
		// One uniform stream with its own seed offset is shared by all three SED pickers, so the
		// order in which they draw affects what each one picks.
		SimRandomUniform sru = new SimRandomUniform(seed + 123);
		for (int iTypeMinMax = 0; iTypeMinMax < typeMinMax.length; iTypeMinMax++) {
			int ilf = typeMinMax[iTypeMinMax][0];
			ArrayList<SED> seds = new ArrayList<SED>();
			// Both ends are inclusive, so the first group takes templates 1 through 17, which is
			// 17 templates.
			for (int index = typeMinMax[iTypeMinMax][1]; index <= typeMinMax[iTypeMinMax][2]; index++) {
				SED sed = SED.getGlfcTemplate(ws,index);
				seds.add(sed);
			}
			SEDGenerator sedGenerator = new SEDGeneratorUniform(seds, sru);
			// Keyed by type, so every lf row of the same type reuses this same picker.
			sedGenerators.put(ilf, sedGenerator);
		}

		for (int i = 0; i < lf.length; i++) {
			// Init RandomRedshift
			int nBin = 100;
			// Every row samples the same zMin..zMax range with 100 bins, and the per-row seed
			// gives each row its own stream.
			SimRandomRedshift redshiftGenerator = new SimRandomRedshift(cosmo, seed + 10 + i, zMin, zMax, nBin);
			this.redshiftGenerators[i] = redshiftGenerator;
			
			// Init SEDGenerator
			int ilf = (int) lf[i][0];
			// Every type in lf is 1, 2 or 3, and all three are in typeMinMax, so each row finds a
			// picker.
			SEDGenerator sedGenerator = sedGenerators.get(ilf);
			
			// Init RandomLuminosity
			double normalizedMStar = lf[i][3] + 5.*Math.log10(h);
			// Magnitudes shift by 5 log10 h; with h=0.7 that is about -0.775, so the range
			// -22..-14 becomes about -22.775..-14.775 and an mStar of -21.15 becomes about
			// -21.925.
			double minMagnitude = -22 + 5.*Math.log10(h);
			double maxMagnitude = -14 + 5.*Math.log10(h);
			int nBinSchechter = 100;
			// For example, phiStar 0.00167 with h=0.7 gives 0.00167 * 0.343 * 1e-18, about 5.7e-22.
			double normalizedPhiStar = lf[i][2] * hCubed * 1.e-18;
			SimRandomLuminosity luminosityGenerator = new SimRandomSchechter(seed + 30 + i, 
					normalizedPhiStar, 
					lf[i][4], 
					normalizedMStar, 
					minMagnitude, 
					maxMagnitude, 
					nBinSchechter);
			luminosityGenerator.setFilterName(this.filterName);
			// The cast holds because the object was just built as a SimRandomSchechter, and
			// makePlots needs this typed array.
			this.luminosityGenerators[i] = (SimRandomSchechter) luminosityGenerator;
			
			// Init CoordinateGenerator
			double surfaceDensity = AstroObjectGenerator.calculateSurfaceDensity(luminosityGenerators[i], redshiftGenerator);
			CoordinateGenerator coordinateGenerator = new UniformCoordinateGenerator(min, max, seed +  i, surfaceDensity);
			
			// Init MorphologyGenerator
			MorphologyGenerator morphologyGenerator = new MorphologyGeneratorSDSSImageCosmosSize();
			
			// Init AstroObjectGenerator
			AstroObjectGenerator astroObjectGenerator = new AstroObjectGenerator(coordinateGenerator, redshiftGenerator, sedGenerator, morphologyGenerator, luminosityGenerator);
			// Registers this row's generator with the parent, in lf row order.
			add(astroObjectGenerator);
		}
	}
	
	/**
	 * Writes one PNG per luminosity generator, named "zucca-" plus the index. A failure is
	 * printed and the remaining plots are still attempted.
	 */
	public void makePlots() {
		for (int i = 0; i < luminosityGenerators.length; i++) {
			try {
				luminosityGenerators[i].toPNG("zucca-" + i, 800, 600);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
			
}
