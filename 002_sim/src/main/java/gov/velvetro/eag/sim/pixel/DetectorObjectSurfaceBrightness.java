/*
 * Models one detector source whose surface brightness comes either from a stored PixeledImage or
 * from a shapelet expansion, which is a triangular table of coefficients with a scale and a
 * centre. For an expansion, init finds the moment centroid, setDxDy shifts the centre by it,
 * setNPhoton integrates the expansion to set a normalization so the total flux equals nPhoton, and
 * initFast sizes per-row and per-column caches that are filled on demand. Pixel lookups multiply
 * cached row and column factors and sum them against the coefficients, while the slow paths call
 * BasisFunction directly. Rotation, shear, dilation and convolution either rerun init on new
 * coefficients or build a new object, so caches and normalization are rebuilt after each change.
 * Objects can be rendered into pixel images, dumped as text, or written as rows of a STIL table.
 */
package gov.velvetro.eag.sim.pixel;

import com.imsl.math.Complex;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Convolution;
import gov.velvetro.eag.shapelets.functions.GaussConvolve;
import gov.velvetro.eag.shapelets.functions.Hermite;
import gov.velvetro.eag.shapelets.functions.Phi;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.wcs.Coordinate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;

public class DetectorObjectSurfaceBrightness extends DetectorObject {
    
    // the centering correction/error
     double dX = 0.;
     double dY = 0.;
     /**
      * Row and column of the expansion centre after the moment centroid is subtracted. Every
      * shapelet flux lookup measures positions from these, not from row and col. For an
      * image-backed object they equal the given row and column.
      */
     double rCor = 0.;
     double cCor = 0.;
     
     /**
      * When non-null, the object is image-backed: flux lookups read this image, and eigenvalues,
      * ev1 and the fast caches are left unset.
      */
     PixeledImage pixeledImage = null;
     
     /**
      * Coefficient table indexed [ny][nx]. nOrder is its inner length, and only entries with nx +
      * ny < nOrder are summed. With nOrder 3 that is six terms: (0,0), (0,1), (0,2), (1,0), (1,1)
      * and (2,0).
      */
     protected double[][] eigenvalues;
     /**
      * Flattened form of eigenvalues from tab2Vector. rotate, transform, dumpToFile and addToTable
      * read it, and init rebuilds it.
      */
     protected double[] ev1;
     
     protected double scale;
     /**
      * Divisor applied to raw flux so the object's total comes out as nPhoton. setNPhoton sets it
      * for both modes.
      */
     protected double normalization;
     protected int nOrder;
     
	 
 	 /**
 	  * Caches that are filled on demand. Each slot covers one pixel column (x) or row (y), indexed
 	  * as pixel minus xFastMin or yFastMin, and a defined flag marks slots already computed. The
 	  * Phi arrays hold point values at pixel centres, and the Integrate arrays hold values
 	  * integrated over the pixel.
 	  */
 	 private boolean[] xFastDefined;
 	 private boolean[] yFastDefined;
 	 private double[][] xFastPhiEvaluated;
 	 private double[][] yFastPhiEvaluated;
 	 private boolean xFastIntegrateDefined[];
 	 private boolean yFastIntegrateDefined[];
 	 private double[][] xFastIntegrateEvaluated;
 	 private double[][] yFastIntegrateEvaluated;
 	 /**
 	  * Half-width of the cache window in units of scale. Pixels outside the window return zero
 	  * flux from the fast paths.
 	  */
 	 private int nFastScale = 10;
 	 private int xFastMin;
 	 private int yFastMin;
     
    /**
     * Keeps the image where it currently sits by passing the centre of its present footprint. With
     * row0 0 and 5 rows, tempRow is 2.5, and initPi recomputes row0 as floor(2.5) - 5/2 = 0, so it
     * is unchanged. nPhoton 0 makes the image sum the photon count.
     */
    public DetectorObjectSurfaceBrightness(PixeledImage pi) { 
        double tempRow = pi.getRow0() + .5 * pi.getRowCount();
        	
        double tempCol = pi.getCol0() + .5 * pi.getColumnCount();
        
        initPi(pi, tempRow, tempCol, 0.); 
    }
    
