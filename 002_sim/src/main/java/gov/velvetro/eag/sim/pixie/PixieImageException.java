package gov.velvetro.eag.sim.pixie;

/**
 * Checked exception for pixie image processing. The constructors are package-private, so only
 * classes in this package can create it.
 */
public class PixieImageException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	PixieImageException()
	{
		
	}
	
	PixieImageException(Exception e)
	{
		
	}
	

}
