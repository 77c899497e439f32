/*
 * Builds a simulated detector image from a properties file and writes it to FITS. main loads an
 * optional properties file over the defaults, and the constructor copies every value into fields
 * through init. run then calls the set* steps in a fixed order: sky transform and RA/Dec bounds,
 * filter, PSF factory, catalog generators, detector objects, constant sky level, and finally the
 * PixeledImageFactory. Each step reads fields that earlier steps filled, so reordering leaves
 * later steps working on null or stale fields. The rendered image and the factory's object and
 * rendered tables all go into one file, baseFileName + ".fit".
 */
package gov.velvetro.eag.sim.pixel;

import gov.velvetro.eag.sim.catalog.AstroCatalogGenerator;
import gov.velvetro.eag.sim.catalog.AstroObject;
import gov.velvetro.eag.sim.catalog.AstroObjectGenerator;
import gov.velvetro.eag.sim.catalog.AstroObjectGeneratorGrid;
import gov.velvetro.eag.sim.catalog.AstronomicalFilter;
import gov.velvetro.eag.sim.catalog.Morphology;
import gov.velvetro.eag.sim.catalog.SED;
import gov.velvetro.eag.sim.catalog.WavelengthScale;
import gov.velvetro.eag.sim.catalog.Zucca;
import gov.velvetro.eag.sim.catalog.ZuccaBandpass;
import gov.velvetro.eag.sim.random.SimRandomNormal;
import gov.velvetro.eag.sim.random.SimRandomPoisson;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.FitsDataFormat;
import gov.velvetro.eag.sim.repository.image.FitsWriter;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.astronomy.Cosmo;
import gov.velvetro.eag.util.astronomy.CosmoLambdaFlat;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.wcs.Coordinate;
import gov.velvetro.eag.wcs.SphericalCoordinate;
import gov.velvetro.eag.wcs.Transform;
import gov.velvetro.eag.wcs.TransformLinear;
import gov.velvetro.eag.wcs.TransformTangentPlaneA7;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Fields are filled in two rounds: init sets the configuration values during construction, and the
 * set* steps called from run set the derived objects from filter onward.
 */
public class MakePixeledImage
{
    /**
     * Defaults merged with user overrides; init copies values out of it, so later edits to this
     * object change only what saveProperties writes, not the running fields.
     */
    Properties properties;
    String imageRepositoryDirectory;
    String baseFileName;
    String psfFileName;
    String psfDirectory;
    String gridLfBandpass;
    String filterName;
    int nRow;
    int nCol;
    int catalogSeedIndex;
    int noiseSeedIndex;
    double raBore;
    double decBore;
    double rowRef;
    double colRef;
    double detectorXPositionMeters;
    double detectorYPositionMeters;
    /**
     * Focal-plane size of one pixel side in meters; with the default 25e-6, pixel 250 from the
     * reference lies 6.25 mm away.
     */
    double metersPerPixel;
    double detectorRotationDegrees;
    double a7;
    double expTime;
    double countsPerSecondAt20th;
    /**
     * Arcseconds per pixel side, used as the tangent-plane scale (divided by 3600 for degrees),
     * for the sky area of a pixel and for object and PSF sizing.
     */
    double pixelSizeArcseconds;
    double skyMagPerArcsec2;
    double readNoiseElectrons;
    boolean doPoisson;
    String[] luminosityFunctionNames;
    String[] gridObjectShapes;
    String[] gridSEDNames;
    double[] gridCenterRas;
    double[] gridCenterDecs;
    double[] gridDeltaArcsecs;
    double[] gridAbsMags;
    double[] gridObjectSizeArcsecs;
    double[] gridObjectReferenceRedshifts;
    double[] minRedshifts;
    double[] maxRedshifts;
    int[] gridSizes;
    boolean[] gridDistancesAreRedshifts;
    /**
     * One cosmology instance is shared by magnitude, distance and catalog calculations so they all
     * agree.
     */
    Cosmo cosmo = new CosmoLambdaFlat(); // TODO generalize
    AstronomicalFilter filter;
    Transform pixelToSky; // (col,row) --> (radec)
    TransformLinear pixelToFocalPlane;
    /**
     * Together with detectorMaxRadec, the RA/Dec box around the four detector corners, handed to
     * every catalog generator.
     */
    SphericalCoordinate detectorMinRadec; // TODO change to AABB
    SphericalCoordinate detectorMaxRadec; // TODO change to AABB
    PSFFactory psfFactory;
    BackgroundLight backgroundLight;
    Collection<DetectorObject> detectorObjects;
    /**
     * Not read from properties; passed unchanged to the PixeledImageFactory.
     */
    double cosmicRayDensity = 0.0;
    AstroCatalogGenerator astroCatalogGenerator;
    PixeledImageFactory pixeledImageFactory;
    /**
     * One wavelength scale is shared by the filter, the grid SEDs and Zucca so that they are all
     * sampled on the same scale.
     */
    WavelengthScale wavelengthScale = new WavelengthScale();