    /**
     * A zero nPhoton means the image's own sum is used as the photon count (see initPi).
     */
    public DetectorObjectSurfaceBrightness(PixeledImage pi, double row, double col, double nPhoton) {
        initPi(pi, row, col, nPhoton); 
    }
    
    public DetectorObjectSurfaceBrightness(PixeledImage pi, double row, double col) {
        initPi(pi, row, col, 0.);
    }
    
    /**
     * Places the image so that its middle pixel contains (rowIn, colIn). With row 10.3 and 5 rows,
     * row0 = 10 - 2 = 8. Normalization is sum/nPhoton, so getFlux divides it out and the image
     * totals nPhoton. With nPhoton 0, normalization is 1 and the sum is taken as nPhoton. The
     * centroid offsets stay zero.
     */
    private void initPi(PixeledImage pi, double rowIn, double colIn,  double nPhotonPi) {
        this.pixeledImage = pi;
        double piSum = pi.getSum();
        if (nPhotonPi == 0.) {
            this.nPhoton = piSum;
            normalization = 1.;
        }
        else {
            this.nPhoton = nPhotonPi;
            normalization = piSum / nPhotonPi;
        }
        this.isSimple = false;
        this.row = rowIn;
        this.col = colIn;
        this.rCor = rowIn;
        this.cCor = colIn;
        int row0 = (int) Math.floor(row) - pi.getRowCount() / 2;
        int col0 = (int) Math.floor(col) - pi.getColumnCount() / 2;
        pi.setRow0Col0(row0, col0);
        
    }
    
    /**
     * Shapelet-backed constructor. init derives the centroid, normalization and caches from the
     * coefficient table.
     */
    public DetectorObjectSurfaceBrightness(double row, double col, double nPhoton, double[][] eigenvalues,
            double scale) {
        init(row, col, nPhoton, eigenvalues, scale);
    }
    
    /**
     * The caches and the corrected centre depend on row, so the object is rebuilt from its stored
     * coefficients after the move.
     */
    public void setRow(double row) {
    	super.setRow(row);
    	init(row, col, nPhoton, eigenvalues, scale);
    }
    
    public void setCol(double col) {
    	super.setCol(col);
    	init(row, col, nPhoton, eigenvalues, scale);
    }
    
    /**
     * For an expansion, normalization is first set to 1 so that getIntegratedFlux returns the raw
     * integral times nPhoton. Dividing by nPhoton then leaves the raw integral over a box 100
     * scales wide on each side of the centre. Later lookups scale by nPhoton/integral, so the
     * total flux is nPhoton. An integral with magnitude below 5e-323 falls back to nPhoton, which
     * avoids dividing by zero.
     */
    public void setNPhoton(double nPhoton) {
    	super.setNPhoton(nPhoton);
        if (pixeledImage == null) {
	    	normalization = 1.0;
	    	double row0 = row - 100 * scale;
	    	double col0 = col - 100 * scale;
	    	double row1 = row + 100 * scale;
	    	double col1 = col + 100 * scale;
	    	normalization = getIntegratedFlux(row0, col0, row1, col1) / nPhoton;
	    	if (Math.abs(normalization) < 5e-323) {
	    		normalization = nPhoton;
	    	}
        }
        else {
        	// Image-backed: the ratio of the pixel sum to the photon count, so dividing pixels by
        	// it rescales the image to nPhoton.
        	normalization = pixeledImage.getSum() / nPhoton;
        }
    }
    
    public double getScale() {
        return scale;
    }
    
    public double[][] getEigenvalues() {
        return eigenvalues;
    }
    
