/*
 * Configures an nx by ny antenna array sampled in time from a Properties set, either given
 * directly or loaded from a file. init sets the site location, with longitude and latitude
 * defaulting to 0, reads the grid spacing and sampling, and derives the frequency band. It then
 * fills each per-element table of antenna responses, gains and noise temperatures with one shared
 * instance chosen by a property string. Any unsupported choice throws an Error, so a constructed
 * object always has all three tables filled.
 */
package gov.velvetro.eag.sim.crt;

import gov.velvetro.eag.util.misc.StringUtil;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class FFTCRT extends RadioTelescope {
  private int nx;
  private int ny;
  private int nt;
  private double dx;
  private double dy;
  private double dt;
  private double nuMin;
  private double nuMax;
  private double fMin;
  private double fMax;
  String antennaProperties;
  private AntennaResponse[][] antennaResponses;
  String gainProperties;
  private Gain[][] gains;
  String noiseTemperatureProperties;
  private NoiseTemperature[][] noiseTemperatures;
  
  public FFTCRT(Properties properties) {
    init(properties);
  }
  public FFTCRT(String fileName) throws FileNotFoundException,IOException {
    Properties properties = new Properties();
    FileInputStream in = new FileInputStream(fileName);
    try {
      properties.load(in);
    }
    finally {
      // Closing in finally releases the file even when load throws.
      in.close();
    }
    init(properties);
  }
  private void init(Properties properties) {
    double longitude;
    if(properties.containsKey("longitude")) longitude = StringUtil.getPropertyAsDouble(properties,"longitude");
    else longitude = 0.0;
    double latitude;
    if(properties.containsKey("latitude")) latitude = StringUtil.getPropertyAsDouble(properties,"latitude");
    else latitude = 0.0;
    location = new SphericalCoordinate(longitude,latitude);
    dx = StringUtil.getPropertyAsDouble(properties,"dx");
    dy = StringUtil.getPropertyAsDouble(properties,"dy");
    dt = StringUtil.getPropertyAsDouble(properties,"dt");
    nx = StringUtil.getPropertyAsInt(properties,"nx");
    ny = StringUtil.getPropertyAsInt(properties,"ny");
    nt = StringUtil.getPropertyAsInt(properties,"nt");
    fMin = StringUtil.getPropertyAsDouble(properties,"fMin");
    // The band spans the Nyquist width 1/(2*dt) above fMin; with dt=1e-8 s it is 50 MHz wide.
    fMax = fMin + 1.0/(2*dt);
    nuMin = fMin;
    nuMax = fMax;
    antennaResponses = new AntennaResponse[nx][ny];
    antennaProperties = StringUtil.getPropertyAsString(properties,"antennaProperties");
    // A single AntennaResponseDefault is shared by every element, so its per-frequency RMS cache
    // is filled once for the whole array.
    if(antennaProperties.equals("default")) {
      AntennaResponse antennaResponse = new AntennaResponseDefault(getDx(),dy);
      for(int ix=0; ix<nx; ix++) {
        for(int iy=0; iy<ny; iy++) {
          antennaResponses[ix][iy] = antennaResponse;
        }
      }
    }
    else throw new Error("Can not deal with antennaProperties="+antennaProperties);
    gains = new Gain[nx][ny];
    gainProperties = StringUtil.getPropertyAsString(properties,"gainProperties");
    if(gainProperties.equals("default")) {
      Gain gain = new GainDefault();
      for(int ix=0; ix<nx; ix++) {
        for(int iy=0; iy<ny; iy++) {
          gains[ix][iy] = gain;
        }
      }
    }
    else throw new Error("Can not deal with gainProperties="+gainProperties);
    noiseTemperatures = new NoiseTemperature[nx][ny]; 
    noiseTemperatureProperties = StringUtil.getPropertyAsString(properties,"noiseTemperatureProperties");
    if(noiseTemperatureProperties.startsWith("constant")) {
      // The string is split on spaces and its second token is parsed as the temperature, so
      // "constant 50" gives 50 for every element.
      String[] tokens = StringUtil.tokenize(noiseTemperatureProperties," ");
      double constant = Double.parseDouble(tokens[1]);
      NoiseTemperature noiseTemperature = new NoiseTemperatureConstant(constant);
      for(int ix=0; ix<nx; ix++) {
        for(int iy=0; iy<ny; iy++) {
          noiseTemperatures[ix][iy] = noiseTemperature;
        }
      }      
    }
    else throw new Error("Can not deal with noiseTemperatureProperties="+noiseTemperatureProperties);
  }
  public int getNx() {
    return nx;
  }
  public int getNy() {
    return ny;
  }
  public int getNt() {
    return nt;
  }
  public double getDt() {
    return dt;
  }
  /**
   * Returns the field itself, whose entries are shared instances, so a change made through it
   * reaches every caller.
   */
  public Gain[][] getGains() {
    return gains;
  }
  /**
   * Equals 1/(2*dt*nt); with dt=1e-8 s and nt=1000 that is 50 kHz.
   */
  public double getDeltaF() {
    double retval = (nuMax - nuMin)/nt;
    return retval;
  }
  public AntennaResponse[][] getAntennaResponses() {
    return antennaResponses;
  }
  public double getDx() {
    return dx;
  }
  public double getDy() {
    return dy;
  }
  public NoiseTemperature[][] getNoiseTemperatures() {
    return noiseTemperatures;
  }
  public double getNuMin() {
    return nuMin;
  }
  public double getNuMax() {
    return nuMax;
  }
  public double getFMin() {
    return fMin;
  }
  /**
   * Wraps a SkyTemperaturePointSource built from the three bin sets, the integers nu, mu and iota,
   * and tPointSource.
   */
  public static SkyTemperature getSkyTemperaturePointSource(Bins nuBins,Bins sinThetaBins,Bins phiBins,int nu,int mu,int iota,double tPointSource) {
    SkyTemperaturePointSource retval = new SkyTemperaturePointSource(nuBins,sinThetaBins,phiBins,nu,mu,iota,tPointSource);
    return retval;
  }
}
