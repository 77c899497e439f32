package gov.velvetro.eag.sim.pixie;

/**
 * Checked exception for pixie image processing. The constructors are package-private, so only
 * classes in this package can create it. It is an IOException, as sim.pixel.wavelet, which
 * declares IOException, reads and writes through the same PixieImage.
 */
public class PixieImageException extends java.io.IOException
{
	private static final long serialVersionUID = 1L;
	
	PixieImageException()
	{
		
	}
	
	PixieImageException(Exception e)
	{
		super(e);
	}
	

}