    /**
     * nOrder comes from the inner length of the table. The moments and the centroid are taken from
     * the coefficients. setDxDy must come last, because it needs scale, eigenvalues and nPhoton
     * already in place.
     */
    private void init(double rowIn, double colIn, double nPhotonIn, double[][] eigenvaluesIn, double scaleIn) {
        nOrder = eigenvaluesIn[0].length;
        row = rowIn;
        col = colIn;
        nPhoton = nPhotonIn;
        isSimple = false;
        eigenvalues = eigenvaluesIn;
        scale = scaleIn;
        ev1 = BasisFunction.tab2Vector(eigenvalues);
        double[] moments = BasisFunction.ImageAnalyser(scale, eigenvalues);
        // An expansion with no flux, such as a single odd-order shapelet, has no centroid to correct.
        setDxDy(moments[0] == 0 ? new Coordinate(0, 0) : new Coordinate(moments[1], moments[2]));
       
    }
    
    public Coordinate getDxDy() {
        Coordinate retval = new Coordinate(dX, dY);
        return retval;
    }
    
    /**
     * The centroid offset from the moments is applied as cCor = col - dX and rCor = row - dY. The
     * order after that matters: setNPhoton integrates around rCor/cCor to get the normalization,
     * and initFast sizes its caches from scale. So scale and eigenvalues must already be set
     * before this is called.
     */
    public void setDxDy(Coordinate coordinate) {
        dX = coordinate.getX();
        dY = coordinate.getY();
        this.cCor = this.col - dX;
        if (Double.isNaN(this.cCor)) {
            throw new Error("cCor is NaN:  col=" + col + " dX=" + dX);
        }
        this.rCor = this.row - dY; 
        if (Double.isNaN(this.rCor)) {
            throw new Error("rCor is NaN:  row=" + row + " dY=" + dY);
        }
        setNPhoton(nPhoton);
        // The cache window spans nFastScale scales on each side. With scale 2, ceil(20) = 20, so
        // nbin is 40.
        int nbin = 2 * (int) Math.ceil(scale * nFastScale);
        initFast(nbin);
    }

	/**
	 * Allocates fresh, empty caches, which discards any values computed before a rebuild. A
	 * non-positive nbin, which any scale at or below zero produces, throws an Error.
	 */
	private void initFast(int nbin) {
		if (nbin > 0) {
			xFastDefined = new boolean[nbin];
			yFastDefined = new boolean[nbin];
			xFastPhiEvaluated = new double[nOrder][nbin];
			yFastPhiEvaluated = new double[nOrder][nbin];
			xFastIntegrateDefined = new boolean[nbin];		
			yFastIntegrateDefined = new boolean[nbin];
			xFastIntegrateEvaluated = new double[nOrder][nbin];
			yFastIntegrateEvaluated = new double[nOrder][nbin];
			// The window is anchored on col and row, not on cCor and rCor. With col 50.3 and scale
			// 2, xFastMin is floor(30.3) = 30, and columns 30 to 69 are cached.
			xFastMin = (int) Math.floor(col - scale * nFastScale);
			yFastMin = (int) Math.floor(row - scale * nFastScale);
		}
		else {
			throw new Error("scale=" + scale + " nFastScale=" + nFastScale + " nbin=" + nbin);
		}
	}
    
    public DetectorObjectSurfaceBrightness(double row, double col, double nPhoton, double[] ev1, double scale) {
        this(row, col, nPhoton, BasisFunction.vector2Tab(ev1), scale);
    }
    
    public DetectorObjectSurfaceBrightness(double row, double col, double nPhoton, double scale) {
        this(row, col, nPhoton, (new PSFGaussian(scale)).getEigenvalues(), scale);
    }

