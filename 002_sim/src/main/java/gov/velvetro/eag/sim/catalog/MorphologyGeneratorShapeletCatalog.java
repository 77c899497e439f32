/*
 * Draws random galaxy shapes from a catalog of shapelet decompositions read into a StarTable,
 * either from a bundled resource or from a table the caller passes in. init copies the usable rows
 * into the column-major catalog array and derives a per-column variation width (lambdaVector) from
 * the spread of each column. next() picks a row at random, perturbs its beta and coefficients with
 * Epanechinikov noise scaled by lambdaVector, and rotates the coefficients by a random angle. Both
 * polar (modulus/phase pairs) and Cartesian coefficient layouts are handled. Every random choice
 * comes from the single generator ur, so its seed index fixes the whole sequence.
 */
package gov.velvetro.eag.sim.catalog;

import com.imsl.math.Complex;

import gov.velvetro.eag.shapelets.functions.BasisFunction;
import gov.velvetro.eag.shapelets.functions.Epanechinikov;
import gov.velvetro.eag.shapelets.functions.ShapeletsTransform;
import gov.velvetro.eag.sim.random.SimRandomUniform;
import gov.velvetro.eag.sim.repository.image.ImageRepository;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import uk.ac.starlink.table.StarTable;

public class MorphologyGeneratorShapeletCatalog implements MorphologyGenerator {


  private StarTable starTable;
  private SimRandomUniform ur;
  private Epanechinikov ep;
  /**
   * Indexed [column][row]: columns 0-4 are per-object parameters (2 is the object's nMax, 3 is
   * beta) and columns 5 onward are shapelet coefficients.
   */
  private double [][] catalog;
  private double[] rotObj;
  // default values
  private double fact = 2.0;
  private double pfact = 8.0;
  /**
   * One width per catalog column from column 3 onward, so lambdaVector[0] belongs to beta.
   */
  private double[] lambdaVector;
  private double[] deltaVector;
  private boolean polarFlag = true;

  private int nMax = 15;
  private int minObjNum = 0;
  private int maxObjNum = 0;
  private double minRotAngle = 0.0;   //deg
  private double maxRotAngle = 360.0; // deg
  private int seed;


  public MorphologyGeneratorShapeletCatalog(String catFile, boolean polarFlag) {
    this(123987, catFile, polarFlag);
  }
  public MorphologyGeneratorShapeletCatalog(int seed, String catFile, boolean polarFlag) {

    String baseFileName = "data/shapelets/" + catFile;
    URL inputURL = getClass().getResource(baseFileName);

    InputStream inputStream;
    try {inputStream = (inputURL == null) ? null : inputURL.openStream();} catch (IOException e) { throw new Error(e); }

    if (inputStream != null) {
      // The resource is resolved relative to this class's package, and a missing file raises an
      // Error rather than leaving starTable null.
      starTable = ImageRepository.readRlst(inputStream, 0);
      try { inputStream.close(); } catch (IOException e) { throw new Error(e); }
    } else {
      throw new Error("can not read StarTable from " + baseFileName);
    }


    init(seed,polarFlag);
  }


  public MorphologyGeneratorShapeletCatalog(int seed, StarTable starTable, boolean polarFlag) {
    this.starTable = starTable;
    init(seed,polarFlag);
  }


 private void init(int seedIn, boolean polarFlag1) {

   this.polarFlag = polarFlag1;
   this.seed = seedIn;

    ur = new SimRandomUniform(seed);
    ep = new Epanechinikov();


    int nObjs = (int)starTable.getRowCount();
    // Every column after the five leading parameters is treated as a coefficient.
    int maxCoef = starTable.getColumnCount() - 5 ;
    if (polarFlag1) {
      // The highest order is recovered from the coefficient count: 256 polar columns give
      // sqrt(256)-1 = 15, and 136 Cartesian columns give (int)sqrt(272)-1 = 15.
      nMax = (int)Math.sqrt(maxCoef)-1;
    } else {
      nMax = (int)Math.sqrt(2*maxCoef)-1;
    }

    catalog = new double[maxCoef + 5][nObjs];

    int nsel=0;
    for (int row = 0; row < starTable.getRowCount(); row++) {
      Object[] shapeletObject;
      try { shapeletObject = starTable.getRow(row); } catch (IOException e) { throw new Error(e); }

      // Kept rows are packed at the front, so only indices below nsel hold data and any later
      // slots stay zero.
      if (((Double)shapeletObject[2]) > 0.0) {  //keep only rows with positive nMax
	catalog[0][nsel]=(Double)shapeletObject[0];
	catalog[1][nsel]=(Double)shapeletObject[1];
	catalog[2][nsel]=(Double)shapeletObject[2];
	catalog[3][nsel]=(Double)shapeletObject[3];
	catalog[4][nsel]=(Double)shapeletObject[4];
	for (int j=0;j<maxCoef;++j) {
    catalog[j+5][nsel]=(Double)shapeletObject[5+j];
	}
	++nsel;
      }
    }

    // next() draws indices from [minObjNum, maxObjNum), so it only ever reaches the packed, usable
    // rows.
    this.maxObjNum=nsel;

    if (polarFlag1)  {
      lambdaVector=calcLambdaVect(this.catalog,this.fact,this.pfact);
    } else {
      lambdaVector=calcLambdaVect(this.catalog,this.fact);
    }


  }

