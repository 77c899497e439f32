package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.InputStreamIOException;
import gov.velvetro.eag.util.misc.RowSequenceIOException;
import gov.velvetro.eag.util.yanny.Table;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.RowSequence;

/** reads a catalog of shapelets and returns randomly chosen, rotated copies of them.
 * 
 *
 */
public class MorphologyGeneratorFromCatalog implements MorphologyGenerator {

	/**
	 * Filled once in init. next hands out copies, never these entries themselves.
	 */
	private ArrayList<Morphology> catalog = new ArrayList<Morphology>();
	
	private final int seed;
	
	private int nMaxIndex,  // each row of the catalog table has these values.
	    cc0Index, // The first is the
	    betaIndex,// shapelet dimension, the second is the starting index for
	    zIndex;   // the coefficients, the third is scale, the fourth is redshift.
	    	   // -1 if no redshift in input data.  Use 0.6 if that's the case
	    
	double arcsecPerBeta = 1d;  // dimensionless scale/'beta' parameter is converted to arcsec using this
	
	private SimRandomUniform sru;

	
	/** 
	 * @param fileName either a fit table or "ioException"
	 */
	public MorphologyGeneratorFromCatalog(String fileName, int seed) {
		sru = new SimRandomUniform();
		this.seed = seed;
		try {
			init(fileName);
		} catch (IOException ioException) {
			// The IOException is rethrown as an Error so the constructor declares no checked
			// exception.
			throw new Error(ioException);
		}
	}
	
	private void init(String fileName) throws IOException {
		RowSequence rs;
		RowListStarTable rlst = null;
		// A name starting with ioException skips file reading and uses RowSequenceIOException. The
		// column indices then stay 0.
		if (fileName.startsWith("ioException")) {
			new InputStreamIOException();
			rs = new RowSequenceIOException();
		} else {
		
			// fileName is a fit/Table file of Shapelet data
			InputStream inputStream;
			// Tries the file system first, then a classpath resource with the same name.
			try {
				inputStream = new FileInputStream(fileName);
			} catch (FileNotFoundException fileNotFoundException) {
				inputStream = SED.class.getResourceAsStream(fileName);
			}
			if (inputStream == null) {
				throw new IllegalArgumentException("can not open fileName="+fileName);
			}
			try {
				rlst = ImageRepository.readRlst(inputStream, 0);
			} finally {
				inputStream.close();
			}
			rs = rlst.getRowSequence();
			// The column layout is chosen by file-name prefix. Any other name is rejected even
			// after the file has opened.
			if (fileName.startsWith("data/shapelets/shapecat")) {
				nMaxIndex = Table.getIndexByName(rlst, "nMax");
				cc0Index = Table.getIndexByName(rlst, "CC0");
				betaIndex = Table.getIndexByName(rlst, "Beta");
				zIndex = -1;
				// shapecat has no redshift column, so 0.6 is used. A Beta of 5 becomes 0.5 arcsec.
				arcsecPerBeta = 0.1;
			} else if (fileName.startsWith("testCat")) {
				nMaxIndex = Table.getIndexByName(rlst, "nMax");
				cc0Index = Table.getIndexByName(rlst, "CC0");
				betaIndex = Table.getIndexByName(rlst, "Beta");
				zIndex = Table.getIndexByName(rlst, "redshift");
				arcsecPerBeta = 1d;
			} else {
				throw new IllegalArgumentException("what is the format of "+fileName);
			}
		
		}
		
		while (rs.next()) {
			Object[] row = rs.getRow();
			// the nMax cell of each row is the dimension of the shapelet
			int nMax = ((Number) row[nMaxIndex]).intValue();
			// The coefficients sit in consecutive columns starting at CC0. Their count comes from
			// nMax.
			int length = BasisFunction.lengthFromDimension(nMax);
			double[] ev = new double[length];
			for (int i=0; i<length; i++) {
				ev[i] = ((Number) row[i+cc0Index]).doubleValue();
			}
			double scale = arcsecPerBeta * ((Number) row[betaIndex]).doubleValue();
			double redshift;
			if (zIndex == -1) {
				redshift = 0.6;
			} else {
				redshift = ((Number) row[zIndex]).doubleValue();
			}
			Morphology morphology = new MorphologyShapelet(ev, scale, redshift);
			catalog.add(morphology);
		}
	}

	public MorphologyGenerator copy() {
		throw new UnsupportedOperationException();
	}

	public int getISeed() {
		return seed;
	}

	public Morphology next(boolean highRedshift) {
		throw new UnsupportedOperationException();
	}

	/**
	 * picks a catalog entry with a random generator seeded from the position and the seed,
	 * and returns a copy of it rotated by a random angle.
	 */
	public Morphology next(SphericalCoordinate sc, double redshift, double absoluteMagnitude) {
		// Seeding from the position means the same coordinate and seed always give the same entry
		// and angle.
		sru.setIseedIndex(sc.getSeed(seed));  // use position to get morphology
		// An empty catalog makes the get below fail.
		int index = (int) sru.next(0d, catalog.size());
		// Copied so that the rotation does not alter the catalog entry.
		Morphology retval = catalog.get(index).copy();
		double phi = sru.next(0d, 360d);  // random rotation angle in degrees
		retval.rotate(phi);
		return retval;
	}

}