    /**
     * Point sample rather than a pixel integral. For an expansion, the coefficients are summed
     * against each basis function evaluated at the offset from the corrected centre. Image-backed
     * objects return the stored pixel divided by normalization.
     */
    public double getFlux(double rowIn, double colIn) {
        if (pixeledImage == null) {
	        double flux = 0.;
	        double rowPosition = rowIn - rCor;
	        double colPosition = colIn - cCor;
	        for (int nx = 0; nx < nOrder; nx ++) {
	            for (int ny = 0; ny < nOrder; ny ++) {
	                if (nx + ny < nOrder) {
	                    double temp = BasisFunction.evaluate(ny, nx, rowPosition, colPosition, scale);
	                    flux += temp * eigenvalues[ny][nx];
	                }
	            }
	        }
	        return flux * nPhoton / normalization;
        }
        else {
        	double retval = pixeledImage.getByRowCol(rowIn, colIn) / normalization;
        	return retval;
        }
    }
    
    /**
     * Point-value fast path. It returns zero outside the cache window, fills the column and row
     * slots on first use, and sums the products of the separable row and column factors over the
     * triangle nx + ny < nOrder. The image-backed branch returns the raw pixel without dividing by
     * normalization.
     */
    public double getFluxAtPixFast(int ir, int ic) {
        if (pixeledImage == null) {
	        double flux = 0.;
	        int iy = ir - yFastMin;
	        if ((iy < 0) || (iy >= yFastPhiEvaluated[0].length)) {
	            return 0.;
	        }
	        int ix = ic - xFastMin;
	        if ((ix < 0) || (ix >= xFastPhiEvaluated[0].length)) {
	            return 0.;
	        }
	        if (!this.xFastDefined[ix]) {
	            this.xFastEvaluate(ix); 
	        }
	        if (!this.yFastDefined[iy]) {
	            this.yFastEvaluate(iy);
	        }
	
	        for (int nx = 0; nx < nOrder; nx ++) {
	            for (int ny = 0; ny < nOrder - nx; ny ++) {
	                double temp = this.xFastPhiEvaluated[nx][ix] * this.yFastPhiEvaluated[ny][iy]; 
	                flux += temp * eigenvalues[ny][nx];
	            }
	        }
	        return flux * nPhoton / normalization / scale;
        }
        else {
        	return pixeledImage.getByRowCol(ir, ic);
        }
    }
    
    /**
     * The flag is set before the values are written, and the slot is filled for every order at
     * once. x is the pixel-centre offset in scale units. With xFastMin 30, ix 5, cCor 35.2 and
     * scale 2, x = (35.5 - 35.2)/2 = 0.15.
     */
    private void xFastEvaluate(int ix) {
    	xFastDefined[ix] = true;
        double x = (ix + xFastMin + .5 - cCor) / scale;
        double tempExp = Math.exp(-x * x / 2.);
        for (int n = 0; n < nOrder; n++) {
            xFastPhiEvaluated[n][ix] = Hermite.getH()[n].evaluate(x) * tempExp / Phi.getCoeff()[n];
        }
    }
    
    /**
     * Row counterpart of xFastEvaluate, measured from rCor. Each order n is the Hermite polynomial
     * times the Gaussian factor, divided by the Phi coefficient.
     */
    private void yFastEvaluate(int iy) {
    	yFastDefined[iy] = true;
 
        double y = (iy + yFastMin + .5 - rCor) / scale;
        double tempExp = Math.exp(-y * y / 2.);
        for (int n = 0; n < nOrder; n++) {
            yFastPhiEvaluated[n][iy] = Hermite.getH()[n].evaluate(y) * tempExp / Phi.getCoeff()[n];
        }
    }
    
    /**
     * Integrates the expansion over the rectangle from (row0, col0) to (row1, col1). Each term
     * gets the rectangle's centre relative to the corrected centre and its widths. A pixel (ir,
     * ic) uses centre ir+.5, ic+.5 and widths of 1. The result is scaled by nPhoton/normalization.
     */
    public double getIntegratedFlux(double row0, double col0, double row1, double col1) {        
        double rowDelta = row1 - row0;
        double colDelta = col1 - col0;
        double rowPosition = .5 * (row0 + row1) - rCor;
        double colPosition = .5 * (col0 + col1) - cCor;
        double flux = 0.;
        for (int nx = 0; nx < nOrder; nx ++) {
            for (int ny = 0; ny < nOrder; ny ++) {
                if (nx + ny < nOrder) {
                    double bIntegrate = BasisFunction.integrate(nx, ny, colPosition, rowPosition, scale, colDelta, rowDelta);
                    flux += bIntegrate * eigenvalues[ny][nx];
                }
            }
        }
        return flux * nPhoton / normalization;
    }
    
