package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.wcs.SphericalCoordinate;

/**
 * An {@link AstroObject} is an astronomical object possessing the four
 * characteristics of location (on the celestial sphere), redshift, spectral
 * energy distribution, and morphology. The location is described by the right
 * ascension and declination fields of a {@link gov.velvetro.eag.wcs.SphericalCoordinate}.
 * The morphology is described by the {@link Morphology} object which
 * manages the size and orientation of the object. The
 * {@link SED} object consists of a vector of flux bins representing the
 * distribution of the object's luminosity versus wavelength interval.
 */

public class AstroObject
{

	// *********************************************************************
	// AstroObject property variables:
	// *********************************************************************

	/**
	 * The right ascension and declination coordinates on the celestial sphere.
	 */
	protected SphericalCoordinate location;
	/**
	 * The cosmological redshift, defined in terms of the wavelength actually
	 * observed (observedWavelength) minus the wavelength expected if the
	 * AstroObject were at redshift=0, (expectedWavelength); divided by the
	 * expectedWavelength:
	 * {@code redshift = (observedWavelength - expectedWavelength) / expectedWavelength}.
	 */
	protected double redshift;
	/**
	 * Distance in parsecs. Exactly one of this and redshift is positive, as enforced by
	 * setRedshiftAndDistancePc.
	 */
	protected double distancePc;
	/**
	 * A vector of flux bins, representing the object's luminosity versus
	 * wavelength interval.
	 */
	protected SED spectrum;
	/**
	 * Flux hash code of the spectrum when it was set, used to detect later
	 * changes to the spectrum's flux.
	 */
	private int spectrumFluxHashCode;
	/**
	 * Magnitude offset applied to the spectrum for fast scaling
	 * changes to the spectrum.
	 */
	private double spectrumDeltaMagnitude;

	/**
	 * A description of the size, ellipticity, position angle, and radial
	 * profile.
	 */
	protected Morphology shape;

	// *********************************************************************
	// AstroObject constructor:
	// *********************************************************************

	/**
	 * AstroObject constructor.
	 *
	 * @param coordinate - the spherical coordinate (right ascension and
	 * declination) of the object
	 * @param redshift - the cosmological redshift of the object (in the
	 * astronomically standard sense:
	 * {@code redshift = (observedWavelength - expectedWavelength) / expectedWavelength})
	 * @param distancePc - the distance in parsecs; this must be zero if the
	 * {@code redshift} is greater than zero
	 * @param spectrum - the spectral energy distribution of the object; must be non-null
	 * @param shape - the shape of the object (a {@link Morphology} instance)
	 */
	public AstroObject(SphericalCoordinate coordinate, double redshift, double distancePc, SED spectrum, Morphology shape)
	{
		// setting these important variables with validation, etc.:
		setLocation(coordinate);
		setRedshiftAndDistancePc(redshift, distancePc);
		// Records the flux hash and zeroes the magnitude offset. A null spectrum throws
		// NullPointerException here.
		setSpectrum(spectrum);
		setShape(shape);
	}

	// *********************************************************************
	// Methods:
	// *********************************************************************

	// ***************************************
	// Location methods:
	// ***************************************
	/**
	 * @return the {@link #location}
	 */
	public SphericalCoordinate getLocation()
	{
		return location;
	}

	/**
	 * @param value - the new {@link #location} to set
	 */
	public void setLocation(SphericalCoordinate value)
	{
		location = value;
	}

	// ***************************************
	// redshift methods:
	// ***************************************
	/**
	 * @return {@link #redshift}
	 */
	public double getRedshift()
	{
		return redshift;
	}

	/**
	 * @return {@link #distancePc}
	 */
	public double getDistancePc()
	{
		return distancePc;
	}

	/**
	 * @param redshift - the new redshift to set
	 * @param distancePc - the new distancePc to set
	 */
	public void setRedshiftAndDistancePc(double redshift, double distancePc)
	{
		/*
		 * IllegalArgumentException is thrown if neither redshift nor distance is positive.
		 */
		if (redshift <= 0 && distancePc <= 0)
		{
			// Both non-positive is rejected, e.g. redshift=0 with distancePc=0. Accepted pairs
			// look like (0.5, 0) or (0, 100); a negative redshift with a positive distance also
			// passes.
			throw new IllegalArgumentException("either redshift or distance must be positive but redshift=" + redshift + " distancePc=" + distancePc);
		}

		/*
		 * IllegalArgumentException is thrown if both redshift and distance are positive.
		 */
		if (redshift > 0 && distancePc > 0)
		{
			throw new IllegalArgumentException("only one of redshift and distance may be positive but redshift=" + redshift + " distancePc=" + distancePc);
		}

		// Both fields are assigned only after both checks, so a rejected call leaves the previous
		// pair unchanged.
		this.redshift = redshift;
		this.distancePc = distancePc;
	}

