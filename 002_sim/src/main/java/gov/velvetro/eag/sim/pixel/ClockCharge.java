/*
 * Adds charge-transfer losses to a pixel image by giving each pixel electron traps, either drawn
 * at random or replaced by one averaged trap per type, and then clocking the charge out, first
 * down each column and then along the serial register. Settings reach the fields either through
 * the string-array constructor, which parses command-line options, or through the
 * explicit-argument constructor and the setters, and every clocking method reads those fields, so
 * setters must run before the work they should affect. doClock2 reads an image, applies sky and
 * gain, builds seeded trap lists and hands them to the image's clockCharge. doTestSerialParallel
 * instead clocks one charge packet through a synthetic line many times, histograms the trailing
 * charge and scores it against a double-exponential built from a static table of reference
 * parameters. main runs the optional test and then clocks one input file into one output file.
 */
package gov.velvetro.eag.sim.pixel;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.UnflaggedOption;

import gov.velvetro.eag.sim.random.SimRandomExponential;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.densityEstimate.FitFunction;
import gov.velvetro.eag.util.densityEstimate.FitFunctionDoubleExponential;
import gov.velvetro.eag.util.densityEstimate.Histogram;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.util.plot.JFreeChartUtil;
import gov.velvetro.eag.util.stopwatch.StopwatchCollection;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.jfree.chart.JFreeChart;

import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RowListStarTable;

/**
 * Simulates charge transfer inefficiency (CTI) by clocking charge through
 * pixels that contain electron traps, first in the parallel and then in the
 * serial direction.
 */
public class ClockCharge {
    
    /**
     * Holds the parsed command-line options. Only the string-array constructor sets it, so after
     * the explicit-argument constructor it stays null and getConfig returns null.
     */
    private JSAPResult config;

    /**
     * Static table of four-value reference parameter arrays, which doTestSerialParallel uses as
     * the parameters of a double-exponential fit function. Each key is a data-set name followed by
     * "-serial" or "-parallel", matching the testTruth + "-" + direction lookup.
     */
    private static Hashtable<String, double[] > truth = new Hashtable<String, double[] > ();


    static {
        // These divisors are used only to build the second and fourth values of the TableIV
        // entries below; every other entry gives those values directly.
        double tParallel = 0.0264286;
        double tSerial = 1.42857e-5;

        // Reference double-exponential parameters, keyed by data set name and "-serial" or "-parallel"
        truth.put("Post-Anneal-11sep-serial", new double[]{3.37364e-05,0.531099788456812,    2.15388e-06,   16.13007620726331} ) ;
        truth.put("Post-Anneal-11sep-parallel", new double[]{0.000539552,0.42638927872871873,    1.31666e-06,    12.042858925921335} ) ;

        truth.put("Post-Anneal-14sep-serial", new double[]{1.75618e-05,0.7460389530111164,    2.23852e-06,   15.443234941896991} ) ;
        truth.put("Post-Anneal-14sep-parallel", new double[]{0.000483213,0.44368992486515835,    1.35011e-06,   13.914039294301574} ) ;

        truth.put("Post-Anneal-15sep-serial", new double[]{1.7941e-05,0.7187265638017006,    2.28687e-06,   15.654530155803858} ) ;
        truth.put("Post-Anneal-15sep-parallel", new double[]{0.000485135,0.44769547422081296,    1.21603e-06,   16.441380271981803} ) ;

        truth.put("Pre-Anneal-14aug06-serial", new double[]{3.31774e-05,0.5999675530601316,    1.08511e-06,    7.7088876097480785} ) ;
        truth.put("Pre-Anneal-14aug06-parallel", new double[]{0.00014602,0.5873430937435892,    2.04759e-06,    13.115638617412122} ) ;

        truth.put("Pre-Anneal-15aug06-serial", new double[]{5.83095e-05,0.43946946201531073,    5.65595e-07,   15.763993766058945} ) ;
        truth.put("Pre-Anneal-15aug06-parallel", new double[]{0.000173348,0.5440719201633862,    1.61455e-06,   17.117490541165797} ) ;

        truth.put("Pre-Anneal-16aug06-serial", new double[]{3.06295e-05,0.5409500186873831,    6.20471e-07,   17.52747790115625} ) ;
        truth.put("Pre-Anneal-16aug06-parallel", new double[]{0.000190829,0.508583531813011,    2.05073e-06,   14.103651486128737} ) ;

        truth.put("Pre-Anneal-17aug06-serial", new double[]{3.04156e-05,0.5743166807635517,    7.04632e-07,   15.452951141792882} ) ;
        truth.put("Pre-Anneal-17aug06-parallel", new double[]{0.000172798,0.5301929817536213,    1.75313e-06,   16.483351985628794} ) ;

        // In the TableIV entries the second and fourth values are computed when the class loads,
        // by dividing by tParallel or tSerial, rather than written out.
        truth.put("Pre-Anneal-TableIV-parallel", new double[]{0.000175, 0.014/tParallel, 1.84e-6, 0.406/tParallel}) ;
        truth.put("Post-Anneal-TableIV-parallel", new double[]{0.000502, 0.0116/tParallel, 1.28e-6, 0.370/tParallel}) ;
        
        truth.put("Pre-Anneal-TableIV-serial", new double[]{3.42e-5, 7.72e-6/tSerial, 6.4e-7, 2.23e-4/tSerial}) ;
        truth.put("Post-Anneal-TableIV-serial", new double[]{2.21e-5, 9.30e-6/tSerial, 2.22e-6, 2.25e-4/tSerial}) ;
     }

    /**
     * Looks up a reference array and returns a fresh copy of it. An unknown name prints the
     * requested name and every known key to standard output, then throws IllegalArgumentException.
     */
    public static double [] getTruth(String name) {
        double[] temp = truth.get(name);
        if (temp == null) {
            System.out.println("can not find name="+name);
            for ( String key : truth.keySet()) {
                System.out.println("  key="+key);
            }
            throw new IllegalArgumentException("can not find "+name);
        }
        // The copy is made element by element because doTestSerialParallel scales elements of the
        // returned array in place. Handing out the stored array would let that scaling build up in
        // the shared table across calls.
        double[] retval = new double[temp.length];
        for (int i=0; i<temp.length; ++i) {
            retval[i] = temp[i];
        }
        return retval;
    }

    /**
     * Returns the table's live key-set view rather than a copy; iteration follows the Hashtable's
     * own order, not insertion order.
     */
    public static Iterable<String> getTruthNames() {
        return truth.keySet();
    }

    /**
     * Every setting comes from parseArgs. A parse failure prints the errors and usage to standard
     * error and then surfaces here as JSAPException.
     */
    public ClockCharge(String[] args) throws JSAPException {
        parseArgs(args);
    }

    public JSAPResult getConfig() {return config; }