    /**
     * Reference pixel integral without caches. The image-backed branch matches getFlux at the
     * integer position.
     */
    public double getFluxByPixSlow(int ir, int ic) {
        if (pixeledImage == null) {
            return getIntegratedFlux(ir, ic, ir + 1, ic + 1);
        }
        else {
        	return pixeledImage.getByRowCol(ir,  ic) / normalization;
        }
    }
    
    /**
     * Main per-pixel entry. Expansions use the cached pixel integrals, and image-backed objects
     * use the normalized stored pixel.
     */
    public double getFluxByPix(int ir, int ic) {
        if (pixeledImage == null) {
            return getFluxInPixFastShapelet(ir, ic);
        }
        else {
            return getFlux(ir, ic);
        }
    }
    
    public double getFluxInPixel(int ir, int ic) {
        return getFluxByPix(ir, ic);
    }
    
    /**
     * Pixel integral built from the separable per-axis integrals, filled on first use. Pixels
     * outside the cache window give zero, so flux beyond nFastScale scales from the window's
     * anchor is dropped.
     */
    private double getFluxInPixFastShapelet(int ir, int ic) {
        double flux = 0.;
        int iy = ir - yFastMin;
        if ((iy < 0) || (iy >= yFastIntegrateEvaluated[0].length)) {
            return 0.;
        }
        int ix = ic - xFastMin;
        if ((ix < 0) || (ix >= xFastIntegrateEvaluated[0].length)) {
            return 0.;
        }
        if (!this.xFastIntegrateDefined[ix]) {
            this.defineXFastIntegrate(ix); 
        }
        if (!this.yFastIntegrateDefined[iy]) {
            defineYFastIntegrate(iy);
        }
        
        for (int nx = 0; nx < nOrder; nx ++) {
            for (int ny = 0; ny < nOrder; ny ++) {
                if (nx + ny < nOrder) {
                    double temp = this.xFastIntegrateEvaluated[nx][ix] * this.yFastIntegrateEvaluated[ny][iy]; 
                    flux += temp * eigenvalues[ny][nx];
                }
            }
        }
        return flux * nPhoton / normalization;
    }
    
    /**
     * Unlike yFastEvaluate, y stays in pixels, and scale is passed separately. preIntegrate
     * returns the per-axis integrals for orders 0 to nMax, one per coefficient row.
     */
    private void defineYFastIntegrate(int iy) {
        yFastIntegrateDefined[iy] = true;

 
        double y = iy + yFastMin + .5 - this.rCor;
        
        int nMax = nOrder - 1;
        double[] temp;
		temp = BasisFunction.preIntegrate(nMax, y, scale);
        for (int i = 0; i < nOrder; i++) {
            yFastIntegrateEvaluated[i][iy] = temp[i];
        }
    }
    
    /**
     * Column counterpart of defineYFastIntegrate, measured from cCor.
     */
    private void defineXFastIntegrate(int ix) {
    	xFastIntegrateDefined[ix] = true;
    	
        double x = ix + xFastMin + .5 - this.cCor; 
        int nMax = nOrder - 1;
        double[] temp;
		temp = BasisFunction.preIntegrate(nMax, x, scale);
        for (int i = 0; i < nOrder; i++) {
            xFastIntegrateEvaluated[i][ix] = temp[i];
        }
    }
    
    
    public int getNOrder() {
        return this.nOrder;
    }
    
    public int getNMax() {
        return this.nOrder - 1;
    }
    