	// ***************************************
	// spectrum methods:
	// ***************************************
	/**
	 * @return {@link #spectrum}
	 */
	public SED getSpectrum()
	{
		return spectrum;
	}

	/**
	 * @param value - the new {@link #spectrum} to set; must be non-null
	 */
	public void setSpectrum(SED value)
	{
		spectrum = value;
		// Every magnitude method checks against the hash taken here. If the SED's flux changes
		// afterwards they all throw until setSpectrum is called again.
		spectrumFluxHashCode = spectrum.fluxHashCode();
		// The offset belonged to the previous spectrum, so a new spectrum starts without one.
		spectrumDeltaMagnitude = 0;
	}

	// ***************************************
	// shape methods:
	// ***************************************
	/**
	 * @return {@link #shape}
	 */
	public Morphology getShape()
	{
		return shape;
	}

	/**
	 * @param newShape - a reference to the object's new {@link #shape}
	 */
	public void setShape(Morphology newShape)
	{
		// Stores what copy() returns rather than the argument; shear later acts on this stored
		// shape.
		this.shape = newShape.copy();
	}

	/**
	 * Get the size of the object in the {@link #shape}.
	 *
	 * @param cosmology
	 * @return the size of the object in the {@link #shape}
	 */
	public double getSize(Cosmo cosmology)
	{
		return shape.getSizeInMpc(cosmology);
	}

	/**
	 * See {@link #getSize(Cosmo)}.
	 *
	 * @return the angular size of the object in arc seconds
	 */
	public double getAngularSize(Cosmo cosmology)
	{
		// getSize is in Mpc; this converts to parsecs.
		double sizeInParsecs = 1e6 * this.getSize(cosmology);
		// angularDistance times getCH0 gives parsecs, matching sizeInParsecs, so the ratio below
		// is in radians.
		double angularDistance = cosmology.angularDistance(this.getRedshift()) * cosmology.getCH0();  // present angular diameter distance of source in parsecs
		double angularDiameter = sizeInParsecs / angularDistance;
		// 206264.806... is arcseconds per radian. Example: 0.01 Mpc (10000 pc) at 1e9 pc is 1e-5
		// rad, about 2.06 arcsec.
		angularDiameter *= 206264.80624709636; // convert to arc seconds

		return angularDiameter;
	}

	/**
	 * Derived from {@link #spectrum}.
	 * adjusts the magnitude offset of the object such that the input
	 * <code>absoluteMagnitude</code> value is achieved for the given input
	 * <code>filter</code>.
	 * The same offset applies to the magnitudes in all other filters.
	 *
	 * @param filter - the {@link AstronomicalFilter} of interest; must be non-null
	 * @param absoluteMagnitude - the absolute magnitude to be achieved in the given <code>filter</code>
	 *
	 * @throws RuntimeException if the flux of the spectrum changed since it was set
	 */
	public void setAbsoluteMagnitude(AstronomicalFilter filter, double absoluteMagnitude)
	{
		if (spectrumFluxHashCode != spectrum.fluxHashCode())
		{
			throw new RuntimeException("spectrum flux changed:  spectrum=" + spectrum);
		}

		double currentAbsoluteMagnitude = getAbsoluteMagnitude(filter);
		// The current value already includes the offset, so adding the difference lands exactly on
		// the target. Example: the spectrum gives -18 with offset 0 and the target is -20, so the
		// offset becomes -2; a later target of -21 moves it to -3.
		spectrumDeltaMagnitude += absoluteMagnitude - currentAbsoluteMagnitude;
	}

	/**
	 * Derived from {@link #spectrum}.
	 * get the absolute magnitude in the specified <code>filter</code> of the
	 * object.
	 *
	 * @param filter - the {@link AstronomicalFilter} of interest; must be non-null
	 *
	 * @return the absolute magnitude in the specified <code>filter</code>
	 */
	public double getAbsoluteMagnitude(AstronomicalFilter filter)
	{
		if (spectrumFluxHashCode != spectrum.fluxHashCode())
		{
			throw new RuntimeException("spectrum flux changed:  spectrum=" + spectrum);
		}

		// Uses the spectrum without redshift, unlike getApparentMagnitude.
		double absoluteMagnitude = spectrum.getMagnitude(filter);
		absoluteMagnitude += spectrumDeltaMagnitude;

		return absoluteMagnitude;
	}