    /**
     * Builds a simulator from explicit trap and well parameters without parsing options. The
     * arrays are stored by reference, not copied, and each lifetime array must be at least as long
     * as its traps-per-pixel array, because the clocking loops index both by trap type. Fields set
     * nowhere here keep their initializers: nLevels 100, sky 0, gain 1, format DOUBLE, and testRow
     * and testCol 0.
     */
    public ClockCharge(int trapLocationRandomSeed, 
                       int trapDecayRandomSeed, 
                       double[] parallelTrapsPerPixels, 
                       double [] parallelTrapLifetimes,
                       double[] serialTrapsPerPixels, 
                       double [] serialTrapLifetimes,
                       double parallelFullWell,
                       double parallelPower,
                       double parallelNotchDepth,
                       double serialFullWell,
                       double serialPower,
                       double serialNotchDepth
                       ) {
        this.trapLocationRandomSeed = trapLocationRandomSeed; 
        this.trapDecayRandomSeed = trapDecayRandomSeed; 
        this.parallelTrapsPerPixels = parallelTrapsPerPixels; 
        this.parallelTrapLifetimes = parallelTrapLifetimes; 
        this.serialTrapsPerPixels = serialTrapsPerPixels; 
        this.serialTrapLifetimes = serialTrapLifetimes; 
        this.parallelFullWell = parallelFullWell; 
        this.parallelPower = parallelPower; 
        this.parallelNotchDepth = parallelNotchDepth; 
        this.serialFullWell = serialFullWell; 
        this.serialPower = serialPower; 
        this.serialNotchDepth = serialNotchDepth; 

        // This matches the field initializer. quantizeCharge keeps its own initial value of true
        // unless setQuantizeTraps(false) clears it later.
        quantizeTraps = true;
    }

    /**
     * The self-test runs first when requested. An image is clocked only when exactly two
     * positional names, input then output, are given; the fileNames default of "none" yields a
     * single entry, so a run without file names skips clocking.
     */
    public static void main(String[] args) throws JSAPException {
        
        StopwatchCollection.start("all");

        ClockCharge cc = new ClockCharge(args);

        if (cc.getConfig().getBoolean("test")) {
            cc.doTest();
        }


        String[] fileNames = cc.getConfig().getStringArray("fileNames");
        if (fileNames.length == 2) {
            Rectangle range = null;
            String rangeOpt = cc.getConfig().getString("range");
            // The range option is four comma-separated integers in the order row-min, column-min,
            // row-max, column-max. For example "10,20,110,220" becomes a Rectangle with x=20,
            // y=10, width 200 and height 100; x holds columns and y holds rows.
            if (!rangeOpt.equals("default")) {
                int[] ri = StringUtil.toIntArray(rangeOpt,",");
                range = new Rectangle(ri[1], ri[0], ri[3]-ri[1], ri[2]-ri[0]);
            }
            // This only passes the option on; doClock2 stores it in the quantizeCharge field
            // before any clocking.
            boolean quantizeCharge = cc.getConfig().getBoolean("quantizeCharge");
            cc.doClock2(fileNames[0], fileNames[1], range, quantizeCharge);
        }

        // Stopwatch timings are always collected, but the report is printed only when
        // showStopwatch is true.
        StopwatchCollection.stop("all");
        if (cc.getConfig().getBoolean("showStopwatch")) {
            StopwatchCollection.report(System.out);
        }
    }

    /**
     * Runs the parallel test and then the serial test, both writing plot and table files, and
     * discards the chi2 values they return. Either direction returns 0 at once when all of its
     * traps-per-pixel rates are zero or below.
     */
    public void doTest() {
        doTestSerialParallel("parallel", true, 0.0);
        doTestSerialParallel("serial", true, 0.0);
    }

    // This is set from configuration initially, but may be changed
    String testTag = "default-";