  /**
   * Recomputes the widths used by later next() calls; pfactIn only matters for polar catalogs,
   * where it is the phase width in degrees.
   */
  public void calcVariationLimits(double factIn, double pfactIn) {

    this.fact = factIn;
    this.pfact = pfactIn;
    if (polarFlag)  {
      this.lambdaVector=calcLambdaVect(this.catalog,this.fact,this.pfact);
    } else {
      this.lambdaVector=calcLambdaVect(this.catalog,this.fact);
    }



  }



/**
 * Takes the non-zero entries, sorts them and averages the gaps between neighbours, then scales by
 * factor: {0, 3, 1, 2} sorts to {1, 2, 3}, the mean gap is 1, and a factor of 2 gives 2. Fewer
 * than two non-zero entries give 0.
 */
private double calcLambda(double[] in, double factor) {


  double Lambda = 0.0;
  int al = 0;
  for (int i=0; i<in.length;++i) {if (in[i] != 0.0) {++al;}
  }

  if (al<=1) {
    Lambda = 0.0;
    return Lambda;
  }

  double[] a = new double[al];

  int ind = 0;
  for (int i=0; i<in.length;++i) {
    if (in[i] != 0.0) {
      a[ind]=in[i];
      ++ind;
    }
  }

  Arrays.sort(a);

  double nPair = 0;

  for (int i=1;i<a.length;++i) {
    Lambda=Lambda+Math.abs(a[i]-a[i-1]);
    ++nPair;
  }
  if (nPair > 0) {
    Lambda=Lambda/nPair;
  } else {
    Lambda = 0.0;
  }

  Lambda= factor*Lambda;


  return Lambda;
}

private double[] calcLambdaVect(double[][] catalogIn,double factor){


  double[] Lambda = new double[catalogIn.length-3];

  for (int i=0; i<catalogIn.length-3;++i) {Lambda[i]=calcLambda(catalogIn[i+3],factor); }

  return Lambda;
}


/**
 * The polar layout alternates modulus and phase columns. Each modulus column gets a spread-based
 * width, each phase gets lphase converted to radians (8 degrees is about 0.1396), and the first
 * pair's phase gets 0.
 */
private double[] calcLambdaVect(double[][] catalogIn,double lmodul, double lphase){


  double[] Lambda = new double[catalogIn.length-3];

  final double DEGRAD = Math.PI/180.0;
  double phaseFact = lphase*DEGRAD;

  Lambda[0] = calcLambda(catalogIn[3],lmodul);
  Lambda[1] = calcLambda(catalogIn[4],lmodul);

  int ll =0;
  for (int i=0; i<(catalogIn.length-5)/2;++i) {
    Lambda[ll+2] = calcLambda(catalogIn[ll+5],lmodul);
    Lambda[ll+2+1] = phaseFact ;
    if (ll==0) {Lambda[ll+2+1] = 0.0 ;}
    ll = ll + 2;
  }

  return Lambda;

}

  /**
   * With false, advances ur once for each of next()'s three random draws without building a shape,
   * so later calls see the same sequence either way.
   */
  public MorphologyShapelet next(boolean returnValue) {
    MorphologyShapelet retval = null;
    if (returnValue) {
      retval = next();
    } else {
      ur.next(); //catalog index
      ur.next(); //variation seed
      ur.next(); //rotation angle
    }


    return retval;
  }


