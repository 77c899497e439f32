package gov.velvetro.eag.wcs;

import nom.tam.fits.Header;

/**
 * checks for infinite and NaN values
 */
public class ValueCheck {
  /**
   * test for isInfinite isNaN
   * @param value
   */
  public static void isSane(double value){
    isSane(value, "");
  }

  /**
   * test for NaN or infinite
   * @param value
   * @param message
   */
  public static void isSane(double value, String message){
    // Infinity is tested before NaN. The message, such as the header key, prefixes the error text.
    if(Double.isInfinite(value)){
      throw new IllegalArgumentException(message + " infinite value=" + value);
    }

    if(Double.isNaN(value)){
      throw new IllegalArgumentException(message + " NaN value=" + value);
    }
  }

  /**
   * check for isInfinite isNaN and return a double value
   * @param header
   * @param key
   * @param defaultValue
   * @return
   */
  public static double getDoubleValue(Header header, String key, double defaultValue){
    // The default is checked too, so an infinite or NaN default throws when the key is absent.
    double retval = header.getDoubleValue(key, defaultValue);
    isSane(retval, key);
    return(retval);
  }
}