    // Clock a single charge through a row or column of trapped pixels many times, histogram the trail,
    // and return the chi2 against the reference parameters named by testTruth.
    public double doTestSerialParallel(String sp, boolean writeFiles, double skyValue) {

        // "default-" is both the initial field value and what parseArgs builds from the default
        // testTag option. In either case output file names get no prefix; any other tag is kept as
        // the prefix.
        if (testTag.equals("default-")) {
            testTag = "";
        }

        // First see whether the traps are all zero, in which case we just return 0
        double [] tpps = null;

        if (sp.equals("parallel")) {
            tpps = parallelTrapsPerPixels;
        } 
        else {
            tpps = serialTrapsPerPixels;
        }

        // Only a rate above zero counts as a trap type being present, so negative entries count as
        // absent too.
        boolean tppsAllZero = true;
        for (double tpp : tpps) {
            if (tpp > 0) {
                tppsAllZero = false;
            }
        }

        if (tppsAllZero) {
            return 0.0;
        }
        
        // Now set the case-specific variables
        int pix0;
        int nType;
        double charge0;
        double power;
        double fullWell;
        double notchDepth;
        // pix0 is the index of the single pixel that receives charge0; it is testRow for the
        // parallel direction and testCol for the serial one. The trap-type count, starting charge
        // and well shape all follow the chosen direction.
        if (sp.equals("parallel")) {
            pix0        =         testRow;
            nType       =         parallelTrapLifetimes.length;
            charge0     =         parallelCtiChargeNought;
            power       =         parallelPower;
            fullWell    =         parallelFullWell;
            notchDepth  =         parallelNotchDepth;
        } 
        else {
            pix0        =         testCol;
            nType       =         serialTrapLifetimes.length;
            charge0     =         serialCtiChargeNought;
            power       =         serialPower;
            fullWell    =         serialFullWell;
            notchDepth  =         serialNotchDepth;
        }

        ArrayList<Pixel> pixels = new ArrayList<Pixel> ();

        SimRandomPoisson srp = new SimRandomPoisson();
        SimRandomUniform sruHeight = new SimRandomUniform();
        
        // There is one bin per unit from 0.5 to testTrailLength+0.5, so each bin is centred on a
        // whole number. With the default of 45 bins the first bin covers 0.5 to 1.5.
        double xMin = 0.5;
        double xMax = testTrailLength+0.5;
        int nBin = testTrailLength;
        String yTitle = 
            String.format("charge from "+ charge0 + " electrons in pixel " + pix0);

        String hgTitle = "doTest "+sp+" charge0="+charge0+" quantizeTraps="+quantizeTraps;
        if (sp.equals("parallel")) {
            hgTitle += " tau="+StringUtil.toString(parallelTrapLifetimes)+" rho="+StringUtil.toString(parallelTrapsPerPixels);
        } 
        else {
            hgTitle += " tau="+StringUtil.toString(serialTrapLifetimes)+" rho="+StringUtil.toString(serialTrapsPerPixels);
        }
        hgTitle += " nToDo="+nToDo+" sky="+sky+" pix0="+pix0;
                
        Histogram hg = new Histogram(hgTitle, "pixel after "+pix0, yTitle, nBin, xMin, xMax);

        // The line has pix0 pixels before the charged pixel's trail plus testTrailLength pixels of
        // trail; with the defaults 100 and 45 that is 145 pixels. Each pixel starts with no
        // charge, an empty trap list and the chosen direction's well parameters.
        int nPixels = pix0 + testTrailLength;
        for (int iPixel=0; iPixel<nPixels; ++iPixel) {
            ArrayList<ElectronTrap> traps = new ArrayList<ElectronTrap> ();
            Pixel pixel = new PixelWithTraps(traps, 
                                             0.0, 
                                             fullWell,
                                             power,
                                             notchDepth );
            pixels.add(pixel);
            
        } // for iPixel

        // Traps are added type by type, so each pixel's list is ordered by type and then by trap.
        // Each type reseeds both the location generator and the height generator, so a type's
        // placement does not depend on how many draws earlier types used.
        for (int iType=0; iType<nType; ++iType) {
            int tempSeed = -1;

            if (sp.equals("parallel")) {
                // Parallel seeds include testRow: testRow 100, seed 12 and type index 1 give
                // 101*10000+12*2 = 1010024. The height generator uses that seed plus 10. Serial
                // seeds depend only on the location seed and the type.
                tempSeed = (testRow+1)*10000 + trapLocationRandomSeed*(iType+1);
            }
            else {
                tempSeed = trapLocationRandomSeed*(iType+1);
            }
            srp.setIseedIndex(tempSeed);
            sruHeight.setIseedIndex(tempSeed+10);
            
            double trapLifetime    = -1;
            double trapsPerPixel   = -1;

            if (sp.equals("parallel")) {
                trapLifetime    = parallelTrapLifetimes[iType];
                trapsPerPixel   = parallelTrapsPerPixels[iType];
            }
            else {
                trapLifetime    = serialTrapLifetimes[iType];
                trapsPerPixel   = serialTrapsPerPixels[iType];
            }

            // One exponential generator per type, with rate 1/lifetime, is shared by every trap of
            // that type in every pixel, so traps draw in turn from a single stream.
            SimRandomExponential sre = new SimRandomExponential(trapDecayRandomSeed, 1.0/trapLifetime, "", false);
            
            for (int iPixel=0; iPixel<nPixels; ++iPixel) {
                PixelWithTraps pixel = (PixelWithTraps) pixels.get(iPixel);
            
                // Quantized mode draws a Poisson count of physical traps with mean trapsPerPixel
                // for each pixel. Each physical trap becomes nLevels trap objects with independent
                // uniform height fractions and weight 1/nLevels, so one physical trap carries a
                // total weight of 1.
                if (quantizeTraps) {
                    int nTrap = srp.next(trapsPerPixel);
                    
                    for (int iTrap=0; iTrap<nTrap; ++iTrap) {
                        // create required trap levels of this one physical (quantized) trap
                        for (int iLevel=0; iLevel<nLevels; ++iLevel) {
                            double trapHeightFraction = sruHeight.next();
                            ElectronTrap trap = new ElectronTrapCB1(sre, 
                                                                    trapHeightFraction,
                                                                    1.0/nLevels);
                            pixel.addTrap(trap);
                        } // for iLevels
                    } // for iTrap
                }
                else {
                    // Unquantized mode gives every pixel exactly one averaged trap per type, even
                    // a type whose rate is zero. The trap carries the rate, lifetime, well shape
                    // and level count itself instead of drawing random traps.
                    ElectronTrap trap = new ElectronTrapCB1Mean(trapsPerPixel, 
                                                                trapLifetime,
                                                                fullWell, 
                                                                power, 
                                                                notchDepth,
                                                                nLevels);
                    pixel.addTrap(trap);
                    
                }
            } // for iPixel
        } // for (int iType



        // Sums the value recorded on the first readout that goes into the histogram, the one at
        // step pix0. Each run adds its charge divided by nToDo, so after all runs this is the
        // mean.
        double readoutFromPix0 = 0;

        // All nToDo runs reuse the same pixels and traps. Each run calls releaseTrappedCharge on
        // every pixel and then refills it with sky, adding charge0 at pix0, so trap placement
        // stays fixed and only the decay draws can differ from run to run.
        for (int iToDo=0; iToDo<nToDo; ++iToDo) {

            if (iToDo % 10 == 0) {
                System.out.println("ClockCharge doTest:  iToDo="+iToDo+"/"+nToDo);
            }

            for (int i=0; i<nPixels; ++i) {
                pixels.get(i).releaseTrappedCharge();
                double charge;
                if (i == pix0) {
                    charge = charge0;
                }
                else {
                    charge = 0;
                }
                charge += sky;
                pixels.get(i).setCharge(charge);
            }
            
            // Each run builds a new register around the same pixel list.
            PixelRegister pr = new PixelRegister(pixels);

            // iPixelMax starts at the line length and drops by one after every clock. Over the
            // pix0 unrecorded clocks and the testTrailLength recorded clocks it falls from nPixels
            // to 0, and each clock receives the current value as its limit.
            int iPixelMax = nPixels;
            // The first pix0 clocks run as normal but their returned charge is discarded. The
            // readout at step pix0 is the first one recorded and is treated as the injected
            // pixel's charge.
            for (int i=0; i<pix0; ++i) {
                int decaySeed = trapDecayRandomSeed + iToDo;
                int tempSeed = -1;

                // With charge quantization on, each clock gets its own decay seed built from the
                // base seed, the run index and the clock index. The parallel direction adds
                // testCol*10000 and the serial direction adds testRow; for example base 13, run 0,
                // clock 5 and testCol 100 give 1000018.
                if (quantizeCharge) {
                    if (sp.equals("parallel")) {
                        tempSeed = decaySeed+i+testCol*10000;
                    }
                    else {
                        tempSeed = decaySeed+i+testRow;
                    }

                    pr.setDecaySeed(tempSeed);
                }

                pr.clock(iPixelMax, 1.0, quantizeCharge);
                iPixelMax--;
            }

            // For each recorded clock, the returned charge divided by nToDo goes into bin i-pix0.
            // After all runs every trail position therefore holds its mean charge over the runs.
            for (int i=pix0; i<nPixels; ++i) {
                int decaySeed = trapDecayRandomSeed + iToDo;
                int tempSeed = -1;

                if (quantizeCharge) {
                    if (sp.equals("parallel")) {
                        tempSeed = decaySeed+i+testCol*10000;
                    }
                    else {
                        tempSeed = decaySeed+i+testRow;
                    }
                    pr.setDecaySeed(tempSeed);
                }

                double clockedCharge = pr.clock(iPixelMax, 1.0, quantizeCharge);
                int iBin = i - pix0;
                
                double value = clockedCharge/nToDo;
                if (i == pix0) {
                    readoutFromPix0 += value;
                }
                hg.fill(iBin, value);

                iPixelMax--;
            }
        } // for iToDo


        // Every pixel started with sky added, and each bin holds a mean over runs, so subtracting
        // sky once from the bins and once from the pixel-0 sum removes it.
        hg.addConstant(-sky);
        readoutFromPix0 -= sky;

        double retval = 0.0;
        FitFunction ff = null;
        // A testTruth of zero or one character skips the comparison: ff stays null and the method
        // returns 0.
        if (testTruth.length() > 1) {
            String key = testTruth+"-"+sp;
            double[] params = ClockCharge.getTruth(key);
            // Only the first and third reference values are scaled, by pix0*charge0, while the
            // second and fourth are used as given. For pix0 100 and charge0 1620 the factor is
            // 162000. getTruth returned a copy, so the static table is not changed.
            params[0] *= pix0*charge0;
            params[2] *= pix0*charge0;
            ff = new FitFunctionDoubleExponential();
            ff.setName(key);
            ff.setParameters(params);


            // chi2 is computed before the skyValue shift below, so skyValue affects only the
            // written plot and table, never the returned score.
            retval = hg.getChi2(ff, 1.0);
        }


        if (writeFiles) {
            
            // This adds a further offset given by the caller; doTest passes 0.
            hg.addConstant(-skyValue);
            
            JFreeChart chart = Histogram.getChart(hg, ff, true);
            
            JFreeChartUtil.toPng(chart, testTag+"clockChargeDoTest-"+sp+".png");
            
            // The histogram table, including fit values when ff is not null, gets the pixel-0
            // readout mean attached as the QINPIX0 parameter. It is then written as a FITS table
            // next to the PNG plot, both under the same testTag prefix.
            RowListStarTable rlst = hg.getRlst(ff);

            DescribedValue describedValue1 = new DescribedValue(
                           new DefaultValueInfo( "QINPIX0", Double.class, 
                                                 "charge read out from pixel 0"), 
               new Double(readoutFromPix0));
            rlst.setParameter(describedValue1);
            
            ImageRepository.write (testTag+"clockChargeDoTest-"+sp+".fit", rlst, true);
        }
        return retval;
    }
 
                   

    
    /**
     * Convenience form that clocks the whole image, because a null range falls back to the image
     * bounds.
     */
    public void doClock2(String inFileName, String outFileName, boolean quantizeChargeIn) {
        doClock2(inFileName, outFileName, null, quantizeChargeIn);
    }