    /**
     * A null PSF returns this same instance, not a copy. The scales add in quadrature, so 3 and 4
     * give 5. Convolution is set up to the higher of the two orders. The result is a new object at
     * the same position and photon count, and its constructor reruns init, which recomputes its
     * centroid and normalization.
     */
    public DetectorObjectSurfaceBrightness convolve(PSF psf) {
        DetectorObjectSurfaceBrightness retval;
        if (psf == null) {
            retval = this;
        }
        else {
	        double psfScale = psf.getScale();
	        double convolvedScale = Math.sqrt(scale * scale + psfScale
	                * psfScale);
	        double[][] psfEigenvalues = psf.getEigenvalues();

	        int maxNOrder = Math.max(nOrder, psfEigenvalues.length);
	        Convolution convolution = new Convolution(scale, psf.getScale(), maxNOrder - 1);
	        double[][] convolvedEigenvalues = convolution.convolve(eigenvalues,
	                psfEigenvalues);
	        retval = new DetectorObjectSurfaceBrightness(
	                row, col, nPhoton, convolvedEigenvalues, convolvedScale);
        }
        return retval;
    }
    
    /**
     * Same as convolve(PSF), but the kernel is another expansion. The order comes from the larger
     * getNMax, and a null argument is not accepted.
     */
    public DetectorObjectSurfaceBrightness convolve(DetectorObjectSurfaceBrightness psf) {
        double psfScale = psf.scale;
        double convolvedScale = Math.sqrt(scale * scale + psfScale * psfScale);
        int nMax = Math.max(this.getNMax(), psf.getNMax());
        Convolution convolution = new Convolution(scale, psf.getScale(), nMax);
        double[][] convolvedEigenvalues = convolution.convolve(eigenvalues,
                psf.eigenvalues);
        return new DetectorObjectSurfaceBrightness(
                row, col, nPhoton, convolvedEigenvalues, convolvedScale);
    }
    
    /**
     * Convolves in place with a Gaussian. GaussConvolve supplies both the new scale and the new
     * coefficients, then init rebuilds the centroid, normalization and caches. Image-backed
     * objects throw an Error.
     */
    public void convolveGaussian(double gaussianScale) {
        if (pixeledImage == null) {
	        double convolvedScale = GaussConvolve.getGamma(scale, gaussianScale);
	        double[][] evConvolved = GaussConvolve.convolve(scale, eigenvalues, gaussianScale);
	        init(row, col, nPhoton, evConvolved, convolvedScale);
        }
        else {
            throw new Error(" teach me how to convolve....");
        }

    }
    
    public PixeledImage getPixeledImage() {
        return this.pixeledImage;
    }
    
    public PixeledImage makePixeledImage(int pixelDiameter) {
      return makePixeledImage(pixelDiameter, true);
    }
    
    /**
     * The square image starts half its width before the corrected centre, plus one. With rCor 10.4
     * and width 7, 7/2 is 3 by integer division, so row0 = floor(7.4) + 1 = 8. Both NaN checks run
     * before the image is built.
     */
    public PixeledImage makePixeledImage(int pixelDiameter, boolean allowNegNums) {
        if (Double.isNaN(this.rCor)) {
            throw new Error("rCor is NaN");
        }
        int row0 = (int) Math.floor(this.rCor - pixelDiameter / 2) + 1;
        if (Double.isNaN(this.cCor)) {
            throw new Error("cCor is NaN");
        }
        int col0 = (int) Math.floor(this.cCor - pixelDiameter / 2) + 1;
        PixeledImage pi = new PixeledImage(pixelDiameter, pixelDiameter);
        pi.setRow0Col0(row0, col0);
       
        renderToPixeledImage(pi, allowNegNums);
        return pi;
    }
    
    public void renderToPixeledImage(PixeledImage pi) {
        this.renderToPixeledImage(pi, true);
    }
    
