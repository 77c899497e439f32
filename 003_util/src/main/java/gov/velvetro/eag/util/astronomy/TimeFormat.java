package gov.velvetro.eag.util.astronomy;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Static time formats
 * 
 *
 */
public class TimeFormat {

	/**
	 * 24*60*60*1000.
	 */
	public static double millisecondsPerDay = 86400000;
	/** Value of MJD on 1/1/70, the Java date zero */
	public static double javaEpochMJD = 40587;

	/** Modified Julian Day
	 * @param date
	 * @return Modified Julian Day at which date occurs
	 */
	public static double mjd(Date date) {
		// e.g. getTime() 0 gives 40587, and one day later gives 40588; the fractional part is the
		// time of day.
		return date.getTime()/millisecondsPerDay+javaEpochMJD;
	}
	
	/** Format date as 'yyyy-mm-dd'
	 * @param date Date to be formatted
	 * @return Date formatted as 'yyyy-mm-dd'
	 */
	public static String yyyymmdd(Date date) {
		// Uses the default time zone, so the printed day can differ from the UTC day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateObs = sdf.format(date);
		return dateObs;	
	}
}