    public void doClock2(
                         String inFileName, 
                         String outFileName, 
                         Rectangle range,
                         boolean quantizeChargeIn) {

        // Stored in the field so that every clock inside doClock2(PixeledImage, Rectangle) uses
        // this setting.
        quantizeCharge = quantizeChargeIn;
        StopwatchCollection.start(" i/o");
        PixeledImage pi = ImageRepository.readPixeledImage(inFileName);

        // Sky is added before gain is applied, so the sky is scaled as well: a pixel of 100 with
        // sky 10 and gain 2 becomes 220.
        if (sky != 0) {
            pi.addScalar(sky);
        }

        if (gain != 1) {
            pi.multiplyScalar(gain);
        }
        
        StopwatchCollection.stop(" i/o");

        // A null range means the whole image, starting at the image's minimum column and row.
        if (range == null) {
            range = new Rectangle(pi.getColumnMin(), 
                                  pi.getRowMin(),
                                  pi.getColumnCount(),
                                  pi.getRowCount());
        }

        StopwatchCollection.start(" all doClock2");
        doClock2(pi, range);
        StopwatchCollection.stop(" all doClock2");

        StopwatchCollection.start(" i/o");
        // Writes the clocked image in the stored format. parseArgs sets it from outputFormat;
        // otherwise it stays at its DOUBLE initializer.
        ImageRepository.write (outFileName, pi, format, true);
        StopwatchCollection.stop(" i/o");
    }
        
    /**
     * setQuantizeTraps(false) also turns charge quantization off before clocking.
     */
    public void doClock2(PixeledImage pi, boolean quantizeTrapsIn) {
        setQuantizeTraps(quantizeTrapsIn);
        doClock2(pi, null);
    }

