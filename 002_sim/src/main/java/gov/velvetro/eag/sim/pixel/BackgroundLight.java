package gov.velvetro.eag.sim.pixel;

/**
 *  Background photons in the focal plane at row_p and col_p
 */
public interface BackgroundLight {
  /**
   * Positions are in pixel coordinates and may be fractional.
   */
  double getLightInPixel(double row_p, double col_p);
}