    public static void main(String[] args)
        throws FileNotFoundException, IOException
    {
        Properties userProperties = new Properties();

        // With no argument only the defaults are used; the first argument names a properties file
        // whose values override them.
        if (args.length > 0)
        {
            String parametersFileName = args[0];
            FileInputStream in = new FileInputStream(parametersFileName);
            try
            {
                userProperties.load(in);
            }
            finally
            {
                // Closed in finally so the stream is released even when load fails on a malformed
                // file.
                in.close();
            }
        }

        MakePixeledImage mpi = new MakePixeledImage(userProperties);

        mpi.run();
    }

    public MakePixeledImage(final Properties userProperties)
    {
        this.properties = getDefaultProperties();

        // User values replace defaults key by key; a null argument keeps the defaults, and keys
        // unknown to init are stored but never read.
        if (userProperties != null)
            for (Object name : userProperties.keySet())
            {
                String key = (String)name;
                String value = userProperties.getProperty(key);
                properties.setProperty(key, value);
            }

        this.init();
    }

    private void init()
    {
        imageRepositoryDirectory = properties.getProperty("ImageRepositoryDirectory");
        nRow = StringUtil.getPropertyAsInt(properties, "nRow");
        nCol = StringUtil.getPropertyAsInt(properties, "nCol");
        expTime = StringUtil.getPropertyAsDouble(properties, "expTime");
        countsPerSecondAt20th = StringUtil.getPropertyAsDouble(properties, "countsPerSecondAt20th");
        pixelSizeArcseconds = StringUtil.getPropertyAsDouble(properties, "pixelSizeArcseconds");
        skyMagPerArcsec2 = StringUtil.getPropertyAsDouble(properties, "skyMagPerArcsec2");
        readNoiseElectrons = StringUtil.getPropertyAsDouble(properties, "readNoiseElectrons");
        doPoisson = StringUtil.getPropertyAsBoolean(properties, "doPoisson");
        // The array properties are read independently but indexed together by luminosity-function
        // position in setAstroCatalogGenerator, so each must have at least as many entries as
        // luminosityFunctionNames.
        luminosityFunctionNames = StringUtil.getPropertyAsStringArray(properties, "luminosityFunctionNames");
        // Shapes are split on commas so each shape keeps its internal spaces; the default "profile
        // gauss 0.0 0.0 15" becomes a single shape.
        gridObjectShapes = StringUtil.tokenize(StringUtil.getPropertyAsString(properties, "gridObjectShapes"), ",");
        gridCenterRas = StringUtil.getPropertyAsDoubleArray(properties, "gridCenterRas");
        gridCenterDecs = StringUtil.getPropertyAsDoubleArray(properties, "gridCenterDecs");
        gridDeltaArcsecs = StringUtil.getPropertyAsDoubleArray(properties, "gridDeltaArcsecs");
        gridAbsMags = StringUtil.getPropertyAsDoubleArray(properties, "gridAbsMags");
        gridObjectSizeArcsecs = StringUtil.getPropertyAsDoubleArray(properties, "gridObjectSizeArcsecs");
        gridObjectReferenceRedshifts = StringUtil.getPropertyAsDoubleArray(properties, "gridObjectReferenceRedshifts");
        gridSizes = StringUtil.getPropertyAsIntArray(properties, "gridSizes");
        gridDistancesAreRedshifts = StringUtil.getPropertyAsBooleanArray(properties, "gridDistancesAreRedshifts");
        gridSEDNames = StringUtil.getPropertyAsStringArray(properties, "gridSEDNames");
        gridLfBandpass = StringUtil.getPropertyAsString(properties, "gridLfBandpass");
        filterName = StringUtil.getPropertyAsString(properties, "filterName");
        raBore = StringUtil.getPropertyAsDouble(properties, "raBore");
        decBore = StringUtil.getPropertyAsDouble(properties, "decBore");
        rowRef = StringUtil.getPropertyAsDouble(properties, "rowRef");
        colRef = StringUtil.getPropertyAsDouble(properties, "colRef");
        detectorXPositionMeters = StringUtil.getPropertyAsDouble(properties, "detectorXPositionMeters");
        detectorYPositionMeters = StringUtil.getPropertyAsDouble(properties, "detectorYPositionMeters");
        metersPerPixel = StringUtil.getPropertyAsDouble(properties, "metersPerPixel");
        detectorRotationDegrees = StringUtil.getPropertyAsDouble(properties, "detectorRotationDegrees");
        a7 = StringUtil.getPropertyAsDouble(properties, "a7");
        catalogSeedIndex = StringUtil.getPropertyAsInt(properties, "catalogSeedIndex");
        noiseSeedIndex = StringUtil.getPropertyAsInt(properties, "noiseSeedIndex");
        baseFileName = StringUtil.getPropertyAsString(properties, "baseFileName");
        psfFileName = StringUtil.getPropertyAsString(properties, "psfFileName");
        psfDirectory = StringUtil.getPropertyAsString(properties, "psfDirectory");
        minRedshifts = StringUtil.getPropertyAsDoubleArray(properties, "minRedshifts");
        maxRedshifts = StringUtil.getPropertyAsDoubleArray(properties, "maxRedshifts");
    }

