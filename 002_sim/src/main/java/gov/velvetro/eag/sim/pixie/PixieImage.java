package gov.velvetro.eag.sim.pixie;

import gov.velvetro.eag.sim.pixel.wavelet.Pixie;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.util.ArrayFuncs;
import nom.tam.util.BufferedDataOutputStream;
import nom.tam.util.Cursor;

/**
 * A two dimensional image of double pixels, pix[row][col] (row 0 is the first row of the FITS
 * image), with the FITS header it was read from. The header's cards (except the layout keywords)
 * are written back with the pixels, with the comments and cards added here.
 */
public class PixieImage {

	private double[][] pix;
	private Header header = new Header();

	/** A blank (zero) image of nrows by ncols pixels. */
	public PixieImage(int nrows, int ncols) {
		pix = new double[nrows][ncols];
	}

	/** A blank image whose largest row and column index are those of pmax. */
	public PixieImage(Pixie pmax) {
		this(pmax.getRow() + 1, pmax.getCol() + 1);
	}

	/** A copy of the pixels and the header of image. */
	public PixieImage(PixieImage image) {
		pix = new double[image.pix.length][];
		for (int ii = 0; ii < pix.length; ii++) {
			pix[ii] = image.pix[ii].clone();
		}
		try {
			for (Cursor<String, HeaderCard> it = image.header.iterator(); it.hasNext();) {
				header.addLine(it.next().copy());
			}
		} catch (FitsException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The primary image of a FITS file; BSCALE and BZERO are applied. */
	public PixieImage(File file) throws PixieImageException {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.readHDU();
			if (hdu == null || hdu.getAxes() == null || hdu.getAxes().length != 2) {
				throw new PixieImageException();
			}
			header = hdu.getHeader();
			pix = (double[][]) ArrayFuncs.convertArray(hdu.getKernel(), double.class, false);
		} catch (FitsException | IOException e) {
			throw new PixieImageException(e);
		}
		double bscale = header.getDoubleValue("BSCALE", 1.0);
		double bzero = header.getDoubleValue("BZERO", 0.0);
		if (bscale != 1.0 || bzero != 0.0) {
			rescalePixels(bscale, bzero / bscale);
		}
	}

	/**
	 * nrows by ncols pixels of a FITS file's image, starting at row row0 and column col0; pixels
	 * outside the file's image are zero. The WCS reference pixel moves with the cut.
	 */
	public PixieImage(File file, int row0, int col0, int nrows, int ncols) throws PixieImageException {
		this(file);
		double[][] full = pix;
		pix = new double[nrows][ncols];
		for (int ii = Math.max(0, -row0); ii < nrows && row0 + ii < full.length; ii++) {
			for (int ij = Math.max(0, -col0); ij < ncols && col0 + ij < full[row0 + ii].length; ij++) {
				pix[ii][ij] = full[row0 + ii][col0 + ij];
			}
		}
		if (header.containsKey("CRPIX1")) {
			addHeadercard("CRPIX1", header.getDoubleValue("CRPIX1") - col0, "Coordinate Reference Pixel");
			addHeadercard("CRPIX2", header.getDoubleValue("CRPIX2") - row0, "Coordinate Reference Pixel");
		}
	}

	private static Header readHeader(String fileName) throws PixieImageException {
		try (Fits fits = new Fits(fileName)) {
			BasicHDU<?> hdu = fits.readHDU();
			if (hdu == null) {
				throw new PixieImageException();
			}
			return hdu.getHeader();
		} catch (FitsException | IOException e) {
			throw new PixieImageException(e);
		}
	}

	/** Number of rows (NAXIS2) of a FITS file's image, read from its header. */
	public static int getRowCount(File file) throws PixieImageException {
		return readHeader(file.getPath()).getIntValue("NAXIS2");
	}

	/** Number of columns (NAXIS1) of a FITS file's image, read from its header. */
	public static int getColCount(File file) throws PixieImageException {
		return readHeader(file.getPath()).getIntValue("NAXIS1");
	}

	/**
	 * The row and column (from 0) of the pixel at a sky position, through the file's tangent
	 * plane (TAN) WCS.
	 */
	public static int[] rADecToRowCol(String fileName, double ra, double dec) throws PixieImageException {
		Coordinate c;
		try {
			c = new TransformTangentPlaneA7(readHeader(fileName)).inverse(new SphericalCoordinate(ra, dec));
		} catch (IllegalArgumentException e) {
			throw new PixieImageException(e);
		}
		// FITS pixel coordinates count from 1.
		return new int[] { (int) Math.round(c.getY()) - 1, (int) Math.round(c.getX()) - 1 };
	}

	/** The index of the last colorChar in fileName, or 0 if there is none. */
	public static int findColorCharIndexInFileName(String fileName, char colorChar) {
		return Math.max(0, fileName.lastIndexOf(colorChar));
	}

	/** The index of the one character in which two names differ, or 0 if they differ in none or more. */
	public static int findColorCharIndexInFileName(String fileName1, String fileName2) {
		int colorCharIndex = 0;
		int difCount = 0;
		for (int ii = 0; ii < fileName1.length(); ii++) {
			if (ii >= fileName2.length() || fileName1.charAt(ii) != fileName2.charAt(ii)) {
				difCount++;
				colorCharIndex = ii;
			}
		}
		return difCount == 1 ? colorCharIndex : 0;
	}

	/** fileName with the character at colorCharIndex replaced by colorChar. */
	public static String writeColorCharIntoFileName(String fileName, String colorChar, int colorCharIndex) {
		return fileName.substring(0, colorCharIndex) + colorChar + fileName.substring(colorCharIndex + 1);
	}

	public int getRowCount() {
		return pix.length;
	}

	public int getColCount() {
		return pix.length == 0 ? 0 : pix[0].length;
	}

	/** The live pixel array, pix[row][col]. */
	public double[][] getPix() {
		return pix;
	}

	/** The largest row and column index. */
	public Pixie getMaxPixie() {
		Pixie pmax = new Pixie();
		pmax.setRow(getRowCount() - 1);
		pmax.setCol(getColCount() - 1);
		return pmax;
	}

	/** Every pixel becomes scale * (pixel + offset). */
	public void rescalePixels(double scale, double offset) {
		for (double[] row : pix) {
			for (int ij = 0; ij < row.length; ij++) {
				row[ij] = scale * (row[ij] + offset);
			}
		}
	}

	/**
	 * Mean and sigma of the noise, {mean, sigma}: the pixels are clipped at 3 sigma around the
	 * mean, again and again, until sigma changes by 2% or less (at most 20 rounds).
	 */
	public double[] findNoiseMeanSigma() {
		double lo = Double.NEGATIVE_INFINITY;
		double hi = Double.POSITIVE_INFINITY;
		double mean = 0;
		double sigma = 0;
		for (int itry = 0; itry < 20; itry++) {
			double sum = 0;
			double sum2 = 0;
			long count = 0;
			for (double[] row : pix) {
				for (double v : row) {
					if (lo <= v && v <= hi) {
						sum += v;
						count++;
					}
				}
			}
			mean = sum / count;
			for (double[] row : pix) {
				for (double v : row) {
					if (lo <= v && v <= hi) {
						sum2 += (v - mean) * (v - mean);
					}
				}
			}
			double sigmaOld = sigma;
			sigma = Math.sqrt(sum2 / count);
			lo = mean - 3 * sigma;
			hi = mean + 3 * sigma;
			if (itry > 0 && Math.abs(sigma - sigmaOld) <= 0.02 * sigmaOld) {
				break;
			}
		}
		return new double[] { mean, sigma };
	}

	/** Adds a COMMENT card after the header's cards. */
	public void addCommentToHeaderEnd(String comment) {
		try {
			header.iterator(header.getNumberOfCards()).add(new HeaderCard("COMMENT", comment, false));
		} catch (FitsException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Replaces the card of that key, or adds one after the header's cards. */
	public void addHeadercard(String key, double value, String comment) {
		try {
			HeaderCard card = new HeaderCard(key, value, comment);
			if (header.containsKey(key)) {
				header.updateLine(key, card);
			} else {
				header.iterator(header.getNumberOfCards()).add(card);
			}
		} catch (FitsException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void writeToFitsFile(String fileName) throws PixieImageException {
		writeToFitsFile(fileName, false);
	}

	public void writeToFitsFile(File file) throws PixieImageException {
		writeToFitsFile(file.getPath(), false);
	}

	public void writeToFitsFile(File file, boolean shortFormat) throws PixieImageException {
		writeToFitsFile(file.getPath(), shortFormat);
	}

	/**
	 * Writes the image as a FITS file: doubles (BITPIX -64), or in short format 16-bit integers
	 * (BITPIX 16) with BSCALE and BZERO spanning the pixel range.
	 */
	public void writeToFitsFile(String fileName, boolean shortFormat) throws PixieImageException {
		try {
			Object data = pix;
			double bscale = 1.0;
			double bzero = 0.0;
			if (shortFormat) {
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				for (double[] row : pix) {
					for (double v : row) {
						min = Math.min(min, v);
						max = Math.max(max, v);
					}
				}
				bzero = 0.5 * (max + min);
				bscale = max > min ? (max - min) / 65534.0 : 1.0;
				short[][] spix = new short[getRowCount()][getColCount()];
				for (int ii = 0; ii < spix.length; ii++) {
					for (int ij = 0; ij < spix[ii].length; ij++) {
						spix[ii][ij] = (short) Math.round((pix[ii][ij] - bzero) / bscale);
					}
				}
				data = spix;
			}
			BasicHDU<?> hdu = Fits.makeHDU(data);
			Header out = hdu.getHeader();
			for (Cursor<String, HeaderCard> it = header.iterator(); it.hasNext();) {
				HeaderCard card = it.next();
				String key = card.getKey();
				if (!key.matches("SIMPLE|BITPIX|NAXIS\\d*|EXTEND|BSCALE|BZERO|END")) {
					out.addLine(card.copy());
				}
			}
			if (shortFormat) {
				out.addValue("BSCALE", bscale, "pixel = BZERO + BSCALE * stored value");
				out.addValue("BZERO", bzero, "pixel = BZERO + BSCALE * stored value");
			}
			Fits fits = new Fits();
			fits.addHDU(hdu);
			try (BufferedDataOutputStream stream = new BufferedDataOutputStream(new FileOutputStream(fileName))) {
				fits.write(stream);
			}
		} catch (FitsException | IOException e) {
			throw new PixieImageException(e);
		}
	}
}
