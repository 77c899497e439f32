package gov.velvetro.eag.sim.pixel.wavelet;

import gov.velvetro.eag.sim.pixie.PixieImage;

import java.io.File;
import java.io.IOException;

import nom.tam.fits.FitsException;

/*--------------------------------------------------------------------------
Provides an interface for filtering input files in FITS format using wavelet
transforms.
--------------------------------------------------------------------------*/

public class Wavelet{
    /**
     * scaleMax sets the number of wavelet planes. Index scaleMax+1 of radiusAvg and scaleSigmaCut
     * belongs to the residual image.
     */
    private int scaleMax;
    private int[] radiusAvg = new int[10];
    private boolean hardEdge;
    private double[] scaleSigmaCut = new double[10];
    /**
     * 257 is 2*128+1, the width of the scale 8 residual kernal, the largest one
     * residualWaveletKernal builds.
     */
    private int KERNAL_SIZE = 257;

    // Image statistics variables
    double imageMin;
    /**
     * These fields hold the results of the last findImageMinMax or findImageNoiseSigma call.
     * waveFilter reads them right after each call, so one instance should filter one image at a
     * time.
     */
    double imageMax;
    double imageMean;
    double imageSum;
    double imageNoiseSigma;
    double imageNoiseMean;

    /**
     * Defaults use indices 0..3. Planes 0 to 2 are cut at 3, 1 and 1 sigma and averaged over
     * radius 1, 2 and 4. The residual at index 3 is cut at 1 sigma on single pixels.
     */
    public Wavelet(){
        // set default values for Wavelet parameters
        for (int ii=0; ii<10; ii++) {scaleSigmaCut[ii] = 0; radiusAvg[ii] = 0;}
        scaleSigmaCut[0] = 3.0; scaleSigmaCut[1] = 1.0; scaleSigmaCut[2] = 1.0;
	    scaleSigmaCut[3] = 1.0; scaleSigmaCut[4] = 1.0;
        radiusAvg[0] = 1; radiusAvg[1] = 2; radiusAvg[2] = 4; radiusAvg[3] = 0;
	    radiusAvg[4] = 0;
        scaleMax = 2;
        hardEdge = true;
    }
    /**
     * All indices 0..9 are in range, so no -1 fallback from the getters is ever copied.
     */
    public Wavelet(Wavelet wavecopy){
        // copy Wavelet parameters from input Wavelet
        for (int ii=0; ii<10; ii++) {
            scaleSigmaCut[ii] = wavecopy.getScaleSigmaCut(ii);
            radiusAvg[ii] = wavecopy.getRadiusAvg(ii);
        }
        hardEdge = wavecopy.getHardEdge();
        scaleMax = wavecopy.getScaleMax();
    }
    public PixieImage waveFilter(PixieImage inputImage){
        // returned filtered PixieImage
        PixieImage outputImage = null;
        PixieImage[] waveletImages = null;
        double[][] outputPixelArray = null;
        double[][] waveletPixelArray = null;
        int nrows;
        int ncols;
        double davg;
        int scale;

        // Set up size of current image
        nrows = inputImage.getRowCount();
        ncols = inputImage.getColCount();

        // Clear the returned filtered image
        outputImage = new PixieImage(inputImage);
        outputPixelArray = outputImage.getPix();
        for (int ii=0; ii<nrows; ii++) {
            for (int ij=0; ij<ncols; ij++) {
                outputPixelArray[ii][ij] = 0.;
            }
        }

        // Fill waveletImages array with wavelet images at various scales
        waveletImages = multipleWaveletTransform(inputImage);

        // Detect image pixels above wavelet threshold and add to filtered image.
        for (scale=0; scale<=scaleMax; scale++) {
            waveletPixelArray = waveletImages[scale].getPix();

            // Find sigma of wavelet images for use in thresholding to
            // select pixels for the filtered image
            findImageNoiseSigma(waveletImages[scale]);

            for (int ii=0; ii<nrows; ii++) {
                for (int ij=0; ij<ncols; ij++) {
                    // Accept the pixel if its average value is above the
                    // wavelet threshold
                    davg = nearNeighborAvg(waveletPixelArray, nrows, ncols,
                                           ii, ij, radiusAvg[scale], true);

                    // Planes hold signed detail, so they are averaged by absolute value. The
                    // threshold is the cut times this plane's clipped sigma.
                    if (davg >= scaleSigmaCut[scale]*imageNoiseSigma) {
                        // With hardEdge false, an accepted value is shrunk toward zero by the
                        // threshold.
                        if (hardEdge==true) {
                            // Add pixel's wave value to the smooth image
                            outputPixelArray[ii][ij] +=
                              waveletPixelArray[ii][ij];
                        }
                        else if (waveletPixelArray[ii][ij] > 0.) {
                            // Shave positive wave pixels by threshold value
                            outputPixelArray[ii][ij] +=
                                waveletPixelArray[ii][ij] -
                                scaleSigmaCut[scale]*imageNoiseSigma;
                        }
                        else {
                            // Shave negative wave pixels by threshold value
                            outputPixelArray[ii][ij] +=
                                waveletPixelArray[ii][ij] +
                                scaleSigmaCut[scale]*imageNoiseSigma;
                        }
                    }
                }
            }
        }

        // Look for smoothed residual pixels above residual threshold and
        // if found, add to filtered image
        waveletPixelArray = waveletImages[scaleMax+1].getPix();
        // The residual is averaged with signs and compared after subtracting its own noise mean.
        findImageNoiseSigma(waveletImages[scaleMax+1]);
        for (int ii=0; ii<nrows; ii++) {
            for (int ij=0; ij<ncols; ij++) {
                // Accept the pixel if its average value is above the
                // wavelet threshold
                davg = nearNeighborAvg(waveletPixelArray, nrows, ncols, ii, ij,
                                       radiusAvg[scaleMax+1], false);

                if ((davg - imageNoiseMean) >=
                    (scaleSigmaCut[scaleMax+1]*imageNoiseSigma)) {
                    if (hardEdge==true) {
                        // Add pixel's wave value to the smooth image
                        outputPixelArray[ii][ij] +=
                            waveletPixelArray[ii][ij];
                    }
                    else if (waveletPixelArray[ii][ij] > 0.) {
                        // Shave positive wave pixels by threshold value
                        outputPixelArray[ii][ij] +=
                            waveletPixelArray[ii][ij] -
                            scaleSigmaCut[scaleMax+1]*imageNoiseSigma +
                            imageNoiseMean;
                    }
                    else {
                        // Shave negative wave pixels by threshold value
                        outputPixelArray[ii][ij] +=
                            waveletPixelArray[ii][ij] +
                            scaleSigmaCut[scaleMax+1]*imageNoiseSigma -
                            imageNoiseMean;
                    }
                }
                else {
                    // A residual pixel that fails the cut is reset to the noise mean, dropping any
                    // detail the planes added at that pixel.
                    outputPixelArray[ii][ij] = imageNoiseMean;
                }
                // Raise pixels below the noise mean to the noise mean
                if (outputPixelArray[ii][ij] < imageNoiseMean)
                    outputPixelArray[ii][ij] = imageNoiseMean;
            }
        }

        // Release memory
        System.gc();

        // Return the filtered image
        return outputImage;
    }
    public PixieImage waveFilter(File inputFile)
        throws FitsException, IOException {
        // Use input FITS file in instantiating input PixieImage
        PixieImage inputImage = new PixieImage(inputFile);

        // Filter the input image and return it
        return waveFilter(inputImage);
    }
    public void waveFilterToFile(File inputFile, File outputFile)
        throws FitsException, IOException {
        // Use input FITS file in instantiating input PixieImage
        PixieImage inputImage = new PixieImage(inputFile);

        // Filter the input image
        PixieImage outputImage = waveFilter(inputImage);

        // Write filtered image to FITS file
        outputImage.writeToFitsFile(outputFile);
    }
    /**
     * Returns scaleMax+2 images: planes 0..scaleMax, then the residual. Plane s is R(s) minus
     * R(s+1) and R(0) is the identity, so the planes plus the residual add back to the input, up
     * to rounding.
     */
    public PixieImage[] multipleWaveletTransform(PixieImage inputImage) {
        // Return a set of wavelet transform images at various scales
        int nkernLen;
        // kernal is reused for every scale. Only its first nkernLen rows and columns are valid
        // after each build.
        double[][] kernal = null;
        PixieImage[] waveletImage = null;

        // Allocate memory for return set of wavelet transform images
        waveletImage = new PixieImage[scaleMax+2];

        // Allocate memory for kernal array
        kernal = new double[KERNAL_SIZE][KERNAL_SIZE];

        // Scale by scale, compute wavelet images
        for (int scale=0; scale<=scaleMax; scale++) {
            // Get kernal of length nkernLen for wavelet transform at the
            // given scale
            nkernLen = waveletKernal(scale, kernal);

            // Convolve pixels in source image with the wavelet function
            waveletImage[scale] = convolution(inputImage, kernal, nkernLen);
        }

        // Compute residual wavelet
        nkernLen = residualWaveletKernal(scaleMax+1, kernal);
        // The residual kernal at scaleMax+1 matches the larger kernal of the last plane, which the
        // sum back to the input needs.
        waveletImage[scaleMax+1] =
            convolution(inputImage, kernal, nkernLen);

        // Return set of wavelet transform images, one for each scale up to
        // scaleMax, plus the residual.
        return waveletImage;
    }
    public PixieImage[] multipleWaveletTransform(File inputFile)
        throws FitsException, IOException {
        // Use input FITS file in instantiating input Pixie
        PixieImage inputImage = new PixieImage(inputFile);

        // Transform the input image
        return multipleWaveletTransform(inputImage);
    }
    /**
     * Files go in outputFileDirectory, named wave0.fit up to waveN.fit plus
     * wave_resd.fit.
     */
    public void multipleWaveletTransformToFile(
           File inputFile, File outputFileDirectory)
        throws FitsException, IOException {
        String outputfileName;
        String delim = System.getProperty("file.separator");

        // Use input FITS file in instantiating input Pixie
        PixieImage inputImage = new PixieImage(inputFile);

        // Get wavelet transform images
        PixieImage[] outputImage = multipleWaveletTransform(inputImage);

        // Write one FITS file per scale, named with the scale number
        for (int ii=0; ii<=getScaleMax(); ii++) {
            outputfileName = outputFileDirectory.getPath() + delim + "wave" + Integer.toString(ii) + ".fit";
            outputImage[ii].writeToFitsFile(outputfileName);
        }
        // Add the residual wavelet transform image to the set saved to disk
        outputfileName = outputFileDirectory.getPath() + delim + "wave_resd.fit";
        outputImage[getScaleMax()+1].writeToFitsFile(outputfileName);
    }
    /**
     * At scale 1 the 3x3 R(1) is added at offset (5-3)/2 = 1 inside the negated 5x5 R(2), giving
     * R(1) minus R(2).
     */
    private int waveletKernal(int scale, double[][] kernal)  {
        // Build the wavelet kernal as the difference of the residual kernals
        // at the given scale and one scale higher
        int nkernLenSmall;
        int nkernLen;
        int offset;
        double[][] kernalSmall = null;

        // Allocate the smaller kernal
        kernalSmall = new double[KERNAL_SIZE][KERNAL_SIZE];

        // Get the residual kernal for the given scale
        nkernLenSmall = residualWaveletKernal(scale, kernalSmall);

        // Get the residual kernal for one scale higher
        nkernLen = residualWaveletKernal(scale+1, kernal);

        // Offset that centres the smaller kernal within the larger one
        offset = (nkernLen - nkernLenSmall)/2;

        // Change sign of kernal pixels
        for (int ii=0; ii<nkernLen; ii++) {
            for (int ij=0; ij<nkernLen; ij++) {
                kernal[ii][ij] = -kernal[ii][ij];
            }
        }

        // Add low resolution kernal pixels to high resolution kernal pixels
        for (int ii=0; ii<nkernLenSmall; ii++) {
            for (int ij=0; ij<nkernLenSmall; ij++) {
                kernal[ii+offset][ij+offset] =
                    kernal[ii+offset][ij+offset] + kernalSmall[ii][ij];
            }
        }

        return nkernLen;
    }
    /**
     * Scale 0 is a 1x1 kernal of 1, the identity. For scale s of 1 or more, radius is 2^(s-1),
     * amplitude is 1/(2*radius) and width is 2*radius+1. Scale 1 gives the 1D row 0.25, 0.5, 0.25
     * (sum 1), and its outer product forms the 3x3 kernal.
     */
    private int residualWaveletKernal(int scale, double[][] dkernal)  {
        // Build the 2D residual (smoothing) kernal for the given scale
        int nkernLen;
        int radius;
        double amplitude;
        double[] kernal1d = null;

        // Allocate memory for oneD kernal
        kernal1d = new double[KERNAL_SIZE];

        // Scale 9 would need width 513, more than KERNAL_SIZE.
        if (scale > 8) {
            // If scale is over defined range, return a zero kernal of
            // minimal size
            nkernLen = 3;
            for (int ii=0; ii<nkernLen; ii++) {
                for (int ij=0; ij<nkernLen; ij++) {
                    dkernal[ii][ij] = 0.;
                }
            }
            return nkernLen;
        }

        // Compute radius and amplitude for kernal of this scale
        if (scale == 0) {
            radius = 0;
            amplitude = 1.0;
        }
        else {
            radius = 1;
            if (scale>1) for (int ii=2; ii<=scale; ii++) radius *= 2;
            amplitude = 2.0*radius;
            amplitude = 1.0/amplitude;
        }

        // Set kernal size in pixels
        nkernLen = 2*radius+1;

        // Form 2D kernal
        if (scale == 0) {
            dkernal[0][0] = amplitude;
            return nkernLen;
        }

        // Generate 1D projection of wavelet mother function centered on
        // the kernal.
        for (int ii=-radius; ii<=radius; ii++) {
            kernal1d[ii+radius] = amplitude*
                waveletMother(amplitude*ii);
        }
        // Make separable copy in 2 dimensions
        for (int ii=-radius; ii<=radius; ii++) {
            for (int ij=-radius; ij<=radius; ij++) {
                dkernal[ii+radius][ij+radius] =
                    kernal1d[ii+radius]*kernal1d[ij+radius];
            }
        }

        return nkernLen;
    }
    /**
     * Triangle with peak 1 at x = 0, falling to 0 at |x| of 1 or more.
     */
    private double waveletMother(double x){
        // make hat shaped isosceles triangle function
        double mother;

        if (x <= -1.)
            mother = 0.;
        else if (x <= 0.)
            mother = 1.+x;
        else if (x <= 1.)
            mother = 1-x;
        else
            mother = 0.;

        return mother;
    }
    /**
     * Offsets wrap periodically. while is used rather than if because a kernal may be wider than
     * the image. The kernal is not flipped, and the kernals built here are symmetric, so this
     * equals convolution. At scale 8 each pixel takes 257*257 = 66049 products.
     */
    private PixieImage convolution(PixieImage inputImage,
                                   double[][] kernal, int nkernLen) {

        // return a PixieImage convolved with kernal from original image,
        // wrapping around at the image edges
        PixieImage outputImage = null;
        double[][] inputPixelArray = null;
        double[][] outputPixelArray = null;
        int nrows;
        int ncols;
        int nkernLen2;

        // Set up size of current image
        nrows = inputImage.getRowCount();
        ncols = inputImage.getColCount();

        // Make output filtered image space
        outputImage = new PixieImage(inputImage);
        inputPixelArray = inputImage.getPix();
        outputPixelArray = outputImage.getPix();

        nkernLen2 = nkernLen/2;

        for (int ii=0; ii < nrows; ii++) {
            for (int ij=0; ij < ncols; ij++) {
                outputPixelArray[ii][ij] = 0;
                for (int ik=0; ik < nkernLen; ik++) {
                    int iispot = ii-nkernLen2+ik;
                    while (iispot >= nrows) iispot -= nrows;
                    while (iispot < 0) iispot += nrows;
                    for (int il=0; il<nkernLen; il++) {
                        int ijspot = ij-nkernLen2+il;
                        while (ijspot >= ncols) ijspot -= ncols;
                        while (ijspot < 0) ijspot += ncols;
                        outputPixelArray[ii][ij] +=
                            kernal[ik][il]*inputPixelArray[iispot][ijspot];
                    }
                }
            }
        }
        return outputImage;
    }
    /**
     * The window of (2*iradius+1)^2 pixels is clipped at the edges, not wrapped. Radius 1 at a
     * corner averages 4 pixels. A negative radius is treated as 0. The centre pixel always counts,
     * so dcount is at least 1 for a valid irow and icol.
     */
    private double nearNeighborAvg(double[][] dpix, int nrows, int ncols,
                                   int irow, int icol, int iradius,
                                   boolean absFlag)  {
        // Get average value of pixels in radius around the indicated pixel
        int iradius2;
        int im;
        int in;
        double dsum;
        double dcount;

        iradius2 = iradius;
        if (iradius2 < 0) iradius2 = 0;

        dsum = 0.;
        dcount = 0.;

        for (int ik=-iradius2; ik<=iradius2; ik++) {
            im = irow + ik;
            if (0 <= im && im < nrows) {
                for (int il=-iradius2; il<=iradius2; il++) {
                    in = icol + il;
                    if (0 <= in && in < ncols) {
                        if (absFlag==true) {
                            dsum += Math.abs(dpix[im][in]);
                        }
                        else {
                            dsum += dpix[im][in];
                        }
                        dcount += 1;
                    }
                }
            }
        }

        dsum /= dcount;
        return dsum;
    }
    /**
     * Clamped to 1..7.
     */
    public void setScaleMax(int newScaleMax) {
        scaleMax = newScaleMax;
        if (scaleMax > 7)  scaleMax = 7;
        if (scaleMax < 1)  scaleMax = 1;
    }
    public int getScaleMax() {
        return scaleMax;
    }
    public void setHardEdge(boolean newHardEdge) {
        hardEdge = newHardEdge;
    }
    public boolean getHardEdge() {
        return hardEdge;
    }
    public void setScaleSigmaCut(int index, double newScaleSigmaCut) {
        // An out-of-range index or a negative value is ignored without notice.
        if (0<=index && index<10) {
            if (newScaleSigmaCut>=0.) scaleSigmaCut[index] = newScaleSigmaCut;
        }
    }
    public double getScaleSigmaCut(int index) {
        if (0<=index && index<10) {
            return scaleSigmaCut[index];
        }
        else {
            // -1 marks an out-of-range index.
            return -1.;
        }
    }
    public void setRadiusAvg(int index, int newRadiusAvg) {
        if (0<=index && index<10) {
            if (newRadiusAvg>=0) radiusAvg[index] = newRadiusAvg;
        }
    }
    public int getRadiusAvg(int index) {
        if (0<=index && index<10) {
            return radiusAvg[index];
        }
        else {
            return (-1);
        }
    }
    public void findImageMinMax(PixieImage inputImage) {
        // method to get image minimum, maximum, and mean
        double[][] pix = null;
        int nrows;
        int ncols;
        int totpix;

        // Get pixel array and dimensions
        nrows = inputImage.getRowCount();
        ncols = inputImage.getColCount();
        pix = inputImage.getPix();
        totpix = nrows*ncols;

        imageSum = 0;
        // The ±1e33 starting values are replaced by the first pixel. An empty image leaves
        // imageMean unchanged.
        imageMin = 1.e33;
        imageMax = -1.e33;
        for (int ii=0; ii<nrows; ii++) {
            for (int ij=0; ij<ncols; ij++) {
                imageSum += pix[ii][ij];
                if (pix[ii][ij] < imageMin) imageMin = pix[ii][ij];
                if (pix[ii][ij] > imageMax) imageMax = pix[ii][ij];
            }
        }
        if (totpix>0) imageMean = imageSum/totpix;
        return;
    }
    /**
     * Iterative 3-sigma clipping that stops once sigma changes by no more than 2% or after 20
     * rounds. It overwrites every image statistics field.
     */
    public void findImageNoiseSigma(PixieImage inputImage) {
        // Sigma is iterated by repeated thresholded statistics
        double[][] pix = null;
        int nrows;
        int ncols;
        double count;
        int itry;
        double sigmaOld;

        // Get pixel array and dimensions
        nrows = inputImage.getRowCount();
        ncols = inputImage.getColCount();
        pix = inputImage.getPix();

        findImageMinMax(inputImage);
        // Only the lower bound is limited before the first round. imageMax stays at the true
        // maximum.
        if (imageMean - imageMin > 100.) imageMin = imageMean - 100.;

        // 1 and 2000 differ by more than 2%, so at least one round always runs.
        sigmaOld = 1.;
        imageNoiseSigma = 2000.;

        itry = 0;
        while (itry<20 && Math.abs(sigmaOld-imageNoiseSigma)>0.02*sigmaOld) {
            sigmaOld = imageNoiseSigma;
            itry++;

            imageNoiseMean = 0.;
            count = 0;
            for (int ii=0; ii<nrows; ii++) {
                for (int ij=0; ij<ncols; ij++) {
                    if (imageMin <= pix[ii][ij] && pix[ii][ij] <= imageMax) {
                        imageNoiseMean += pix[ii][ij];
                        count++;
                    }
                }
            }
            imageNoiseMean = imageNoiseMean/count;

            imageNoiseSigma = 0.;
            for (int ii=0; ii<nrows; ii++) {
                for (int ij=0; ij<ncols; ij++) {
                    if (imageMin <= pix[ii][ij] && pix[ii][ij] <= imageMax) {
                        imageNoiseSigma += (pix[ii][ij]-imageNoiseMean)*
                            (pix[ii][ij]-imageNoiseMean);
                    }
                }
            }
            imageNoiseSigma = Math.sqrt(imageNoiseSigma/count);
            // The next round keeps only pixels within 3 sigma of the mean.
            imageMin = imageNoiseMean - (3)*imageNoiseSigma;
            imageMax = imageNoiseMean + (3)*imageNoiseSigma;
        }
        return;
    }
    public void rescaleImagePixels(PixieImage inputImage, double scale, double offset)  {
        // rescale all pixels to have values of (pixel[i][j]+offset)*scale
        int nrows;
        int ncols;
        double[][] pix = null;

        // Get pixel array and dimensions
        nrows = inputImage.getRowCount();
        ncols = inputImage.getColCount();
        pix = inputImage.getPix();

        for (int ii=0; ii<nrows; ii++) {
            for (int ij=0; ij<ncols; ij++) {
                pix[ii][ij] = scale*(pix[ii][ij]+offset);
            }
        }

        return;
    }
    public void pixelNormalize(PixieImage inputImage) {
        // makes all pixels have mean zero and sigma one
        findImageNoiseSigma(inputImage);
        // Gives (pixel - mean)/sigma using the clipped statistics, so outliers do not inflate
        // sigma.
        rescaleImagePixels(inputImage, 1./imageNoiseSigma, -imageNoiseMean);
        return;
    }


}