    /**
     * Defaults give a 500x500 detector with its reference pixel at (250,250), pointed at RA 20,
     * Dec 30. They also define one ObjectGrid generator centred on that pointing. psfFileName is
     * the literal string "null", which selects the null PSF factory; any other name is read from
     * psfDirectory, by default ".".
     */
    public static Properties getDefaultProperties()
    {
        Properties retval = new Properties();

        retval.setProperty("ImageRepositoryDirectory", ".");
        retval.setProperty("nRow", "500");
        retval.setProperty("nCol", "500");
        retval.setProperty("expTime", "100");
        retval.setProperty("countsPerSecondAt20th", "1000");
        retval.setProperty("arcsecPerPixel", "0.1");
        retval.setProperty("skyMagPerArcsec2", "25.0");
        retval.setProperty("readNoiseElectrons", "0.0");
        retval.setProperty("doPoisson", "true");
        retval.setProperty("luminosityFunctionNames", "ObjectGrid");
        retval.setProperty("gridCenterRas", "20.0");
        retval.setProperty("gridCenterDecs", "30.0");
        retval.setProperty("gridSizes", "3");
        retval.setProperty("gridDeltaArcsecs", "30");
        retval.setProperty("gridAbsMags", "19");
        retval.setProperty("gridObjectShapes", "profile gauss 0.0 0.0 15");
        retval.setProperty("gridObjectSizeArcsecs", "0.5");
        retval.setProperty("gridObjectReferenceRedshifts", "10");
        retval.setProperty("gridDistancesAreRedshifts", "false");
        retval.setProperty("gridSEDNames", "CWW_E_ext");
        retval.setProperty("pixelSizeArcseconds", "0.25");
        retval.setProperty("raBore", "20.0");
        retval.setProperty("decBore", "30.0");
        retval.setProperty("rowRef", "250");
        retval.setProperty("colRef", "250");
        retval.setProperty("detectorXPositionMeters", "0.0");
        retval.setProperty("detectorYPositionMeters", "0.0");
        retval.setProperty("metersPerPixel", "25e-6");
        retval.setProperty("detectorRotationDegrees", "0.0");
        retval.setProperty("a7", "0.0");
        retval.setProperty("catalogSeedIndex", "3");
        retval.setProperty("noiseSeedIndex", "4");
        retval.setProperty("baseFileName", "defaultMakePixeledImage");
        retval.setProperty("filterName", "pegase-r");
        retval.setProperty("gridLfBandpass", "pegase-r");
        retval.setProperty("psfFileName", "null");
        retval.setProperty("psfDirectory", ".");
        retval.setProperty("minRedshifts", "10.0");
        retval.setProperty("maxRedshifts", "10.0");

        return retval;
    }

