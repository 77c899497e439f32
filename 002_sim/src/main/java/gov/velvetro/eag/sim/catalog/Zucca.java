/*
 * Builds a simulated V-band galaxy catalog from four Schechter luminosity functions, one per
 * template SED type. For each type the constructor creates a redshift generator, a constant SED, a
 * shapelet-catalog morphology, an h-scaled Schechter luminosity generator, and a uniform
 * sky-position generator. The position generator's density comes from the luminosity and redshift
 * generators. All of these are combined into an AstroObjectGenerator added to this catalog, and
 * makePlots later reads the stored luminosity generators.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomLuminosity;
import gov.velvetro.eag.sim.random.SimRandomRedshift;
import gov.velvetro.eag.sim.random.SimRandomSchechter;
import gov.velvetro.eag.sim.random.UniformCoordinateGenerator;
import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public class Zucca extends AstroCatalogGenerator {
	String filterName;
	// Schechter slope for each SED type
	double[] alpha = {-0.16,-0.54,-0.9,-1.66};
	// Schechter characteristic magnitude for each SED type
	double[] mStar = {-19.03,-19.18,-19.31,-19.36};  // Units are 'h', e.g., the actual value is mStar+5.0*log10(h)
	// Schechter normalization for each SED type, units are 10^-3 * h^3
	double[] phiStar = {3.35,4.83,7.32,4.09};
	String[] sedNames = {"CWW_E_ext","CWW_Sbc_ext","CWW_Scd_ext","CWW_Im_ext"};
	/**
	 * The per-type arrays alpha, mStar, phiStar and sedNames must have equal length, since these
	 * arrays are sized by sedNames while the loops run over alpha.
	 */
	SimRandomRedshift[] redshiftGenerators = new SimRandomRedshift[sedNames.length];
	SimRandomSchechter[] luminosityGenerators = new SimRandomSchechter[sedNames.length];
	public Zucca(ZuccaBandpass bandpass,SphericalCoordinate min,SphericalCoordinate max,int seed,Cosmo cosmo,double zMin,double zMax,WavelengthScale ws) {
		double h = cosmo.getLittleH();
		double hCubed = Math.pow(h,3);
		// Any bandpass other than V throws an Error before any generator is built.
		switch(bandpass) {
			case V: {
				filterName = "pegase-V_BK78";
				break;
			}
			default: 
				throw new Error("trouble initializing Zucca");
		}
		// Seeds are offset by role (seed+i, +10, +20, +30), so for the four types here no two
		// streams share a seed.
		for(int i=0; i<alpha.length; i++) {
			int nBin = 100;
			SimRandomRedshift redshiftGenerator = new SimRandomRedshift(cosmo,seed+10+i,zMin,zMax,nBin);
			redshiftGenerators[i] = redshiftGenerator;
			SED sed = new SED(ws,sedNames[i]);
			SEDGenerator sedGenerator = new SEDGeneratorConstant(sed);
			MorphologyGenerator morphologyGenerator = new MorphologyGeneratorFromCatalog("data/shapelets/shapecatS.fits",seed+20+i);
			double minMagnitude;
			double maxMagnitude;
			// With h=0.7, 5*log10(h) is about -0.775, so an mStar of -19.03 becomes -19.805 and
			// the sampled range [-22, -14] becomes about [-22.775, -14.775].
			double normalizedMStar = mStar[i]+5.0*Math.log10(h);
			minMagnitude = -22.0+5.0*Math.log10(h);
			maxMagnitude = -14.0+5.0*Math.log10(h);
			//XXX this should be a parameter
			int nBinSchechter=100;				
			double normalizedPhiStar = phiStar[i]*0.001*hCubed*1.0e-18;
			SimRandomLuminosity luminosityGenerator = new SimRandomSchechter(seed+30+i,normalizedPhiStar,alpha[i],normalizedMStar,minMagnitude,maxMagnitude,nBinSchechter);
			luminosityGenerator.setFilterName(filterName);
			luminosityGenerators[i] = (SimRandomSchechter)luminosityGenerator;
			double surfaceDensity = AstroObjectGenerator.calculateSurfaceDensity(luminosityGenerators[i],redshiftGenerator);
			CoordinateGenerator coordinateGenerator = new UniformCoordinateGenerator(min,max,seed+i,surfaceDensity);		
			AstroObjectGenerator astroObjectGenerator = new AstroObjectGenerator(coordinateGenerator,redshiftGenerator,sedGenerator,morphologyGenerator,luminosityGenerator);
			this.add(astroObjectGenerator);
		}
	}
	
	/**
	 * Writes one 800x600 plot per type, named zucca-0 to zucca-3; a failure is printed and the
	 * loop moves on to the next type.
	 */
	public void makePlots() {
		for(int i=0; i<alpha.length; i++) {
			try {
				luminosityGenerators[i].toPNG("zucca-"+i,800,600);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
