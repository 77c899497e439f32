package gov.velvetro.eag.sim.pixel;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.shapelets.functions.Factorial;
import gov.velvetro.eag.sim.random.SimRandom;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.util.astronomy.PolySamp2;
import gov.velvetro.eag.util.astronomy.SimpleFunction;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.densityEstimate.KernelDensityEstimate;
import gov.velvetro.eag.util.densityEstimate.Polynomial2D;
import gov.velvetro.eag.util.densityEstimate.UniformKernel;
import gov.velvetro.eag.util.misc.Statistics;
import gov.velvetro.eag.util.plot.JFreeChartUtil;
import gov.velvetro.eag.util.stopwatch.StopwatchCollection;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.Transform;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import ij.process.FloatProcessor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import jfftw.ArrayUtil;
import jfftw.FFTWComplex;

import jnt.FFT.ComplexDouble2DFFT;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.Cursor;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYIntervalSeries;

/**
 * A pixeled image has a center to center spacing of unity between pixels.
 */
public class PixeledImage {
	/**
	 * May be smaller than pix.length when this is a view made by subPixeledImage.
	 */
	int rowCount;
	int columnCount;

	/** 
	 * Print some extra information if two PixeledImage's do not match.
	 */
	public static boolean verboseEquals = false;

	/**
	 * Ignore a PIROW0 or A PICOL0 value in one header but not the other for the purpose of equality comparison.
	 */
	public static boolean ignoreRow0Col0Checksum = true;

	/**
	 * This PixeledImage is a copy of a larger PixeledImage starting at rowMin in the parent.
	 * rows less than row0 are not
	 * included in this copy.
	 */
	private int row0 = 0;
	/**
	 * This PixeledImage is a copy of a larger PixeledImage starting at colMin in the parent.
	 * columns less than col0 are not included in this copy.
	 */
	private int col0 = 0;
	/**
	 * The larger PixeledImage this one was copied from, if any.
	 */
	private PixeledImage parent = null;

	/**
	 * Indexed by row and column.
	 */
	protected double[][] pix;

	private PixeledMask mask = null;

	/**
	 * These are the FITS header cards which may identify the data. Initialize to an empty set.
	 */
	public Header header = new Header();

	/**
	 * Computed on demand.
	 */
	private double[] fourierTransform;

	/**
	 * Padded size of the cached fourierTransform; a different requested size rebuilds it.
	 */
	private int nRowFftw = 0;
	private int nColumnFftw = 0;

	/**
	 * Computed on demand.
	 */
	double[] jnt;
	/**
	 * Padded size of the cached jnt transform.
	 */
	int nRowJnt = 0;
	int nColumnJnt = 0;
	/**
	 * Offsets of this view into pix; zero except in views from subPixeledImage.
	 */
	int i0 = 0;
	int j0 = 0;

	public PixeledImage(int nrow, int ncol) {
		this(nrow, ncol, false);
	}

	public PixeledImage(int nrow, int ncol, boolean withMask) {
		setPix(new double[nrow][ncol]);
		if (withMask) {
			mask = new PixeledMask(nrow, ncol);
		}
	}

	public PixeledImage(double[][] pix) {
		this(pix, false);
	}

