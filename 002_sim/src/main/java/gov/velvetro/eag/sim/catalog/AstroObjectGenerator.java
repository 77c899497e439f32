package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.sim.random.SimRandomLuminosity;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomRedshift;
import gov.velvetro.eag.util.stopwatch.StopwatchCollection;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.Iterator;

/**
 *
 * The {@link AstroObjectGenerator} class provides a general mechanism for
 * generating a random population of {@link AstroObject}s. The
 * {@link AstroObjectGenerator} object is populated with one each of a
 * {@link CoordinateGenerator}, redshift generator,
 * {@link SEDGenerator}, {@link MorphologyGenerator} and luminosity generator
 * to form the astronomical object generator. A collection of
 * {@link AstroObject}s is generated from a list of AstroObjectGenerators using
 * one or more instances of this class.
 */

public class AstroObjectGenerator implements Iterable<AstroObject>
{

	// *********************************************************************
	// AstroObjectGenerator property variables (protected so subclasses can
	// set them):
	// *********************************************************************

	/**
	 * The {@link CoordinateGenerator} for the basis for {@link AstroObject}
	 * location.
	 */
	protected CoordinateGenerator coordinateGenerator;
	/**
	 * The {@link SimRandomRedshift} defining a pdf for the redshift of the {@link AstroObject}.
	 */
	protected SimRandomRedshift redshiftGenerator;
	/**
	 * The {@link SEDGenerator} for the spectrum of the {@link AstroObject}.
	 */
	protected SEDGenerator sedGenerator;
	/**
	 * The {@link MorphologyGenerator} for the morphological shape of the {@link AstroObject}.
	 */
	protected MorphologyGenerator morphologyGenerator;
	/**
	 * The distribution of absolute luminosity.
	 */
	protected SimRandomLuminosity luminosityGenerator;
	/**
	 * A {@link SimRandomPoisson} for the statistical distribution of the {@link AstroObject}s in space.
	 */
	protected SimRandomPoisson simRandomPoisson;
	/**
	 *  The astronomical filter.
	 */
	protected AstronomicalFilter filter;

	// *********************************************************************
	// constructors:
	// *********************************************************************

	// In subclasses, like AstroObjectGeneratorGrid,
	// this constructor is used so that the subclass
	// constructor can set the variables itself:
	protected AstroObjectGenerator()
	{

	}

	/**
	 * AstroObjectGenerator constructor.
	 *
	 * @param coordinateGenerator - object capable of generating
	 * {@link gov.velvetro.eag.wcs.SphericalCoordinate}s for the astronomical object's location
	 * @param redshiftGenerator - object capable of generating redshifts for the astronomical object
	 * @param sedGenerator - object capable of generating spectral energy distributions for the astronomical object
	 * @param morphologyGenerator - object capable of generating a morphology for the astronomical object
	 * @param luminosityGenerator - object capable of generating a luminosity for the astronomical object
	 */
	public AstroObjectGenerator(CoordinateGenerator coordinateGenerator, SimRandomRedshift redshiftGenerator, SEDGenerator sedGenerator, MorphologyGenerator morphologyGenerator, SimRandomLuminosity luminosityGenerator)
	{

		this.coordinateGenerator = coordinateGenerator;
		this.redshiftGenerator = redshiftGenerator;
		this.sedGenerator = sedGenerator;
		this.morphologyGenerator = morphologyGenerator;
		this.luminosityGenerator = luminosityGenerator;

		// Seed the Poisson generator from the sum of the seeds of the
		// component generators:
		int poissonSeed = coordinateGenerator.getISeed()
				+ redshiftGenerator.getIseedIndex()
				+ sedGenerator.getISeed()
				+ morphologyGenerator.getISeed()
				+ luminosityGenerator.getISeed();
		// The seed is the int sum of the five component seeds, and overflow wraps silently.
		// Component sets with the same seed sum get the same Poisson seed.
		simRandomPoisson = new SimRandomPoisson(poissonSeed);

		// Runs last because it reads luminosityGenerator and sedGenerator.
		setFilter();
	}

	/**
	 * @return whether the redshift generator values are distances in parsecs
	 */
	public boolean getRedshiftDefinedAsDistancePc()
	{
		boolean retval = redshiftGenerator.getDefinedAsDistancePc();
		return retval;
	}

