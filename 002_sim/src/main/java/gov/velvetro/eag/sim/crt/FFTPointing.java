/*
 * Computes the expected power and cross-spectra of an FFT array telescope observing a sky
 * temperature model at one universal time. init copies the sizes and sampling from FFTCRT and
 * derives the usable range of FFT indices l. getZlxyOmegaNu gives one element's finite-record
 * response at a sky frequency, and getAlxyk weights it by antenna pattern, element phase and sky
 * temperature for one direction. calculateMeanPower and getAllpxyxpyp sum these values over the
 * bins, and getHlmn combines the cross-spectra with the spatial DFT kernel.
 */
package gov.velvetro.eag.sim.crt;

import flanagan.complex.Complex;

import gov.velvetro.eag.wcs.SphericalCoordinate;

public class FFTPointing {
  FFTCRT fftcrt;
  SkyTemperature skyTemperature;
  UniversalTime universalTime;
  int nx;
  int ny;
  int nt;
  int nf;
  int lMin;
  int lMax;
  double fMin;
  double dx;
  double dy;
  double dt;
  double thetaSqrt;
  Bins sinThetaBins;
  Bins phiBins;
  Bins nuBins;
  public FFTPointing(FFTCRT fftcrt,SkyTemperature skyTemperature,UniversalTime universalTime,Bins sinThetaBins,Bins phiBins,Bins nuBins) {
    this.fftcrt = fftcrt;
    this.skyTemperature = skyTemperature;
    this.universalTime = universalTime;
    this.sinThetaBins = sinThetaBins;
    this.phiBins = phiBins;
    this.nuBins = nuBins;
    init();
  }
  private void init() {
    nx = fftcrt.getNx();
    ny = fftcrt.getNy();
    nt = fftcrt.getNt();
    // nt must be even because nf, the count of positive-frequency bins, is nt/2.
    if(nt % 2 !=0) throw new IllegalArgumentException("nt needs to be even but nt="+nt);
    nf = nt/2;
    fMin = fftcrt.getFMin();
    dt = fftcrt.getDt();
    // The cast truncates: with nt=8, dt=0.25 and fMin=1.5, lMin=4 and lMax=8, and an index l maps
    // to frequency l/(nt*dt), here 2.0 to 4.0.
    lMin = (int)((nt*dt*fMin+1.0));
    lMax = lMin+nt/2;
    dx = fftcrt.getDx();
    dy = fftcrt.getDy();
    // Squared amplitudes then carry the weight of one sinTheta-by-phi cell.
    thetaSqrt = Math.sqrt(sinThetaBins.getDelta()*phiBins.getDelta());
  }
  public double calculateMeanPower(int x,int y,int l) {
    if(l<lMin || l>lMax) throw new IllegalArgumentException("bad l value:  l="+l+" nt="+nt);
    double nuL = l/(nt*dt);
    double plxy=0.0;
    // Each noise term is divided by the ratio of frequency bins to the nf FFT bins; with 2*nf
    // bins, each term is halved.
    double timeBinningFactor = (double)nuBins.getNBin()/nf;
    int nNuBins = nuBins.getNBin();
    // This sum starts at the second bin of each axis and samples bin lower edges, whereas
    // getAllpxyxpyp uses every bin centre.
    for(int iNu=1; iNu<nNuBins; iNu++) {
      double nu = nuBins.minValue(iNu);
      double omegaNu = 2.0*Math.PI*nu;
      Complex zlxyOmegaNu = getZlxyOmegaNu(x,y,nuL,nu);
      NoiseTemperature[][] noiseTemperatures = fftcrt.getNoiseTemperatures();
      double tNoise = noiseTemperatures[x][y].getT(omegaNu);
      double etaxyomega = Math.sqrt(tNoise);
      Complex blxyOmegaNu = zlxyOmegaNu.times(etaxyomega);
      double term = Complex.squareAbs(blxyOmegaNu)/timeBinningFactor;
      plxy += term;
      if(Double.isNaN(plxy)) throw new Error();
      for(int iMu=1; iMu<sinThetaBins.getNBin(); iMu++) {
        double sinTheta = sinThetaBins.minValue(iMu);
        double theta = Math.asin(sinTheta);
        for(int iIota=1; iIota<phiBins.getNBin(); iIota++) {
          double phi = phiBins.minValue(iIota);
          Complex alxyk = getAlxyk(x,y,nu,zlxyOmegaNu,theta,phi);
          double termPlxy = Complex.squareAbs(alxyk);
          plxy += termPlxy;
          if(Double.isNaN(plxy)) throw new Error();
        }
      }
    }
    return plxy;
  }
  public Complex getZlxyOmegaNu(int x,int y,double nuL,double nuNu) {
    Gain gain = fftcrt.getGains()[x][y];
    Complex gxyOmegaNu = gain.gain(nuNu);
    // The ratio is the geometric sum of exp(i*t*delta) over t = 0..nt-1, and dividing it by nt
    // gives the mean phase over the record.
    Complex numerator = new Complex(1.0,0.0).minus(Complex.expPlusJayArg(nt*2*Math.PI*(nuNu-nuL)*dt));
    Complex denominator = new Complex(1.0,0.0).minus(Complex.expPlusJayArg(2.0*Math.PI*(nuNu-nuL)*dt));
    double delta = 2.0*Math.PI*Math.abs((nuNu-nuL))*dt;
    Complex fraction;
    // limit of the geometric sum when the frequencies coincide
    if(delta<1e-10) fraction = new Complex(nt,0.0);
    else fraction = numerator.over(denominator);
    Complex zlxyOmegaNu = gxyOmegaNu.times(fraction).times(1.0/(double)nt);
    return zlxyOmegaNu;
  }
  public Complex getAlxyk(int x,int y,double nu,Complex zlxyOmegaNu,double theta,double phi) {
    KVector k = new KVector(theta,phi,nu);
    Complex axy = fftcrt.getAntennaResponses()[x][y].response(k);
    // These two phase factors place element (x,y) at position (x*dx, y*dy).
    Complex eixkxdx = Complex.expPlusJayArg(x*k.getX()*dx);
    Complex eiykydy = Complex.expPlusJayArg(y*k.getY()*dy);
    Complex xlxyk = axy.times(eixkxdx).times(eiykydy).times(zlxyOmegaNu).times(thetaSqrt);
    // A direction is built as longitude phi and latitude theta in degrees, then converted to sky
    // coordinates at universalTime.
    SphericalCoordinate telescopeCoord = new SphericalCoordinate(Math.toDegrees(phi),Math.toDegrees(theta));
    SphericalCoordinate sc = fftcrt.getRaDec(telescopeCoord,universalTime);
    double t = skyTemperature.getT(sc,nu);
    // Wavelength from the speed of light in m/s; at 1e8 Hz it is about 3.0 m.
    double lambda = 299792458.0/nu;
    double sigma = Math.sqrt(t)/lambda;
    Complex alxyk = xlxyk.times(sigma);
    return alxyk;
  }
  public Complex getYmnxy(int m,int n,int x,int y) {
    // The double cast avoids integer division: for y*n=3 and ny=4 it gives 0.75 rather than 0.
    Complex retval = Complex.expMinusJayArg(2.0*Math.PI*((double)(y*n)/ny+(double)(x*m)/nx));
    return retval;
  }
  public int kronekerDelta(int x0,int x1) {
    if(x0==x1) return 1;
    return 0;
  }
  public Complex getAllpxyxpyp(int l,int lp,int x,int y,int xp,int yp) {
    Complex retval = new Complex(0.0,0.0);
    if(l<lMin || l>lMax) throw new IllegalArgumentException("bad l value:  l="+l+" lMin="+lMin+" lMax="+lMax);
    double totalTime = nt*dt;
    double nuL = (double)l/totalTime;
    if(lp<lMin || lp>lMax) throw new IllegalArgumentException("bad lp value:  lp="+lp+" lMin="+lMin+" lMax="+lMax);
    double nuLp = (double)lp/totalTime;
    // Each grid point costs two antenna-response evaluations, one for each element of the pair.
    for(int iNu=0; iNu<nuBins.getNBin(); iNu++) {
      double nu = nuBins.value(iNu);
      Complex zlxyOmegaNu = getZlxyOmegaNu(x,y,nuL,nu);
      Complex zlxyOmegaNuP = getZlxyOmegaNu(x,y,nuLp,nu);
      for(int iMu=0; iMu<sinThetaBins.getNBin(); iMu++) {
        double sinTheta = sinThetaBins.value(iMu);
        double theta = Math.asin(sinTheta);
        for(int iIota=0; iIota<phiBins.getNBin(); iIota++) {
          double phi = phiBins.value(iIota);
          Complex alxyk = getAlxyk(x,y,nu,zlxyOmegaNu,theta,phi);
          Complex alpxpypk = getAlxyk(xp,yp,nu,zlxyOmegaNuP,theta,phi);
          Complex term = alxyk.times(alpxpypk.conjugate());
          retval = retval.plus(term);
        }
      }
    }
    return retval;
  }
  public Complex getHlmn(int l,int m,int n) {
    Complex retval = new Complex(0.0,0.0);
    Complex[][] ymn = new Complex[nx][ny];
    for(int x=0; x<nx; x++) {
      for(int y=0; y<ny; y++) {
        ymn[x][y] = getYmnxy(m,n,x,y);
      }
    }
    // This calls getAllpxyxpyp (nx*ny)^2 times, each over the full bin grid.
    for(int x=0; x<nx; x++) {
      for(int y=0; y<ny; y++) {
        for(int xp=0; xp<nx; xp++) {
          for(int yp=0; yp<ny; yp++) {
            Complex term1 = ymn[x][y].times(ymn[xp][yp].conjugate());
            // Every kernel value has modulus 1, so the terms with x==xp and y==yp reduce to
            // |Y|^2-1, essentially 0, and only pairs of distinct elements contribute.
            Complex term2 = new Complex(kronekerDelta(x,xp)*kronekerDelta(y,yp),0.0);
            Complex term3 = getAllpxyxpyp(l,l,x,y,xp,yp);
            Complex term = term1.minus(term2).times(term3);
            retval = retval.plus(term);
          }
        }
      }
    }
    return retval;
  }
  public int getLMin() {
    return lMin;
  }
  public int getLMax() {
    return lMax;
  }
}
