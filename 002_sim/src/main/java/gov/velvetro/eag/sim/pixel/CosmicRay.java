package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.random.RandomSphere;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.logging.Logger;

public class CosmicRay {

	Logger logger = Logger.getLogger(CosmicRay.class.toString());

	private double stepSizeInMicrons = 5; // move across pixel in 5 microns
											// steps

	private PixeledImage pi;
	private PixelDetector pd;
	private RandomSphere randomSphere;
	private SimRandomPoisson simRandomPoisson;
	private SimRandomUniform simRandomUniform;

	public CosmicRay(PixeledImage pi, PixelDetector pd, RandomSphere rs, SimRandomPoisson simRandomPoisson, SimRandomUniform simRandomUniform) {
		this.pi = pi;
		this.pd = pd;
		this.randomSphere = rs;
		this.simRandomPoisson = simRandomPoisson;
		this.simRandomUniform = simRandomUniform;
	}

	/**
	 * @param nToAdd
	 *            mean number of cosmic rays on the pixel array
	 */
	public void addManyCosmicRays(int nToAdd) {
		// Rays start up to 4 pixels outside the array, so tracks entering from the side are
		// simulated too. Charge that lands outside the array is dropped later.
		int delta = 4;
		int rowMin = -delta;
		int rowMax = pd.rowCount + delta;
		int colMin = -delta;
		int colMax = pd.columnCount + delta;
		// scale by the area of the enlarged region over the pixel array
		double meanFlux = nToAdd * ((double) ((pd.rowCount + 2 * delta) * (pd.columnCount + 2 * delta)) / (pd.rowCount * pd.columnCount));
		int nToDo = simRandomPoisson.next(meanFlux);
		logger.finer("in CosmicRay.addManyCosmicRays:  nToAdd=" + nToAdd + " nToDo=" + nToDo);
		for (int i = 0; i < nToDo; ++i) {
			SphericalCoordinate point = randomSphere.next();
			double azimuth = point.getLongitude();
			double altitude = point.getLatitude();
			altitude = Math.abs(altitude); // we only need one hemisphere
			double row = simRandomUniform.next(rowMin, rowMax); // in units of
																// pixels
			double col = simRandomUniform.next(colMin, colMax); // in units of
																// pixels
			addOneCosmicRay(row, col, altitude, azimuth);
			if (i % 100 == 0)
				logger.finer("in addManyCosmicRays:  i=" + i + "/" + nToDo);
		}
	}

	/**
	 * Adds charge (including diffusion) for one cosmic ray
	 * 
	 * @param row
	 *            Starting (x,y) position on pixel array in units of pixels
	 * @param col
	 *            Starting (x,y) position on pixel array in units of pixels
	 * @param altitude
	 *            [0,90] Altitude angle.  90 degrees is perpendicular to the detector plane.
	 * @param azimuth
	 *            [-180,180] Azimuth angle.
	 * @return true if we track the cosmic ray to the bottom of the pixel. false otherwise.
	 */
	public boolean addOneCosmicRay(double row, double col, double altitude, double azimuth) {

		// The z step is proportional to sin(altitude). Near-grazing rays would need very many
		// steps, and altitude 0 would never leave the loop.
		if (Math.abs(altitude) < 0.1) {
			return false;
		}

		double x = col * pd.getPixelWidth(); // in units of microns
		double y = row * pd.getPixelWidth(); // in units of microns
		double z = 0; // in units of microns

		double sinAltitude = Math.sin(altitude * Math.PI / 180.);
		double cosAltitude = Math.cos(altitude * Math.PI / 180.);
		double sinAzimuth = Math.sin(azimuth * Math.PI / 180.);
		double cosAzimuth = Math.cos(azimuth * Math.PI / 180.);

		// abs keeps z increasing even for negative altitude, so the loop below ends.
		double dz = Math.abs(stepSizeInMicrons * sinAltitude);
		double dx = stepSizeInMicrons * cosAltitude * cosAzimuth;
		double dy = stepSizeInMicrons * cosAltitude * sinAzimuth;

		// stepwise energy loss
		double nElectronPerStep = pd.getDnedx() * stepSizeInMicrons;

		int nSig = 0;
		int nPerSigma = 2;
		// Without diffusion the grid is the single track point. With it, 101x101 points cover
		// -5..5 sigma at 0.1 sigma spacing.
		if (pd.getDiffusion()) {
			nSig = 5;
			nPerSigma = 10;
		}
		int nbin = 2 * nSig * nPerSigma + 1; // range is -nSig to nSig

		double delta = 1. / nPerSigma;
		int index = 0;

		int nbin2 = nbin * nbin;
		double[] flux = new double[nbin2]; // electron flux from diffusion
		double[] dxx = new double[nbin2]; // x offset from track
		double[] dyy = new double[nbin2]; // y offset from track
		double[] dzz = new double[nbin2]; // z offset from track
		double fluxSum = 0.0;
		for (int xbin = 0; xbin < nbin; ++xbin) {

			double xx = -nSig + xbin * delta;
			for (int ybin = 0; ybin < nbin; ++ybin) {

				double yy = -nSig + ybin * delta;
				double rho = Math.sqrt(xx * xx + yy * yy);
				// gaussian weight, normalized below to nElectronPerStep
				flux[index] = Math.exp(-0.5 * rho * rho) * stepSizeInMicrons;
				fluxSum += flux[index];

				// to account for rotation.
				double xTemp = xx * sinAltitude;
				double yTemp = yy;
				double zTemp = xx * cosAltitude;
				dxx[index] = xTemp * cosAzimuth + yTemp * sinAzimuth;
				dyy[index] = -xTemp * sinAzimuth + yTemp * cosAzimuth;
				dzz[index] = zTemp;

				++index;
			}
		}

		for (int ibin = 0; ibin < nbin2; ++ibin) {
			// After this the grid sums to exactly nElectronPerStep per step, before any charge is
			// dropped at the array edges.
			flux[ibin] *= nElectronPerStep / fluxSum;
		}

		double pixelWidth = pd.getPixelWidth();
		double distanceTravelled = 0;
		double zMax = pd.getPixelThickness();

		while (z < zMax) {
			// The spread grows linearly with path length and reaches pd.getSigma() after 200
			// microns. At entry it is zero, so all charge lands on the track.
			double diffusionSigma = pd.getSigma() * (distanceTravelled / 200.);
			for (int ibin = 0; ibin < nbin2; ++ibin) {
				int irow = (int) Math.floor((y + diffusionSigma * dyy[ibin]) / pixelWidth);
				// Charge outside the array in row, column or depth is discarded, not
				// redistributed.
				if (irow < 0 || irow >= pd.rowCount)
					continue;
				int icol = (int) Math.floor((x + diffusionSigma * dxx[ibin]) / pixelWidth);
				if (icol < 0 || icol >= pd.columnCount)
					continue;
				double zGrid = z + diffusionSigma * dzz[ibin];
				if (zGrid < 0 || zGrid >= pd.getPixelThickness()) // flux going
																	// outside
																	// of
																	// pixels
					continue;
				pi.incrByRowColNoOffset(irow, icol, flux[ibin]);
			}
			// Charge is deposited before stepping, so the first deposit is at z = 0 and the last
			// lies below the pixel thickness.
			x += dx;
			y += dy;
			z += dz;
			distanceTravelled += stepSizeInMicrons;
		}
		return true;

	}
}
