package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Sky temperature from the component spectra in components.dat, spline-interpolated in log
 * frequency and weighted by each pixel's vector from a component map.
 */
public class GlobalSkyModel implements SkyTemperature
{
  /**
   * The repository root is ImageRepository.gsm in the user's home directory.
   */
  String gsmRoot = System.getProperty("user.home") + File.separator + "ImageRepository.gsm";
  ImageRepository ir = new ImageRepository(gsmRoot);
  String defaultComponentMap = "408locked";

  /**
   * y, ypp and f have nComp+1 columns: 0..nComp-1 are the components, and column nComp holds the
   * flux, stored as its log.
   */
  static final int nComp = 3;  // Flux components
  double x[];
  double y[][];
  int n;
  double ypp[][];
  double f[] = new double[nComp+1];
  /**
   * -1 can never be a valid frequency, so the first positive frequency is always computed.
   */
  double nu = -1;
  ArrayList<double[]> componentMap = null;
  
  public GlobalSkyModel() throws IOException
  {
    init(defaultComponentMap);
  }
  
  private void init(String componentMapName) throws IOException
  {
    loadComponents();
    loadComponentMap(componentMapName);
  }
  
  private void loadComponentMap(String componentMapName) throws IOException
  {
    System.out.println("GlobalSkyModel.loadComponentMap begin");
    componentMap = new ArrayList<double[]>();
    // Read in all of the components (assume the file is a 1-d array)
    String fullFileName = ir.getFullFileName("component_maps_"+componentMapName+".dat");
    InputStream inputStream = ImageRepository.getInputStream(fullFileName);
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);  
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    try
    {
    String line;
    
    // Now read in all of the components
    while ((line = bufferedReader.readLine()) != null)
    {
      // Values on a line are split on single spaces.
      double []values = StringUtil.toDoubleArray(line, " ");
      componentMap.add(values);
    }
    }
    finally
    {
      bufferedReader.close();
    }
    System.out.println("GlobalSkyModel.loadComponentMap size="+componentMap.size());
  }
  
  private void loadComponents() throws IOException
  { 
    String fullFileName = ir.getFullFileName("components.dat");
    InputStream inputStream = ImageRepository.getInputStream(fullFileName);
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);  
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    try
    {

    // Count the number of data lines
    bufferedReader.mark(10000);
    String line;
    n = 0;
    while ((line = bufferedReader.readLine()) != null)
    {
        n++;
    }
    bufferedReader.reset();
    
    // Allocate storage for the components
    x = new double[n];
    y = new double[n][nComp+1];

    // Now read in all of the data lines
    int i = 0;
    while ((line = bufferedReader.readLine()) != null)
    {
        double [] temp = StringUtil.toDoubleArray(line, " ");
        // Each line needs at least nComp+2 values: frequency, flux, then the components.
        // Frequencies must be strictly increasing, because the spline divides by their differences
        // and the bisection assumes order.
        x[i]      = Math.log(temp[0]);
        for(int iComp=0; iComp<nComp; iComp++)
            y[i][iComp] = temp[iComp+2];
        y[i][nComp] = Math.log(temp[1]);
        i++;
    }
    
    // Apply spline fitting
    ypp = new double[n][nComp+1];
    // Natural cubic spline: the second derivative is zero at both ends (ypp[0]=0, qn=un=0). Needs
    // n >= 2.
    for(int iComp=0; iComp<=nComp; iComp++)
    {
      double sig, p, qn, un;
      double []u = new double[n];

      ypp[0][iComp]=0.0;
      u[0]=0.0;
      for(i=1; i<n-1; i++)
      {
        sig   = (x[i]-x[i-1])/(x[i+1]-x[i-1]);
        p     = sig*ypp[i-1][iComp]+2.0;
        ypp[i][iComp] = (sig-1.0)/p;
        u[i]  = (6.0*( (y[i+1][iComp]-y[i][iComp])/(x[i+1]-x[i]) -
                   (y[i][iComp]-y[i-1][iComp])/(x[i]-x[i-1]) )/(x[i+1]-x[i-1])-sig*u[i-1])/p;
      }
      qn=un=0.0;
      ypp[n-1][iComp]= (un-qn*u[n-2])/(qn*ypp[n-2][iComp]+1.0);
      // Back-substitution turns the stored ratios into second derivatives.
      for(int k=n-2; k>=0; k--)
      {
        ypp[k][iComp] = ypp[k][iComp]*ypp[k+1][iComp] + u[k];
      }
    } 
    }
    finally
    {
      bufferedReader.close();
    }
  }
  
  private void computeComponents(double nuIn)
  {
    // Save CPU time by not recalculating the components if the input frequency
    // has not changed
    if(nu==nuIn)
      return;
    
    // Test the validity of the frequency
    if(nuIn<=0.0)
      throw new IllegalArgumentException("nu must be positive by nuIn="+nuIn);
    
    // Save the frequency
    nu = nuIn;
    double x1 = Math.log(nu);
    
    // We compute the components separately to maximize the use of the data in
    // the cache.
    for(int iComp=0; iComp<=nComp; iComp++)
    {
      // Bracket the desired input frequency between two lines
      int kLo = 0;
      int kHi = n-1;
      int nIterations = 0;
      // Bisection ends with kHi = kLo+1. Outside the table it settles on the first or last
      // segment.
      while(kHi-kLo > 1)
      {
        int k = (kHi+kLo)/2;
        if(x[k]>x1)
          kHi = k;
        else 
          kLo = k;
        nIterations++;
      }
      double h = x[kHi]-x[kLo];
  
      // If the point is outside of the input datum domain in the
      // frequency domain, then approximate the answer by the a
      // extrapolating the nearest point data in the flux domain
      if((x1-x[0])*(x1-x[n-1])>0.0)
      {
        // Extend the end segment linearly in log frequency. For the flux column, the later exp
        // makes this a power law.
        double aa = (y[kHi][iComp] - y[kLo][iComp])/h;
        f[iComp] = y[kLo][iComp] + aa * (x1-x[kLo]);
      }
      // Otherwise, perform interpolation in the frequency domain
      else
      {
        // Perform the interpolation
        double aa = (x[kHi]-x1)/h;
        double bb = (x1-x[kLo])/h;
        // Cubic spline value on [x[kLo], x[kHi]] using the second derivatives at both ends.
        f[iComp] = aa*y[kLo][iComp] + bb*y[kHi][iComp] +
                ((Math.pow(aa,3)-aa)*ypp[kLo][iComp] +
                (Math.pow(bb,3)-bb)*ypp[kHi][iComp])*Math.pow(h,2)/6.0;
      }
    }
    // The flux component (index=nComp) is the log of the computed valued
    // so exponentiate it
    f[nComp] = Math.exp(f[nComp]);
  }
  
  private double getT(double[] comps, double nu)
  {
    // Interpolate to get the component density
    computeComponents(nu);
    
    // The resulting component value is the dotproduct of the 
    // flux components with the spectral index components
    double retval = 0;
    // comps must hold at least nComp values; any extras are ignored.
    for(int iComp=0; iComp<nComp; iComp++)
        retval += comps[iComp]*f[iComp];
    
    // Apply the flux component,
    // which is the power in the Rayleigh-Jeans approx.
    retval *= f[nComp];
    
    return(retval);
  }

  @Override
  public double getT(SphericalCoordinate eq, double nu)
  {
    // The map needs one line per pixel index that getIpix_ring returns at nSide 512.
    int nSide = 512;
    
    // Interpolate to get the component density
    computeComponents(nu);
    
    // Convert the equatorial coordinates to galactic angles
    SphericalCoordinate gal = eq.copy();
    gal.equatorialToGalactic();
    
    // Look up the component vector in the map
    long iPix = gal.getIpix_ring(nSide);
    // The file's line order must match the pixel index order.
    double comps[] = componentMap.get((int)iPix);
  
    // Apply the component vector
    double retval = getT(comps, nu);
  

    return retval;
  }
}