	/**
	 * @param pixIn the image to copy
	 */
	public PixeledImage(double[][] pixIn, boolean withMask) {
		// The width comes from pixIn[0]; shorter rows throw, longer rows are truncated, and an
		// empty array throws.
		setPix(new double[pixIn.length][pixIn[0].length]);
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				pix[row][col] = pixIn[row][col];
			}
		}
		if (withMask) {
			mask = new PixeledMask(rowCount, columnCount);
		}
	}

	/**
	 * Provide a default constructor.
	 */
	public PixeledImage() {
		this(100, 100);
	}

	/**
	 * Provide a copy constructor.  This does not use a subset of the parent.
	 * @param pi PixeledImage to copy
	 */
	public PixeledImage(PixeledImage pi) {
		this.row0 = pi.row0;
		this.col0 = pi.col0;
		// The copy keeps the same parent, so copyBack from the copy also writes into it.
		this.parent = pi.parent;
		setPix(new double[pi.getRowCount()][pi.getColumnCount()]);
		for (int row=0; row<pi.getRowCount(); row++) {
			for (int col=0; col<pi.getColumnCount(); col++) {
				pix[row][col] = pi.pix[row + pi.i0][col + pi.j0];
			}
		}
		if (pi.mask != null) {
			mask = new PixeledMask(pi.mask);
		}
		// Rebuilt from the card images so later edits to either header leave the other alone.
		header = headerCopy(pi.header);
	}

	private static Header headerCopy(Header headerIn) {
		String[] cards = new String[headerIn.getNumberOfCards()];
		Cursor it = headerIn.iterator();
		int i = 0;
		while (it.hasNext()) {
			cards[i++] = ((HeaderCard) it.next()).toString();
		}
		return new Header(cards);
	}

	/** 
	 * Copy a PixeledImage from pi to this new one.
	 *
	 * @param pi the copy to refer to and copy from
	 * @param nrow the number of rows of pix
	 * @param ncol the number of columns of pix
	 * @param row0 the first row of pi included in this new copy
	 * @param col0 the first column of pi included in this new copy
	 */
	public PixeledImage(PixeledImage pi, int nrow, int ncol, int row0, int col0) {
		this(pi, new Point2D.Float(ncol, nrow), new Point2D.Float(col0, row0), 0);
	}

	/** 
	 * Copy a PixeledImage from pi to this new one.
	 *
	 * @param pi PixeledImage to copy
	 * @param nColNRow the col and row dimensions of the return value
	 * @param col0Row0 the starting row and col of the input one
	 * @param backgroundLevel the value to use for pixels which are outside pi
	 */
	public PixeledImage(PixeledImage pi, Point2D nColNRow, Point2D col0Row0, double backgroundLevel) {
		// x holds columns and y rows; fractional sizes are truncated.
		this(nColNRow);
		this.row0 = (int) col0Row0.getY();
		this.col0 = (int) col0Row0.getX();
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				try {
					// Pixels that fall outside pi get backgroundLevel.
					pix[row][col] = pi.pix[row + row0 + pi.i0][col + col0 + pi.j0];
				} catch (ArrayIndexOutOfBoundsException e) {
					pix[row][col] = backgroundLevel;
				}
			}
		}
		if (pi.mask != null) {
			mask = new PixeledMask(pi.mask, getRowCount(), getColumnCount(), row0, col0);
		}
		// Kept so copyBack and addBack can write into pi at row0/col0.
		parent = pi; 
	} // constructor

	public PixeledImage(Point2D nColNRow) {
		this((int) nColNRow.getY(), (int) nColNRow.getX());
	}

	/** 
	 * Copy a PixeledImage with column and row index offsets.
	 */
	public PixeledImage subPixeledImage(int nRow, int nCol, int r0, int c0) {
		// Start of the requested window inside the backing array, e.g. row0=0, i0=0, r0=3 and
		// nRow=4 on 10 rows give 3, and 3+4=7 fits.
		int i0Sub = r0 - row0 + i0;
		int j0Sub = c0 - col0 + j0;
		if (i0Sub+nRow>rowCount) {
			throw new IllegalArgumentException("row0="+row0+" nRow="+nRow+" rowCount="+rowCount);
		}
		if (j0Sub+nCol>columnCount) {
			throw new IllegalArgumentException("col0="+col0+" nCol="+nCol+" columnCount="+columnCount);
		}
		// Built at 1x1 only to get an object; its array is replaced on the next line and its
		// counts are set by hand below.
		PixeledImage retval = new PixeledImage(1, 1);
		// The view shares this image's backing array rather than copying it, so writes through
		// either object are seen by both.
		retval.pix = pix;
		// i0/j0 are the view's offsets into the shared array, while the view keeps this image's
		// row0/col0 for absolute addressing.
		retval.i0 = i0Sub;
		retval.j0 = j0Sub;
		retval.rowCount = nRow;
		retval.columnCount = nCol;
		retval.setRow0Col0(row0, col0);
		if (mask != null) {
			// The mask view is cut at the same r0 and c0 as the pixels.
			retval.mask = mask.subPixeledMask(nRow, nCol, r0, c0);
		}
		return retval;
	} // subPixeledImage

	public PixeledImage(double nRow, double nCol) {
		// Sizes round up, e.g. 2.1 rows gives 3.
		this((int) Math.ceil(nRow), (int) Math.ceil(nCol));
	}

	/**
	 * Get the pixel value at this row and column.
	 * If the requested value is beyond an image edge, return a zero background level.
	 */
	public double getByRowCol(int row, int col) {
		return getByRowCol(row, col, 0.0);
	}
	
	public PixeledMask getMask() {
		return mask;
	}

	/**
	 * Get the pixel value at this row and column.
	 * If the requested value is beyond an image edge, return a specified background level.
	 */
	public double getByRowCol(int row, int col, double backgroundValue) {
		return getByRowColNoOffset(row-row0, col-col0, backgroundValue);
	} // getByRowColInt

	/**
	 * Get the pixel value at this row and column.
	 * If the requested value is beyond an image edge, return a zero background level.
	 */
	public double getByRowCol(double row, double col) {
		return getByRowCol(row, col, 0.0);
	}
	
	/**
	 * Get the pixel value at this row and column.
	 * If the requested value is beyond an image edge, return a specified background level.
	 */
	public double getByRowCol(double row, double col, double backgroundValue) {
		// The cast truncates toward zero, so a row of -0.5 reads row 0 instead of falling outside
		// the image.
		return getByRowColNoOffset(((int) row)-row0, ((int) col)-col0, backgroundValue);
	} // getByRowCol

	public double getByRowCol(double row, double col, BackgroundLight backgroundLight) {
		return getByRowColNoOffset(((int) row)-row0, ((int) col)-col0, backgroundLight);
	} // getByRowCol

	public double getByRowColNoOffset(int row, int col) {
		return getByRowColNoOffset(row, col, 0.0);
	}

	public double getByRowColNoOffset(int row, int col, double backgroundValue) {
		try {
			// Only the bounds of the backing array are checked, so a view made by subPixeledImage
			// reads neighbouring backing pixels, not the background, just past its own edges.
			return pix[row+i0][col+j0];
		} catch (ArrayIndexOutOfBoundsException e) {
			return backgroundValue;
		}
	} // getByRowColNoOffset

	public double getByRowColNoOffset(int row, int col, BackgroundLight backgroundLight) {
		try {
			return pix[row+i0][col+j0];
		} catch (ArrayIndexOutOfBoundsException e) {
			// The fallback receives view-local row and column with row0/col0 already removed, not
			// absolute coordinates.
			return backgroundLight.getLightInPixel(row, col);
		}
	} // getByRowColNoOffset

	public double getByRowColNoOffset(double row, double col) {
		return getByRowColNoOffset(row, col, 0.0);
	}

	public double getByRowColNoOffset(double row, double col, double backgroundValue) {
		return getByRowColNoOffset((int) row, (int) col, backgroundValue);
	}

	/**
	 * Positions outside the image are ignored.
	 */
	public void setByRowCol(int row, int col, double value) {
		setByRowColNoOffset(row - row0, col - col0, value);
	}

	/**
	 * Positions outside the image are ignored.
	 */
	public void setByRowCol(double row, double col, double value) {
		setByRowColNoOffset(((int) row) - row0, (int) col - col0, value);
	}

	/**
	 * Positions outside the image are ignored.
	 */
	public void setByRowColNoOffset(int row, int col, double value) {
		// Writes that land outside the backing array are dropped silently; setByRowCol and copy
		// with offsets rely on this.
		try { pix[row+i0][col+j0] = value; } catch (ArrayIndexOutOfBoundsException e) {}
	}

	/**
	 * Positions outside the image are ignored.
	 */
	public void setByRowColNoOffset(double row, double col, double value) {
		setByRowColNoOffset((int) row, (int) col, value);
	}

	public void incrByRowCol(int row, int col, double value) {
		incrByRowColNoOffset(row - row0, col - col0, value);
	} // incrByRowCol

	public void incrByRowCol(double row, double col, double value) {
		incrByRowColNoOffset(((int) row) - row0, (int) col - col0, value);
	} // incrByRowCol

	public void incrByRowColNoOffset(double row, double col, double value) {
		incrByRowColNoOffset((int) row, (int) col, value);
	} // incrByRowColNoOffset

	public void incrByRowColNoOffset(int row, int col, double value) {
		try { pix[row+i0][col+j0] += value; } catch (ArrayIndexOutOfBoundsException e) {}
	} // incrByRowColNoOffset

	public void multiplyByRowCol(int row, int col, double value) {
		multiplyByRowColNoOffset(row - row0, col - col0, value);
	} // multiplyByRowCol

	public void multiplyByRowCol(double row, double col, double value) {
		multiplyByRowColNoOffset(((int) row) - row0, (int) col - col0, value);
	} // multiplyByRowCol

	public void multiplyByRowColNoOffset(double row, double col, double value) {
		multiplyByRowColNoOffset((int) row, (int) col, value);
	} // multiplyByRowColNoOffset

	public void multiplyByRowColNoOffset(int row, int col, double value) {
		try { pix[row+i0][col+j0] *= value; } catch (ArrayIndexOutOfBoundsException e) {}
	} // multiplyByRowColNoOffset

	public void setScalar(double scalar) {
		// Covers the whole backing array, including parts outside a subPixeledImage view.
		for (int row=0; row<pix.length; row++) {
			for (int col=0; col<pix[0].length; col++) {
				pix[row][col] = scalar;
			}
		}
	}

	public void setMask(PixeledMask mask) {
		if (mask.getRowCount()==getRowCount() && mask.getColumnCount()==getColumnCount()) {
			this.mask = mask;
		} else {
			throw new Error("Mask is not the same size as the pixeled image.");
		}
	}

	/**
	 * @param in Must be the same size as this.
	 */
	public void set(PixeledImage in) {
		if (getRowCount()!=in.getRowCount()) return;
			if (getColumnCount()!=in.getColumnCount()) return;
				// On a size mismatch nothing happens; on a match the two images then share in's
				// array.
				setPix(in.pix);
	}

	public void addScalar(double scalar) {
		for (int row=row0; row<getRowMax(); row++) {
			for (int col=col0; col<getColumnMax(); col++) {
				incrByRowCol(row, col, scalar);
			}
		}
	}

	public void multiplyScalar(double scalar) {
		for (int row=row0; row<getRowMax(); row++) {
			for (int col=col0; col<getColumnMax(); col++) {
				multiplyByRowCol(row, col, scalar);
			}
		}
	}

	public void divideScalar(double scalar) {
		for (int row=row0; row<getRowMax(); row++) {
			for (int col=col0; col<getColumnMax(); col++) {
				multiplyByRowCol(row, col, 1/scalar);
			}
		}
	}

	public void add(PixeledImage pi) {
		if (pi != null) {
			for (int row=getRowMin(); row<getRowMax(); row++) {
				for (int col=getColumnMin(); col<getColumnMax(); col++) {
					// pi is read at the same absolute positions; where pi has no pixel it
					// contributes 0.
					incrByRowCol(row, col, pi.getByRowCol(row, col));
				}
			}
		}
	}

	public void add(PixeledImage pi, double nPhotons) {
		// Rescales pi to total nPhotons, e.g. sum 200 and nPhotons 50 divide each pixel by 4; a
		// zero sum makes every added value infinite or NaN.
		double normalization = pi.getSum()/nPhotons;
		for (int row=pi.row0; row<pi.getRowMax(); row++) {
			for (int col=pi.col0; col<pi.getColumnMax(); col++) {
				incrByRowCol(row, col, pi.getByRowCol(row, col)/normalization);
			}
		}
	}

	public void add(PixeledImage pi, PixelDetector pd) {
		for (int row=pi.row0; row<pi.getRowMax(); row++) {
			for (int col=pi.col0; col<pi.getColumnMax(); col++) {
				// +0.5 passes the pixel centre to the detector model.
				incrByRowCol(row, col, pd.efficiencyTransform(pi.getByRowCol(row, col), row+0.5, col+0.5));
			}
		}
	}

	public void add(PixeledImage pi, PixelDetector pd, double nPhotons) {
		double normalization = pi.getSum()/nPhotons;
		for (int row=pi.row0; row<pi.getRowMax(); row++) {
			for (int col=pi.col0; col<pi.getColumnMax(); col++) {
				incrByRowCol(row, col, pd.efficiencyTransform(pi.getByRowCol(row, col), row+0.5, col+0.5)/normalization);
			}
		}
	}

	public void subtract(PixeledImage pi) {
		for (int row=pi.row0; row<pi.getRowMax(); row++) {
			for (int col=pi.col0; col<pi.getColumnMax(); col++) {
				double value = pi.getByRowCol(row, col);
				incrByRowCol(row, col, -value);
			}
		}
	}

	public void multiply(PixeledImage pi) {
		for (int row=pi.row0; row<pi.getRowMax(); row++) {
			for (int col=pi.col0; col<pi.getColumnMax(); col++) {
				double value = pi.getByRowCol(row, col);
				multiplyByRowCol(row, col, value);
			}
		}
	}

	public void divide(PixeledImage pi) {
		for (int row=pi.getRowMin(); row<pi.getRowMax(); row++) {
			for (int col=pi.getColumnMin(); col<pi.getColumnMax(); col++) {
				// A zero pixel in pi makes the multiplier infinite.
				multiplyByRowCol(row, col, 1d/pi.getByRowCol(row, col));
			}
		}
	}

	public void copy(PixeledImage pi) {
		for (int row=pi.getRowMin(); row<pi.getRowMax(); row++) {
			for (int col=pi.getColumnMin(); col<pi.getColumnMax(); col++) {
				setByRowCol(row, col, pi.getByRowCol(row, col));
			}
		}
	}

	/**
	 * Does NOT do bound checking.  This might be fixed later if needed.
	 */
	public void copy(PixeledImage pi, int r0, int c0) {
		for (int row=pi.getRowMin(); row<pi.getRowMax(); row++) {
			for (int col=pi.getColumnMin(); col<pi.getColumnMax(); col++) {
				setByRowCol(row+r0, col+c0, pi.getByRowCol(row, col));
			}
		}
	}

	/**
	 * Does NOT do bound checking.  This might be fixed later if needed.
	 */
	public void copyAndDivideByFlat(PixeledImage pi, int r0, int c0, PixeledImage flat) {
		for (int row=0; row<pi.getRowCount(); row++) {
			for (int col=0; col<pi.getColumnCount(); col++) {
				// Direct array access: row0/col0 and i0/j0 are ignored, writes outside pix throw,
				// and flat is indexed like pi.
				pix[r0+row][c0+col] = pi.pix[row][col]/flat.pix[row][col];
			}
		}
	}

	/**
	 * Copy back to the parent PixeledImage, if it exists.
	 */
	public void copyBack() {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				double value = getByRowColNoOffset(row, col);
				// Throws NullPointerException when parent is null, as for images built from sizes
				// or arrays; row0/col0 are added as raw parent array indices.
				parent.setByRowColNoOffset(row+row0, col+col0, value);
			}
		}
		if (mask != null) {
			// The mask is copied back the same way; addBack instead ORs mask bits.
			mask.copyBack();
		}
	} // copyBack

	/**
	 * Copy back to the parent PixeledImage, if it exists.
	 * Use incrByRowColNoOffset.
	 */
	public void addBack() {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				double value = getByRowColNoOffset(row, col);
				// Adds rather than overwrites, so repeated calls accumulate in the parent.
				parent.incrByRowColNoOffset(row+row0, col+col0, value);
			}
		}
		if (mask != null) {
			mask.orBack();
		}
	} // addBack

	/**
	 * Apply a pixel value transformation.  For example <code>Math.sqrt()</code>
	 * Be careful to check that the values do not become Nan.
	 */
	public void apply(PixelValueTransformation transformation) {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				// Passes backing-array indices, whereas transform() passes absolute row and
				// column.
				pix[row][col] = transformation.transform(pix[row][col], row, col);
			}
		}
	} // apply

	/**
	 * Apply a pixel value transformation.  For example <code>Math.sqrt()</code>
	 * Be careful to check that the values do not become Nan.
	 */
	public void applyWithRowCol(PixelValueTransformation transformation) {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				pix[row][col] = transformation.transform(pix[row][col], row, col);
			}
		}
	} // applyWithRowCol

	/**
	 * Check if this PixeledImage only has legal values. An example of
	 * an illegal value is +Nan.
	 * @return <code>true</code> if all values are legal values.
	 * Then, you can treat the values using arithmetic.
	 */
	public boolean legalValues() {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				if (Double.isNaN(pix[row][col])) return false;
				if (Double.isInfinite(pix[row][col])) return false;
				// Also rejects the largest finite magnitude and Double.MIN_VALUE, the smallest
				// positive subnormal; zero passes.
				if (Math.abs(pix[row][col]) == Double.MAX_VALUE) return false;
				if (Math.abs(pix[row][col]) == Double.MIN_VALUE) return false;
			}
		}
		return true;
	} // legalValues

	/**
	 * @return the bitwise xor of the bits in the double values.
	 */
	public long getXor() {
		long xor = 0;
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				// The result does not depend on pixel order; 0.0 and -0.0 have different bits and
				// so give different results.
				xor ^= Double.doubleToLongBits(pix[row][col]);
			}
		}
		return xor;
	}

	public void poisson(SimRandomPoisson srp) {
		poisson(srp, 1);
	}

	public void poisson(SimRandomPoisson srp, double poissonFactor) {
		if (poissonFactor > 0) {
			for (int row=getRowMin(); row<getRowMax(); row++) {
				for (int col=getColumnMin(); col<getColumnMax(); col++) {
					double mean = getByRowCol(row, col);
					// e.g. factor 2 and value 10 draw from mean 5 and store twice the draw; a
					// factor of 0 or less leaves the image untouched.
					mean /= poissonFactor;
					double newValue = srp.next(mean);
					newValue *= poissonFactor;
					setByRowCol(row, col, newValue);
				} // col
			} // row
		} // poissionFactor > 0
	} // poisson

	public void addRandomNumber(SimRandom sr) {
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				incrByRowCol(row, col, sr.next());
			}
		}
	}

	public boolean equals(PixeledImage pi) {
		return equals(pi, true, true, true);
	}

	public boolean equals(PixeledImage pi, boolean pixValues, boolean maskValues, boolean headerValues) {
		return equals(pi, 0, pixValues, maskValues, headerValues);
	}

	public boolean equals(PixeledImage pi, double tolerence) {
		return equals(pi, tolerence, true, true, true);
	}

	public boolean equals(PixeledImage pi, double tolerence, boolean pixValues, boolean maskValues, boolean headerValues) {
		boolean retval = true; // test will set it to false if mismatch found

		if (pixValues) {
			// Dimensions are checked only when pixel values are compared; a mask-only comparison
			// walks pi's counts.
			retval = equalsRowAndColumnCount(pi, retval);
			if (!retval) return retval;
		} // if pixValues

		if (pixValues | maskValues) {
			retval = equalsPixelAndMaskValues(pi, tolerence, pixValues, maskValues, retval);
			if (!retval) return retval;
		} // if pix or mask

		if (headerValues) {
			// Checked in both directions because headersEquivalent only looks up the first
			// header's keys in the second.
			boolean rva = headersEquivalent(header, pi.header);
			if (verboseEquals && !rva) System.out.println(" PixeledImage equals:  done headersEquivalent(header, pi.header)");
			boolean rvb = headersEquivalent(pi.header, header);
			if (verboseEquals && !rvb) System.out.println(" PixeledImage equals:  done headersEquivalent(pi.header, header)");
			retval = rva && rvb;
			if (!retval && verboseEquals) {
				headerPrint(System.out, header, "this header");
				headerPrint(System.out, pi.header, "pi header");
			}
			return retval;
		} // if headerValues

		return true;
	} // equals

	private void headerPrint(PrintStream ps, Header headerIn, String message) {
		ps.println(" headerPrint for message=" + message);
		Cursor it = headerIn.iterator();
		while (it.hasNext()) {
			ps.println(it.next());
		}
	}

	/**
	 * Append to the local header.
	 * @param headerIn
	 */
	public void copyHeaderCards(Header headerIn) {
		Cursor it = headerIn.iterator();
		while (it.hasNext()) {
			HeaderCard headerCard = (HeaderCard) it.next();
			header.addLine(headerCard);
		}
	}

	private boolean equalsPixelAndMaskValues(PixeledImage pi, double tolerence, boolean pixValues, boolean maskValues, boolean retval) {
		if (pixValues) {
			retval = equalsPixel(pi, tolerence, retval);
		}
		// If either image lacks a mask, the masks count as equal.
		if (retval && maskValues && mask!= null && pi.mask != null) {
			retval = equalsMask(pi, retval);
		}
		return retval;
	} // equalsPixelAndMaskValues

	private boolean equalsMask(PixeledImage pi, boolean retval) {
		for (int row=0; row<pi.getRowCount(); row++) {
			for (int col=0; col<pi.getColumnCount(); col++) {
				BigInteger thisMaskValue = mask.getByRowColNoOffset(row, col);
				BigInteger piMaskValue = pi.mask.getByRowColNoOffset(row, col);
				if (thisMaskValue.compareTo(piMaskValue) != 0) {
					if (verboseEquals) System.out.println(" PixeledImage equals:  row=" + row + " col=" + col + " thisMaskValue=" + thisMaskValue + " piMaskValue=" + piMaskValue);
					retval = false;
					break;
				} // if thisMaskValue != piMaskValue
			} // col
		} // row
		return retval;
	} // equalsMask

	private boolean equalsPixel(PixeledImage pi, double tolerence, boolean retval) {
		for (int row=0; row<pi.getRowCount(); row++) {
			for (int col=0; col<pi.getColumnCount(); col++) {
				// Indexes both backing arrays from 0 without i0/j0; a NaN difference is never
				// greater than the tolerance, so NaN pixels never cause a mismatch.
				double d = Math.abs(pix[row][col] - pi.pix[row][col]);
				if (d > tolerence) {
					if (verboseEquals) System.out.println(" PixeledImage equals:  row=" + row + " col=" + col + " this.pix=" + pix[row][col] + " pi.pix=" + pi.pix[row][col] + " d=" + d + " tolerence=" + tolerence);
					retval = false;
					// Leaves only the column loop, but retval stays false for the rest.
					break;
				}
			} // col
		} // row
		return retval;
	} // equalsPixel

	private boolean equalsRowAndColumnCount(PixeledImage pi, boolean retval) {
		if (getRowCount() != pi.getRowCount()) {
			if (verboseEquals) System.out.println(" row dimensions not equal:  this.getRowCount()=" + getRowCount() + " pi.getRowCount()=" + pi.getRowCount());
			retval = false;
		}
		if (getColumnCount() != pi.getColumnCount()) {
			if (verboseEquals) System.out.println(" col dimensions not equal:  this.getColumnCount()=" + getColumnCount() + " pi.getColumnCount()=" + pi.getColumnCount());
			retval = false;
		}
		return retval;
	} // equalsRowAndColumnCount

	/**
	 * @return <code>false</code> if one set of header cards does not match the other; or <code>true</code>.
	 */
	public static boolean headersEquivalent(Header header2, Header header3) {
		Cursor it2 = header2.iterator();
		while (it2.hasNext()) {
			HeaderCard hc2 = (HeaderCard) it2.next();

			String key2 = hc2.getKey();
			if (ignoreThisKey(key2)) {
				continue;
			}

			HeaderCard hc3 = header3.findCard(key2);
			if (hc3 == null) {
				if (verboseEquals) {
					System.out.println(" PixeledImage equals:  key2=" + key2 + " not found in the other header");
					System.out.println(" PixeledImage equals:  header2:");
					dumpHeader(header2, System.out);
					System.out.println(" PixeledImage equals:  header3:");
					dumpHeader(header3, System.out);
				}
				return false; // cannot find this
			}

			// Values are compared with equals, not numerically.
			if (!hc2.getValue().equals(hc3.getValue())) {
				if (verboseEquals) {
					System.out.println(" PixeledImage equals:  hc2.getValue()=" + hc2.getValue() + " hc3.getValue()=" + hc3.getValue());
					System.out.println(" PixeledImage equals:  header2:");
					dumpHeader(header2, System.out);
					System.out.println(" PixeledImage equals:  header3:");
					dumpHeader(header3, System.out);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Keys which are skipped when comparing headers.
	 */
	private static boolean ignoreThisKey(String key2) {
		if (key2.equalsIgnoreCase("SIMPLE")) return true;
		if (key2.equalsIgnoreCase("BITPIX")) return true;
		if (key2.equalsIgnoreCase("NAXIS")) return true;
		if (key2.equalsIgnoreCase("NAXIS1")) return true;
		if (key2.equalsIgnoreCase("NAXIS2")) return true;
		if (key2.equalsIgnoreCase("EXTEND")) return true;
		if (key2.equalsIgnoreCase("BZERO")) return true;
		if (key2.equalsIgnoreCase("BSCALE")) return true;
		if (key2.equalsIgnoreCase("END")) return true;
		// The static flag applies to every comparison in the program, not per instance.
		if (ignoreRow0Col0Checksum) {
			if (key2.equalsIgnoreCase("PIROW0")) return true;
			if (key2.equalsIgnoreCase("PICOL0")) return true;
			if (key2.equalsIgnoreCase("CHECKSUM")) return true;
		}
		return false;
	} // ignoreThisKey

	/**
	 * Print a FITS head to this output location.
	 * @param header
	 * @param out usually System.out
	 */
	public static void dumpHeader(Header header, PrintStream out) {
		for (Cursor cursor = header.iterator(); cursor.hasNext();) {
			HeaderCard hc = (HeaderCard) cursor.next();
			out.println("key=" + hc.getKey() + " value=" + hc.getValue() + " comment=" + hc.getComment());
		}
	}

	/**
	 * The number of rows in the cut out image.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * The number of columns in the cut out image.
	 */
	public int getColumnCount() {
		return columnCount;
	}

	/**	 
	 * This PixeledImage is a copy of a larger PixeledImage starting at rowMin in the parent.
	 * rows less than row0 are not included in this copy.
	 */
	public int getRow0() {
		return row0;
	}

	/**	 
	 * This PixeledImage is a copy of a larger PixeledImage starting at colMin in the parent.
	 * columns less than col0 are not included in this copy.
	 */
	public int getCol0() {
		return col0;
	}

	public DoubleArrayList getDoubleArrayList() {
		return getDoubleArrayList(null);
	}

	/**
	 * Get a sorted DoubleArrayList object.
	 * @param maskBits Use only mask values that contain all of these bits.
	 * @return a DoubleArrayList of data
	 */
	public DoubleArrayList getDoubleArrayList(BigInteger maskBits) {
		DoubleArrayList dal = new DoubleArrayList();

		if (maskBits == null || maskBits.compareTo(BigInteger.ZERO) == 0 || mask == null) { // no masking
			// Walks the whole backing array from index 0, including parts outside a
			// subPixeledImage view.
			for (int r=0; r<pix.length; r++) {
				for (int c=0; c<pix[0].length; c++) {
					dal.add(pix[r][c]);
				}
			}
		} else { // some mask bits are set, accept only those values
			for (int r=0; r<pix.length; r++) {
				for (int c=0; c<pix[0].length; c++) {
					// Accepts a pixel whose mask holds all of maskBits, possibly more;
					// pixelAccepted and the masked centroid instead need an exact match.
					if (mask.getByRowColNoOffset(r, c).and(maskBits).compareTo(maskBits) == 0) {
						dal.add(pix[r][c]);
					}
				}
			}
		}

		dal.quickSort();

		return dal;
	}

	public Hashtable<String, Double> extrema() {
		return extrema(null);
	}

	/**
	 * Find the min and max values in the data.
	 * @param maskBits Use only mask values that equal these bits.
	 * @return extrema, a Hashtable with the result.
	 * Access these values using <code>Double temp = retval.get("min")</code>
	 */
	public Hashtable<String, Double> extrema(BigInteger maskBits) {
		Hashtable<String, Double> retval = new Hashtable<String, Double>();

		// If no pixel is accepted, min stays Double.MAX_VALUE and max stays -Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				if (pixelAccepted(row, col, maskBits)) {
					double temp = getByRowCol(row, col);
					if (temp < min) min = temp;
					if (temp > max) max = temp;
				} // if pixelAccepted
			} // col
		} // row

		retval.put("min", new Double(min));
		retval.put("max", new Double(max));
		return retval;
	} // extrema method

	/**
	 * Simple centroid calculation.
	 */
	public Hashtable<String, Number> centroid(double sky) {
		PixeledImage segmentation = null;
		int iSegment = 0;
		// No segmentation, so every pixel counts and no mask is applied.
		return centroid(sky, segmentation, iSegment);
	} // centroid method

	/**
	 * Simple centroid calculation.
	 * @param maskBits Use only mask values that equal these bits.
	 */
	public Hashtable<String, Number> centroid(double sky, BigInteger maskBits) {
		Hashtable<String, Number> hashtable = new Hashtable<String, Number>();

		double sum = 0; // pixel sum
		double rowSum = 0; // r*f
		double colSum = 0;
		double row2Sum = 0; // r*r*f
		double col2Sum = 0;

		int nPixels = 0;
		
		int rowMin = getRowMin();
		int rowMax = getRowMax();
		int colMin = getColumnMin();
		int colMax = getColumnMax();

		if (maskBits == null || maskBits.compareTo(BigInteger.ZERO) == 0 || mask == null) { // no masking
			for (int r=rowMin; r<rowMax; r++) {
				// Pixel centres sit at index+0.5 in absolute coordinates.
				double rCent = r + 0.5;
				for (int c=colMin; c<colMax; c++) {
					double cCent = c + 0.5;
					double weight = getByRowCol(r, c) - sky;
					sum += weight;
					rowSum += rCent * weight;
					colSum += cCent * weight;
					row2Sum += rCent * rCent * weight;
					col2Sum += cCent * cCent * weight;
					nPixels++;
				} // col
			} // row
		} else { // some mask bits are set, accept only those values
			for (int r=rowMin; r<rowMax; r++) {
				double rCent = r + 0.5;
				for (int c=colMin; c<colMax; c++) {
					double cCent = c + 0.5;
					// A pixel counts here only when its mask equals maskBits exactly.
					if (maskBits.compareTo(mask.getByRowCol(r, c)) == 0) {
						double weight = getByRowCol(r, c) - sky;
						sum += weight;
						rowSum += rCent * weight;
						colSum += cCent * weight;
						row2Sum += rCent * rCent * weight;
						col2Sum += cCent * cCent * weight;
						nPixels++;
					}
				} // col
			} // row
		} // if there is a mask

		hashtable.put("nPixels", new Integer(nPixels));
		hashtable.put("rowCentroid", new Double(rowSum/sum));
		hashtable.put("colCentroid", new Double(colSum/sum));
		double s2 = sum*sum;
		// A zero sum gives NaN or infinite values, and negative net weights can make the square
		// root NaN.
		hashtable.put("rowSigma", new Double(Math.sqrt(row2Sum/sum - rowSum*rowSum/s2)));
		hashtable.put("colSigma", new Double(Math.sqrt(col2Sum/sum - colSum*colSum/s2)));

		return hashtable;
	} // centroid method


	/**
	 * Get the position of the light within a segment.
	 * @return a Hashtable<String, Number> which contains centroid and moments
	 */
	public Hashtable<String, Number> centroid(double sky, PixeledImage segmentation, int iSegment) {
		return centroid(sky, segmentation, iSegment, 0, 0, 0);
	}

	/**
	 * Calculate the position of the light within a segment.
	 * @param segmentation refers to some other PixeledImage, or null to use every pixel
	 * @param iSegment is the selected segment
	 * @param sigmaWeight is the gaussian weight used if positive.
	 * @param colWeight is the column position of gaussian weight used if positive.
	 * @param rowWeight is the row position of gaussian weight used if positive.
	 * @return a Hashtable<String, Number> which contains centroid and moments
	 */
	public Hashtable<String, Number> centroid(double sky, PixeledImage segmentation, int iSegment, double sigmaWeight, double rowWeight, double colWeight) {
		// rowRef and colRef could be set to other values in rebinned images.
		double rowRef = 0;
		double colRef = 0;
		Hashtable<String, Number> hashtable = sums(sky, rowRef, colRef, segmentation, iSegment, sigmaWeight, rowWeight, colWeight);
		appendMoments(hashtable);
		return hashtable;
	} // centroid method

	
	public Hashtable<String, Number> sums(double sky, double rowRef, double colRef, PixeledImage segmentation, int iSegment, double sigmaWeight, double rowWeight, double colWeight) {
		Hashtable<String, Number> hashtable = new Hashtable<String, Number>();

		double weightSum = 0; // pixel sum
		double rowSum = 0; // r*f
		double colSum = 0;
		double row2Sum = 0; // r*r*f
		double col2Sum = 0;
		double rowcolSum = 0; // r*c*f

		int nPixels = 0;
		
		int rowMin = getRowMin();
		int rowMax = getRowMax();
		int colMin = getColumnMin();
		int colMax = getColumnMax();

		for (int r=rowMin; r<rowMax; r++) {
			double rCent = r + 0.5;
			// Computed once per row; rowWeight and colWeight are in the same absolute pixel-centre
			// coordinates as rCent and cCent.
			double deltaRow2 = Math.pow((rCent - rowWeight), 2);
			for (int c=colMin; c<colMax; c++) {
				// Segment labels are compared by exact double equality; reads outside the
				// segmentation image give 0, which matches iSegment 0.
				if (segmentation == null || segmentation.getByRowCol(r, c) == iSegment) {
					double cCent = c + 0.5;
					double weight = getByRowCol(r, c) - sky;
					if (sigmaWeight > 0) {
						double deltaCol2 = Math.pow((cCent - colWeight), 2);
						// Gaussian weight exp(-d^2/(2 sigma^2)) around (rowWeight, colWeight),
						// e.g. d equal to sigmaWeight gives about 0.61.
						double gaussWeight = Math.exp(-(deltaCol2+deltaRow2)/sigmaWeight/sigmaWeight/2);
						weight *= gaussWeight;
					}
					// Moments are taken about rowRef/colRef; appendMoments adds them back to get
					// the centroid.
					double deltaRow = rCent - rowRef;
					double deltaCol = cCent - colRef;
					weightSum += weight;
					rowSum += deltaRow * weight;
					colSum += deltaCol * weight;
					row2Sum += deltaRow * deltaRow * weight;
					col2Sum += deltaCol * deltaCol * weight;
					rowcolSum += deltaRow * deltaCol * weight;
					nPixels++;
				}
			} // col
		} // row

		hashtable.put("weightSum", new Double(weightSum));
		hashtable.put("rowSum", new Double(rowSum));
		hashtable.put("colSum", new Double(colSum));
		hashtable.put("row2Sum", new Double(row2Sum));
		hashtable.put("col2Sum", new Double(col2Sum));
		hashtable.put("rowcolSum", new Double(rowcolSum));

		hashtable.put("nPixels", new Integer(nPixels));
		hashtable.put("rowRef", new Double(rowRef));
		hashtable.put("colRef", new Double(colRef));

		return hashtable;
	}

	/**
	 * Calculate the position of the light within a segment from the sums returned from sums().
	 * @param hashtable holds the sums, and receives the centroid and moments
	 */
	public static void appendMoments(Hashtable<String, Number> hashtable) {
		// get values from the input hash table
		double rowSum = ((Double) hashtable.get("rowSum")).doubleValue();
		// Each key must be present and hold a Double, as sums() stores them; otherwise the cast or
		// unboxing throws.
		double colSum = ((Double) hashtable.get("colSum")).doubleValue();
		double weightSum = ((Double) hashtable.get("weightSum")).doubleValue();
		double row2Sum = ((Double) hashtable.get("row2Sum")).doubleValue();
		double col2Sum = ((Double) hashtable.get("col2Sum")).doubleValue();
		double rowcolSum = ((Double) hashtable.get("rowcolSum")).doubleValue();
		double rowRef = ((Double) hashtable.get("rowRef")).doubleValue();
		double colRef = ((Double) hashtable.get("colRef")).doubleValue();
		
		// Calculate moments.  The column number is X and the row number is Y.

		// position is based on the midpoint of the pixel, and 
		// arrived via rowRef, colRef
		double rowCentroid = rowRef + rowSum/weightSum;
		double colCentroid = colRef + colSum/weightSum;
		hashtable.put("rowCentroid", new Double(rowCentroid));
		hashtable.put("colCentroid", new Double(colCentroid));

		// Variance is E[d^2]-E[d]^2, e.g. unit weights at row centres 0.5 and 2.5 give
		// 6.5/2-9/4=1, so sigma 1; a zero weightSum gives NaN or infinite results.
		double s2 = weightSum*weightSum;
		double rowSigma = Math.sqrt(row2Sum/weightSum - rowSum*rowSum/s2);
		double colSigma = Math.sqrt(col2Sum/weightSum - colSum*colSum/s2);
		// Kept as a covariance rather than square-rooted, because it can be negative.
		double rowcolSigma2 = rowcolSum/weightSum - rowSum*colSum/s2;
		hashtable.put("rowSigma", new Double(rowSigma));
		hashtable.put("colSigma", new Double(colSigma));
		hashtable.put("rowcolSigma2", new Double(rowcolSigma2));
	} // Moments method

	/**
	 * Calculate extra values from the Moments.
	 * @param hashtable holds the sums and centroid, and receives the ellipticities
	 */
	public static void appendEllipticities(Hashtable<String, Number> hashtable) {
		// get values from the input hash table
		double col2Sum = ((Double) hashtable.get("col2Sum")).doubleValue();
		// Needs rowCentroid and colCentroid, so appendMoments must have run on this table first.
		double row2Sum = ((Double) hashtable.get("row2Sum")).doubleValue();
		double rowcolSum = ((Double) hashtable.get("rowcolSum")).doubleValue();
		double weightSum = ((Double) hashtable.get("weightSum")).doubleValue();
		double colCentroid = ((Double) hashtable.get("colCentroid")).doubleValue();
		double rowCentroid = ((Double) hashtable.get("rowCentroid")).doubleValue();

		// Calculate ellipticities.  The column number is X and the row number is Y.
		
		// First find position angle in degrees.
		double avgx2 = col2Sum/weightSum - Math.pow(colCentroid, 2);
		// These are variances about the centroid only when rowRef and colRef are zero, as
		// centroid() passes them.
		double avgy2 = row2Sum/weightSum - Math.pow(rowCentroid, 2);
		double avgxy = rowcolSum/weightSum - rowCentroid*colCentroid;

		double numerator = 2 * avgxy;
		double denominator = avgx2 - avgy2;
		// When avgxy is 0 the angle lies along one of the axes.
		double positionAngle = 0.5 * Math.atan2(numerator, denominator) * 180./Math.PI;
		hashtable.put("positionAngle", new Double(positionAngle));

		// calculate the major and minor axis of the Gaussian ellipse.
		double t1 = 0.5*(avgx2+avgy2);
		// t1 plus or minus t2 are the eigenvalues of the 2x2 covariance, e.g. avgx2=4, avgy2=1 and
		// avgxy=0 give radii 2 and 1.
		double t2 = Math.sqrt(Math.pow(0.5*denominator, 2) + avgxy*avgxy);
		double majorRadius = Math.sqrt(t1 + t2);
		hashtable.put("majorRadius", new Double(majorRadius));
		double minorRadius = Math.sqrt(t1 - t2);
		hashtable.put("minorRadius", new Double(minorRadius));

		// Quadratic moment ellipticities e1 and e2 from the axis ratio and position angle,
		// followed by linear weight ellipticities epsilon1 and epsilon2 from the sums.
		double beta = minorRadius/majorRadius;
		// With those radii beta=0.5 and factor=1/3, so at angle 0 e1=1/3 and e2=0.
		double factor = (1-beta)/(1+beta);
		double e1 = factor * Math.cos(2 * positionAngle * Math.PI/180.);
		double e2 = factor * Math.sin(2 * positionAngle * Math.PI/180.);
		hashtable.put("e1", new Double(e1));
		hashtable.put("e2", new Double(e2));

		// These use the raw sums about rowRef/colRef, not the centred variances above.
		double epsilon1 = (row2Sum - col2Sum) / (row2Sum + col2Sum);
		double epsilon2 = 2 * rowcolSum / (row2Sum + col2Sum);
		hashtable.put("epsilon1", new Double(epsilon1));
		hashtable.put("epsilon2", new Double(epsilon2));
	} // Ellipticities method

	/**
	 * @return a rectangle which would bracket this PixeledImage.
	 */
	public Rectangle getRectangle() {
		Rectangle rectangle = new Rectangle(new Point(getCol0(), getRow0()), new Dimension(getColumnCount(), getRowCount()));
		return rectangle;
	} // getRectangle

	/**
	 * @return the integrated sum in the PixeledImage.
	 */
	public double getSum() {
		double sum = 0;
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				sum += pix[row][col];
			}
		}
		return sum;
	} // getSum method

	/**
	 * Calculate the background, used in Source extraction.
	 * @param maskBits Use only mask values that equal these bits.
	 * @param plotName if non-null, output a plot to this location.
	 * @return sky, skySigma, skyError
	 */
	public Hashtable<String, Number> getSky(BigInteger maskBits, String plotName) {
		double sum = 0;
		double sum2 = 0;
		double n = 0;
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				if (pixelAccepted(row, col, maskBits)) {
					double value = getByRowCol(row, col);
					sum += value;
					sum2 += value * value;
					n++;
				}
			} // col
		} // row

		// First reject really bright spots using a four sigma rejection iteration
		double mean = sum / n;
		// A finite sigma needs n of at least 2; with fewer accepted pixels this is NaN and the
		// clip below then accepts nothing.
		double sigma = Math.sqrt((sum2 - n * mean * mean)/(n-1));

		sum = 0;
		sum2 = 0;
		n = 0;
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				if (pixelAccepted(row, col, maskBits)) {
					double value = getByRowCol(row, col);
					// Strictly inside four sigma of the first-pass mean, and only one clipping
					// pass is made.
					if (Math.abs(value - mean)<4*sigma) { // reject if |sky - mean| > 4 sigma
						sum += value;
						sum2 += value * value;
						n++;
					}
				}
			} // col
		} // row

		Hashtable<String, Number> retval = new Hashtable<String, Number>();
		mean = sum / n;
		sigma = Math.sqrt((sum2 - n * mean * mean)/(n-1));
		retval.put("sky", mean);
		retval.put("skySigma", sigma);
		retval.put("skyError", sigma / Math.sqrt(n));

		// If plotName is not null then output a plot.
		if (plotName != null) {
			double min = Math.floor(mean-4*sigma);
			double max = Math.ceil(mean+4*sigma);
			// Bins are one unit wide, e.g. mean 100 and sigma 2.5 give edges 90 and 110 and 20
			// bins.
			int nBin = (int) (max - min);
			Histogram hg = new Histogram(plotName, "value", "dN", nBin, min, max);
			for (int row=getRowMin(); row<getRowMax(); row++) {
				for (int col=getColumnMin(); col<getColumnMax(); col++) {
					if (pixelAccepted(row, col, maskBits)) {
						hg.fill(getByRowCol(row, col));
					}
				}
			}
			JFreeChart chart = hg.getChart(false);
			JFreeChartUtil.toPng(chart, plotName + ".png");
		} // if plotName not null

		return retval;
	} // getSky

	public double getFractionHot(double threshold) {
		int nPix = getRowCount() * getColumnCount();
		int n = 0;
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++){
				if (pix[row][col]>threshold) n++;
			}
		}
		// An empty image gives NaN; the count uses a strict greater-than.
		return n/(double) nPix;
	}

	public void threshold(double threshold) {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++){
				if (pix[row][col]>threshold) pix[row][col] = threshold;
			}
		}
	}

	public double[][] getPix() {
		double[][] retval;
		// When the view spans the whole backing array the array itself is returned, so callers'
		// writes change this image; otherwise a copy is made.
		if (i0==0 && j0==0 && rowCount==pix.length && columnCount==pix[0].length) {
			retval = pix;
		} else {
			retval = new double[rowCount][columnCount];
			for (int i=0; i<rowCount; i++) {
				for (int j=0; j<columnCount; j++) {
					retval[i][j] = pix[i+i0][j+j0];
				}
			} // i
		} // if clipping needed
		return retval;
	} // getPix

	/**
	 * @return pix
	 */
	public float[][] getPixAsFloat() {
		float[][] retval;
		if (i0==0 && j0==0 && rowCount==pix.length && columnCount==pix[0].length) {
			retval = new float[getRowCount()][getColumnCount()];
			for (int row=0; row<getRowCount(); row++) {
				for (int col=0; col<getColumnCount(); col++) {
					retval[row][col] = (float) pix[row][col];
				}
			}
		} else {
			retval = new float[rowCount][columnCount];
			for (int i=0; i<rowCount; i++) {
				for (int j=0; j<columnCount; j++) {
					retval[i][j] = (float) pix[i+i0][j+j0];
				}
			} // i
		} // if clipping needed
		return retval;
	} // getPixAsFloat

	/**
	 * @return pix
	 */
	public short[][] getPixAsUShort() {
		double bzero = Math.pow(2., 15.); // FITS converts to Uint with zero offset
		short[][] retval;
		if (i0==0 && j0==0 && rowCount==pix.length && columnCount==pix[0].length) {
			retval = new short[getRowCount()][getColumnCount()];
			for (int row=0; row<getRowCount(); row++) {
				for (int col=0; col<getColumnCount(); col++) {
					// Shifted by 2^15, e.g. 32768 stores 0 and 0 stores -32768; fractions truncate
					// and values outside 0 to 65535 store the nearest end.
					retval[row][col] = (short) (Math.min(Math.max(pix[row][col], 0), 65535) - bzero);
				}
			}
		} else {
			retval = new short[rowCount][columnCount];
			for (int i=0; i<rowCount; i++) {
				for (int j=0; j<columnCount; j++) {
					retval[i][j] = (short) (Math.min(Math.max(pix[i+i0][j+j0], 0), 65535) - bzero);
				}
			} // i
		} // if clipping needed
			return retval;
	} // getPixAsUShort

	/** 
	 * Set the position of the center of this cutout.
	 */
	public void setPosition(int rowPosition, int columnPosition) {
		// e.g. rowCount 11 and rowPosition 50 give 50-5.5=44.5, truncated to row0 44.
		row0 = (int) (rowPosition - 0.5*getRowCount());
		col0 = (int) (columnPosition - 0.5*getColumnCount());
	}
	
	/**
	 * Set the minimum indices for the next output PixeledImage in a series.
	 */
	public void setRow0Col0(int row0, int col0) {
		this.row0 = row0;
		this.col0 = col0;
		// Keeps the mask's offsets in step so mask lookups by absolute position stay aligned.
		if (mask != null) mask.setRow0Col0(row0, col0);
	}

	/**
	 * Set the row0 and col0 to zero.
	 * This is only done just prior to writing the PixeledImage to a FITS output file.
	 * Internally to this class, the row0 and col0 of the PixeledImage are used internally
	 * in getByRowCol and setByRowCol.
	 * Also affect CRPIX1 and CRPIX2
	 */
	public void resetRow0Col0() {
		// CRPIX must be shifted while col0 and row0 still hold the old offsets, so this precedes
		// setRow0Col0(0, 0); e.g. col0 100 turns CRPIX1 512 into 412.
		if (header.containsKey("CRPIX1")) {
			double crpix1 = header.getDoubleValue("CRPIX1");
			try {
				header.addValue("CRPIX1", crpix1 - col0, "reset CRPIX1");
			} catch (HeaderCardException e) {
				throw new Error(e);
			}
		} // if containsKey("CRPIX1")
		if (header.containsKey("CRPIX2")) {
			double crpix2 = header.getDoubleValue("CRPIX2");
			try {
				// CRPIX2 follows rows, as CRPIX1 follows columns.
				header.addValue("CRPIX2", crpix2 - row0, "reset CRPIX2");
			} catch (HeaderCardException e) {
				throw new Error(e);
			}
		} // if containsKey("CRPIX2")
		
		setRow0Col0(0, 0);
	} // resetRow0Col0

	/**
	 * Install a pixel array into the PixeledImage.
	 */
	public void setPix(double[][] pixIn) {
		// The array is kept, not copied; counts come from its first row, so an empty array throws
		// and ragged rows are not checked.
		pix = pixIn;
		rowCount = pix.length;
		columnCount = pix[0].length;
	}

	/**
	 * Convolution by explicit summation over the kernel.
	 */
	public PixeledImage convolveExplicit(PixeledImage kernel, double backgroundValue) {
		int nrowOut = pix.length;
		int ncolOut = pix[0].length;

		int nrowKernel = kernel.getRowCount();
		int ncolKernel = kernel.getColumnCount();
		// The kernel centre is at size/2, so a 5-row kernel centres on row 2 and a 4-row kernel
		// also on row 2, one past the middle.
		int kernelMidRow = nrowKernel/2;
		int kernelMidCol = ncolKernel/2;
		PixeledImage retval = new PixeledImage(nrowOut, ncolOut);

		// for each output image pixel, for each kernel pixel,
		// multiply the kernel by the input, then add
		for (int outRow=0; outRow<nrowOut; outRow++) {
			for (int outCol=0; outCol<ncolOut; outCol++) {
				double sum = 0;
				for (int kernelRow=0; kernelRow<nrowKernel; kernelRow++) {
					for (int kernelCol=0; kernelCol<ncolKernel; kernelCol++) {
						double kernelValue = kernel.getByRowColNoOffset(kernelRow, kernelCol);
						// Pixels outside the image contribute backgroundValue; the cost grows with
						// image size times kernel size.
						double thisValue = this.getByRowColNoOffset(kernelRow + outRow - kernelMidRow, kernelCol + outCol - kernelMidCol, backgroundValue);
						sum += kernelValue * thisValue;
					}
				}
				retval.setByRowCol(outRow, outCol, sum);
			}
		}
		retval.setRow0Col0(row0, col0); // copy over offsets
		return retval;
	} // convolveExplicit

	/**
	 * Convolution, to be used in image generation and astrometric fitting,
	 * with a constant background for pixels outside the image.
	 */
	public void convolveIj(PixeledImage kernel, double background) {
		convolveIj(kernel, new BackgroundLightConstant(background));
	}

	/**
	 * Convolution, to be used in image generation and astrometric fitting,
	 * with the result replacing this image.
	 * @param kernel to use on this image
	 * @param backgroundLight for pixels outside the parent image
	 */
	public void convolveIj(PixeledImage kernel, BackgroundLight backgroundLight) {
		// create the processor.  use a gutter so that some edge effects are lost
		int nrowIn = pix.length;
		int ncolIn = pix[0].length;
		// The gutter is one more than the midpoint.
		int nrowGutter = (kernel.getRowCount()+1)/2;
		// The gutter is half the kernel rounded up, e.g. a 5-wide kernel gives 3, so the kernel
		// never reaches past the filled area for any image pixel.
		int ncolGutter = (kernel.getColumnCount()+1)/2;
		int nrowFull = nrowIn + 2*nrowGutter;
		int ncolFull = ncolIn + 2*ncolGutter;
		// Rows go on the processor's first axis here and in putPixelValue and getPixelValue; those
		// calls must keep the same order.
		FloatProcessor fp = new FloatProcessor(nrowFull, ncolFull);
		// put input pixels into the processor
		for (int row=getRowMin()-nrowGutter; row<getRowMax()+nrowGutter; row++) {
			for (int col=getColumnMin()-ncolGutter; col<getColumnMax()+ncolGutter; col++) {
				// Gutter pixels come from backgroundLight rather than zeros, so edge results see
				// the surrounding light.
				double value = getByRowCol(row, col, backgroundLight);
				if (Double.isNaN(value)) throw new IllegalArgumentException("NaN in this:  this=" + this + "  row=" + row + " col=" + col +  " backgroundLight=" + backgroundLight);
				fp.putPixelValue(row-row0+nrowGutter, col-col0+ncolGutter, value);
			}
		}
		
		// do the convolution
		int nrowKernel = kernel.getRowCount();
		int ncolKernel = kernel.getColumnCount();
		float[] kernelArray = new float[nrowKernel*ncolKernel];
		int i = 0;
		for (int row=0; row<nrowKernel; row++) {
			for (int col=0; col<ncolKernel; col++) {
				double value = kernel.getByRowColNoOffset(row, col);
				if (Double.isNaN(value)) throw new IllegalArgumentException("NaN in kernel:  row=" + row + " col=" + col);
				kernelArray[i++] = (float) value;
			}
		}
		// Values pass through float, so results keep about seven significant digits.
		fp.convolve(kernelArray, nrowKernel, ncolKernel);
		// move the result back from the processor to this
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double value = fp.getPixelValue(row-row0+nrowGutter, col-col0+ncolGutter);
				if (Double.isNaN(value)) throw new IllegalArgumentException("NaN in result:  row=" + row + " col=" + col);
				setByRowCol(row, col, value);
			}
		}
	} // convolve method

	public void clearFftw() {
		fourierTransform = null;
	} // clearFftw method

	/**
	 * Do an autocorrelation.
	 * @param length
	 * @return an image which spans r from -length to +length, and c from -length to +length.
	 */
	public PixeledImage autoCorrelateFftw(int length) {
		double[] ft = getFtFftw(-1);
		int nRow = getRowCount();
		int nCol = getColumnCount();
		PixeledImage p = modulus(ft, nRow, nCol);
		double[] ft2 = p.getFtFftw(1);
		PixeledImage c = real(ft2, nRow, nCol);
		// normalize to C(0)=1
		double norm = c.getByRowCol(0, 0); // zero lag
		// Normalizes zero lag to 1; a zero or negative value leaves the scale as is.
		if (norm > 0) c.multiplyScalar(1/norm);
		// Shift the image to center it.
		c.shift(length, length);
		// create a new return image with the selected size, starting at offset zero
		int diameter = 2 * length;
		// The shift puts zero lag at (length, length); 2*length must not exceed the image size, or
		// subPixeledImage throws.
		PixeledImage retval = c.subPixeledImage(diameter, diameter, 0, 0);
		return retval;
	} // autoCorrelateFftw method

	/**
	 * @param name is the title of the binned plot
	 * @param nbin is the number of output function values to average over
	 */
	public XYIntervalSeries getCorrelationSeries(String name, Point2D.Double centroidRowColumn, double radius, int nbin) {
		// make a list of points relative to the centroid
		ArrayList<Point2D.Double> values = new ArrayList<Point2D.Double>();
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				// Point2D takes row as x and column as y here, so centroidRowColumn must hold the
				// row first; distance 0 is excluded.
				double distance = centroidRowColumn.distance(new Point2D.Double(row, col));
				if (distance > 0 && distance < radius) {
					values.add(new Point2D.Double(distance, getByRowCol(row, col)));
				}
			}
		} // row
		
		// sort based on the distance element, x
		Comparator<Point2D> comparator = new PointComparator();
		Collections.sort(values, comparator);

		// calculate grouping, to be used to calculate error bars
		int delta = values.size()/nbin;
		// Points beyond nbin*delta are left out, e.g. 105 points and nbin 10 use 100, dropping the
		// 5 farthest.
		if (delta <= 0) throw new IllegalArgumentException("values.size()=" + values.size() + " nbin=" + nbin);
		DoubleArrayList dal = new DoubleArrayList();
		for (int i=0; i<values.size(); i++) {
			dal.add(values.get(i).y);
		}

		// calculate the binned values
		XYIntervalSeries xyIntervalSeries = new XYIntervalSeries(name);
		for (int ibin=0; ibin<nbin; ibin++) {
			// partFromTo bounds are inclusive, so each bin holds exactly delta values.
			DoubleArrayList subDal = (DoubleArrayList) dal.partFromTo(ibin*delta, (ibin+1)*delta-1);
			double mean = Descriptive.mean(subDal);
			double variance = Descriptive.sampleVariance(subDal, mean);
			double sigma = Descriptive.sampleStandardDeviation(subDal.size(), variance);
			double xmin = values.get(ibin*delta).x;
			double xmax = values.get((ibin+1)*delta-1).x;
			double x = 0.5*(xmin+xmax);
			xyIntervalSeries.add(x, xmin, xmax, mean, mean-sigma, mean+sigma);
		}

		return xyIntervalSeries;
	} // getCorrelationSeries method

	/**
	 * Compare two distances in points.  They must have an increasing X value.
	 */
	private class PointComparator implements Comparator<Point2D> {
		/**
		 * Orders by x only; equal distances keep their insertion order because Collections.sort is
		 * stable.
		 */
		public int compare(Point2D p1, Point2D p2) {
			if (p1.getX() < p2.getX()) return -1;
			if (p1.getX() > p2.getX()) return 1;
			return 0;
		}
	} // PointComparator

	/**
	 * Convolution, to be used in image generation and astrometric fitting.
	 */
	public PixeledImage convolveFftw(PixeledImage kernel) {
        // Each image is transformed padded to the larger of the two sizes, not their sum, so the
        // product gives a circular convolution that wraps at the edges.
        prepareFftws(kernel.getRowCount(), kernel.getColumnCount());
        kernel.prepareFftws(this.getRowCount(), this.getColumnCount());
		// Cloned because the multiply works in place and the cached transform must survive for
		// later calls.
		double[] ft = this.fourierTransform.clone();
		ArrayUtil.mult(ft, kernel.fourierTransform);
		FFTWComplex fftwComplex = new FFTWComplex();
		fftwComplex.twoDimensional(nColumnFftw, nRowFftw, ft, -1, true);
        // move the image to an output PixeledImage.
		PixeledImage retval = new PixeledImage(getRowCount(), getColumnCount());
		// The round trip is scaled back by the padded element count.
		int normalization = nRowFftw*nColumnFftw;
		retval.setRow0Col0(row0, col0);
		for (int row=retval.getRowMin(); row<retval.getRowMax(); row++) {
			// Undoes the shift by half the kernel and wraps negatives to the far edge, e.g. a
			// 5-row kernel sends row 0 to row rowCount-2.
			int rRetval = row - kernel.getRowCount()/2;
			if (rRetval<getRowMin()) rRetval += getRowCount();
			for (int col=retval.getColumnMin(); col<retval.getColumnMax(); col++) {
				int cRetval = col - kernel.getColumnCount()/2;
				if (cRetval<getColumnMin()) cRetval += getColumnCount();
				int index = nColumnFftw*(row - retval.getRowMin()) + (col - retval.getColumnMin());
				// Taking the modulus turns negative convolved values positive.
				double value = ArrayUtil.getComplex(ft, index).modulus() / normalization;
				retval.setByRowCol(rRetval, cRetval, value);
			}
		}
		return retval;
	} // convolveFftw method

	/**
	 * Prepare the power spectra if needed so that the convolution theorem can be applied.
	 * @param nRowOther
	 * @param nColumnOther
	 */
	private void prepareFftws(int nRowOther, int nColumnOther) {
		// calculate the number of rows and columns in the power spectrum
		int nRowTemp = Math.max(getRowCount(), nRowOther);
		int nColumnTemp = Math.max(getColumnCount(), nColumnOther);
		
		// if the convolved image or original image has changed, calculate it.
		if (fourierTransform == null || nRowFftw != nRowTemp || nColumnFftw != nColumnTemp) {
			// The cache is rebuilt only when the padded size changes; after editing pixels call
			// clearFftw, or the old transform is reused.
			nRowFftw = nRowTemp;
			nColumnFftw = nColumnTemp;
			System.out.println("PixeledImage.prepareFftws:  nRowFftw=" + nRowFftw + " nColFftw=" + nColumnFftw);
			fourierTransform = new double[2*nRowFftw*nColumnFftw];
			for (int row=getRowMin(); row<getRowMax(); row++) {
				for (int col=getColumnMin(); col<getColumnMax(); col++) {
					int index = nColumnFftw*(row - getRowMin()) + (col - getColumnMin());
					ArrayUtil.setComplex(fourierTransform, index, getByRowCol(row, col), 0);
				}
			}
			FFTWComplex fftwComplex = new FFTWComplex();
			fftwComplex.twoDimensional(nColumnFftw, nRowFftw, fourierTransform, 1, true);
		} // if nRowFftw or nColumnFftw needs resetting
	} // prepareFftws method

	
	/**
	 * Convolution, to be used in image generation and astrometric fitting.
	 */
	public PixeledImage convolveJnt(PixeledImage kernel) {
		prepareJnts(kernel.getRowCount(), kernel.getColumnCount());
        kernel.prepareJnts(this.getRowCount(), this.getColumnCount());
		PixeledImage retval = new PixeledImage(getRowCount(), getColumnCount());
		// the retval image is probably shifted from the origin
		retval.setRow0Col0(this.getRow0(), this.getCol0());
        // Cloned so the in-place multiply leaves the cached jnt intact for reuse.
        double[] ft = this.jnt.clone();
		ArrayUtil.mult(ft, kernel.jnt);
		ComplexDouble2DFFT complexDouble2DFFT = new ComplexDouble2DFFT(nColumnJnt, nRowJnt);
		complexDouble2DFFT.backtransform(ft);
        // move the image to an output PixeledImage.
		int normalization = nRowJnt*nColumnJnt;
		for (int row=retval.getRowMin(); row<retval.getRowMax(); row++) {
			int rRetval = row - kernel.getRowCount()/2;
			if (rRetval<retval.getRowMin()) rRetval += retval.getRowCount();
			for (int col=retval.getColumnMin(); col<retval.getColumnMax(); col++) {
				int cRetval = col - kernel.getColumnCount()/2;
				if (cRetval<retval.getColumnMin()) cRetval += retval.getColumnCount();
				// Unlike the FFTW path this layout is column-major: each column's rows are
				// contiguous, with stride nRowJnt between columns.
				int index = row - retval.getRowMin() + nRowJnt*(col - retval.getColumnMin());
				double value = ArrayUtil.getComplex(ft, index).modulus() / normalization;
				retval.setByRowCol(rRetval, cRetval, value);
			}
		}
		return retval;
	} // convolveJnt method
	
	/**
	 * Prepare the power spectra if needed so that the convolution theorem can be applied.
	 */
	private void prepareJnts(int nRowOther, int nColumnOther) {
		// calculate the number of rows and columns in the power spectrum
		int nRowTemp = Math.max(getRowCount(), nRowOther);
		int nColumnTemp = Math.max(getColumnCount(), nColumnOther);
		
		// if the convolved image or original image has changed, calculate it.
		if (jnt == null || nRowJnt != nRowTemp || nColumnJnt != nColumnTemp) {
			// As with the FFTW cache, only a size change or clearJnt triggers a new transform;
			// edited pixels alone do not.
			nRowJnt = nRowTemp;
			nColumnJnt = nColumnTemp;
			jnt = new double[2*nRowJnt*nColumnJnt];
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				for (int row=getRowMin(); row<getRowMax(); row++) {
					int index = row - getRowMin() + nRowJnt*(col - getColumnMin());
					double value = getByRowCol(row, col);
					ArrayUtil.setComplex(jnt, index, value, 0);
				}
			}
			ComplexDouble2DFFT complexDouble2DFFT = new ComplexDouble2DFFT(nColumnJnt, nRowJnt);
			complexDouble2DFFT.transform(jnt);
		} // if nRowJnt or nColumnJnt needs resetting
	} // prepareJnts method

	/**
	 * This might be used for correlation.
	 * NB, before using convolveJnt(), set the row0 and col0 members
	 * and call setByRowCol().
	 */
	public PixeledImage convolveJntOld(PixeledImage kernel) {
		prepareJnts(kernel.getRowCount(), kernel.getColumnCount());
        kernel.prepareJnts(this.getRowCount(), this.getColumnCount());
		PixeledImage retval = new PixeledImage(getRowCount(), getColumnCount());
        double[] ft = this.jnt.clone();
		ArrayUtil.mult(ft, kernel.jnt);
		ComplexDouble2DFFT complexDouble2DFFT = new ComplexDouble2DFFT(nColumnJnt, nRowJnt);
		complexDouble2DFFT.backtransform(ft);
        // move the image to an output PixeledImage.
		int normalization = nRowJnt*nColumnJnt;
		for (int row=0; row<nRowJnt; row++) {
			// Rotates by half the padded size and then back by half the kernel; results landing
			// outside the image are skipped.
			int piRow = ((row + nRowJnt/2) % nRowJnt) - kernel.getRowCount()/2;
			if (piRow < 0 || piRow >= getRowCount()) continue;
			for (int col=0; col<nColumnJnt; col++) {
				int piColumn = ((col + nColumnJnt/2) % nColumnJnt) - kernel.getColumnCount()/2;
				if (piColumn < 0 || piColumn >= getColumnCount()) continue;
				int i = row + col*nRowJnt;
				double value = ArrayUtil.getComplex(ft, i).modulus() / normalization;
				retval.pix[piRow][piColumn] = value ;
			}
		}
		retval.setRow0Col0(row0, col0);
		return retval;
	} // convolveJntOld method

	public void printAll(PrintStream ps, String string) {
		printAll(ps, string, 0);		
	}

	/**
	 * To be used with terse-mode to print out images to a terminal.
	 */
	public void printAll(PrintStream ps, String string, double threshold) {
		ps.println("PixeledImage.printAll called:" + string + "  threshold=" + threshold);
		ps.println(" row0=" + getRow0() + "  col0=" + getCol0());

		int n = header.getNumberOfCards();
		ps.println(" number of header cards is " + n);
		Cursor cursor = header.iterator();
		while (cursor.hasNext()) {
			HeaderCard card = (HeaderCard) cursor.next();
			ps.println(card.toString());
		}

		for (int r=getRowMin(); r<getRowMax(); r++) {
			for (int c=getColumnMin(); c<getColumnMax(); c++) {
				double value = getByRowCol(r, c);
				if (value>threshold) ps.println(" r=" + r + " c=" + c + " pix=" + value);
			}
		}
	} // printAll method

	/**
	 * 
	 * @param ps
	 * @param message
	 */
	public void printCentroid(PrintStream ps, String message) {
		printCentroid(ps, message, 0);
	}
	
	/**
	 * 
	 * @param ps
	 * @param message
	 * @param background
	 */
	public void printCentroid(PrintStream ps, String message, double background) {
		Hashtable<String, Number> centroidSimple = centroid(background);
		// Goes through toString because the table holds Number values.
		double rowCentroid = (new Double(centroidSimple.get("rowCentroid").toString())).doubleValue();
		double colCentroid = (new Double(centroidSimple.get("colCentroid").toString())).doubleValue();
		ps.println(message + " rowCentroid=" + rowCentroid + " colCentroid=" + colCentroid);
	} // methods

	public int getRowMin() {
		return getRow0();
	}

	public int getRowMax() {
		// An exclusive bound in absolute coordinates.
		return getRow0() + getRowCount();
	}

	public int getColumnMin() {
		return getCol0();
	}

	public int getColumnMax() {
		return getCol0() + getColumnCount();
	}

	/**
	 * drizzle source into destination pixel by pixel.
	 * @param destination destination image, which is being built up
	 * @param source source image, which is added onto destination image
	 * @param drizzle to use
	 */
	public static void drizzle(PixeledImage destination, PixeledImage source, double drizzle) {
		TransformTangentPlaneA7 destinationTransform = new TransformTangentPlaneA7(destination.header);
		TransformTangentPlaneA7 sourceTransform =  new TransformTangentPlaneA7(source.header);
		drizzle(destination, destinationTransform, source, sourceTransform, drizzle);
	}

	/**
	 * drizzle source into destination pixel by pixel.
	 * @param destination destination image, which is being built up
	 * @param destinationTransform converts from row number in the destination to a unique sky coordinate.
	 * @param source source image, which is added onto destination image
	 * @param sourceTransform converts from row number in the source to a unique sky coordinate.
	 * @param drizzle to use
	 * Algorithm
	 * <ol>
	 * <li>Do transforms to get sky coordinate at each integer row and column in the destination.</li>
	 * <li> Use the source transform to get arrays of x and y from the source coordinates.</li>
	 * <li> Use the x and y to increment the output image.</li>
	 * </ol>
	 */
	public static void drizzle(PixeledImage destination, Transform destinationTransform, PixeledImage source, Transform sourceTransform, double drizzle) {
		PolySamp2 polySamp2 = new PolySamp2(source.getPix(), drizzle, false);

		// One more than the destination in each direction: the grid holds pixel corners, so each
		// destination pixel has four.
		int nrow = destination.getRowCount() + 1;
		int ncol = destination.getColumnCount() + 1;
		double[][] x = new double[nrow][ncol];
		double[][] y = new double[nrow][ncol];
		for (int row=0; row<nrow; row++) {
			for (int col=0; col<ncol; col++) {
				// Coordinate takes column as x and row as y, in absolute destination coordinates.
				Coordinate rowColDestination = new Coordinate(col+destination.col0, row+destination.row0);
				SphericalCoordinate raDec = destinationTransform.forward(rowColDestination);
				Coordinate rowColSource = sourceTransform.inverse(raDec);
				// Shifted into source array indices to match source.getPix().
				x[row][col] = rowColSource.getX() - source.col0;
				y[row][col] = rowColSource.getY() - source.row0;
			}
		}

		// Adds into destination's backing array; existing values are kept.
		polySamp2.polySampIncrement(x, y, destination.pix);
	} // drizzle method

	/**
	 * Used for modeling charge bleeding in CCD detectors.
	 * Set excess charge off in a column in the first row above the threshold.
	 * Use this excess charge to increment the next row closer to the serial register.
	 */
	public void bleed(double threshold) {
		// The middle row is detected last, after all charge has been read out.
		// Rows closer to the edge are detected sooner, and share their excess charge
		// with the other edge of the CCD.
		for (int col=0; col<getColumnCount(); col++) { // read out each column
			// read the rows from each end.
			for (int i=0; i<2; i++) { // image edge
				double excess = 0;
				for (int r=0; r<getRowCount(); r++) {
					// i=0 walks the rows top to bottom, i=1 bottom to top.
					int row = (1-2*i)*r + i*(getRowCount()-1);
					double value = pix[row][col];
					if (value>threshold) {
						// The first pass moves half the excess and the second the rest, e.g.
						// threshold 100 and value 160 lose 30 in each direction.
						double extra = (value-threshold)/(2-i);
						pix[row][col] -= extra;
						excess += extra;
					} else {
						if (excess>0) {
							// Fills each pixel below threshold only up to threshold; excess still
							// left at the end of a column is dropped, not carried to the other
							// pass.
							double delta = Math.min(excess, threshold - value); // store charge as long as possible
							pix[row][col] += delta;
							excess -= delta;
						} // excess
					}
				} // row
			} // i
		} // col
	} // bleed method
	
	public void addBackgroundLight(BackgroundLight backgroundLight) {
		for (int row=getRow0(); row<getRowCount() + getRow0(); row++) {
			for (int col=getCol0(); col<getColumnCount() + getCol0(); col++) {
				double backgroundValue = backgroundLight.getLightInPixel(row+0.5, col+0.5);
				incrByRowCol(row, col, backgroundValue);
			}
		}
	}

	/**
	 * Used for modeling mirror cross talk in CCD detectors.
	 * @param fraction of signal which goes into the adjacent mirror.
	 */
	public void addMirrorCrosstalk(double fraction) {
		// pair each column with its mirror about the mid point of the image
		for (int col1=0; col1<getColumnCount()/2; col1++) {
			int col2 = getColumnCount() - col1 - 1;
			for (int row=0; row<getRowCount(); row++) {
				// Both amounts are read before either increment so the exchange is symmetric; for
				// 5 columns the pairs are (0,4) and (1,3), and column 2 is untouched.
				double f1 = fraction * getByRowColNoOffset(row, col1);
				double f2 = fraction * getByRowColNoOffset(row, col2);
				incrByRowColNoOffset(row, col2, f1);
				incrByRowColNoOffset(row, col1, f2);
			} // for row
		} // for col
	}

	/**
	 * Does NOT do bound checking.  This might be fixed later if needed.
	 */
	public void copyAndMultiplyByFlat(PixeledImage pi, int r0, int c0, PixeledImage flat) {
		for (int row=0; row<pi.getRowCount(); row++) {
			for (int col=0; col<pi.getColumnCount(); col++) {
				pix[r0+row][c0+col] = pi.pix[row][col]*flat.pix[row][col];
			}
		}
	}

	/**
	 * Prevent out of range values from appearing in the output file.
	 */
	public void clip(double min, double max) {
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				// A NaN pixel stays NaN, since Math.max and Math.min return NaN.
				pix[row][col] = Math.max(pix[row][col], min);
				pix[row][col] = Math.min(pix[row][col], max);
			}
		}
	}

	/**
	 * Set the mask to a particular value if the pixel
	 * value is outside minValue and maxValue.
	 * Updates only the local mask.  The object doing the corrections
	 * needs to do a copyBack.
	 * This does not check the present mask values.
	 * Therefore, if repeated effects are masked, they are all marked, not just the first one.
	 */
	public void maskExtremePixels(double min, double max, BigInteger maskValue) {
		if (mask != null) {
			for (int row=row0; row<getRowMax(); row++) {
				for (int col=col0; col<getColumnMax(); col++) {
					// get the value if in range
					double value = getByRowCol(row, col);
					// NaN passes neither test, so NaN pixels are not masked; the OR keeps bits
					// already set.
					if (value < min || value > max) {
						mask.orByRowCol(row, col, maskValue);
					} // if pixel out of range
				} // for col
			} // for row
		} // if mask is to be applied
	} // maskExtremePixels method

	/**
	 * Make a copy, not a reference.
	 */
	public Header getHeader() {
		Header retval = new Header();
		Cursor iterator = header.iterator();
		while (iterator.hasNext()) {
			HeaderCard headerCard = (HeaderCard) iterator.next();
			if (headerCardIsNotSpecial(headerCard)) {
				retval.addLine(headerCard);
			}
		}
		return retval;
	} // getHeader method

	private boolean headerCardIsNotSpecial(HeaderCard headerCard) {
		String[] specialKeys = {"BITPIX", "NAXIS", "BZERO", "BSCALE"};
		String thisKey = headerCard.getKey();
		if (thisKey != null) {
			for (String key : specialKeys) {
				// startsWith, so NAXIS1, NAXIS2 and any other key beginning with these prefixes
				// are dropped too.
				if (thisKey.startsWith(key)) return false;
			}
		}
		return true;
	} // headerCardIsNotSpecial method

	/**
	 * Optimized version, using loop ordering and array for powers, and arrays for repeated term.
	 * This calculation fills holes in time order, starting with the largest charge valued pixel.
	 * Simple algorithm with a triangular array fetched from cti and (1-cti):
	 * q_s = q_d * \sum^{p_s+1}_{p_d}  (1-CTI)^{p_p-p_d+1} CTI^{p_d-p_s+1}
	 * @param cti is the charge transfer inefficiency
	 * @param nTailMax the number of terms in the sum
	 */
	public void doCtiColFast(double cti, int nTailMax) {
		// prepare the power added when pushing through a row
		double[] ctin = new double[nTailMax]; // may save from one column to the next
		for (int nTail=0; nTail<nTailMax; nTail++) {
			// ctin[n] = cti^n, so the nTail=0 entry is 1.
			ctin[nTail] = Math.pow(cti, nTail);
		}
		// prepare the power lost by each source row by travelling all the way
		double[] oneMinusCtin = new double[getRowCount()+nTailMax];
		for (int row=0; row< getRowCount()+nTailMax; row++) {
			// Offset by nTailMax so negative exponents fit: entry k holds (1-cti)^(k-nTailMax+1).
			int exponent = row-nTailMax+1;
			oneMinusCtin[row] = Math.pow(1-cti, exponent);
		}
		// perform the calculation by column
		for (int col=getCol0(); col<getColumnMax(); col++) {
			// zeroed one dimensional tempCol for the result of this column
			double[] tempCol = new double[getRowCount()];
			// Sum over all destination rows
			for (int row=getRow0(); row < getRowMax(); row++) {
				// Form the row sum which uses the factorial tail
				for (int nTail=0; nTail<nTailMax; nTail++) {
					int index = row-getRow0()+nTail; // add to this element, starting at the source
					// Charge pushed past the last row is dropped.
					if (index<getRowCount()) {
						// if the source pixel has charge	
						double q0 = getByRowCol(row, col);
						// Pixels with zero or negative charge add nothing.
						if (q0>0.) {
							// Falling factorial of row+1 over nTail terms, e.g. row 4 and nTail 2
							// give 5*4=20.
							double fact = getFact(row+1, nTail); // falling factorial
							// With row0 of 0 the exponent is row-nTail+1, e.g. row 4 and nTail 2
							// give (1-cti)^3.
							double omctin = oneMinusCtin[nTailMax+row-nTail-getRow0()];
							double ctinNTail = ctin[nTail];
							double nTailFactorial = Factorial.getFactorial()[nTail];
							double product = q0 * fact * omctin * ctinNTail / nTailFactorial; // update the destination
							tempCol[index] += product;
						} // if
					} // index within input image
				} // sum over tail of binomial
			} // destination row
			// recopy into pix
			for (int row=getRow0(); row<getRowMax(); row++) {
				setByRowCol(row, col, tempCol[row-getRow0()]);
			}
		} // for col
	} // doCtiColFast method
	
	/**
	 * do CTI in a column
	 * @param cti is the charge transfer inefficiency
	 */
	public void doCtiCol(double cti) {
		for (int col=getCol0(); col<getColumnMax(); col++) {
			// One extra slot so tempCol[i+1] stays in range at the last row.
			double[] tempCol = new double[getRowMax()+1];
			// copy the column
			for (int row=getRow0(); row<getRowMax(); row++) {
				tempCol[row] = getByRowCol(row, col);
			}
			for (int row=0; row<getRowMax(); row++) {
				// update input image
				double value = (1-cti)*tempCol[0];
				// Each read-out step emits (1-cti) of the head charge, and cti of it stays behind.
				setByRowCol(row, col, value);
				// swap and move for next row
				tempCol[0] *= cti; // stays behind, more time to leak
				for (int i=0; i<getRowMax()-row; i++) {
					tempCol[i] += tempCol[i+1] * (1 - cti); // be sure to read before written
					tempCol[i+1] *= cti;
				}
			}
		}
	} // doCtiCol

	/**
	 * @param np
	 * @param n is the number of terms in the falling factorial
	 * @return np*(np-1)...(np-n+1)
	 */
	private double getFact(int np, int n) {
		double retval = 1;
		// n=0 returns 1; e.g. getFact(5, 2) = 5*4 = 20.
		for (int i=0; i<n; i++) {
			retval *= (np-i);
		}
		return retval;
	} // getFact method

	public Histogram getColumnHistogram(String title, int column) {
		Histogram retval = new Histogram(title, "row", "value", getRowCount(), getRowMin(), getRowMax());
		for (int row=getRowMin(); row<getRowMax(); row++) {
			retval.fill(row, getByRowCol(row, column));
		}
		return retval;
	} // getColumnHistogram

	public enum Direction {
		XDIRECTION,
		YDIRECTION
	}

	/**
	 * Get a Histogram
	 * @param xOry
	 * @return histogram, with the bin low edge at the row number.
	 * if xOry specified x, project data onto the x axis
	 * if xOry specified y, project data onto the y axis
	 */
	public Histogram getHistogram(Direction xOry) {
		Histogram retval = getHistogram(xOry, getRow0(), getCol0(), getRowMax(), getColumnMax());
		return retval;
	}

	/**
	 * @param xOry
	 * @param rowMin starting position in rows
	 * @param colMin starting position in column
	 * @param rowMax will not be included in the calculation.
	 * @param colMax stoping position in column
	 * @return histogram, with the bin low edge at the row number.
	 * if xOry specified x, project data onto the x axis
	 * if xOry specified y, project data onto the y axis
	 */
	public Histogram getHistogram(Direction xOry, double rowMin, double colMin, double rowMax, double colMax) {
		// Passing ZERO means that, when a mask exists, only pixels with a clean mask are used.
		return getHistogram(xOry, rowMin, colMin, rowMax, colMax, BigInteger.ZERO);
	}

	/**
	 * @param xOry
	 * @param rowMin starting position in rows
	 * @param colMin starting position in column
	 * @param rowMax will not be included in the calculation.
	 * @param colMax stoping position in column
	 * @param maskBits accept only pixels whose mask value equals these bits
	 * @return histogram, with the bin low edge at the row number.
	 * if xOry specified x, project data onto the x axis
	 * if xOry specified y, project data onto the y axis
	 */
	public Histogram getHistogram(Direction xOry, double rowMin, double colMin, double rowMax, double colMax, BigInteger maskBits) {
		Histogram hist;
		if (xOry == Direction.XDIRECTION) {
			// One bin per row with edges at half-integers, so row 10 fills the bin from 9.5 to
			// 10.5.
			hist = new Histogram("PixeledImage", "row", "counts averaged over columns", (int) (rowMax-rowMin), rowMin-0.5, rowMax-0.5);
			for (double row=rowMin; row<rowMax; row++) {
				DoubleArrayList dal = new DoubleArrayList();
				for (double col=colMin; col<colMax; col++) {
					if (pixelAccepted(row, col, maskBits)) {
						double value = getByRowCol(row, col);
						dal.add(value);
					}
				}
				double mean = cern.jet.stat.Descriptive.mean(dal);
				hist.fill(row, mean);
			}
		} else if (xOry == Direction.YDIRECTION) {
			hist = new Histogram("PixeledImage", "column", "counts averaged over rows", (int) (colMax-colMin), colMin-0.5, colMax-0.5);
			for (double col=colMin; col<colMax; col++) {
				DoubleArrayList dal = new DoubleArrayList();
				for (double row=rowMin; row<rowMax; row++) {
					if (pixelAccepted(row, col, maskBits)) {
						double value = getByRowCol(row, col);
						dal.add(value);
					}
				}
				double mean = cern.jet.stat.Descriptive.mean(dal);
				hist.fill(col, mean);
			}
		} else {
			throw new Error("Direction not recognized xOry=" + xOry);
		}
		return hist;
	} // getHistogram method

	/**
	 * @return true if the mask bits match maskBits.
	 */
	public boolean pixelAccepted(double row, double col, BigInteger maskBits) {
		// A missing mask or a null maskBits accepts every pixel.
		if (mask == null) return true;
		if (maskBits == null) return true;
		// Exact equality, so BigInteger.ZERO accepts only pixels with no mask bits set.
		BigInteger xor = mask.getByRowCol(row, col).xor(maskBits);
		return xor.equals(BigInteger.ZERO);
	}

	/**
	 * @param min is the left edge of the first bin
	 * @param max is the right edge of the last bin
	 * @param nbin is the number of histogram bins
	 * @return histogram
	 */
	public Histogram getHistogram(Double min, Double max, Integer nbin) {
		// Use local minimum and maximum values, if necessary.
		if (Double.isNaN(min) || Double.isNaN(max)) {
			// Pass NaN, not null, for a missing limit; a null min or max fails unboxing in isNaN.
			Hashtable<String, Double> extrema = extrema();
			if (Double.isNaN(min)) min = extrema.get("min");
			if (Double.isNaN(max)) max = extrema.get("max");
		}
		if (nbin == null) nbin = 100;
		Histogram hist = new Histogram("PixeledImage", "value", "dN", nbin, min, max);
		for (int row=row0; row<row0+getRowCount(); row++) {
			for (double col=col0; col<col0+getColumnCount(); col++) {
				hist.fill(getByRowCol(row, col), 1.0);
			}
		}
		return hist;
	}

	/**
	 * Use the min and max from this PixeledImage.
	 */
	public Histogram getHistogram() {
		return getHistogram(Double.NaN, Double.NaN, null);
	}

	/**
	 * Get the default KernelDensityEstimate.
	 * The min and max are chosen by looking at the extrema
	 * of this image.
	 */
	public KernelDensityEstimate getKernelDensityEstimate() {
		return getKernelDensityEstimate(Double.NaN, Double.NaN);
	} // getKernelDensityEstimate

	/**
	 * Get the default KernelDensityEstimate.
	 * A min or max given as Double.NaN is taken from the extrema of this image.
	 * @param min lower limit, or Double.NaN to use the one from extrema
	 * @param max upper limit, or Double.NaN to use the one from extrema
	 */
	public KernelDensityEstimate getKernelDensityEstimate(double min, double max) {
		Hashtable<String, Double> extrema = null;
		if (Double.isNaN(min)) {
			extrema = extrema();
			min = extrema.get("min");
		}
		if (Double.isNaN(max)) {
			// extrema() is computed at most once even when both limits are NaN.
			if (extrema==null) extrema = extrema();
			max = extrema.get("max");
		}
		SimpleFunction kernel = new UniformKernel(10);
		int nValues = getRowCount()*getColumnCount();
		KernelDensityEstimate retval = new KernelDensityEstimate(min, max, nValues, kernel);
		// fill the KernelDensityEstimate
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				retval.add(getByRowCol(row, col));
			}
		}
		return retval;
	} // getKernelDensityEstimate with min and max

	/**
	 * Get a median list
	 * 
	 *  @param images all with the same dimensions
	 */
	public static PixeledImage median(List<PixeledImage> images) {
		if (images.size() == 0 ) throw new IllegalArgumentException("need at least one PixeledImage input");
		// A single image is returned itself, not a copy.
		if (images.size() == 1) return images.get(0);

		// Check that the sizes are the same, and store the rowCount.
		int rowCount  = -1;
		int columnCount = -1;
		for (PixeledImage pi : images) {
			if (rowCount < 0) {
				rowCount = pi.getRowCount();
				columnCount = pi.getColumnCount();
			} else {
				if (rowCount != pi.getRowCount() || columnCount != pi.getColumnCount()) {
					throw new IllegalArgumentException("pixeled images must all have the same dimensions");
				}
			}
		}

		PixeledImage retval = new PixeledImage(rowCount, columnCount);
		for (int row=0; row<rowCount; row++) {
			for (int col=0; col<columnCount; col++) {
				ArrayList<Double> values = new ArrayList<Double>();
				// collect this pixel from each image
				for (int i=0; i<images.size(); i++) {
					// Array positions are used, so the inputs' row0/col0 are ignored and the
					// result starts at 0.
					values.add(images.get(i).getByRowColNoOffset(row, col));
				}
				double median = Statistics.median(values);
				retval.setByRowColNoOffset(row, col, median);
			}
		}
		return retval;
	} // median

	@Override
	public String toString() {
		return super.toString() + " nrow=" + getRowCount() + " ncol=" + getColumnCount() + " row0=" + getRow0() + " col0=" + getCol0();
	}

	public void clearJnt() {
		jnt = null;
	}
	
	/**
	 * Find the largest pixel value in the edge pixels.
	 */
	public double getMaxCountsPerPixelInEdge() {
		// Double.MIN_VALUE is the smallest positive double, so edges that are all zero or negative
		// return it.
		double retval = Double.MIN_VALUE;
		for (int row=0; row<getRowCount(); row++) {
			retval = Math.max(retval, pix[row][0]);
			retval = Math.max(retval, pix[row][getColumnCount()-1]);
		}
		// Corner pixels were already covered by the row loop above.
		for (int col=1; col<getColumnCount()-1; col++) {
			retval = Math.max(retval, pix[0][col]);
			retval = Math.max(retval, pix[getRowCount()-1][col]);
		}
		return retval;
	}

	public void clockCharge(Pixel parallel, Pixel serial, boolean quantizeCharge) {
		// Every column is clocked first; the serial pass then clocks rows from those results, so
		// the order matters.
		for (int col=getColumnMin(); col<getColumnMax(); col++) {
			// load up the pixel register with values in the column
			ArrayList<Pixel> pixels = new ArrayList<Pixel>();
			for (int row=getRowMin(); row<getRowMax(); row++) {
				double charge = getByRowCol(row, col);
				Pixel pixel = parallel.copy(charge);
				pixels.add(pixel);
			}
			// create the parallel pixel transfer register for use by this column
			PixelRegister pixelRegister = new PixelRegister(pixels);
			// set the counter, which will ultimately be about N^2
			int iPixelMax = getRowMax() - getRowMin();
			// clock each charge (one charge is removed from the register each time
			for (int row=getRowMin(); row<getRowMax(); row++) {
				// iPixelMax drops by one per read, e.g. 4 rows clock with 4, 3, 2 and 1 charges
				// left.
				double charge = pixelRegister.clock(iPixelMax, Double.NaN, quantizeCharge);
				setByRowCol(row, col, charge);
				iPixelMax--; // one less charge in the register
			}
		} // for col

		for (int row=getRowMin(); row<getRowMax(); row++) {
			// load up the pixel register with values in the row
			ArrayList<Pixel> pixels = new ArrayList<Pixel>();
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double charge = getByRowCol(row, col);
				Pixel pixel = serial.copy(charge);
				pixels.add(pixel);
			}
			// create the serial pixel transfer register for use by that row
			PixelRegister pixelRegister = new PixelRegister(pixels);
			// set the counter, which will ultimately be about N^2
			int iPixelMax = getColumnMax() - getColumnMin();
			// clock each charge (one charge is removed from the register each time
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double charge = pixelRegister.clock(iPixelMax, Double.NaN, quantizeCharge);
				setByRowCol(row, col, charge);
				iPixelMax--; // one less charge in the register
			}
		} // for row
	} // clockCharge method

	/** 
	 * Clocks charge in the parallel direction, then in the serial direction.
	 * @param parallelTraps the electron traps, keyed by column and row
	 * @param parallelTime is the overall clocking time through one or more traps, which dictates the time constant for decay.
	 * @param parallelFullWell is the capacity of each pixel, before UpTrails are formed.
	 * @param parallelNotchDepth is poorly understood and sometimes irrelevant (might not be linear).
	 * @param serialTraps the electron traps, keyed by column
	 * @param quantizeCharge would be true for simulation 
	 */
	public void clockCharge(Hashtable<Point, ArrayList<ElectronTrap>> parallelTraps, double parallelTime, double parallelFullWell, double parallelPower, double parallelNotchDepth, Hashtable<Integer, ArrayList<ElectronTrap>> serialTraps, double serialTime, double serialFullWell, double serialPower, double serialNotchDepth, boolean quantizeCharge) {
		for (int col=getColumnMin(); col<getColumnMax(); col++) {
			// load up the pixel register with values in the column
			ArrayList<Pixel> pixels = new ArrayList<Pixel>();
			for (int row=getRowMin(); row<getRowMax(); row++) {
				double charge = getByRowCol(row, col);
				// Traps are keyed by Point(col, row), column as x; a missing key gives null traps.
				Point point = new Point(col, row);
				ArrayList<ElectronTrap> traps = parallelTraps.get(point);
				Pixel pixel = new PixelWithTraps(traps, charge, parallelFullWell, parallelPower, parallelNotchDepth);
				pixels.add(pixel);
			}
			// create the parallel pixel transfer register for use by this column
			PixelRegister pixelRegister = new PixelRegister(pixels);
			// set the counter, which will ultimately be about N^2
			int iPixelMax = getRowMax() - getRowMin();
			// clock each charge (one charge is removed from the register each time
			for (int row=getRowMin(); row<getRowMax(); row++) {
				double charge = pixelRegister.clock(iPixelMax, parallelTime, quantizeCharge);
				setByRowCol(row, col, charge);
				iPixelMax--; // one less charge in the register
			}
		} // for col

		for (int row=getRowMin(); row<getRowMax(); row++) {
			// load up the pixel register with values in the row
			ArrayList<Pixel> pixels = new ArrayList<Pixel>();
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double charge = getByRowCol(row, col);
				// Serial traps are keyed by absolute column only and shared by every row.
				ArrayList<ElectronTrap> traps = serialTraps.get(col);
				Pixel pixel = new PixelWithTraps(traps, charge, serialFullWell, serialPower, serialNotchDepth);
				pixels.add(pixel);
			}
			// create the serial pixel transfer register for use by that row
			PixelRegister pixelRegister = new PixelRegister(pixels);
			// set the counter, which will ultimately be about N^2
			int iPixelMax = getColumnMax() - getColumnMin();
			// clock each charge (one charge is removed from the register each time
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double charge = pixelRegister.clock(iPixelMax, serialTime, quantizeCharge);
				setByRowCol(row, col, charge);
				iPixelMax--; // one less charge in the register
			}
		} // for row
	} // clockCharge method

	/** 
	 * Clocks charge in the parallel direction, then in the serial direction.
	 * Fills the pix array with the results of the clocking.
	 * @param verbosity 2 for debugging, 1 for information level, 0 for warnings.
	 * @param range excludes any rows or columns before this and do not include rows or columns beyond this range
	 * @param quantizeCharge is true if the charge is to be integerized during clocking
	 * @param decaySeed for decay random number sequence
	 */
	public void clockCharge(ArrayList<ElectronTrap>[][] parallelTraps, double parallelTime, double parallelFullWell, double parallelPower, double parallelNotchDepth, ArrayList<ElectronTrap>[] serialTraps, double serialTime, double serialFullWell, double serialPower, double serialNotchDepth, int verbosity, Rectangle range, boolean quantizeCharge, int decaySeed) {
		if (range == null) return; // nothing to do

		// get the portion of the image to clock
		int colMin = Math.max(getColumnMin(), range.x);
		// The range is clipped to the image in absolute coordinates.
		int colMax = Math.min(getColumnMax(), range.x + range.width);
		int rowMin = Math.max(getRowMin(), range.y);
		int rowMax = Math.min(getRowMax(), range.y + range.height);

		if (parallelTraps != null) {
			// clock the image in the parallel direction
			if (verbosity>0) System.out.println("PixeledImage.clockCharge:  parallel begin col from " + colMin + " to " + colMax + " with rowMin=" + rowMin + " rowMax=" + rowMax);
			
			// Loop through each column, constructing a pixelRegister.
			for (int col=colMin; col<colMax; col++) {
				// load up the pixel register with values in the column
				ArrayList<Pixel> pixels = new ArrayList<Pixel>();
				// Columns with no traps are left unchanged by the parallel pass.
				int nParallelTraps = 0;
				// The parallel pass starts at the image's first row, not range.y, so rows ahead of
				// the range are still clocked through.
				for (int row=getRowMin(); row<rowMax; row++) {
					double charge = getByRowCol(row, col);
					// Indexed by absolute row and column, so the array must reach rowMax and
					// colMax.
					ArrayList<ElectronTrap> traps = parallelTraps[row][col];
					int nTrapsThisPixel = 0;
					if (traps != null) nTrapsThisPixel += traps.size();
					nParallelTraps += nTrapsThisPixel;
					Pixel pixel = new PixelWithTraps(traps, charge, parallelFullWell, parallelPower, parallelNotchDepth);
					pixels.add(pixel);
				}
				// only do the actual physics part if there are traps in this column
				if (nParallelTraps > 0) {
					// create the parallel pixel transfer register for use by this column
					PixelRegister pixelRegister = new PixelRegister(pixels);
					// set the counter, which will ultimately be about N^2
					int iPixelMax = rowMax - getRowMin();
					int tempSeed = -1;
					// clock each charge (one charge is removed from the register each time
					for (int row=getRowMin(); row<rowMax; row++) {
						if (quantizeCharge) {
							// The seed is fixed per pixel, e.g. decaySeed 7, row 3 and col 2 give
							// 20010, so reruns repeat the draws.
							tempSeed = decaySeed + row + 10000*col;
							pixelRegister.setDecaySeed(tempSeed);
						}
						double charge = pixelRegister.clock(iPixelMax, parallelTime, quantizeCharge);
						setByRowCol(row, col, charge);
						iPixelMax--; // one less charge in the register
					}
				} // there were traps in this column
			} // for col
		} // parallel traps

		if (serialTraps != null) {
			if (verbosity>0) System.out.println("PixeledImage.clockCharge:  begin clocking serial rows from " + rowMin + " to " + rowMax);
			// start with elements which will be top-clocked first
			ArrayList<Pixel> pixels = new ArrayList<Pixel>();
			int nSerialTraps = 0;
			for (int col=getColumnMin(); col<colMax; col++) {
				ArrayList<ElectronTrap> traps = serialTraps[col];
				if (traps != null) nSerialTraps += traps.size();
				// One register serves every row: its Pixel objects are recharged per row below, so
				// anything they hold besides charge carries from row to row.
				Pixel pixel = new PixelWithTraps(traps, 0, serialFullWell, serialPower, serialNotchDepth);
				pixels.add(pixel);
			}
			if (nSerialTraps > 0) {
				// create the serial pixel transfer register for use by all serial rows (the same serial trap locations)
				PixelRegister pixelRegister = new PixelRegister(pixels);
				// loop through each row quickly, getting traps and charges
				for (int row=rowMin; row<rowMax; row++) {
					if (verbosity>1) System.out.println("PixeledImage.clockCharge:  begin row=" + row + " in rowMin=" + rowMin + " rowMax=" + rowMax + " columnMin=" + getColumnMin() + " colMax=" + colMax);
					for (int col=getColumnMin(); col<colMax; col++) {
						double charge = getByRowCol(row, col);
						// col - getColumnMin() is the position in the shared pixel list.
						Pixel pixel = pixels.get(col - getColumnMin());
						pixel.setCharge(charge);
					}
					// set the counter, which will ultimately be about N^2
					int iPixelMax = colMax - getColumnMin();
					// clock each charge (one charge is removed from the register each time
					for (int col=getColumnMin(); col<colMax; col++) {
						if (quantizeCharge) {
							int tempSeed = decaySeed + col + 10000*row;
							pixelRegister.setDecaySeed(tempSeed);
						}
						double charge = pixelRegister.clock(iPixelMax, serialTime, quantizeCharge);
						setByRowCol(row, col, charge);
						iPixelMax--; // one less charge in the register
					} // for col
				} // for row
			} // found serial traps
		} // serial traps
	} // clockCharge method
	
	/**
	 * Simple analytic clocking.
	 * @param sky passed to the analytic clocking of each column and row
	 */
	public void clockChargeAnalyticV1(PixelRegisterAnalytic praParallel, PixelRegisterAnalytic praSerial, double sky) {
		StopwatchCollection.start("PixeledImage.clockChargeAnalytic parallel");
		for (int c=getColumnMin(); c<getColumnMax(); c++) { // go through each column
			double[] chargeIn = new double[getRowCount()];
			int i = 0;
			for (int r=getRowMin(); r<getRowMax(); r++) { // transfer a column pixel for a particular time
				chargeIn[i++] = getByRowCol(r, c);
			}
			// The arrays are view-local, index 0 being the first row, and the output is written
			// back in the same order.
			double[] chargeOut = praParallel.clockV1(chargeIn, sky); // do the parallel clocking for that column
			i = 0;
			for (int r=getRowMin(); r<getRowMax(); r++) { // transfer the column entry back into the column
				setByRowCol(r, c, chargeOut[i++]);
			}
		}
		StopwatchCollection.stop("PixeledImage.clockChargeAnalytic parallel");

		StopwatchCollection.start("PixeledImage.clockChargeAnalytic serial");
		for (int r=getRowMin(); r<getRowMax(); r++) { // go through each row
			double[] chargeIn = new double[getColumnCount()];
			int i = 0;
			for (int c=getColumnMin(); c<getColumnMax(); c++) { // transfer a row pixel for a particular time
				chargeIn[i++] = getByRowCol(r, c);
			}
			double[] chargeOut = praSerial.clockV1(chargeIn, sky); // do the serial clocking for that row
			i = 0;
			for (int c=getColumnMin(); c<getColumnMax(); c++) { // transfer the row entry back into the row
				setByRowCol(r, c, chargeOut[i++]);
			}
		}
		StopwatchCollection.stop("PixeledImage.clockChargeAnalytic serial");
	}

	/**
	 * @return a rebinned image
	 */
	public PixeledImage rebin(int binFactor) {
		// Factors of 1 or less return this image itself.
		if (binFactor<=1) return this;
		int newRowCount = getRowCount()/binFactor;
		int newColumnCount = getColumnCount()/binFactor;
		PixeledImage retval = new PixeledImage(newRowCount, newColumnCount);
		for (int r=0; r<getRowCount(); r++) {
			// Pixels are summed, not averaged; leftover rows or columns fall outside the result
			// and are dropped, e.g. 10 rows with factor 3 give 3 rows and row 9 is lost.
			int newRow = r/binFactor;
			for (int c=0; c<getColumnCount(); c++) {
				int newCol = c/binFactor;
				retval.incrByRowColNoOffset(newRow, newCol, getByRowColNoOffset(r, c));
			}
		}
		return retval;
	} // rebin method

	/**
	 * Interpolate using a polynomial, as used to get the fractional value of a photometric height.
	 * @param row subpixel row position to be interpolated
	 * @param col subpixel column position to be interpolated
	 * @param radius of the pixels used in the fit
	 * @param order of the fitted polynomial
	 */
	public double interpolate(double row, double col, double radius, int order) {
		return interpolate(row, col, radius, order, 0);
	}

	/**
	 * Interpolate using a polynomial, as used to get the fractional value of a photometric height.
	 * @param row subpixel row position to be interpolated
	 * @param col subpixel column position to be interpolated
	 * @param radius of the pixels used in the fit
	 * @param order of the fitted polynomial
	 * @param width adds a gaussian-weight term if positive, 0 means no gaussian term
	 */
	public double interpolate(double row, double col, double radius, int order, double width) {
		ArrayList<double[]> points = new ArrayList<double[]>();

		for (int r=(int) Math.floor(row-radius); r<=(int) Math.floor(row+radius); r++) {
			if (r<getRowMin() || r>=getRowMax()) continue;
			for (int c=(int) Math.floor(col-radius); c<=(int) Math.floor(col+radius); c++) {
				if (c<getColumnMin() || c>=getColumnMax()) continue;
				double x = c + 0.5;
				double y = r + 0.5;
				double v = getByRowCol(r, c);
				// Distances use pixel centres; only pixels strictly within radius enter the fit.
				double gaussRadius = Math.sqrt(Math.pow(col-x, 2) + Math.pow(row-y, 2));
				if (gaussRadius < radius) {
					if (width > 0) {
						double gaussSigma = Math.exp(gaussRadius/width/width/2.);	
						double[] point = {x, y, v, gaussSigma};	
						points.add(point);
					} else {
						double[] point = {x, y, v};	
						points.add(point);
					}
				}
			}
		} // for r

		// Points hold the column-based x first and the row-based y second; value() is called in
		// the same order.
		Polynomial2D fitP2d = new Polynomial2D(points, order);

		// Use the fit to get the height at the specified value
		double retval = fitP2d.value(col, row);

		return retval;
	} // interpolate

	public void print(String format, PrintStream ps) {
		for (int r=getRowMin(); r<getRowMax(); r++) {
			for (int c=getColumnMin(); c<getColumnMax(); c++) {
				ps.print(String.format(format + " ", getByRowCol(r, c)));
			}
			ps.println("");
		}
	}

	public static double ipcCalculateDeltaQ(double q1, double q2, double q, double ratio) {
		// e.g. q1 10, q2 4, q 0 and ratio 1 give 6/3 = 2 moved from the first pixel to the second.
		double numerator = q1 - q2 - q/ratio;
		double denominator = 2 + 1/ratio;
		double retval = numerator/denominator;
		return retval;
	} // ipcCalculateDeltaQ

	/**
	 * This is not how the code should work.
	 * The correct way is to guess Q*ratio, then test neighbor responses.
	 * @param ratio
	 * @param maxDeltaQThreshold 1 digitizer count can be a safe stopping point.
	 */
	public void ipcApply(double ratio, double maxDeltaQThreshold) {
		// charge moved so far across each edge, indexed by the edge's lower pixel
		PixeledImage columnCoupling = new PixeledImage(getRowCount(), getColumnCount()-1);
		PixeledImage rowCoupling = new PixeledImage(getRowCount()-1, getColumnCount());
		PixeledImage columnCouplingTemp = new PixeledImage(getRowCount(), getColumnCount()-1);
		PixeledImage rowCouplingTemp = new PixeledImage(getRowCount()-1, getColumnCount());
		
		double maxDeltaQ;
		// There is no iteration cap: the loop ends only once the largest |deltaQ| falls to
		// maxDeltaQThreshold.
		do {
			PixeledImage piTemp = new PixeledImage(getRowCount(), getColumnCount());
			maxDeltaQ = 0;
			// Do column
			for (int row=getRowMin(); row<getRowMax(); row++) {
				for (int col=getColumnMin()+1; col<getColumnMax(); col++) {
					double q1 = getByRowCol(row, col-1);
					double q2 = getByRowCol(row, col);
					double q = columnCoupling.getByRowCol(row, col-1);
					double deltaQ = ipcCalculateDeltaQ(q1, q2, q, ratio);
					maxDeltaQ = Math.max(maxDeltaQ, Math.abs(deltaQ));
					piTemp.incrByRowCol(row, col-1, -deltaQ);
					piTemp.incrByRowCol(row, col, deltaQ);
					columnCouplingTemp.setByRowCol(row, col-1, deltaQ);
				}
			}

			// Do row
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				for (int row=getRowMin()+1; row<getRowMax(); row++) {
					double q1 = getByRowCol(row-1, col);
					double q2 = getByRowCol(row, col);
					double q = rowCoupling.getByRowCol(row-1, col);
					double deltaQ = ipcCalculateDeltaQ(q1, q2, q, ratio);
					maxDeltaQ = Math.max(maxDeltaQ, Math.abs(deltaQ));
					piTemp.incrByRowCol(row-1, col, -deltaQ);
					piTemp.incrByRowCol(row, col, deltaQ);
					rowCouplingTemp.setByRowCol(row-1, col, deltaQ);
				}
			} // do "row" coupling

			// All deltas in a pass were computed from the image before this update, so both
			// directions see the same state.
			add(piTemp);
			columnCoupling.add(columnCouplingTemp);
			rowCoupling.add(rowCouplingTemp);
		} while (maxDeltaQ > maxDeltaQThreshold);
	} // ipcApply method

	/**
	 * Get the Fourier transform.
	 * 1 direction is the forward transform
	 * -1 direction is backward
	 */
	public double[] getFtFftw(int direction) {
		if (Math.abs(direction) != 1) {
			throw new IllegalArgumentException("direction must be 1 or -1 but direction=" + direction);
		}
		
 		double[] retval = new double[2*getRowCount()*getColumnCount()];

		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				// Row-major with stride getColumnCount(), two doubles per complex value.
				int index = getColumnCount()*(row - getRowMin()) + (col - getColumnMin());
				ArrayUtil.setComplex(retval, index, getByRowCol(row, col), 0);
			}
		}
		FFTWComplex fftwComplex = new FFTWComplex();
		fftwComplex.twoDimensional(getColumnCount(), getRowCount(), retval, direction, true);
		
		// Correct for FFTW normalization.
		if (direction == -1) {
			// Only direction -1 is scaled, by 1/(rows*cols), e.g. 1/32 for 4x8; a +1 result is
			// unscaled.
			ArrayUtil.mult(retval, Math.pow(getRowCount()*getColumnCount(), direction));
		}
		
		return retval;
	} // getFtFftw method

	public static PixeledImage modulus(double[] ft, int nRow, int nCol) {
		PixeledImage pi = new PixeledImage(nRow, nCol);
		int i = 0;
		for (int row=0; row<nRow; row++) {
			for (int col=0; col<nCol; col++) {
				// ft is read row-major with stride nCol, one complex value per pixel.
				double value = ArrayUtil.getComplex(ft, i).modulus();
				pi.setByRowCol(row, col, value);
				i++;
			}
		}
		return pi;
	} // modulus method

	public static PixeledImage real(double[] ft, int nRow, int nCol) {
		PixeledImage pi = new PixeledImage(nRow, nCol);
		int i = 0;
		for (int row=0; row<nRow; row++) {
			for (int col=0; col<nCol; col++) {
				double value = ArrayUtil.getComplex(ft, i).r;
				pi.setByRowCol(row, col, value);
				i++;
			}
		}
		return pi;
	} // real method

	/**
	 * Shift the image using a cyclic remapping into another corner.
	 * @param nRowShift
	 * @param nColShift
	 */
	public void shift(int nRowShift, int nColShift) {
		// Makes the shift non-negative, e.g. 10 columns and -3 give 7, so the % below never sees a
		// negative; the raw array is used, without i0/j0.
		nColShift = getColumnCount() + nColShift % getColumnCount();
		double[] thisRow = new double[getColumnCount()];
		for (int row=0; row<getRowCount(); row++) {
			for (int col=0; col<getColumnCount(); col++) {
				// The pixel at col moves to col+shift; columns are shifted first, then rows.
				int colPrime = (col + nColShift) % getColumnCount();
				thisRow[colPrime] = pix[row][col];
			}
			for (int col=0; col<getColumnCount(); col++) {
				pix[row][col] = thisRow[col];
			}
		} // row

		nRowShift = getRowCount() + nRowShift % getRowCount();
		double[] thisColumn = new double[getRowCount()];
		for (int col=0; col<getColumnCount(); col++) {
			for (int row=0; row<getRowCount(); row++) {
				int rowPrime = (row + nRowShift) % getRowCount();
				thisColumn[rowPrime] = pix[row][col];
			}
			for (int row=0; row<getRowCount(); row++) {
				pix[row][col] = thisColumn[row];
			}
		} // col
	} // shift method

	/**
	 * Get the values along the line through two defined points.
	 * @param cr0 is the first point of the line.
	 * @param cr1 is the second point of the line.
	 * @param nBin is the number of histogram bins
	 * @param plotName of the histogram
	 * @param fraction locates the zero of the distance axis between cr0 (0) and cr1 (1)
	 * @return histogram
	 */
	public Histogram getHistogram(Coordinate cr0, Coordinate cr1, int nBin, String plotName, double fraction) {
		double x0 = cr0.getX();
		double y0 = cr0.getY();
		double x1 = cr1.getX();
		double y1 = cr1.getY();

		double distance = Math.sqrt(Math.pow((x1 - x0), 2) + Math.pow((y1 - y0), 2));
		double crFx = x0 + (x1-x0)*fraction;
		double crFy = y0 + (y1-y0)*fraction;

		// the histogram runs from cr0 to cr1
		double min = -Math.sqrt(Math.pow((crFx - x0), 2) + Math.pow((crFy - y0), 2));
		// The distance axis has zero at the fraction point, e.g. cr0 (0,0), cr1 (10,0) and
		// fraction 0.3 give -3 to 7.
		double max = Math.sqrt(Math.pow((crFx - x1), 2) + Math.pow((crFy - y1), 2));

		Histogram histogram = new Histogram(plotName, "value", "dN", nBin, min, max);
		double deltax = x1 - x0;
		double deltay = y1 - y0;
		for (int iBin=0; iBin<nBin; iBin++) {
			double d = histogram.getBinPos(iBin);
			double g = d - min; // distance from cr0
			double x = x0 + g*deltax/distance;
			double y = y0 + g*deltay/distance;
			// One sample per bin at the bin position, with y as the row.
			double value = getByRowCol(y, x);
			histogram.fill(d, value);
		}

		return histogram;
	} // getHistogram method

	public void transform(PixelValueTransformation pvt) {
		for (int row=getRowMin(); row<getRowMax(); row++) {
			for (int col=getColumnMin(); col<getColumnMax(); col++) {
				double value = getByRowCol(row, col);
				// Receives absolute row and column, including row0/col0.
				double transformedValue = pvt.transform(value, row, col);
				setByRowCol(row, col, transformedValue);
			}
		}
	}

} // PixeledImage class
