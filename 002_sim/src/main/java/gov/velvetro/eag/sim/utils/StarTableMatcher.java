package gov.velvetro.eag.sim.utils;

import cern.colt.list.DoubleArrayList;
import cern.jet.stat.Descriptive;

import gov.velvetro.eag.util.yanny.Table;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Iterator;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.RowListStarTable;
import uk.ac.starlink.table.RowSequence;
import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.join.HEALPixMatchEngine;
import uk.ac.starlink.table.join.LinkSet;
import uk.ac.starlink.table.join.MatchEngine;
import uk.ac.starlink.table.join.RowLink;
import uk.ac.starlink.table.join.RowMatcher;

/**
 * Positional cross-match of two tables. t0 is built once in radians; table1 is rebuilt for each
 * match so an offset can be applied to it.
 */
public class StarTableMatcher {

	StarTable table0;
	StarTable table1;
	StarTable t0;
	private String ra0Name;
	private String dec0Name;
	private String ra1Name;
	private String dec1Name;

	/**
	 * A negative value marks that calculateOffset has not run yet.
	 */
	double xVariance = -1.0;
	double yVariance = -1.0;

	private DoubleArrayList deltaRaDal;

	private DoubleArrayList deltaDecDal;

	/**
	 * Both columns hold radians, whatever the descriptions say.
	 */
	private static ColumnInfo[] ci = {
		new ColumnInfo("ra",Double.class,"ra"),
		new ColumnInfo("dec",Double.class,"dec")};

	/**
	 * 
	 * @param table0 The table representing the source of astrometric data
	 * @param ra0Name The name of the RA column in table0
	 * @param dec0Name The name of the DEC column in table0
	 * @param table1 The table representing the astrometric counterparts
	 * @param ra1Name The name of the RA column in table1
	 * @param dec1Name The name of the DEC column in table1
	 */
	public StarTableMatcher(StarTable table0, String ra0Name, String dec0Name, 
			StarTable table1, String ra1Name, String dec1Name) {
		this.ra0Name = ra0Name;
		this.dec0Name = dec0Name;
		this.ra1Name = ra1Name;
		this.dec1Name = dec1Name;

		this.table0 = table0;
		this.table1 = table1;
		t0 = makeStarTable(table0,ra0Name,dec0Name,0.0,0.0);
	}

	/**
	 * Creates a StarTable of RA and DEC in radians from the given table, with all objects moved by the deltas in RA and DEC
	 * @param table
	 * @param raName
	 * @param decName
	 * @param deltaRa offset in RA in arcsec
	 * @param deltaDec offset in DEC in arcsec
	 * @return
	 */
	private StarTable makeStarTable(StarTable table, String raName, String decName, double deltaRa, double deltaDec) {
		// Offsets are converted from arcsec to degrees, and the RA offset is divided by cos(dec)
		// to make it a true angle on the sky: 3.6" at dec 60 deg moves RA by 0.001/0.5 = 0.002
		// deg. Dec is shifted first, so the cosine uses the shifted dec. Both columns must hold
		// Double.
		int raIndex = Table.getIndexByName(table,raName);
		int decIndex = Table.getIndexByName(table,decName);
		RowListStarTable retval = new RowListStarTable(ci);
		// deltas are in arc sec
		try {
			RowSequence rs = table.getRowSequence();
			try {
				while(rs.next()) {
					Object[] row = rs.getRow();
					Double dec = (Double)row[decIndex]+(deltaDec/3600.0);
					double cosDec = Math.cos(Math.toRadians(dec));
					Double ra = (Double)row[raIndex]+((deltaRa/3600.0)/cosDec);
					SphericalCoordinate sc = new SphericalCoordinate(ra,dec);
					retval.addRow(new Object[] {Math.toRadians(sc.getLongitude()),Math.toRadians(sc.getLatitude())});
				}
			} finally {
				rs.close();
			}
		} catch (IOException e) {
			throw new Error(e);
		}
		return retval;
	}

	public LinkSet match(double separation, boolean isBest) {
		return match(separation, new Point2D.Double(), isBest);
	}