  public MorphologyShapelet next() {

    int minObj=this.minObjNum;
    int maxObj=this.maxObjNum;  //number of usable objects counted in init
    int range = maxObj - minObj;

    int nPars = this.catalog.length; // includes the 5 leading parameter columns

    int nextInd=0;

    double size  = 0.0;
    double redshift = 0.6;
    double beta = 0.0;

    double newShape[] =  new double[nPars];

    //get the uniform random index from catalog
    nextInd =  ((int)(ur.next()*range ))+ minObj;

    long nseed=(long)ur.next(123975.0,975123.0);


   for (int i=0;i<nPars;++i) {  newShape[i]=this.catalog[i][nextInd]; }
    // vary the shapelet coeffecients

   ep.setSeed(nseed);
   deltaVector=ep.nextVector(lambdaVector);
   int vLen =0;
   if (polarFlag) {
     // Limits the noise to beta, column 4 and the coefficients up to this object's own nMax. For
     // nMax 2 this gives polar 3*4+2 = 14 entries and Cartesian 6+2 = 8.
     vLen=(int)((newShape[2]+1)*(newShape[2]+2))+2;
   } else {
     vLen=(int)((newShape[2]+1)*(newShape[2]+2)/2.0)+2;
   }

   // deltaVector[0] lines up with catalog column 3, matching the offset used when lambdaVector was
   // built.
   for (int i=3;i<vLen+3;++i) { newShape[i]=newShape[i]+deltaVector[i-3]; }

   beta = newShape[3];

   double[] coefs = new double[vLen-2];
   Complex[] pcoefs = new Complex[(vLen-2)/2];

   double rotRange = this.maxRotAngle - this.minRotAngle;

   for (int k=0; k<vLen-2;++k) {
     coefs[k]=newShape[k+5];
   }


   // randomly rotate shapelet coefficents;
   double phi =  (ur.next() * rotRange) + this.minRotAngle;

   if (! polarFlag) {
     this.rotObj=ShapeletsTransform.rotate(coefs,phi);
   } else {
     int k = 0;
     // Each (modulus, phase) pair becomes modulus*e^(i*phase), so rotation works on complex
     // coefficients before p2c converts the result back.
     for (int i=0; i<coefs.length; i=i+2) {
       double mod = coefs[i];
       double phi1 = coefs[i+1];
       pcoefs[k]=new Complex(mod*Math.cos(phi1),mod*Math.sin(phi1));
       ++k;
     }
     this.rotObj = ShapeletsTransform.p2c (ShapeletsTransform.rotate(pcoefs,phi) );
   }


     // convert size in beta parameter of shapelet transformation
   double transCoeff = 0.1;  //beta to size conversion coefficient
   size = beta*transCoeff;
   redshift = 0.6; //fixed redshift

   // rotObj is overwritten on every call, and the returned morphology receives that array.
   MorphologyShapelet retval = new MorphologyShapelet(this.rotObj,size,redshift);
   return retval;

 }




  public int size() {
    // Counts every allocated row, including any dropped in init; getMaxObjNum gives the number of
    // usable rows.
    return this.catalog[2].length;  // 2 correspondent to nMax or highest coeffecient in expansion
  }



  /**
   * Returns row i as stored, with no noise and no rotation, using the same 0.1 beta-to-size factor
   * and fixed redshift as next().
   */
  public MorphologyShapelet get(int i) {
    int nMaxTemp = (int)this.catalog[2][i];
    int length = BasisFunction.lengthFromDimension(nMaxTemp+1);  //this is the full length of coefficents
    double[] ev = new double[length];
    for (int ii = 0; ii< length; ++ii) { ev[ii] = this.catalog[ii+5][i]; }  //skip the first 5 colums of parameters

    double size =this.catalog[3][i]*0.1;   //size from beta parameter
    double redshift=0.6;

    MorphologyShapelet retval = new MorphologyShapelet(ev,size,redshift);
    return retval;
  }

  public void setSeeds(int seed) {
    this.seed =seed;
    ur.setIseedIndex(this.seed);


  }
  public double getFactor () {
    return fact;
  }
  public double getPFactor () {
    return pfact;
  }

  public int getNMax(){
    return this.nMax;
  }

  public int getMaxObjNum(){
    return this.maxObjNum;
  }


   /**
    * minObjNum is stored even when the call is rejected. maxObj is only accepted when it is
    * between 0 and the current maxObjNum, so the upper bound can shrink but never grow back.
    */
   public void setCatRange (int minObj, int maxObj) {
    this.minObjNum=minObj;
    if (maxObj<minObj) {
      System.err.println("Parameters error minObj="+minObj+" maxObj="+maxObj);
      return;
    }
    if (maxObj>=0 && maxObj<=this.maxObjNum) {
      this.maxObjNum=maxObj;
    }
  }


  public void setRotationRange (double minAngle, double maxAngle) {

    this.maxRotAngle=maxAngle;
    this.minRotAngle=minAngle;
  }

  public MorphologyGeneratorShapeletCatalog copy() {
    // Only the seed index, table and polar flag carry over, so init rebuilds the catalog and
    // widths with the default factors, full row range and default rotation range.
    MorphologyGeneratorShapeletCatalog retval = new MorphologyGeneratorShapeletCatalog(ur.getIseedIndex(), starTable, polarFlag);
    return retval;
  }

  public int getISeed() {
    return ur.getIseedIndex();
  }


  public Morphology next(SphericalCoordinate sc, double redshift, double absoluteMagnitude) {
    // The seed index comes from the sky coordinate combined with the base seed, and the generator
    // is reset to it before one full draw.
    int iSeedIndex = sc.getSeed(this.seed);

    ur.setIseedIndex(iSeedIndex);

    return next(true);
  }

}