    /**
     * Each pixel in the image's row and column range gets the value from getFluxByPix, and that
     * value goes to incrByRowCol. Negative values, which an expansion can produce, become zero
     * when allowNegNums is false.
     */
    public void renderToPixeledImage(PixeledImage pi, boolean allowNegNums) {
        for (int r = pi.getRowMin(); r < pi.getRowMax(); r++) {
            for (int c = pi.getColumnMin(); c < pi.getColumnMax(); c++) {
                double value = getFluxByPix(r, c);
                if (value < 0 && !allowNegNums) {
                    value = 0;
                }
                pi.incrByRowCol(r, c, value);
            }
        }
    }
    
    /**
     * The file is created even for an image-backed object, then closed empty.
     */
    public void dumpToFile(String fileName) throws Exception {
        PrintStream ps = new PrintStream(new FileOutputStream(new File(
                fileName)));
        if (pixeledImage != null) {
            ps.close();
            return;
        }
        ps.println("This is a shapelet object");
        ps.println("scale=" + scale + " normalizaton=" + normalization + " nOrder=" + nOrder);
        // The cast truncates toward zero, so the sampled pixel is the one holding the integer part
        // of row and col.
        int ir = (int) row;
        int ic = (int) col;
        ps.println("row=" + row + " col=" + col + " ir=" + ir + " ic=" + ic);
        double flux = getFluxByPix(ir, ic);
        ps.println("flux in ir,ic is " + flux);
        ps.println(" eigenvalue vector");
        for (int i = 0; i < ev1.length; i++) {
            ps.println("ev1[" + i + "]=" + ev1[i]);
        }
        // Each term is integrated over a unit box whose centre sits half a pixel from the
        // expansion centre on each axis, and the running sum is printed. Both offsets are equal,
        // so swapping the row and column arguments does not change the result.
        double fluxSum = 0.;
        double rowDelta = 1.;
        double colDelta = 1.;
        double rowPosition = .5;
        double colPosition = .5;
        for (int nx = 0; nx < nOrder; nx ++) {
            for (int ny = 0; ny < nOrder; ny ++) {
                if (nx + ny < nOrder) {
                    double bIntegrate = BasisFunction.integrate(nx, ny, rowPosition, colPosition, scale, rowDelta, colDelta);
                    fluxSum += bIntegrate * eigenvalues[ny][nx];
                    ps.println(" nx=" + nx + " ny=" + ny + " eigenvalues=" + eigenvalues[ny][nx] + 
                    		" bIntegrate=" + bIntegrate + " thisFlux=" + bIntegrate * eigenvalues[ny][nx] + " fluxSum=" + fluxSum);
                }
            }
        }
        ps.close();
    }

    /**
     * Eight fixed columns come first, then one per coefficient, sized by the global order limit in
     * BasisFunction. The name set here is the tag that addToTable checks.
     */
    public static RowListStarTable createRowListStarTable() {
        int length = BasisFunction.lengthFromDimension(BasisFunction
                .getNMax() + 1);
        ColumnInfo[] columnInfoArray = new ColumnInfo[8 + length];
        columnInfoArray[0] = new ColumnInfo("row", Double.class, "row position pixels");
        columnInfoArray[1] = new ColumnInfo("col", Double.class, "column position in pixels");
        columnInfoArray[2] = new ColumnInfo("nPhoton", Double.class, "number of photons");
        columnInfoArray[3] = new ColumnInfo("scale", Double.class, "scale in pixels");
        columnInfoArray[4] = new ColumnInfo("nOrder", Integer.class, "number of shapelet orders rendered");
        columnInfoArray[5] = new ColumnInfo("ra", Double.class, "true right ascension (degrees");
        columnInfoArray[6] = new ColumnInfo("dec", Double.class, "true declination (degrees)");
        columnInfoArray[7] = new ColumnInfo("fromTable", String.class, "truth table from which this object was taken");

        for (int i = 0; i < length; i++) {
            columnInfoArray[8 + i] = new ColumnInfo("coeff_" + i, Double.class, "coefficient " + i);
        }
        RowListStarTable rlst = new RowListStarTable(columnInfoArray);
        rlst.setName("detectorObjectSurfaceBrightness");
        return rlst;
    }

