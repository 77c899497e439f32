/*
 * Indexes elements by sky position for positional matching. add stores each element and its
 * coordinate in two parallel lists at the same index, and records that index under every bin the
 * MatchEngine gives for the position. Queries ask the engine for the bins of the query position
 * and measure only the elements listed there with SphericalCoordinate.separation, in degrees.
 * bestSeparation is instance state written by bestMatch(sc) and read by the radius form, so no
 * other query may run between the two.
 */
package gov.velvetro.eag.util.misc;

import gov.velvetro.eag.util.stopwatch.StopwatchCollection;
import gov.velvetro.eag.wcs.SphericalCoordinate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import uk.ac.starlink.table.join.HEALPixMatchEngine;
import uk.ac.starlink.table.join.HTMMatchEngine;
import uk.ac.starlink.table.join.MatchEngine;

public class MatchTable<Element> {
    /**
     * Index i in elements and in coordinates refers to the same added entry; the bin lists hold
     * these indices.
     */
    ArrayList<Element> elements = new ArrayList<Element>();
    ArrayList<double[]> coordinates = new ArrayList<double[]>();
    
    MatchEngine matchEngine;
    
    /**
     * Smallest separation in degrees found by the last bestMatch(sc) call, or Double.MAX_VALUE
     * when that call found no candidate.
     */
    double bestSeparation;
    
    /**
     * Maps each bin object from the engine to the indices of the elements placed in it; one
     * element can appear in several bins.
     */
    Hashtable<Object,ArrayList<Integer> > hashtable = new Hashtable<Object,ArrayList<Integer> >();
    
    IndexList tempIndexList = new IndexList(0);
    
    
    public ArrayList<Element> getElements() {
        return elements;
    }

    public ArrayList<double[]> getCoordinates() {
        return coordinates;
    }

    public MatchTable(MatchEngine matchEngine) {
        this.matchEngine = matchEngine;
    }

    public void add(SphericalCoordinate sc, Element element) {
        Object[] bins = getBins(sc);
        for(Object bin:bins) {
            ArrayList<Integer> list = hashtable.get(bin);
            if(list == null) {
                list = new ArrayList<Integer>();
                hashtable.put(bin, list);
            }
            // The index is the list size before the append below, so it names the element about to
            // be added; the append must stay after this loop.
            list.add(Integer.valueOf(elements.size()));
        }
        elements.add(element);
        coordinates.add(new double[]{sc.getLongitude(),sc.getLatitude()});
    }
    
    public int size() {
        return elements.size();
    }
    
    private class IndexList {
        long key;
        
        IndexList(long key) {
            this.key = key;
        }
    }
    
    private Object[] getBins(SphericalCoordinate sc) {
        Number raDecRadians[] =
            new Number[] {
                Math.toRadians(sc.getLongitude()),
                Math.toRadians(sc.getLatitude())
          };
        Object bins[] = matchEngine.getBins(raDecRadians);
        return bins;
    }
    
    /**
     * Scans every candidate in the query's bins and keeps the nearest, keeping the first one seen
     * on a tie. It returns null if no bin holds an element. An element found in several bins is
     * simply measured again.
     */
    public Element bestMatch(SphericalCoordinate sc) {
        Object bins[] = getBins(sc);
        Element retval = null;
        bestSeparation = Double.MAX_VALUE;
        for(Object bin:bins) {
            ArrayList<Integer> list = hashtable.get(bin);
            if(list != null) {
                for(int index:list) {
                    double coord[] = coordinates.get(index);
                    SphericalCoordinate temp = new SphericalCoordinate(coord[0], coord[1]);
                    double separation = sc.separation(temp);
                    if(separation < bestSeparation) {
                        bestSeparation = separation;
                        retval = elements.get(index);
                    }
                }
            }
        }
        return retval;
    }
    /**
     * 
     * @param sc
     * @param separationArcsec
     * @return matches (default ArrayList<Element> is empty -- will never return null)
     */
    public ArrayList<Element> getMatches(SphericalCoordinate sc, double separationArcsec) {
        // Example: 3 arcsec becomes 3/3600 = 0.000833 degrees, the unit that separation returns.
        double separationDegrees = separationArcsec/3600.0;
        Object bins[] = getBins(sc);
        ArrayList<Element> retval = new ArrayList<Element>();
        bestSeparation = Double.MAX_VALUE;
        for(Object bin:bins) {
            ArrayList<Integer> list = hashtable.get(bin);
            if(list == null) continue;
            for(int index:list) {
                Element element = elements.get(index);
                // The same index can come from several bins, so elements already in the result are
                // skipped. The test uses equals, so an element equal to one already added is
                // skipped too.
                if(!retval.contains(element)) {
                    double coord[] = coordinates.get(index);
                    SphericalCoordinate temp = new SphericalCoordinate(coord[0], coord[1]);
                    double separation = sc.separation(temp);
                    // Strict comparison: an element exactly at the radius is left out, whereas the
                    // radius form of bestMatch keeps it.
                    if(separation < separationDegrees) {
                        retval.add(element);
                    }
                }
            }
        }
        return retval;
    }
    
