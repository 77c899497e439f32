package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomLuminosityConstant;
import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * Generator for grid of objects spaced at regular intervals in
 * redshift and magnitude.
 *
 */

public class AstroObjectGeneratorGrid extends AstroObjectGenerator
{

	SphericalCoordinate detectorMinRadec;
	SphericalCoordinate detectorMaxRadec;
	SphericalCoordinate gridCenter;
	int gridSize;
	double gridAbsMag;
	double gridDeltaArcsec;
	double gridObjectSizeArcsec;
	double redshiftMin;
	double redshiftMax;
	String lfBandpass;
	SED sed;
	Cosmo cosmo;

	/**
	 * AstroObjectGeneratorGrid constructor.
	 *
	 * @param detectorMinRadec
	 * @param detectorMaxRadec
	 * @param gridCenter
	 * @param gridSize
	 * @param gridDeltaArcsec
	 * @param gridAbsMag
	 * @param lfBandpass
	 * @param gridObjectShape
	 * @param gridObjectSizeArcsec
	 * @param gridObjectReferenceRedshift
	 * @param cosmo
	 * @param redshiftMin
	 * @param redshiftMax
	 * @param sed
	 * @param distanceIsRedshift
	 */
	public AstroObjectGeneratorGrid(SphericalCoordinate detectorMinRadec, 
			SphericalCoordinate detectorMaxRadec,
			SphericalCoordinate gridCenter,
			int gridSize, 
			double gridDeltaArcsec, 
			double gridAbsMag,
			String lfBandpass, 
			String gridObjectShape, 
			double gridObjectSizeArcsec, 
			double gridObjectReferenceRedshift,
			Cosmo cosmo,
			double redshiftMin, 
			double redshiftMax,
			SED sed,
			boolean distanceIsRedshift
			) {
		// The protected constructor leaves every component null; all are assigned below, and
		// setFilter runs last.
		super();

		this.detectorMinRadec = detectorMinRadec;
		this.detectorMaxRadec = detectorMaxRadec;
		this.gridCenter = gridCenter;
		this.gridSize = gridSize;
		this.gridDeltaArcsec = gridDeltaArcsec;
		this.gridAbsMag = gridAbsMag;
		this.lfBandpass = lfBandpass;
		this.gridObjectSizeArcsec = gridObjectSizeArcsec;
		this.cosmo = cosmo;
		this.redshiftMin = redshiftMin;
		this.redshiftMax = redshiftMax;
		this.sed = sed;

		coordinateGenerator = new GridCoordinateGenerator(detectorMinRadec, detectorMaxRadec, gridCenter, gridSize, gridDeltaArcsec);
		redshiftGenerator = new RedshiftSequence(redshiftMin, redshiftMax, 1000);
		// When distanceIsRedshift is false, the sequence values are treated as distances in
		// parsecs.
		redshiftGenerator.setDefinedAsDistancePc(!distanceIsRedshift);
		sedGenerator = new SEDGeneratorConstant(sed);

		Morphology morphology = null;
		// A size of zero means a point source, and gridObjectShape is not read.
		if (gridObjectSizeArcsec == 0)
		{
			morphology = new MorphologyShapelet();  // point source
		}
		else
		{
			// if "profile" is the first word then the shape is given as a named profile
			// with ellipticity, position angle and nMax; otherwise it is a list of numbers
			String[] tokens = StringUtil.tokenize(gridObjectShape, " ");
			// The profile form needs five tokens: "profile", a name, ellipticity, position angle
			// and nMax. Fewer tokens throw ArrayIndexOutOfBoundsException; bad numbers throw
			// NumberFormatException.
			if (tokens[0].equalsIgnoreCase("profile"))
			{
				String shape = tokens[1];
				double ellipticity = Double.parseDouble(tokens[2]);
				double positionAngle = Double.parseDouble(tokens[3]);
				int nMax = Integer.parseInt(tokens[4]);
				morphology = new MorphologyShapelet(shape, gridObjectSizeArcsec, ellipticity, positionAngle, gridObjectReferenceRedshift, nMax, distanceIsRedshift);
			}
			else
			{
				// Otherwise the whole string is read as a list of numbers.
				double[] ev = StringUtil.toDoubleArray(gridObjectShape);
				morphology = new MorphologyShapelet(ev, gridObjectSizeArcsec, gridObjectReferenceRedshift, distanceIsRedshift);
			}
		}
		morphologyGenerator = new MorphologyGeneratorConstant(morphology);

		luminosityGenerator = new SimRandomLuminosityConstant(gridAbsMag, lfBandpass);
		// Must follow the sedGenerator and luminosityGenerator assignments, which it reads.
		setFilter();
	}

	public Cosmo getCosmology() {
		return cosmo;
	}
}
