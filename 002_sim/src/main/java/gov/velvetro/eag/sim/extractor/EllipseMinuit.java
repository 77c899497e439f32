package gov.velvetro.eag.sim.extractor;

import gov.velvetro.eag.sim.pixel.DetectorObjectProfile;
import gov.velvetro.eag.sim.pixel.PixeledImage;
import gov.velvetro.eag.sim.pixel.Profiles;
import gov.velvetro.eag.sim.repository.image.ImageRepository;

import org.freehep.math.minuit.FCNBase;

/**
 * Minuit form of EllipseMinFunction: the same squared moment mismatch, returned by valueOf.
 */
public class EllipseMinuit implements FCNBase {
	private PixeledImage win;
	private double x2M; //measured x^2 moment of object that we want to match
	private double y2M; //measured y^2 moment of object that we want to match
	private double xyM; //measured xy cross moment of object that we want to match
	private double  row; //starting row
	private double col; //starting col
	public static boolean debug = false;
	
	/**
	 * so the row and col are the starting point for finding the x2,y2 and xy moments
	 * we make a true image that we move around until we have the row and col moments
	 * of this image match (x2M,y2M,xyM)
	 * @param row starting row
	 * @param col starting col
	 * @param eW ellipticity for win
	 * @param sW sigma for win
	 * @param tW theta for win
	 * @param x2M measured x2 moment of object we want to match
	 * @param y2M measured y2 moment of object we want to match
	 * @param xyM measured xy cross moment of object we want to match
	 */
	public EllipseMinuit(double row, double col, double eW, double sW, double tW, double x2M, double y2M, double xyM){
		DetectorObjectProfile dop = new DetectorObjectProfile(row, col, 1.0, "gauss", sW, eW, tW, new Profiles());
		// The window image side is (int)(30*sW) pixels.
		win = dop.makePixeledImage((int) (sW*30));
		if(debug){
			System.out.println(" row=" + row + " col=" + col + " eW=" + eW + " sW=" + sW + " tW=" + tW);
			ImageRepository.write("EllipseMinFunction.fit", win);
			System.out.println(" row=" + row + " col=" + col + " row0=" + win.getRow0() + " col0=" + win.getCol0());
			SourceObject temp = new SourceObject(win);
			System.out.println("temp x=" + temp.getX() + " ellip=" + temp.getEllipticity() + " a=" + temp.getA() + " theta=" + temp.getTheta());
		}
		this.row=row;
		this.col=col;
		this.x2M=x2M;
		this.y2M=y2M;
		this.xyM=xyM;
	}//EllipseMinuit
	
	public double valueOf(double[] param){
		//trial moments
		double x2 = param[0];
		double y2 = param[1];
		double xy = param[2];

		//semi-axes a and b of the ellipse from the second moments:
		// a^2, b^2 = (x^2+y^2)/2 +/- sqrt(((x^2-y^2)/2)^2+xy^2)
		double a = Math.sqrt((x2+y2)/2 + Math.sqrt(Math.pow(((x2-y2)/2), 2) + Math.pow(xy, 2)));
		double b = Math.sqrt((x2+y2)/2 - Math.sqrt(Math.pow(((x2-y2)/2), 2) + Math.pow(xy, 2)));
		
		
		// Ellipticity 1 - b/a is 0 for a circle.
		double eT = 1-b/a;
		double sT = a;
		// Half the atan2 angle gives the major axis in degrees, within (-90, 90].
		double tT = 0.5*Math.atan2(2*xy,x2-y2)*180/Math.PI;

		DetectorObjectProfile dop = new DetectorObjectProfile(row, col, 1.0, "gauss", sT, eT, tT, new Profiles());
		// Same size as the window so multiply works pixel by pixel.
		PixeledImage truePi = dop.makePixeledImage(win.getRowCount());
		
		//multiply the win image and the true image
		truePi.multiply(win);
		
		//create a source object with the given actual parameters
		SourceObject so = new SourceObject(truePi);
		x2 = so.getX2();
		y2 = so.getY2();
		xy = so.getXY();
		double deltaX2 = x2M - x2;
		double deltaY2 = y2M - y2;
		double deltaXY = xyM - xy;
		
		// Sum of squared differences; zero at a perfect match.
		return Math.pow(deltaX2,2) + Math.pow(deltaY2,2) + Math.pow(deltaXY, 2);
	}
}//EllipseMinuit