    /**
     * Reads bestSeparation as left by the bestMatch call just above. With no candidate it stays
     * Double.MAX_VALUE, and null is returned.
     */
    public Element bestMatch(SphericalCoordinate coordinate, double separationArcsec) {
        Element retval= bestMatch(coordinate);
        if(bestSeparation > (separationArcsec/3600.0)) {
            retval = null;
        }
        return retval;
    }
    
    public static void main(String args[]) {
        Random random = new Random();
        random.setSeed(123456789);
        int nCatalog = 1000;
        double ras[]=new double[nCatalog];
        double decs[]=new double[nCatalog];
        for(int i=0;i<nCatalog;i++) {
            ras[i]= 10 + 10*random.nextDouble();
            decs[i]= 30 + 10*random.nextDouble();
        }
        double separationArcsec = 3.0;
        // 3 arcsec is 3/3600 degrees, about 1.454e-5 radians, and serves as the match tolerance of
        // both engines.
        double separationRadians = Math.toRadians(separationArcsec/3600);
        System.out.println("Begin Test with HEALPixMatchEngine ==================================");
        MatchEngine healMatchEngine = new HEALPixMatchEngine(separationRadians,false);
        doTest(healMatchEngine, ras, decs, separationArcsec);
        System.out.println("Begin Test with HTMMatchEngine     ==================================");
        MatchEngine htmMatchEngine = new HTMMatchEngine(separationRadians,false);
        doTest(htmMatchEngine, ras, decs, separationArcsec);
    }
    
    private static void doTest(MatchEngine matchEngine, double ras[], double decs[], double separationArcsec) {
        MatchTable<String> matchTable = new MatchTable<String>(matchEngine);
        System.out.println("before adding "+ras.length+" objects to table: "+Memory.report());
        long before = Memory.availableMemory();
        StopwatchCollection.start("add");
        for(int i=0;i<ras.length;i++) {
            if(i%10000==0)System.out.print(".");
            matchTable.add(new SphericalCoordinate(ras[i], decs[i]), Integer.toString(i));
        }
        System.out.println("");
        StopwatchCollection.stop("add");
        System.out.println(" after adding "+ras.length+" objects to table: "+Memory.report());
        long after = Memory.availableMemory();
        // The subtraction and division run in long arithmetic, so the bytes per element are
        // truncated before becoming a double; for example, 1,500,500 bytes over 1000 elements
        // gives 1500.0.
        double size = (before-after)/ras.length;
        System.out.println("size="+size);
        int nFound = 0;
        StopwatchCollection.start("get");
        for(int i=0;i<ras.length;i++) {
            if(i%10000==0)System.out.print(".");
            String found = matchTable.bestMatch(new SphericalCoordinate(ras[i], decs[i]));
            if(found.equals(Integer.toString(i)))nFound++;
        }
        StopwatchCollection.stop("get");
        // Success is printed only when every position found its own element; otherwise nothing is
        // printed.
        if(nFound==ras.length)System.out.println("SUCCESS:  nFound="+nFound);
        System.out.println("");
        StopwatchCollection.report(System.out);
    }
    
    public void makeRegionFile(String fileName, double circleRadiusArcsec) {
        double circleRadiusInDeg = circleRadiusArcsec/3600;
        PrintStream radecPs;
        try {
            radecPs = new PrintStream(new FileOutputStream(new File(fileName)));
        } catch (FileNotFoundException e) {
            throw new Error(e);
        }
        // Writes an FK5 header line, then one circle line per stored coordinate with longitude,
        // latitude and radius, all in degrees.
        radecPs.println("FK5");
        for (double coordinate[] : coordinates) {
            radecPs.println(
                    "circle "+coordinate[0]+" "+coordinate[1]+" "+
                    circleRadiusInDeg);
        }
        radecPs.close();
    }
}
