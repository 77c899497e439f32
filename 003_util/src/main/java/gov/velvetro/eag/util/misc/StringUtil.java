package gov.velvetro.eag.util.misc;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.StringParser;

import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	/**
	 * When non-null, replaces java.specification.version in getStackTraceIndex: "1.5" selects
	 * frame 3, and anything read as 1.6 or higher selects frame 2.
	 */
	static public String defaultJavaVersionString = null;
	
	/**
	 * this is a commonly used method, useful, among other things, to compact strings
	 * to be shown on the screen.
	 * @param inputStr
	 * @return string with only one blank substitutes and no leading or trailing blanks
	 */
	public static CharSequence removeDuplicateWhitespace(CharSequence inputStr) 
	{
		// A null input throws NullPointerException at toString; an all-blank input yields "".
		// Example: "  a \t b " becomes "a b".
		final String patternStr = "\\s+";
		
		// Compile regular expression
		final Pattern pattern = Pattern.compile(patternStr);
	
		// Replace all occurrences of pattern in inputStr
		final String replaceStr = " ";
		
		// remove leading and trailing blanks
		inputStr = inputStr.toString().trim();
		
		//remove duplicate blanks
		final Matcher matcher = pattern.matcher(inputStr);
		return matcher.replaceAll(replaceStr);
	}
	
	/**
	 * get an array of words out of a string 
	 * 
	 * @param in
	 * @return
	 */
	public static String[] getTokens(final String in)
	{
		// Blank or empty input gives a one-element array holding "", not an empty array.
		return removeDuplicateWhitespace(in).toString().split(" ");
	}

	
	/**
	 * return a file name containing info from caller's class.method plus
	 * optionally fileType
	 * 
	 * 
	 * @param fileType
	 * @return caller's class.method [.fileType]
	 */
	public static String getFileName(String fileType)
	{
		// the index number of an element in the stack trace array
		// depends on Java version: JDK 1.5 or JDK 1.6 
		final int stackTraceIndex = getStackTraceIndex();
		
		// get the name of the method of the stack, which called this method
		final String callingMethod = Thread.currentThread().getStackTrace()[stackTraceIndex].getMethodName();		
		// get the name of the class of the stack, which called this method
		final String callingClass = Thread.currentThread().getStackTrace()[stackTraceIndex].getClassName();
		
		// generate the output file name
		String retval = callingClass + "." + callingMethod;
		// A null or empty fileType adds no dot, so the result is just class.method.
		if ( fileType != null && fileType.length() > 0) retval += "." + fileType;
			
		// return the output file name
		return retval;
	}

	
	/**
	 * return a file name containing info from caller's class.method and suffix plus
	 * optionally fileType
	 * 
	 * 
	 * @param suffix
	 * @param fileType
	 * @return caller's class.method suffix [.fileType]
	 */
	public static String getFileName(String suffix, String fileType)
	{
		// the index number of an element in the stack trace array
		// depends on Java version: JDK 1.5 or JDK 1.6 
		final int stackTraceIndex = getStackTraceIndex();
		
		// get the name of the method of the stack, which called this method
		final String callingMethod = Thread.currentThread().getStackTrace()[stackTraceIndex].getMethodName();
		
		// get the name of the class of the stack, which called this method
		final String callingClass = Thread.currentThread().getStackTrace()[stackTraceIndex].getClassName();
		
		// generate the output file name
		String retval = callingClass + "." + callingMethod + suffix;
		// suffix is appended with no separator, e.g. suffix "_v2" and type "png" give
		// class.method_v2.png.
		if ( fileType != null && fileType.length() > 0) retval += "." + fileType;
			
		// return the output file name
		return retval;
	}
	
	/**
	 * the index number of an element in the stack trace array
	 * depends on Java version: JDK 1.5 or JDK 1.6 
	 * @return
	 */
	private static int getStackTraceIndex()
	{
		// On 1.6 and later, frame 0 is Thread.getStackTrace, frame 1 is getFileName and frame 2
		// its caller. This method has already returned when the index is used, so it must be
		// called directly from getFileName.
		final String javaVersionString;
		if ( defaultJavaVersionString == null ) // normal mode
		{
			javaVersionString = System.getProperty("java.specification.version");
		}
		else // for unit testing
		{
			javaVersionString = defaultJavaVersionString;
		}
		// Versions are read as numbers: "1.8" gives 1.8 and "11" gives 11.0, and both select frame
		// 2.
		final double javaVersion = Double.parseDouble(javaVersionString);
	
		final int stackTraceIndex;
		if ( javaVersion < 1.6 )
		{
			stackTraceIndex = 3;
		}
		else
		{
			stackTraceIndex = 2;
		}
		return stackTraceIndex;
	}

	/**
	 * return an array of tokens in input string, presumably separated by commas
	 * @param line
	 * @return
	 */
	public static String[] tokenize(final String line)
	{
		// Whitespace is collapsed but not removed around commas, so "a , b" gives "a " and " b".
		final String[] retval = removeDuplicateWhitespace(line).toString().split(",");
		return retval;
	}
	/**
	 * return an array of tokens in input string separated by given separator
	 * @param line
	 * @param separator
	 * @return
	 */
	public static String[] tokenize(final String line, final String separator)
	{
		final String temp = removeDuplicateWhitespace(line).toString();
		// separator is a regular expression, e.g. "\\." for a literal dot. Whitespace is already
		// collapsed to single blanks, so " " splits on every gap.
		final String[] retval = temp.split(separator);
		return retval;
	}

	/**
	 * create double array from string with default separation ","
	 * @param line
	 * 		input string
	 * 
	 * @return
	 * 		an array of doubles
	 */
	public static double[] toDoubleArray(final String line)
	{
		return toDoubleArray(line, ",");
	}

	/**
	 * create double array 
	 * @param line
	 * 		input string
	 * @param separator
	 * 
	 * @return
	 * 		an array of doubles
	 */
	public static double[] toDoubleArray(final String line, final String separator)
	{
		final String noWhitespace = removeDuplicateWhitespace(line).toString();
		// Blank or empty input returns an empty array rather than failing to parse "".
		if (noWhitespace.length() == 0)
			return new double[0];
		final String[] temp = noWhitespace.split(separator);
		final double[] retval = new double[temp.length];
		for (int i = 0; i < retval.length; i++)
			retval[i] = Double.parseDouble(temp[i]);
		return retval;
	}

	/**
	 * create int array from string with default separation " "
	 * @param line
	 * 		input string
	 * 
	 * @return
	 * 		an array of ints
	 */
	public static int[] toIntArray(final String line)
	{
		return toIntArray(line, " ");
	}
	/**
	 * create int array 
	 * @param line
	 * 		input string
	 * @param separator
	 * 
	 * @return
	 * 		an array of ints
	 */
	public static int[] toIntArray(final String line, final String separator)
	{
		final String noWhitespace = removeDuplicateWhitespace(line).toString();
		if ( noWhitespace.length() == 0 ) return new int[0];
		final String[] temp = noWhitespace.split(separator);
		final int[] retval = new int[temp.length];
		for (int i=0; i<retval.length; i++)
		{
			// Integer.parseInt does not trim, so with a non-blank separator items must carry no
			// blanks: "1,2" works but "1, 2" throws NumberFormatException.
			retval[i] = Integer.parseInt(temp[i]);
		}
		return retval;
	}


	/**
	 * create boolean array from string separated by " "
	 * @param line
	 * 		input string
	 * 
	 * @return
	 * 		an array of booleans
	 */
	public static boolean[] toBooleanArray(final String line)
	{
		// There is no empty-input check here: blank input gives {false}. Only "true", in any case,
		// parses as true; every other token is false.
		final String[] temp = removeDuplicateWhitespace(line).toString().split(" ");
		final boolean[] retval = new boolean[temp.length];
		for (int i = 0; i < retval.length; i++)
			retval[i] = Boolean.parseBoolean(temp[i]);
		return retval;
	}

	/**
	 * get Properties element by string
	 * 
	 * @param key
	 * @return
	 * 		string value
	 */
	public static String getPropertyAsString(final Properties properties, final String key) 
	{
		final String temp = properties.getProperty(key);
		return temp;
	}
	
	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		int value
	 * @throws NumberFormatException
	 */
	public static int getPropertyAsInt(final Properties properties, final String key) throws NumberFormatException
	{
		// Integer.parseInt(null) throws NumberFormatException, so a missing key and an unparsable
		// value both end as an Error.
		final String temp = properties.getProperty(key);
		try
		{
			final int retval = Integer.parseInt(temp);
			return retval;
		}
		catch (NumberFormatException nfe)
		{
			throw new Error("can not parse temp=" + temp + " for key=" + key);
		}
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		double value
	 * @throws NumberFormatException
	 */
	public static double getPropertyAsDouble(final Properties properties, final String key ) throws NumberFormatException
	{
		// Only a missing key, through the NullPointerException from parseDouble, becomes an Error;
		// a non-numeric value escapes as NumberFormatException.
		final String temp = properties.getProperty(key);
		try
		{
			final double retval = Double.parseDouble(temp);
			return retval;
		}
		catch (NullPointerException nfe)
		{
			throw new Error("can not parse value temp=" + temp + " for key=" + key);
		}
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		Boolean value
	 */
	public static boolean getPropertyAsBoolean(final Properties properties, final String key) 
	{
		// A missing key yields false.
		final String temp = properties.getProperty(key);
		final boolean retval = Boolean.parseBoolean(temp);
		return retval;
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		string array
	 */
	public static String[] getPropertyAsStringArray(final Properties properties, final String key) 
	{
		// A missing key throws NullPointerException inside getTokens; an empty value gives {""}.
		final String temp = properties.getProperty(key);
		final String[] retval = getTokens(temp);
		return retval;
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		an array of Integers
	 */
	public static int[] getPropertyAsIntArray(final Properties properties, final String key) throws NumberFormatException
	{
		// Values are separated by blanks; an empty value gives an empty array and a missing key
		// throws NullPointerException.
		final String temp = properties.getProperty(key);
		final int[] retval = StringUtil.toIntArray(temp);
		return retval;
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		an array of doubles
	 */
	public static double[] getPropertyAsDoubleArray(final Properties properties, final String key) throws NumberFormatException
	{
		final String temp = properties.getProperty(key);
		final double[] retval = StringUtil.toDoubleArray(temp);
		return retval;
	}

	/**
	 * get Properties element by string
	 * @param key
	 * @return
	 * 		an array of booleans
	 */
	public static boolean[] getPropertyAsBooleanArray(final Properties properties, final String key) 
	{
		final String temp = properties.getProperty(key);
		final boolean[] retval = StringUtil.toBooleanArray(temp);
		return retval;
	}

	/**
	 * make a string of numbers separated by commas
	 * @param values
	 * @return
	 */
	public static String toString(final double[] values)
	{
		// Example: {1, 2.5} gives "1.0,2.5"; an empty array gives "".
		String retval = "";
		for (final double value : values)
		{
			if (retval.length() > 0) retval += ",";
			retval += Double.toString(value);
		}
		return retval;
	}
	
	public static Properties copy(final Properties original)
	{
		final Properties retval = new Properties();
		// propertyNames also lists keys from the original's defaults, so the copy holds them as
		// plain entries and has no defaults of its own. A non-String key throws
		// ClassCastException.
		final Enumeration<?> names = original.propertyNames();
		while(names.hasMoreElements())
		{
			final String key = (String)names.nextElement();
			final String value = original.getProperty(key);
			retval.setProperty(key, value);
		}
		return retval;
	}

	/**
	 * Registers a required option whose long flag equals name, used as --name value, with no short
	 * flag.
	 */
	public static void register(final JSAP jsap, final String name, final StringParser parser) throws JSAPException
	{
		jsap.registerParameter(new FlaggedOption(name).setStringParser(parser).
				setRequired(true).setLongFlag(name));
	}
	
	/**
	 * a fullFileName has the path and one or zero extensions
	 * @param fullFileName
	 * @return file without path and extensions
	 */
	public static String getRootFileName(final String fullFileName) 
	{
		// Example: "/data/run1.fits.gz" gives "run1". Only "/" counts as a path separator, and
		// everything from the first dot on is dropped.
		String[] t1 = tokenize(fullFileName, "/");
		String fileName = t1[t1.length-1];
		String[] t2 = tokenize(fileName, "\\.");
		String retval = t2[0];
		return retval;
	}
}