	/**
	 * Set the appropriate {@link AstronomicalFilter} to be used by the catalog generator
	 * from either the {@link SimRandomLuminosity} generator (if it was
	 * instantiated with an {@link AstronomicalFilter}) or the
	 * {@link #sedGenerator} wavelength scale and
	 * {@link #luminosityGenerator} filter name (if it was
	 * instantiated without an {@link AstronomicalFilter}).
	 */
	protected void setFilter()
	{
		// A filter taken from the luminosity generator must share the SED wavelength scale.
		// Otherwise one is built by name on that scale, so either path leaves the filter on the
		// SED's scale.
		filter = luminosityGenerator.getFilter();
		if (filter == null)
		{
			StopwatchCollection.start("    AstroObjectGenerator: getFilterName+scale");
			String filterName = luminosityGenerator.getFilterName();
			WavelengthScale scale = sedGenerator.getWavelengthScale();
			StopwatchCollection.stop("    AstroObjectGenerator: getFilterName+scale");

			StopwatchCollection.start("    AstroObjectGenerator: new astronomical filter");
			filter = new AstronomicalFilter(filterName, scale);
			StopwatchCollection.stop("    AstroObjectGenerator: new astronomical filter");
		}
		else
		{
			WavelengthScale sgws = sedGenerator.getWavelengthScale();
			WavelengthScale fws = filter.getLambda();
			if (!sgws.equals(fws))
			{
				throw new IllegalArgumentException("wavelength scales not equal:  sgws=" + sgws + " fws=" + fws);
			}
		}
	}

	/**
	 * Construct an AstroObjectGenerator and initialize it with the specified AstroObjectGenerator.
	 * Deep copy.
	 *
	 * @param astroObjectGenerator - the AstroObjectGenerator to use
	 */
	public AstroObjectGenerator(AstroObjectGenerator astroObjectGenerator)
	{
		coordinateGenerator = astroObjectGenerator.coordinateGenerator.copy();
		redshiftGenerator = astroObjectGenerator.redshiftGenerator.copy();
		sedGenerator = astroObjectGenerator.sedGenerator.copy();
		morphologyGenerator = astroObjectGenerator.morphologyGenerator.copy();
		luminosityGenerator = astroObjectGenerator.luminosityGenerator.copy();
		// //////////////////////////////////////////////////////////
		// TODO create a COPY METHOD IN SimRandomPoisson SO THAT SEEDS AND
		// STREAMS ARE NOT REPEATED ACROSS ALL FIELDS
		// //////////////////////////////////////////////////////////
		if (astroObjectGenerator.simRandomPoisson != null)
		{
			simRandomPoisson = new SimRandomPoisson(astroObjectGenerator.simRandomPoisson.getIseedIndex());
		}

		// Called after all components are assigned, so it reads the copied generators.
		setFilter();
	}

	/**
	 * Get an estimate of the mean number of AstroObjects to be generated by this generator. If the luminosity is given in
	 * the form of a space density (Mpc^-3), the returned value is integrated over volume (z = 0 to zmax) and
	 * area (the coordinateGenerator) to get an estimated number.
	 *
	 *
	 * @return the estimated number
	 */
	public double getMeanNumber()
	{

		// ASSUME THAT THE RANDOM SKY POSITION GENERATOR IS UNIFORM
		// AND THAT THE AREA OF THE SKY THAT IT SAMPLES IS ALL THAT
		// MATTERS FOR THE ESTIMATE

		// compute the area fraction on the celestial sphere:
		double steradians = coordinateGenerator.steradians();
		// Fraction of the full sphere: 4π sr gives 1, π sr gives 0.25.
		double areaFraction = steradians / (4.0 * Math.PI);

		// if the luminosity function is based on a space density, use the volume
		// and area fractions to get the expectation value
		// of objects selected by the luminosity function:
		double spaceDensity = luminosityGenerator.getSpaceDensity();
		// NaN marks a density the luminosity generator does not provide; space density is tried
		// first.
		if (!Double.isNaN(spaceDensity))
		{
			double volume = redshiftGenerator.volume();
			double meanNumber = volume * areaFraction * spaceDensity;
			return meanNumber;
		}

		// if the luminosity function is based on a surface density, use the area and
		// area fractions to get the expectation value
		// of objects selected by the luminosity function:
		double surfaceDensity = luminosityGenerator.getSurfaceDensity();
		if (!Double.isNaN(surfaceDensity))
		{
			// (180/π)^2 is about 3282.8 square degrees per steradian; the full sphere is about
			// 41253 square degrees.
			double areaSquareDegrees = (steradians * Math.pow(Math.toDegrees(1.0), 2.0));
			double meanNumber = areaSquareDegrees * surfaceDensity;
			return meanNumber;
		}

		// An Error, not an exception, when neither density is available.
		throw new Error("both space and surface density are NaN from luminosityGenerator=" + luminosityGenerator);
	}