    public void doClock2(PixeledImage pi, Rectangle range) {
        // The image is changed in place. Everything below runs only when parallelCti was not given
        // on the command line; when it was given, the method returns without touching the image.
        if (range == null) {
            range = new Rectangle(pi.getColumnMin(), 
                                  pi.getRowMin(),
                                  pi.getColumnCount(),
                                  pi.getRowCount());
        }
        
        if (!userSpecifiedParallelCti) {
            // first parallel
            
            int nRow = pi.getRowCount();
            int nCol = pi.getColumnCount();
            
            // Parallel trap lists are indexed by offsets from the image's minimum row and column,
            // so the array covers the whole image even when the range is smaller. getParallelTraps
            // creates entries on first use, and pixels that never get a trap keep a null entry.
            ArrayList<ElectronTrap>[][]  parallelTraps = new ArrayList[nRow][nCol];
        
            SimRandomPoisson srpParallel = new SimRandomPoisson();
            SimRandomUniform sruParallelHeight = new SimRandomUniform();

            SimRandomExponential sre = null;

            if (parallelTrapsPerPixels != null) {
                
                for (int col=range.x; col<range.x+range.width; ++col) {
                    for (int iType=0; iType<parallelTrapsPerPixels.length; ++iType) {
                        double parallelTrapsPerPixel = parallelTrapsPerPixels[iType];
                        double parallelTrapLifetime = parallelTrapLifetimes[iType];
                        // A new decay generator, seeded with trapDecayRandomSeed plus the type
                        // index, is made for each column and type. Every column therefore restarts
                        // the same decay stream for a given type.
                        sre = new SimRandomExponential(trapDecayRandomSeed+iType, 1.0/parallelTrapLifetime, "", false);

                        // Seeds depend on column and type, so a column's trap placement does not
                        // change when the range covers other columns. For example column 5, seed
                        // 12 and type 1 give 6*10000+24 = 60024, and the height generator gets
                        // 60034.
                        int tempSeed = (col+1)*10000 + trapLocationRandomSeed*(iType+1);

                        srpParallel.setIseedIndex(tempSeed); 
                        sruParallelHeight.setIseedIndex(tempSeed+10); 

                        // Rows run from the image's first row up to range.y+range.height, so trap
                        // lists are also built for rows above range.y.
                        for (int row=pi.getRowMin(); row<range.y+range.height; ++row) {
                    
                            // This uses the same quantized scheme as the test: a Poisson count of
                            // traps, each with nLevels levels that have their own uniform heights.
                            // The pixel's list is fetched or created only when at least one trap
                            // is drawn.
                            if (quantizeTraps) {
                                int nTraps = srpParallel.next(parallelTrapsPerPixel);
                                
                                if (nTraps > 0) {
                                    ArrayList<ElectronTrap> traps = getParallelTraps(pi, parallelTraps, col, row);
                                    for (int iTrap=0; iTrap<nTraps; ++iTrap) {                        
                                        for (int iLevel=0; iLevel<nLevels; ++iLevel) {
                                            
                                            double trapHeightFraction = sruParallelHeight.next();
                                            ElectronTrap trap = new ElectronTrapCB1(sre, trapHeightFraction, 1.0/nLevels);
                                            traps.add(trap);
                                        } // for iLevels
                                    } // for iTrap
                                } // if (nTraps > 0)
                            }
                            else
                                
                                if (parallelTrapsPerPixel > 0) {
                                    // Averaged traps are added only for types with a positive
                                    // rate; this is the fact the iFirst count below relies on.
                                    ArrayList<ElectronTrap> traps = getParallelTraps(pi, parallelTraps, col, row);
                                    
                                    // The first column of the range creates one
                                    // ElectronTrapCB1Mean for each type and row. Later columns put
                                    // that same object into their own lists, so all columns of a
                                    // row share one averaged-trap instance per type. This works
                                    // only because columns run in order from range.x, which
                                    // completes the first column's lists before other columns read
                                    // them.
                                    if (col == range.x) {
                                        ElectronTrapCB1Mean trap = new ElectronTrapCB1Mean(parallelTrapsPerPixel, 
                                                                                           parallelTrapLifetime,
                                                                                           parallelFullWell, 
                                                                                           parallelPower, 
                                                                                           parallelNotchDepth,
                                                                                           nLevels);
                                        traps.add(trap);
                                    }
                                    else {
                                        // reuse the mean trap created for the first column of the range
                                        ArrayList<ElectronTrap> trapsFirstColumn = getParallelTraps(pi, parallelTraps, range.x, row);
                                        // The first column's list holds one trap per type with a
                                        // positive rate, in type order, so the index skips earlier
                                        // types that added no trap.
                                        int iFirst = 0;
                                        for (int j=0; j<iType; ++j) {
                                            if (parallelTrapsPerPixels[j] > 0) {
                                                ++iFirst;
                                            }
                                        }
                                        ElectronTrapCB1Mean trap = (ElectronTrapCB1Mean) trapsFirstColumn.get(iFirst);
                                        
                                        // Re-applies this type's lifetime and rate to the shared
                                        // object. These are the values it was built with, because
                                        // rates and lifetimes do not vary by column.
                                        trap.setLifetimeTrapsPerPixel(parallelTrapLifetime, parallelTrapsPerPixel);
                                        traps.add(trap);
                                    }    
                                }
                    
                        } // for (int row=pi.getRowMin(); 
                    } // for iType
                    
                    // Clamps the strip to clock to the rows shared by the image and the range.
                    // With image rows starting at 0 and a range at y 100 with height 200, the
                    // strip starts at row 100, is at most 200 rows high and is one column wide.
                    int rowMin = Math.max(pi.getRowMin(), range.y);
                    int rowMax = Math.min(pi.getRowMax(), range.y+range.height);
                    
                    Rectangle rangeOneColumn = new Rectangle(col, 
                                                             rowMin, 
                                                             1,
                                                             rowMax-rowMin);
                    
                    StopwatchCollection.start("clock charge");
                    // Parallel pass for this one column: parallel traps are passed and serial
                    // traps are null. It runs right after this column's traps are added, and the
                    // full-image trap array goes in with the one-column range.
                    pi.clockCharge(parallelTraps,
                                                1.0,
                                                parallelFullWell,
                                                parallelPower,
                                                parallelNotchDepth,
                                                (ArrayList<ElectronTrap>[]) null,
                                                1.0,
                                                serialFullWell,
                                                serialPower,
                                                serialNotchDepth, 
                                                verbosity,
                                                rangeOneColumn, 
                                                quantizeCharge,
                                                trapDecayRandomSeed);
                    
                    StopwatchCollection.stop("clock charge");
                    
                } // for (int col
            } // if
            
            // now serial
            
            ArrayList<ElectronTrap>[] serialTraps = new ArrayList[nCol];
            
            // Serial traps use one list per column, indexed from the image's first column and
            // created on first use.
            SimRandomPoisson srpSerial = new SimRandomPoisson();
            SimRandomUniform sruSerialHeight = new SimRandomUniform();

            if (serialTrapsPerPixels != null) {
                StopwatchCollection.start("define traps");
                for (int iType=0; iType<serialTrapsPerPixels.length; ++iType) {
                    // Serial seeds depend only on the location seed and the type, for example 12
                    // and 24 for two types with seed 12. The generators are seeded once per type
                    // and then stepped across the columns, so each column's traps depend on its
                    // place in that sequence.
                    int tempSeed = trapLocationRandomSeed*(iType+1);

                    srpSerial.setIseedIndex(tempSeed); 
                    sruSerialHeight.setIseedIndex(tempSeed+10); 

                    double serialTrapsPerPixel = serialTrapsPerPixels[iType];
                    double serialTrapLifetime = serialTrapLifetimes[iType];
                    // Unlike the parallel pass, this generator's seed has no type offset, and one
                    // generator is shared by every serial trap of the type across all columns.
                    sre = new SimRandomExponential(trapDecayRandomSeed, 1.0/serialTrapLifetime, "", false);
                    // Columns run from the image's first column to the end of the range, so
                    // columns left of range.x also get serial traps.
                    for (int col=pi.getColumnMin(); col<range.x+range.width; ++col) {
                        if (quantizeTraps) {
                            
                            int nTraps = srpSerial.next(serialTrapsPerPixel);

                            if (nTraps > 0) {
                                ArrayList<ElectronTrap> traps = getSerialTraps(pi, serialTraps, col);
                                
                                for (int iTrap=0; iTrap<nTraps; ++iTrap) {                        
                                    for (int iLevel=0; iLevel<nLevels; ++iLevel) {
                                        ElectronTrap trap = new ElectronTrapCB1(sre, sruSerialHeight.next(), 1.0/nLevels );
                                        traps.add(trap);
                                    } // for iLevels
                                } // for iTrap
                            } // if (nTraps > 0)
                        }
                        else if (serialTrapsPerPixel > 0) {
                            // In unquantized serial mode each column gets its own averaged trap
                            // per type; unlike the parallel case, these objects are not shared
                            // between columns.
                            ArrayList<ElectronTrap> traps = getSerialTraps(pi, serialTraps, col);
                            ElectronTrapCB1Mean trap = new ElectronTrapCB1Mean(serialTrapsPerPixel, 
                                                                               serialTrapLifetime,
                                                                               serialFullWell, 
                                                                               serialPower, 
                                                                               serialNotchDepth,
                                                                               nLevels);
                            traps.add(trap);
                        }
                    } // for (int col=pi.getColumnMin(); ...
                } // for iType
                
                StopwatchCollection.stop("define traps");
                StopwatchCollection.start("clock charge");
                // Serial pass over the whole range, with parallel traps null. It runs after every
                // column of the range has had its parallel pass.
                pi.clockCharge( (ArrayList[][]) null,
                                            1.0,
                                            parallelFullWell,
                                            parallelPower,
                                            parallelNotchDepth,
                                            serialTraps, 
                                            1.0,
                                            serialFullWell,
                                            serialPower,
                                            serialNotchDepth,
                                            verbosity,
                                            range,
                                            quantizeCharge,
                                            trapDecayRandomSeed);
                
                StopwatchCollection.stop("clock charge");
                
            } // if
        } // if (!userSpecifiedParallelCti)
    }

