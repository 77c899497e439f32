/*
 * Luminosity source that returns one fixed value whatever the seed or position.
 */
package gov.velvetro.eag.sim.random;

import gov.velvetro.eag.sim.catalog.AstronomicalFilter;
import gov.velvetro.eag.wcs.SphericalCoordinate;

public class SimRandomLuminosityConstant implements SimRandomLuminosity {
 
  double luminosity;
  String filterName;
  
  AstronomicalFilter filter   = null;
  double surfaceDensity;
  
  public SimRandomLuminosityConstant(double luminosity, String filterName) {
    this.luminosity = luminosity;
    this.filterName = filterName;
  }
  
  /**
   * filter must not be null, since its name is read here. The two-argument constructor leaves
   * filter null and surfaceDensity 0.
   */
  public SimRandomLuminosityConstant(double luminosity, AstronomicalFilter filter, double surfaceDensity) {
    this.luminosity = luminosity;
    this.filter = filter;
    this.filterName = filter.getName();
    this.surfaceDensity = surfaceDensity;
  }
  
  /**
   * Luminosity, filterName, filter and surfaceDensity are carried over.
   */
  public SimRandomLuminosity  copy() {
    // Built with the two-argument constructor and then given the remaining fields, so copying
    // works even when filter is null.
    SimRandomLuminosityConstant c = new SimRandomLuminosityConstant(luminosity, filterName);
    c.filter = filter;
    c.surfaceDensity = surfaceDensity;
    return c;
  }
  
  public double getSpaceDensity() {
    throw new UnsupportedOperationException();
  }
  
  public double getSurfaceDensity() {
    return surfaceDensity;
  }
  
  public String getFilterName() {
    return filterName;
  }
  
  public int getISeed() {
    return 0;
  }
  
  public double next() {
    return luminosity;
  }
  
  public double next(boolean returnValue) {
     if (returnValue) {
        return luminosity;
     } else {
        return Double.NaN;
     }
  }
  
  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }
  
  /**
   * Compares only luminosity and filterName. It takes this type rather than Object, so it is
   * chosen only when the argument's declared type is SimRandomLuminosityConstant. A null
   * filterName throws.
   */
  public boolean equals(SimRandomLuminosityConstant that) {
    if (this.luminosity != that.luminosity) {
      return false;
    }
    if (!filterName.equals(that.filterName)) {
      return false;
    }
    return true;
  }
  
  public AstronomicalFilter getFilter() {
    return filter;
  }

  /**
   * The position is ignored.
   */
  public double next(SphericalCoordinate sc) {
     return next(true);
  }
  
}