    public void run()
    {
        // setLocationOnSky must come first because the PSF factory needs pixelToFocalPlane and the
        // generators need the RA/Dec box; filter and generators must exist before
        // setDetectorObjects, and objects and sky before the factory.
        this.setLocationOnSky();
        this.setFilter();
        this.setPsfFactory();
        this.setAstroCatalogGenerator();
        this.setDetectorObjects();
        this.setSky();
        this.setPixeledImageFactory();

        // Plans and renders all detector objects, background and noise into one image.
        PixeledImage pi = pixeledImageFactory.planAndProduce();

        // Rendered image and tables to FITS
        ImageRepository ir = new ImageRepository(imageRepositoryDirectory);
        try
        {
            // Output path is baseFileName plus ".fit" inside the repository directory, e.g.
            // ./defaultMakePixeledImage.fit with defaults.
            FitsWriter fitsWriterTemp = new FitsWriter(ir.getFullFileName(baseFileName + ".fit"));
            try
            {
                fitsWriterTemp.put(pi, FitsDataFormat.FLOAT);
                fitsWriterTemp.put(pixeledImageFactory.getDetectorObjectTables());
                fitsWriterTemp.put(pixeledImageFactory.getRenderedTables());
            }
            finally
            {
                // Closed in finally so the file is released even if one of the puts fails.
                fitsWriterTemp.close();
            }
        }
        catch (IOException e)
        {
            // Wrapped in an Error so run declares no checked exceptions; a write failure still
            // ends the run.
            throw new Error(e);
        }
    }

    private void setFilter()
    {
        filter = new AstronomicalFilter(filterName, wavelengthScale);
    }

    /**
     * Turns every object of every generator into a DetectorObject at its pixel position with total
     * counts for the exposure, using filter, cosmo and pixelToSky set by earlier steps.
     */
    private void setDetectorObjects()
    {
        detectorObjects = new ArrayList<DetectorObject>();

        for (AstroObjectGenerator aog : astroCatalogGenerator.getAstroObjectGenerators())
            for (AstroObject ao : aog)
            {
                // The inverse sky-to-pixel transform returns x as column and y as row.
                Coordinate rc = pixelToSky.inverse(ao.getLocation());
                double row = rc.getY();
                double col = rc.getX();
                double apparentMagnitude = ao.getApparentMagnitude(filter, cosmo);
                // Magnitude 20 gives exactly countsPerSecondAt20th; with the default 1000,
                // magnitude 22.5 gives 1000 * 10^(0.4 * -2.5) = 100 counts per second.
                double countsPerSecond = countsPerSecondAt20th * Math.pow(10.0, 0.4 * (20.0 - apparentMagnitude));
                Morphology shape = ao.getShape();
                double counts = countsPerSecond * expTime;
                double newDistance;
                // The shape chooses whether it is placed by redshift or by distance in parsecs,
                // and move rescales it before makeDosb uses it.
                if (shape.getDistanceIsRedshift())
                    newDistance = ao.getRedshift();
                else
                    newDistance = ao.getDistancePc();
                shape.move(newDistance, cosmo);
                DetectorObject dosb = shape.makeDosb(row, col, counts, pixelSizeArcseconds);
                detectorObjects.add(dosb);
            }
    }

