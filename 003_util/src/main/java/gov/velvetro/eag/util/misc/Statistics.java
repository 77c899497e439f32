/*
 * Computes a median; the caller's list is sorted in place and stays reordered.
 */
package gov.velvetro.eag.util.misc;

import java.util.ArrayList;
import java.util.Collections;

public class Statistics
{

	public static double median(ArrayList<Double> array) 
	{
		double retval;
		Collections.sort(array);
		final int middle = array.size()/2;
		if(array.size() % 2 == 1)
			retval = array.get(middle);
		else
			retval = ( array.get(middle - 1) + array.get(middle) ) / 2.0;
		return retval;
	}
}