    /**
     * Returns the serial trap list for an absolute column, creating and storing an empty list on
     * first use. The index is relative to the image's minimum column, so with a minimum column of
     * 1, column 1 maps to slot 0.
     */
    private  ArrayList<ElectronTrap> getSerialTraps(PixeledImage pi, ArrayList<ElectronTrap> [] serialTraps, int col) {
        ArrayList<ElectronTrap> traps = serialTraps[col-pi.getColumnMin()];
        if (traps == null) {
            traps = new ArrayList<ElectronTrap>();
            serialTraps[col-pi.getColumnMin()] = traps;
        }
        return traps;
    }

    /**
     * Does the same for parallel traps, indexed by [row offset][column offset] from the image's
     * minimum row and column.
     */
    private ArrayList<ElectronTrap> getParallelTraps(PixeledImage pi, ArrayList<ElectronTrap>[][] parallelTraps, int col, int row) {
        int r = row-pi.getRowMin();
        int c = col - pi.getColumnMin();
        ArrayList<ElectronTrap> traps = parallelTraps[r][c];
        if (traps == null) {
            traps = new ArrayList<ElectronTrap>();
            parallelTraps[r][c] = traps;
        }
        return traps;
    }
        
    /**
     * Splits on commas and parses each token as a double, so "0.13,7.0" gives {0.13, 7.0}. A token
     * that is not a number throws NumberFormatException.
     */
    private static double[] parse(String in) {
        String[] tokens = in.split(",");
        double[] retval = new double[tokens.length];
        for (int i=0; i<tokens.length; ++i) {
            retval[i] = Double.parseDouble(tokens[i]);
        }
        return retval;
    }