	public LinkSet match(double separation, Point2D.Double offset, boolean isBest) {
		StarTable t1 = makeStarTable(table1,ra1Name,dec1Name,offset.x,offset.y);
		// The separation is converted from arcsec to radians; 1" is about 4.85e-6 rad.
		MatchEngine matchEngine = new HEALPixMatchEngine(Math.toRadians(separation/3600.0),false);
		RowMatcher matcher = new RowMatcher(matchEngine,new StarTable[] {t0,t1});
		try {
			LinkSet retval = matcher.findPairMatches(isBest);
			return retval;
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	/**
	 * Calculates the median offset between the matched objects.
	 * 
	 * @param match
	 * @return median offset in RA and DEC in arcsec
	 */
	public Point2D.Double calculateOffset(LinkSet match) {
		// table1 is rebuilt with no offset, so the deltas are raw table0-minus-table1 differences.
		// Passing the result back to match as its offset moves table1 onto table0.
		StarTable t1 = makeStarTable(table1,ra1Name,dec1Name,0.0,0.0);
		deltaRaDal = new DoubleArrayList();
		deltaDecDal = new DoubleArrayList();
		Iterator<?> it = match.iterator();
		while(it.hasNext()) {
			RowLink rowLink = (RowLink)it.next();
			long i0 = rowLink.getRef(0).getRowIndex();
			long i1 = rowLink.getRef(1).getRowIndex();
			try {
				Object[] row0 = t0.getRow(i0);
				double ra0 = ((Number)row0[0]).doubleValue();
				double dec0 = ((Number)row0[1]).doubleValue();
				Object[] row1 = t1.getRow(i1);
				double ra1 = ((Number)row1[0]).doubleValue();
				double dec1 = ((Number)row1[1]).doubleValue();
				double cosDec0 = Math.cos(dec0);
				double deltaRa = (3600.0 * cosDec0 * Math.toDegrees(ra0 - ra1));
				deltaRaDal.add(deltaRa);
				double deltaDec = (3600.0 * Math.toDegrees(dec0 - dec1));
				deltaDecDal.add(deltaDec);
			} catch (IOException e) {
				throw new Error(e);
			}
		}

		// The Colt median requires a sorted list; the variance is taken about the median, not the
		// mean.
		deltaRaDal.sort();
		Point2D.Double retval = new Point2D.Double();
		retval.x = Descriptive.median(deltaRaDal);
		xVariance = Descriptive.sampleVariance(deltaRaDal,retval.x);

		deltaDecDal.sort();
		retval.y = Descriptive.median(deltaDecDal);
		yVariance = Descriptive.sampleVariance(deltaDecDal,retval.y);
		return retval;
	}

	/**
	 * This method uses the results of the calculateOffset measurement to suggest an optimal separation
	 * parameter for the match function.  Do not call this method before running the corresponding 
	 * calculateOffset(linkSet) method.
	 * 
	 * @return Suggested separation parameter in arcsec.
	 */
	public double suggestSeparation() {
		if((xVariance < 0) || (yVariance < 0)) {
			throw new IllegalArgumentException("must call calculateOffset before asking for a suggestion");
		}
		// Mean of the two standard deviations, e.g. variances 0.04 and 0.09 give 0.5*(0.2+0.3) =
		// 0.25".
		double retval = 0.5*(Math.sqrt(xVariance) + Math.sqrt(yVariance));
		
		return retval;
	}

	/**
	 * Returns the center of the match as a SphericalCoordinate object.
	 */
	public SphericalCoordinate getCenter(LinkSet match) {
		double raSum = 0 ;
		double decSum = 0;
		int n = 0;
		Iterator<?> it = match.iterator();
		while(it.hasNext()) {
			RowLink rowLink = (RowLink)it.next();
			long i0 = rowLink.getRef(0).getRowIndex();
			try {
				Object[] row0 = t0.getRow(i0);
				raSum += ((Number)row0[0]).doubleValue();
				decSum += ((Number)row0[1]).doubleValue();
				n++;
			} catch (IOException e) {
				throw new Error(e);
			}
		}
		SphericalCoordinate retval = new SphericalCoordinate(Math.toDegrees(raSum/n), Math.toDegrees(decSum/n));
		return retval;
	}

	/**
	 * 
	 * @param linkSet
	 * @return estimate of the width of the link set in arcsec
	 */
	public Point2D.Double getWidth(LinkSet linkSet) {
		Point2D.Double retval = new Point2D.Double(Math.sqrt(xVariance),Math.sqrt(yVariance));
		return retval;
	}

}
