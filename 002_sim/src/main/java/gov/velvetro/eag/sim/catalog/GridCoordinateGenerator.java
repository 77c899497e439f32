/*
 * Enumerates the nodes of a square gridSize-by-gridSize sky grid centred on gridCenter, yielding
 * only nodes inside the detector's convex region. The constructor counts the inside nodes into
 * size. The iterator then walks the RA index fastest, then the Dec index, skipping outside nodes
 * until size nodes have been returned. The cursor fields live on the generator, so all iterators
 * share one position; copy starts fresh.
 */
package gov.velvetro.eag.sim.catalog;

import gov.velvetro.eag.util.htm.ConvexRegion;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class GridCoordinateGenerator implements CoordinateGenerator {

	SphericalCoordinate detectorMinRaDec;
	SphericalCoordinate detectorMaxRaDec;
	SphericalCoordinate gridCenter;
	int gridSize;
	double gridDeltaArcsec;
	double cosDec;
	ConvexRegion convexRegion;
	
	int size = 0;
	double ra0, dec0;
	int raIndex, decIndex, nDone;
	
	public GridCoordinateGenerator
	    (SphericalCoordinate detectorMinRaDec,
	    		SphericalCoordinate detectorMaxRaDec,
	    		SphericalCoordinate gridCenter, int gridSize,
	    		double gridDeltaArcsec) {
		
		
		if (gridSize <= 0) {
			throw new IllegalArgumentException("gridSize needs to be > 0 but gridSize="+gridSize);
		}
		if (gridDeltaArcsec <= 0d) {
			throw new IllegalArgumentException("gridDeltaArcsec needs to be > 0 but gridDeltaArcsec="+gridDeltaArcsec);
		}
		this.detectorMinRaDec = detectorMinRaDec;
		this.detectorMaxRaDec = detectorMaxRaDec;
		this.gridCenter = gridCenter;
		this.gridSize = gridSize;
		this.gridDeltaArcsec = gridDeltaArcsec;
		convexRegion = new ConvexRegion(detectorMinRaDec, detectorMaxRaDec);
		cosDec = Math.cos(Math.toRadians(gridCenter.getLatitude()));
		// RA steps are widened by 1/cosDec to keep equal on-sky spacing. For example, gridSize 3,
		// 3600 arcsec and centre (10,0) give cosDec 1, ra0 9 and dec0 -1, with nodes at RA 9, 10,
		// 11 and Dec -1, 0, 1.
		ra0 = gridCenter.getLongitude() - (gridDeltaArcsec / 3600d / cosDec) * (gridSize-1)/2d;
		dec0 = gridCenter.getLatitude() - (gridDeltaArcsec / 3600d) * (gridSize-1)/2d;
		for (int i=0; i<gridSize; i++) {
			for (int j=0; j<gridSize; j++) {
				if (get(i, j) != null) {
					size++;
				}
			}
		}
		raIndex = 0;
		decIndex = 0;
	}

	
	private SphericalCoordinate get
	    (int i, int j) {
		// Node (i,j) lies i RA steps and j Dec steps from the corner (ra0, dec0).
		double ra = ra0 + i * gridDeltaArcsec/3600d / cosDec;
		double dec = dec0 + j * gridDeltaArcsec/3600d;
		SphericalCoordinate sc = new SphericalCoordinate(ra, dec);
	

		if (convexRegion.contains(sc)) {
			return sc;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Returns the current node, or null when it is outside the region, then advances the cursor,
	 * wrapping raIndex to 0 and incrementing decIndex at the end of each row.
	 */
	private SphericalCoordinate getNext() {
		SphericalCoordinate retval = get(raIndex, decIndex);
		
		raIndex++;
		if (raIndex >= gridSize) {
			raIndex=0;
			decIndex++;
			if (decIndex > gridSize) {
				throw new NoSuchElementException();
			}
		}
		
		return retval;
	}
	
	public double steradians() {
		return SphericalCoordinate.steradians(detectorMinRaDec, detectorMaxRaDec);
	}
	
	public GridCoordinateGenerator copy() {
		GridCoordinateGenerator retval = new GridCoordinateGenerator(detectorMinRaDec, detectorMaxRaDec, gridCenter, gridSize, gridDeltaArcsec);
		return retval;
	}
	
	/**
	 * No randomness is involved, so the seed is fixed at 0.
	 */
	public int getISeed() {
		return 0;
	}
	
	public int size() {
		return size;
	}
	
	public Iterator<SphericalCoordinate> iterator() {
		return new GridCoordinateIterator();
	}

	private class GridCoordinateIterator implements Iterator<SphericalCoordinate> {

		public boolean hasNext() {
			return nDone < size;
		}

		public SphericalCoordinate next() {
			SphericalCoordinate retval;
			// Skips outside nodes; call only while hasNext is true.
			while ((retval=getNext()) == null) {
			}
			nDone++;
			return retval;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
