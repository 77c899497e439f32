/*
 * Serves uniform floats from a precomputed table instead of generating them. main with
 * "makeNewData" writes a count followed by that many floats drawn from a seeded SimRandomUniform.
 * The constructor reads the whole table from the data/simRandomUniformFast.dat resource, resolved
 * relative to this class. The seed index is the starting position in the table; next returns
 * successive entries and wraps to the start after the last. Chart, PNG and true-distribution
 * output throw UnsupportedOperationException.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.util.densityEstimate.Histogram;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeries;

/**
 * reads in uniform randoms from a data file.
 */
public class SimRandomUniformFast extends SimRandom
{
	
	/**
	 * Main
	 */
	public static void main(String[] args)
	throws IOException
	{
		if (args.length == 1 && args[0].equals("makeNewData"))
		{
		  DataOutputStream dos = new DataOutputStream( 
				    new FileOutputStream("simRandomUniformFast.dat"));
		  
		  int n = 263167;
		  // The count comes first as an int, which the constructor reads to size the table.
		  dos.writeInt(n);
		  
		  float min = 0F;
		  float max = 1F;
		  // A fixed seed index of 1 over [0, 1] with no histogram makes the written table
		  // reproducible.
		  SimRandomUniform sru = new SimRandomUniform (1,min,max,"",false);
		  for (int i=0; i<n; i++)
	       {
		    float x = (float) sru.next();
	        // Prints progress every 10000 values.
	        if ((i%10000) == 0)
		    System.out.println ("i="+i+"/"+n+" x="+x);
	        dos.writeFloat(x);
	       }
		   dos.close();
		   
		}
		else
		{
		  // Without the argument, main reads the packaged table from seed index 1 and prints the
		  // first ten values.
		  SimRandomUniformFast srnf = new SimRandomUniformFast(1);
		  for (int i=0; i<10; i++)
		  {
			  System.out.println("i="+i+" random="+srnf.next());
		  }
		}
		
	}
	
	@Override
	public JFreeChart getChart() throws Exception
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Constructor
	 *
	 */
	public SimRandomUniformFast(int iSeedIndexIn)
	throws IOException
	{
		iSeedIndex = Math.abs(iSeedIndexIn);
		
		// resource paths always use '/' as separator
		String fileName = "data/simRandomUniformFast.dat";
		// A path without a leading slash resolves against this class's package.
		URL inputURL = this.getClass().getResource(fileName);
		InputStream tempInputStream = inputURL.openStream();
		inputStream = new DataInputStream( tempInputStream);
		try
		{
		n = inputStream.readInt();
		// Wraps the start position into the table; for example, 263170 with n = 263167 gives 3.
		iSeedIndex %= n;
        x = new float[n];
        // All values are read now and the stream is closed, so next starts at iSeedIndex in x.
        for (int i=0; i<n; i++)
        {
        	x[i] = inputStream.readFloat();
        }
		} finally
		{
			// The stream is closed whether or not reading fails, but doneReading is set only after
			// a complete read.
			inputStream.close();
		}
		doneReading = true;
	}


	/**
	 * next
	 * calculate a random number.
	 *
	 */
	public double next()
	{
		// Past the last entry, the position wraps back to 0.
		if (iSeedIndex >= x.length) 
		{
			iSeedIndex = 0;
			doneReading = true;
			try
			{
				inputStream.close();
			} catch (IOException e)
			{
				throw new Error(e);
			}
		}
		if (!doneReading)
		{
		  try
		  {
			 x[iSeedIndex] = inputStream.readFloat();
		  } catch (IOException e)
		  {
			  throw new Error(e);
		  }
		}
		double retval = x[iSeedIndex]; 

		// Advances the position for the next call; no draw count is kept here.
		iSeedIndex++;

		return retval;
	}

	public void toPNG(String filenam,int sizeX,int sizeY)
	throws Exception
	{
		throw new UnsupportedOperationException();
	}

	public int getN()
	{
		return n;
	}
	
	protected void makeHistogram()
	{
		if (histogram == null)
		{
			// 100 bins over [0, 1], matching the range that main writes.
			histogram = 
			new Histogram ("SimRandomNormal", "value", "dN/dValue", 100, 0., 1.);
		}
	}

	public XYSeries getTrue()
	{
		throw new UnsupportedOperationException();
	}
	
	public void setIseedIndex(int seedIndex)
	{
	   // Only moves the start position, reduced modulo the table length; the table is not reread.
	   iSeedIndex = Math.abs(seedIndex) % n;
	}
	
	// private
	private int n;
	private float[] x;
	private boolean doneReading=false;
	private DataInputStream inputStream;
	
}