    /**
     * Registers every option with its default, parses args and copies the results into fields. On
     * failure it prints each error message and the usage to standard error, then throws
     * JSAPException.
     */
    private  void parseArgs(String[] args) throws JSAPException {

 
        JSAP jsap = new JSAP();

        FlaggedOption testOpt = new FlaggedOption("test")
            .setStringParser(JSAP.BOOLEAN_PARSER)
            .setDefault("false")
            .setRequired(true) 
            .setLongFlag("doTest");
        jsap.registerParameter(testOpt);

        FlaggedOption testRowOpt = new FlaggedOption("testRow")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("100")
            .setRequired(false) 
            .setLongFlag("testRow");
        jsap.registerParameter(testRowOpt);

        FlaggedOption testColOpt = new FlaggedOption("testCol")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("100")
            .setRequired(false) 
            .setLongFlag("testCol");
        jsap.registerParameter(testColOpt);

        FlaggedOption testNToDoOpt = new FlaggedOption("testNToDo")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("200")
            .setRequired(false) 
            .setLongFlag("testNToDo");
        jsap.registerParameter(testNToDoOpt);

        FlaggedOption testTagOpt = new FlaggedOption("testTag")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault("default")
            .setRequired(false) 
            .setLongFlag("testTag");
        jsap.registerParameter(testTagOpt);

        FlaggedOption testTrailLengthOpt = new FlaggedOption("testTrailLength")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("45")
            .setRequired(true) 
            .setLongFlag("testTrailLength");
        jsap.registerParameter(testTrailLengthOpt);

        FlaggedOption testTruthOpt = new FlaggedOption("testTruth")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault("Post-Anneal-11sep")
            .setRequired(true) 
            .setLongFlag("testTruth");
        jsap.registerParameter(testTruthOpt);

        FlaggedOption parallelCtiOpt = new FlaggedOption("parallelCti")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("1e-6")
            .setRequired(false) 
            .setLongFlag("parallelCti");
        jsap.registerParameter(parallelCtiOpt);
        
        FlaggedOption serialCtiOpt = new FlaggedOption("serialCti")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("1e-6")
            .setRequired(false) 
            .setLongFlag("serialCti");
        jsap.registerParameter(serialCtiOpt);

        FlaggedOption serialCtiChargeNoughtOpt = new FlaggedOption("serialCtiChargeNought")
                           .setStringParser(JSAP.DOUBLE_PARSER)
                           .setDefault("1620.0") 
                           .setRequired(true) 
            .setLongFlag("serialCtiChargeNought");
        jsap.registerParameter(serialCtiChargeNoughtOpt);


        FlaggedOption parallelCtiChargeNoughtOpt = new FlaggedOption("parallelCtiChargeNought")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("1620.0") 
            .setRequired(true) 
            .setLongFlag("parallelCtiChargeNought");
        jsap.registerParameter(parallelCtiChargeNoughtOpt);



        String parallelTrapsPerPixelDefault = "0.13,7.0";
        FlaggedOption parallelTrapsPerPixelOpt = new FlaggedOption("parallelTrapsPerPixel")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault(parallelTrapsPerPixelDefault) 
            .setRequired(true) 
            .setLongFlag("parallelTrapsPerPixel");
        jsap.registerParameter(parallelTrapsPerPixelOpt);

        String parallelTrapLifetimeDefault = "10.0,0.5";
        FlaggedOption parallelTrapLifetimeOpt = new FlaggedOption("parallelTrapLifetime")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault(parallelTrapLifetimeDefault) 
            .setRequired(true) 
            .setLongFlag("parallelTrapLifetime");
        jsap.registerParameter(parallelTrapLifetimeOpt);

        FlaggedOption parallelFullWellOpt = new FlaggedOption("parallelFullWell")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("150000.0") 
            .setRequired(true) 
            .setLongFlag("parallelFullWell");
        jsap.registerParameter(parallelFullWellOpt);

        FlaggedOption parallelPowerOpt = new FlaggedOption("parallelPower")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("0.5") 
            .setRequired(true) 
            .setLongFlag("parallelPower");
        jsap.registerParameter(parallelPowerOpt);

        FlaggedOption parallelNotchDepthOpt = new FlaggedOption("parallelNotchDepth")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("0.0") 
            .setRequired(true) 
            .setLongFlag("parallelNotchDepth");
        jsap.registerParameter(parallelNotchDepthOpt);

        String serialTrapsPerPixelDefault = "0.7,0.3";
        FlaggedOption serialTrapsPerPixelOpt = new FlaggedOption("serialTrapsPerPixel")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault(serialTrapsPerPixelDefault) 
            .setRequired(true) 
            .setLongFlag("serialTrapsPerPixel");
        jsap.registerParameter(serialTrapsPerPixelOpt);

        String serialTrapLifetimeDefault = "15.0,1.0";
        FlaggedOption serialTrapLifetimeOpt = new FlaggedOption("serialTrapLifetime")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault(serialTrapLifetimeDefault) 
            .setRequired(true) 
            .setLongFlag("serialTrapLifetime");
        jsap.registerParameter(serialTrapLifetimeOpt);

        FlaggedOption serialFullWellOpt = new FlaggedOption("serialFullWell")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("150000.0") 
            .setRequired(true) 
            .setLongFlag("serialFullWell");
        jsap.registerParameter(serialFullWellOpt);

        FlaggedOption serialPowerOpt = new FlaggedOption("serialPower")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("0.5") 
            .setRequired(true) 
            .setLongFlag("serialPower");
        jsap.registerParameter(serialPowerOpt);

        FlaggedOption serialNotchDepthOpt = new FlaggedOption("serialNotchDepth")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("0.0") 
            .setRequired(true) 
            .setLongFlag("serialNotchDepth");
        jsap.registerParameter(serialNotchDepthOpt);

        // This greedy positional option collects all remaining arguments; main acts only when it
        // holds exactly two.
        UnflaggedOption fileNamesOpt = new UnflaggedOption("fileNames")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault("none")
            .setRequired(true) 
            .setGreedy(true);
        jsap.registerParameter(fileNamesOpt);

        FlaggedOption trapLocationRandomSeedOpt = new FlaggedOption("trapLocationRandomSeed")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("12")
            .setRequired(true) 
            .setLongFlag("trapLocationRandomSeed");
        jsap.registerParameter(trapLocationRandomSeedOpt);

        FlaggedOption trapDecayRandomSeedOpt = new FlaggedOption("trapDecayRandomSeed")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("13")
            .setRequired(true) 
            .setLongFlag("trapDecayRandomSeed");
        jsap.registerParameter(trapDecayRandomSeedOpt);

        FlaggedOption outputFormatOpt = new FlaggedOption("outputFormat")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault("float")
            .setRequired(true) 
            .setLongFlag("outputFormat");
        jsap.registerParameter(outputFormatOpt);

        FlaggedOption showStopwatchOpt = new FlaggedOption("showStopwatch")
            .setStringParser(JSAP.BOOLEAN_PARSER)
            .setDefault("false")
            .setRequired(true) 
            .setLongFlag("showStopwatch");
        jsap.registerParameter(showStopwatchOpt);

        FlaggedOption skyPerPixelOpt = new FlaggedOption("skyPerPixel")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("0.0")
            .setRequired(true) 
            .setLongFlag("skyPerPixel");
        jsap.registerParameter(skyPerPixelOpt);

        FlaggedOption gainOpt = new FlaggedOption("gain")
            .setStringParser(JSAP.DOUBLE_PARSER)
            .setDefault("1.0")
            .setRequired(true) 
            .setLongFlag("gain");
        jsap.registerParameter(gainOpt);

        FlaggedOption rangeOpt = new FlaggedOption("range")
            .setStringParser(JSAP.STRING_PARSER)
            .setDefault("default")
            .setRequired(true) 
            .setLongFlag("range");
        jsap.registerParameter(rangeOpt);

        FlaggedOption verbosityOpt = new FlaggedOption("verbosity")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("0")
            .setRequired(true) 
            .setLongFlag("verbosity");
        jsap.registerParameter(verbosityOpt);

        FlaggedOption quantizeChargeOpt = new FlaggedOption("quantizeCharge")
            .setStringParser(JSAP.BOOLEAN_PARSER)
            .setDefault("true")
            .setRequired(true) 
            .setLongFlag("quantizeCharge");
        jsap.registerParameter(quantizeChargeOpt);

        FlaggedOption quantizeTrapsOpt = new FlaggedOption("quantizeTraps")
            .setStringParser(JSAP.BOOLEAN_PARSER)
            .setDefault("true")
            .setRequired(true) 
            .setLongFlag("quantizeTraps");
        jsap.registerParameter(quantizeTrapsOpt);

        FlaggedOption nLevelsOpt = new FlaggedOption("nLevels")
            .setStringParser(JSAP.INTEGER_PARSER)
            .setDefault("1")
            .setRequired(true) 
            .setLongFlag("nLevels");
        jsap.registerParameter(nLevelsOpt);

        config = jsap.parse(args);
        if ( !config.success() ) {
            System.err.println();
            for (Iterator<?> iterator = config.getErrorMessageIterator(); 
                 iterator.hasNext();) {
                Object next = iterator.next();
                System.err.println( next );
            }
            System.err.println();
            System.err.print("Usage: java "+ClockCharge.class.getName());
            System.err.println(" " + jsap.getUsage());
            System.err.println();
            throw new JSAPException();
        }

        
        // Only the fact that parallelCti was given matters here: when it was, doClock2 performs no
        // clocking.
        userSpecifiedParallelCti   =  config.userSpecified("parallelCti")  ;
        trapLocationRandomSeed     =  config.getInt("trapLocationRandomSeed");
        trapDecayRandomSeed        =  config.getInt("trapDecayRandomSeed") ;
        // The comma lists are parsed independently, and their lengths are not checked against each
        // other.
        parallelTrapsPerPixels     =  parse(config.getString("parallelTrapsPerPixel"));
        parallelTrapLifetimes      =  parse(config.getString("parallelTrapLifetime"));
        serialTrapsPerPixels       =  parse(config.getString("serialTrapsPerPixel"));
        serialTrapLifetimes        =  parse(config.getString("serialTrapLifetime"));
        parallelFullWell           =  config.getDouble("parallelFullWell");
        parallelPower              =  config.getDouble("parallelPower");
        parallelNotchDepth         =  config.getDouble("parallelNotchDepth");
        // The option default of 1 replaces the field initializer of 100 whenever options are
        // parsed.
        nLevels                    =  config.getInt("nLevels");
        serialFullWell             =  config.getDouble("serialFullWell");
        serialPower                =  config.getDouble("serialPower");
        serialNotchDepth           =  config.getDouble("serialNotchDepth");

        // Appending "-" turns the default tag into "default-", the value doTestSerialParallel
        // replaces with an empty prefix.
        testTag                    =  config.getString("testTag")+"-";

        sky                        =  config.getDouble("skyPerPixel");
        gain                       =  config.getDouble("gain");

        testRow                    =  config.getInt("testRow");
        testCol                    =  config.getInt("testCol");
        testTrailLength            =  config.getInt("testTrailLength");
        trapLocationRandomSeed     =  config.getInt("trapLocationRandomSeed");
        trapDecayRandomSeed        =  config.getInt("trapDecayRandomSeed") ;
        // Both flags are read independently here, unlike setQuantizeTraps, so quantizeTraps false
        // with quantizeCharge true is possible after parsing.
        quantizeTraps              =  config.getBoolean("quantizeTraps");
        quantizeCharge             =  config.getBoolean("quantizeCharge");
        nToDo                      =  config.getInt("testNToDo");

        verbosity                  =  config.getInt("verbosity");
        
        // Only float, double and ushort are accepted, in any letter case. Any other value throws
        // IllegalArgumentException even though JSAP parsing itself succeeded.
        String outputFormat        =  config.getString("outputFormat");
        if (outputFormat.equalsIgnoreCase("float")) {
            format = FitsDataFormat.FLOAT;
        }
        else if (outputFormat.equalsIgnoreCase("double")) {
            format = FitsDataFormat.DOUBLE;
        }
        else if (outputFormat.equalsIgnoreCase("ushort")) {
            format = FitsDataFormat.USHORT; 
        }
        else { 
            throw new IllegalArgumentException("format must be one of float, double, ushort but format="+outputFormat );
        }

        parallelCtiChargeNought    =  config.getDouble ("parallelCtiChargeNought");
        serialCtiChargeNought      =  config.getDouble ("serialCtiChargeNought");
        testTruth                  =  config.getString ("testTruth");
    } // parseArgs