    /**
     * Any table without that name is skipped silently. Coefficient columns beyond ev1's length
     * become zero through the caught exception, while a vector longer than the column budget
     * throws. Image-backed objects write zeros for every coefficient.
     */
    public void addToTable(RowListStarTable rlst) {
        if (!rlst.getName().equals("detectorObjectSurfaceBrightness")) {
            return;
        }
        Object[] temp = new Object[rlst.getColumnCount()];
        temp[0] = new Double(row);
        temp[1] = new Double(col);
        temp[2] = new Double(nPhoton);
        temp[3] = new Double(scale);
        temp[4] = new Integer(nOrder);
        temp[5] = new Double(ra);
        temp[6] = new Double(dec);
        temp[7] = this.fromTable;
        if (pixeledImage == null) {
	        int length = BasisFunction.lengthFromDimension(BasisFunction.getNMax() + 1);
	        if (ev1.length > length) {
	            throw new Error("ev1 length=" + ev1.length + " is greater than length=" + length);
	        }
	        for (int i = 8; i < rlst.getColumnCount(); i++) {
	            double value;
	            try {
	                value = ev1[i - 8];
	            } catch (ArrayIndexOutOfBoundsException e) {
	                value = 0.;
	            }
	            temp[i] = new Double(value);
	        }
        }
        else {
            for (int i = 8; i < rlst.getColumnCount(); i++) {
                temp[i] = new Double(0.);
            }
        }
        rlst.addRow(temp);
    }
    
    /**
     * Rotates the flattened coefficients by phi, and init then rebuilds the centroid,
     * normalization and caches from the new table.
     */
    public void rotate(double phi) throws Exception {
        double[] ev1Rotated = ShapeletsTransform.rotate(ev1, phi);
        double[][] evRotated = BasisFunction.vector2Tab(ev1Rotated);
        init(row, col, nPhoton, evRotated, scale);
        
    }
    
    /**
     * Applies the Cartesian shear to the coefficient table and rebuilds through init.
     */
    public void shearCartesian(double gamma1, double gamma2) {
        double[][] ev = BasisFunction.vector2Tab(ev1);
        double[][] evSheared = ShapeletsTransform.shear(ev, gamma1, gamma2);
        init(row, col, nPhoton, evSheared, scale);
    }
    
    /**
     * Converts to polar Complex coefficients. Shear is applied only if either component's
     * magnitude exceeds 1e-4, and dilation only if kappa's does. With gamma1 0.00005, gamma2 0 and
     * kappa 0.02, shear is skipped and dilation applied. The results are copied back element by
     * element into evC before the conversion to Cartesian form and init.
     */
    public void transform(double gamma1, double gamma2, double kappa) {
        Complex[] evC = ShapeletsTransform.c2p(ev1);
        if  (Math.abs(gamma1) > 0.0001 || Math.abs(gamma2) > 0.0001) {
            Complex[] ev1Sheared = ShapeletsTransform.shear(evC, gamma1, gamma2);
            for (int i = 0; i < evC.length; i++) {
                evC[i] = ev1Sheared[i];
            }
        }
        if (Math.abs(kappa) > 0.0001) {
             Complex[] evD = ShapeletsTransform.dilate(evC, kappa);
             for (int i = 0; i < evC.length; i++) {
                 evC[i] = evD[i];
             }
        }
        double[] evS = ShapeletsTransform.p2c(evC);
        double[][] evTransf = BasisFunction.vector2Tab(evS);
        init(row, col, nPhoton, evTransf, scale);
    }
    
    public double getdX() {
        return dX;
    }
    
    public double getdY() {
        return dY;
    }
    
    public void gc() {
    }
 
}
