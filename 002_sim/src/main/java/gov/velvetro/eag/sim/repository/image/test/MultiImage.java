/*
 * Checks that two images written as separate HDUs of one FITS file pass the external fitsverify
 * tool and come back intact when read by HDU index through ImageRepository. The fitsverify command
 * must be on the path, and the file is written to and read from the working directory.
 */
package gov.velvetro.eag.sim.repository.image.test;

import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.CommandLine;

import junit.framework.TestCase;

import nom.tam.fits.Fits;
import nom.tam.util.BufferedFile;

public class MultiImage extends TestCase {
    /**
     * This tests to make sure that two images can be put in one file and then read
     * back using ImageRepository.
     * @throws Exception
     */
    public void testTwoPIUsingFits() throws Exception {
        Fits fits = new Fits();
        PixeledImage pi1 = new PixeledImage(1,1);
        double value1 = 1.234;
        pi1.setScalar(value1);
        fits.addHDU(Fits.makeHDU(pi1.getPix()));
        // A 2x2 image with a different value from the 1x1 one, so reading the wrong HDU fails the
        // equality check.
        PixeledImage pi2 = new PixeledImage(2,2);
        double value2 = 5.432;
        pi2.setScalar(value2);
        fits.addHDU(Fits.makeHDU(pi2.getPix()));
        String fileName = "testTwoPIUsingFits.fits";
        BufferedFile bf = new BufferedFile(fileName,"rw");
        fits.write(bf);
        bf.close();
        // An exit code of 0 from fitsverify means the file passed.
        int valid = CommandLine.run("fitsverify "+fileName);
        assertEquals(0,valid);
        // A static flag, so it stays set for any later tests in the same JVM.
        PixeledImage.verboseEquals = true;
        ImageRepository ir = new ImageRepository(".");
        // Index 0 is the first HDU added, pi1.
        PixeledImage pi = ir.getPixeledImage(fileName, 0);
        assertTrue(pi1.equals(pi));
        // A fresh repository is used for the second read.
        ImageRepository ir1 = new ImageRepository(".");
        PixeledImage pi3 = ir1.getPixeledImage(fileName, 1);
        assertTrue(pi2.equals(pi3));
    }
}
