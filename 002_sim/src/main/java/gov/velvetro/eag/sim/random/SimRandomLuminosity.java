/*
 * Contract for luminosity sources that give values, optionally per sky position, tied to a filter
 * name or filter object, and that report densities and a seed and can be copied.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.sim.catalog.AstronomicalFilter;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public interface SimRandomLuminosity {

  public void setFilterName(String filterName);
  
  public String getFilterName();
  
  public double next();
  
  public double next(boolean doit);
  
  public double getSpaceDensity();
  
  public double getSurfaceDensity();
  
  public int getISeed();
  
  public SimRandomLuminosity copy();
  
  public AstronomicalFilter getFilter();
  
  public double next(SphericalCoordinate sc);
}