	/**
	 * Derived from {@link #spectrum}.
	 * adjusts the magnitude offset of the object such that the input
	 * <code>apparentMagnitude</code> value is achieved for the given input
	 * <code>filter</code>.
	 * The same offset applies to the magnitudes in all other filters.
	 *
	 * @param filter - the {@link AstronomicalFilter} of interest; must be non-null
	 * @param apparentMagnitude - the desired apparent magnitude in the given <code>filter</code>
	 * @param cosmo - the {@link Cosmo} instance to use; must be non-null
	 *
	 * @throws RuntimeException if the flux of the spectrum changed since it was set
	 */
	public void setApparentMagnitude(AstronomicalFilter filter, double apparentMagnitude, Cosmo cosmo)
	{
		if (spectrumFluxHashCode != spectrum.fluxHashCode())
		{
			throw new RuntimeException("spectrum flux changed:  spectrum=" + spectrum);
		}

		double currentApparentMagnitude = getApparentMagnitude(filter, cosmo);
		// Same accumulation as setAbsoluteMagnitude. One offset serves both, so setting the
		// apparent magnitude shifts the absolute magnitude by the same amount.
		spectrumDeltaMagnitude += apparentMagnitude - currentApparentMagnitude;
	}

	/**
	 * Derived from {@link #spectrum}.
	 * Get the apparent magnitude in the specified <code>filter</code> of the
	 * object.
	 *
	 * @param filter - the {@link AstronomicalFilter} of interest; must be non-null
	 * @param cosmo - the {@link Cosmo} instance to use; must be non-null
	 *
	 * @return - the apparent magnitude in the specified <code>filter</code>
	 */
	public double getApparentMagnitude(AstronomicalFilter filter, Cosmo cosmo)
	{
		if (spectrumFluxHashCode != spectrum.fluxHashCode())
		{
			throw new RuntimeException("spectrum flux changed:  spectrum=" + spectrum);
		}

		// redshift is 0 for distance-defined objects.
		double magnitude = spectrum.getMagnitude(filter, redshift);
		double distanceModulus = getDistanceModulus(cosmo);
		double retval = magnitude + distanceModulus + spectrumDeltaMagnitude;
		return retval;
	}

	/**
	 * Determine the distance modulus of the object, using either the redshift
	 * or distancePc.
	 *
	 * @param cosmo - the {@link Cosmo} instance to use; must be non-null
	 * @return - the distance modulus
	 */
	public double getDistanceModulus(Cosmo cosmo)
	{
		double retval;
		// A positive distance takes precedence; otherwise the cosmology converts the redshift.
		// Examples for the distance branch: 10 pc gives 0, 100 pc gives 5, 1e6 pc gives 25.
		if (distancePc > 0)
		{
			// distance modulus is defined as (m-M), the difference
			// between the magnitude and the absolute magnitude:
			retval = 5.0D *Math.log10(distancePc / 10.0D);
		}
		else
		{
			retval = cosmo.distanceModulus(redshift);
		}
		return retval;
	}

	// ***************************************
	// Miscellaneous methods:
	// ***************************************
	@Override
	public String toString()
	{
		String retval = getClass().getCanonicalName();
		retval += " location=" + location + " redshift=" + this.getRedshift();
		return retval;
	}

	/**
	 * Compare an {@link AstroObject} with this one. Redshifts are compared
	 * with an absolute tolerance of 1e-15.
	 *
	 * @param that - the object to be compared to <code>this</code>
	 *
	 * @return <code>true</code> if location, redshift, spectrum and shape are equal
	 */
	public boolean equals(AstroObject that)
	{
		return this.equals(that, false);
	}

	/**
	 * Compare an {@link AstroObject} with this one. Redshifts are compared
	 * with an absolute tolerance of 1e-15.
	 *
	 * @param that - the object to be compared to <code>this</code>
	 * @param chatty - output messages if <code>true</code>
	 * @return <code>true</code> if location, redshift, spectrum and shape are equal
	 */
	public boolean equals(AstroObject that, boolean chatty)
	{
		// Location, redshift, spectrum and shape are compared in that order, and the first
		// mismatch returns false; distancePc takes no part.
		if (!this.location.equals(that.location))
		{
			if (chatty)
			{
				System.out.println("AstroObject.equals:  locations not equal");
			}
			return false;
		}

		// The definitions of redshift and distancePc leave some potential
		// for ambiguity because they are alternatives:
		if (Math.abs(this.redshift - that.redshift) > 1e-15)
		{
			if (chatty)
			{
				System.out.println("AstroObject.equals:  redshifts not equal");
			}
			return false;
		}

		// Compare spectrum:
		if (!this.spectrum.equals(that.spectrum))
		{
			if (chatty)
			{
				System.out.println("AstroObject.equals:  spectra not equal");
			}
			return false;
		}

		// Compare shape:
		if (!this.shape.equals(that.shape, chatty))
		{
			if (chatty)
			{
				System.out.println("AstroObject.equals:  shapes not equal");
			}
			return false;
		}
		return true;
	}

	/**
	 * Shear the object - change the morphological shape by the two input values.
	 *
	 * @param gamma1 - the first shear parameter
	 * @param gamma2 - the second shear parameter
	 */
	public void shear(double gamma1, double gamma2)
	{
		// Changes the stored shape in place, so a reference obtained from getShape sees the
		// change.
		shape.shear(gamma1, gamma2);
	}
}