    private void setSky()
    {
        // With defaults: 1000 * 10^(0.4 * (20 - 25)) = 10 counts/s per arcsec², times 0.25² =
        // 0.0625 arcsec² per pixel, times 100 s gives sky = 62.5 counts per pixel.
        double arcsec2PerPixel = Math.pow(this.pixelSizeArcseconds, 2.0);
        double skyCountsPerSecond = this.countsPerSecondAt20th *
                Math.pow(10.0, 0.4*(20.0 - this.skyMagPerArcsec2));
        double sky = skyCountsPerSecond *
                arcsec2PerPixel *
                this.expTime;
        backgroundLight = new BackgroundLightConstant(sky);
        System.out.println("MakePixeledImage.setSky:  sky="+sky);
    }

    // Create the pixeled image factory
    private void setPixeledImageFactory()
    {
        // Poisson and normal generators share noiseSeedIndex while the uniform one uses
        // catalogSeedIndex, so changing the noise seed leaves the uniform stream alone.
        PixelDetector pd = new PixelDetector(nRow, nCol);
        SimRandomPoisson simRandomPoisson =
                new SimRandomPoisson(noiseSeedIndex);
        SimRandomUniform simRandomUniform =
                new SimRandomUniform(catalogSeedIndex);
        SimRandomNormal simRandomNormal =
                new SimRandomNormal(noiseSeedIndex);

        pixeledImageFactory = new PixeledImageFactory(pd,
                                              backgroundLight,
                                              psfFactory,
                                              detectorObjects,
                                              cosmicRayDensity,
                                              simRandomPoisson,
                                              simRandomUniform,
                                              simRandomNormal);
        pixeledImageFactory.setDoPoisson(doPoisson);
    }

    /**
     * Builds pixel-to-focal-plane and pixel-to-sky transforms and the RA/Dec box of the detector;
     * both transforms use the same rotation angle.
     */
    private void setLocationOnSky()
    {
        // TODO improve and move to Cosmology
        // Create a pixel-->focal plane mapping.
        pixelToFocalPlane = new TransformLinear(colRef,
                                                 rowRef,
                                                 detectorXPositionMeters,
                                                 detectorYPositionMeters,
                                                 metersPerPixel,
                                                 detectorRotationDegrees);
        // The focal-plane origin is taken as the boresight; inverting it gives the pixel where the
        // boresight falls, which becomes the tangent-plane reference.
        Coordinate boreSite = new Coordinate(0.0, 0.0);
        pixelToFocalPlane.inverseInPlace(boreSite);
        double colRefBore = boreSite.getX();
        double rowRefBore = boreSite.getY();

        // Scale is degrees per pixel: the default 0.25 arcsec gives 0.25 / 3600, about 6.94e-5.
        pixelToSky =
            new TransformTangentPlaneA7(colRefBore,
                                        rowRefBore,
                                        this.raBore,
                                        this.decBore,
                                        this.pixelSizeArcseconds / 3600.0,
                                        this.detectorRotationDegrees,
                                        this.a7);
        // Find region.
        double detectorMinRa = 360.0;
        // Starting values lie at the far ends of each range so the first corner replaces all four.
        double detectorMaxRa = 0.0;
        double detectorMinDec = 90.0;
        double detectorMaxDec = -90;

        // Test with corners.
        Coordinate[] corners = {new Coordinate(0.0,   0.0),
                                new Coordinate(0.0,   nRow),
                                new Coordinate(nCol,  nRow),
                                new Coordinate(nCol,  0.0)};
        // Only the four corners, given as (column, row), are tested, so the box bounds the corners
        // rather than every edge point.
        for (Coordinate corner : corners)
        {
            SphericalCoordinate sc = pixelToSky.forward(corner);
            // Turning the sky by 180 - raBore puts the pointing at longitude 180, away from the
            // 0/360 seam, so min and max are not split across the wrap; the box is turned back by
            // raBore - 180 afterwards.
            sc.rotateZ(180.0 - raBore);
            double ra = sc.getLongitude();
            double dec = sc.getLatitude();
            detectorMinRa = Math.min(ra, detectorMinRa);
            detectorMaxRa = Math.max(ra, detectorMaxRa);
            detectorMinDec = Math.min(dec, detectorMinDec);
            detectorMaxDec = Math.max(dec, detectorMaxDec);
        }
        detectorMinRadec = new SphericalCoordinate(detectorMinRa, detectorMinDec);
        detectorMaxRadec = new SphericalCoordinate(detectorMaxRa, detectorMaxDec);
        detectorMinRadec.rotateZ(raBore - 180.0);
        detectorMaxRadec.rotateZ(raBore - 180.0);
    }