	public String getReport()
	{
		String retval = this.toString() + "\n";
		retval += "   " + coordinateGenerator.toString() + "\n";
		retval += "   " + redshiftGenerator.toString() + "\n";
		retval += "   " + sedGenerator.toString() + "\n";
		retval += "   " + morphologyGenerator.toString() + "\n";
		retval += "   " + luminosityGenerator.toString() + "\n";
		retval += "   mean number of objects = " + getMeanNumber();
		return retval;
	}

	/**
	 * Surface density of objects per square degree, either taken from the
	 * luminosity generator or derived from its space density and the volume
	 * of the redshift generator.
	 *
	 * @param luminosityGenerator - the luminosity generator
	 * @param redshiftGenerator - the redshift generator
	 * @return the surface density
	 */
	public static double calculateSurfaceDensity(SimRandomLuminosity luminosityGenerator, SimRandomRedshift redshiftGenerator)
	{
		double spaceDensity = luminosityGenerator.getSpaceDensity();
		if (Double.isNaN(spaceDensity))
		{
			double retval = luminosityGenerator.getSurfaceDensity();
			if (Double.isNaN(retval))
			{
				throw new Error();
			}
			return retval;
		}
		double volume = redshiftGenerator.volume();
		// spaceDensity times volume over 4π gives a count per steradian, and (π/180)^2 steradians
		// per square degree converts it. Example: spaceDensity*volume = 4π·1000 gives 1000 per sr,
		// about 0.305 per square degree.
		double surfaceDensity = spaceDensity * volume;
		surfaceDensity /= (4.0 * Math.PI);
		surfaceDensity *= Math.pow(Math.toRadians(1.0), 2);
		double retval = surfaceDensity;
		if (Double.isNaN(retval))
		{
			throw new Error();
		}
		return retval;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<AstroObject> iterator()
	{
		return new AstroObjectIterator();
	}

	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 *  This iterator uses the {@link #coordinateGenerator},
	 *  {@link #redshiftGenerator}, {@link #sedGenerator}
	 *  , {@link #morphologyGenerator},
	 * and {@link #luminosityGenerator}
	 * to generate {@link AstroObject}s.
	 */
	private class AstroObjectIterator implements Iterator<AstroObject>
	{

		Iterator<SphericalCoordinate> scIterator;

		AstroObjectIterator()
		{
			// Each iterator starts its own pass over the coordinate generator; one object is
			// produced per coordinate.
			scIterator = coordinateGenerator.iterator();
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			// The number of objects is set by the coordinate generator alone.
			return scIterator.hasNext();
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public AstroObject next()
		{

			/*
			 * when this is called, the XXXGenerator references
			 * should all be non-null:
			 */
			SphericalCoordinate sc = scIterator.next();

			double redshift = Double.NaN;
			SED sed = null;
			Morphology morphology = null;
			double absoluteMagnitude = Double.NaN;

			// Morphology takes the redshift and absolute magnitude drawn before it, so it must be
			// drawn last.
			redshift = redshiftGenerator.next(sc);
			sed = sedGenerator.next(sc);
			absoluteMagnitude = luminosityGenerator.next(sc);
			morphology = morphologyGenerator.next(sc, redshift, absoluteMagnitude);
			/*
			 * the AstroObect must be at a redshift or defined as a distancePc in parsecs
			 */
			AstroObject source;
			// When values are defined as distances, the drawn number becomes distancePc and
			// redshift is 0. AstroObject rejects a value that is not positive.
			if (redshiftGenerator.getDefinedAsDistancePc())
			{
				source = new AstroObject(sc, 0.0, redshift, sed, morphology);
			}
			else
			{
				source = new AstroObject(sc, redshift, 0.0, sed, morphology);
			}

			StopwatchCollection.stop("    AstroObject.next: new AstroObject");
			StopwatchCollection.start("    AstroObject.next: next luminosity");
			StopwatchCollection.stop("    AstroObject.next: next luminosity");
			// The magnitude is set after construction because the constructor's setSpectrum zeroes
			// the offset. It is set in this generator's filter.
			StopwatchCollection.start("    AstroObject.next: setRestMagnitude");
			/*
			 * the absolute magnitude is set in the generator's filter:
			 */
			source.setAbsoluteMagnitude(filter, absoluteMagnitude);
			StopwatchCollection.stop("    AstroObject.next: setRestMagnitude");
			return source;
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
