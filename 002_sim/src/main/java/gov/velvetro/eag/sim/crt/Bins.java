/*
 * Splits [min, max) into nBin equal-width bins and maps between bin indices and their edge or
 * centre values.
 */
package gov.velvetro.eag.sim.crt;

public class Bins {
  double min;
  double max;
  int nBin;
  double delta;
  public Bins(double min,double max,int nBin) {
    if(min>=max || nBin <= 0) throw new IllegalArgumentException("min="+min+" max="+max+" nBin="+nBin);
    this.min = min;
    this.max = max;
    this.nBin = nBin;
    this.delta = (max-min)/(double)nBin;
  }
  public double getMin() {
    return min;
  }
  public double getMax() {
    return max;
  }
  public int getNBin() {
    return nBin;
  }
  public double getDelta() {
    return delta;
  }
  public double minValue(int iBin) {
    return min+iBin*delta;
  }
  public double maxValue(int iBin) {
    return min+(iBin+1)*delta;
  }
  public double value(int iBin) {
    return min+(iBin+0.5)*delta;
  }
  public int getIBin(double value) {
    // The result is not clamped: with min 0, max 1 and nBin 4, 0.5 maps to bin 2, 1.0 maps to 4,
    // one past the last bin, and values below min give negative indices.
    int iBin = (int)Math.floor((value-min)/delta);
    return iBin;
  }
}