    private void setPsfFactory()
    {
        // The name "null" is matched ignoring case; any other name is loaded from psfDirectory and
        // needs pixelToFocalPlane, so setLocationOnSky must run first.
        if (psfFileName.equalsIgnoreCase("null"))
            psfFactory = new PSFFactoryNull();
        else
            psfFactory =  new PSFFactoryPixeledImage(psfDirectory,
                    psfFileName,
                    pixelToFocalPlane,
                    pixelSizeArcseconds);
    }

    /**
     * Builds one generator per entry of luminosityFunctionNames, using the same index into every
     * per-generator array.
     */
    private void setAstroCatalogGenerator()
    {
        astroCatalogGenerator = new AstroCatalogGenerator();
        int nlf = luminosityFunctionNames.length;
        for (int ilf = 0; ilf < nlf; ilf++)
        {
            String lfName = luminosityFunctionNames[ilf];
            // Redshift limits are taken for every entry, so minRedshifts and maxRedshifts must
            // match the list length even for grids.
            double zMin = minRedshifts[ilf];
            double zMax = maxRedshifts[ilf];

            if (lfName.equalsIgnoreCase("Zucca"))
            {
                // Zucca always uses the V bandpass, and its seed index is catalogSeedIndex + 10,
                // e.g. 13 with defaults.
                Zucca zucca = new Zucca(ZuccaBandpass.V,
                        this.detectorMinRadec,
                        this.detectorMaxRadec,
                        this.catalogSeedIndex + 10,
                        cosmo,
                        zMin,
                        zMax,
                        wavelengthScale);
                astroCatalogGenerator.add(zucca);
            }
            else if (lfName.equalsIgnoreCase("ObjectGrid"))
            {
                // Grid arrays are indexed by the entry's position in the full list, so with mixed
                // lists they need filler entries at Zucca positions; gridLfBandpass is a single
                // value shared by all grids.
                SphericalCoordinate gridCenter = new SphericalCoordinate(
                    gridCenterRas[ilf],
                    gridCenterDecs[ilf]);
                SED sed = new SED(wavelengthScale, gridSEDNames[ilf]);
                AstroObjectGenerator aog = new AstroObjectGeneratorGrid(detectorMinRadec,
                    detectorMaxRadec,
                    gridCenter,
                    gridSizes[ilf],
                    gridDeltaArcsecs[ilf],
                    gridAbsMags[ilf],
                    gridLfBandpass,
                    gridObjectShapes[ilf],
                    gridObjectSizeArcsecs[ilf],
                    gridObjectReferenceRedshifts[ilf],
                    cosmo,
                    zMin,
                    zMax,
                    sed,
                    gridDistancesAreRedshifts[ilf]);
                astroCatalogGenerator.add(aog);
            }
            else
                throw new IllegalArgumentException("can not make generator for luminosityFunctionName=" + lfName);
        }
    }

    /**
     * Writes the merged defaults and overrides, so the file can be passed back to main to repeat a
     * run; a null comment means only the timestamp header is written.
     */
    public void saveProperties(final String fileName)
        throws IOException
    {
        OutputStream writer = new FileOutputStream(fileName);
        String comments = null;
        try
        {
            properties.store(writer, comments);
        }
        finally
        {
            writer.close();
        }
    }
}