    public void setNLevels(int nLevels) {this.nLevels = nLevels; }
    public void setSky(double sky) {this.sky = sky; }
    public void setGain(double gain) {this.gain = gain; }
    public void setVerbosity(int verbosity) {this.verbosity = verbosity; }
    /**
     * Turning trap quantization off also turns charge quantization off. Turning it on leaves
     * quantizeCharge as it was.
     */
    public void setQuantizeTraps(boolean quantizeTraps) {
        this.quantizeTraps = quantizeTraps; 
        if (!quantizeTraps) {
            quantizeCharge = false;
        }
    }

    /**
     * Zeroes the rates in place; with the explicit constructor this array is the caller's own, so
     * the caller's array changes too. Afterwards doTestSerialParallel("parallel", ...) returns 0
     * at once. In doClock2, quantized mode draws Poisson counts with mean 0, and unquantized mode
     * adds no parallel traps.
     */
    public void setParallelTrapsPerPixelZero() {
        for (int i=0; i<parallelTrapsPerPixels.length; ++i) {
            parallelTrapsPerPixels[i] = 0;
        }
    }

    /**
     * Zeroes the serial rates in the same way, with the same effect on the caller's array and on
     * the serial test and pass.
     */
    public void setSerialTrapsPerPixelZero() {
        for (int i=0; i<serialTrapsPerPixels.length; ++i) {
            serialTrapsPerPixels[i] = 0;
        }
    }

    /**
     * Base seed for trap placement; the clocking code combines it with the type index and, for the
     * parallel direction, the column or testRow.
     */
    int trapLocationRandomSeed; 
    /**
     * Base seed for the trap decay generators; with charge quantization on, the per-clock decay
     * seeds also start from it.
     */
    int trapDecayRandomSeed; 
    /**
     * Set only by parseArgs; when true, doClock2(PixeledImage, Rectangle) does nothing.
     */
    boolean userSpecifiedParallelCti = false;
    /**
     * Mean traps per pixel for each parallel trap type, paired by index with
     * parallelTrapLifetimes.
     */
    double [] parallelTrapsPerPixels; 
    /**
     * Lifetimes per trap type; each becomes the rate 1/lifetime of a decay generator and is also
     * passed to averaged traps.
     */
    double  [] parallelTrapLifetimes; 
    double [] serialTrapsPerPixels; 
    double  [] serialTrapLifetimes; 
    double parallelFullWell;
    double parallelPower;
    double parallelNotchDepth;
    /**
     * Number of trap objects made for each physical trap in quantized mode, each weighted
     * 1/nLevels; it is also passed to averaged traps.
     */
    int nLevels = 100;
    double serialFullWell;
    double serialPower;
    double serialNotchDepth;

    /**
     * The test's injected pixel index and the seed offset for the other direction; both are 0
     * unless options are parsed.
     */
    int testRow,testCol;
    int testTrailLength = 45;
    /**
     * Charge injected at pix0 by doTestSerialParallel, one value for each direction.
     */
    double serialCtiChargeNought = 1620.0;
    double parallelCtiChargeNought = 1620.0;
    /**
     * Data-set prefix that doTestSerialParallel joins with "-serial" or "-parallel" to look up the
     * reference parameters.
     */
    String testTruth = "Post-Anneal-11sep";


    /**
       @param charge the charge in the pixel
       @param notchDepth the charge below which nothing is trapped
       @param fullWell the full well capacity
       @param power the exponent applied to the fraction
       @return ((charge-notchDepth)/(fullWell-notchDepth))^power, or 0 if charge or fullWell is below notchDepth
    */
    public static double chargeHeightFraction(double charge, double notchDepth, double fullWell, double power) {
        // The guards return 0 in two cases: a full well below the notch, and a charge below the
        // notch, which would give pow a negative base. For example charge 1000, notch 0, full well
        // 150000 and power 0.5 give sqrt(1000/150000), about 0.0816. The result is not capped, so
        // a charge above the full well gives a value above 1.
        if (fullWell < notchDepth) {
            return 0.0;
        }
        if (charge < notchDepth) {
            return 0.0;
        }
        double retval = Math.pow((charge-notchDepth)/(fullWell-notchDepth), power);
        return retval;
    }


    // if nonzero, this is added to each pixel before clocking
    double sky = 0.0; 

    // if not 1, each pixel of an input image is multiplied by this before clocking
    double gain = 1.0;

    /**
     * Chooses between Poisson-drawn traps with nLevels levels each and one averaged trap per type
     * per pixel.
     */
    boolean quantizeTraps = true;
    /**
     * When true, a decay seed is set for each clock in the test, and the flag is passed to every
     * clockCharge call.
     */
    boolean quantizeCharge = true;
    /**
     * Number of test runs that are averaged into each histogram bin.
     */
    int nToDo = 200;

    double defaultPower = 0.5;
    double defaultNotchDepth = 0.0;

    /**
     * Passed unchanged to every clockCharge call.
     */
    int verbosity = 0;

    /**
     * Pixel data type used for the output image; parseArgs maps outputFormat onto it.
     */
    private FitsDataFormat format = FitsDataFormat.DOUBLE;

}
