package gov.velvetro.eag.util.htm;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds ids as inclusive [min,max] pairs. Pairs may overlap or repeat until merge() runs.
 */
public class HTMrange implements Iterable<Long>{
  ArrayList<long[]> ranges = new ArrayList<long[]>();

  /**
   * No argument constructor.
   */
  public HTMrange(){
  }
  /**
   * Constructs an HTMrange from a ConvexRegion.
   * @param cr ConvexRegion used to make an HTMrange
   * @param maxHTMlevel maximum HTM level for the ranges
   * @param includeIntersecting also include triangles that only partly intersect the region
   */
  public HTMrange(ConvexRegion cr,int maxHTMlevel,boolean includeIntersecting){
    cr.addToRange(this,maxHTMlevel,includeIntersecting);
  }
  /**
   * Adds a single HTMid to the HTMrange.
   * @param i to be added
   */
  public void add(long i){
    ranges.add(new long[] {i,i});
  }
  /**
   * Adds a range of HTMids to the HTMrange.
   * @param i0 lower bound
   * @param i1 upper bound
   */
  public void addRange(long i0,long i1){
    // Argument order does not matter, because the stored pair is always ascending.
    long min=Math.min(i0,i1);
    long max=Math.max(i0,i1);
    ranges.add(new long[] {min,max});
  }
  /**
   * Merge HTMranges within this HTMrange.
   */
  public void merge(){
    if(ranges.size()>1){
      boolean merged;
      // Each pass stops at the first merge and rescans from the start. The loop ends after a pass
      // with no merge.
      do{
        merged=ranges.size()>1; // Set to continue from merged pass
        for(int i=0;i<ranges.size()-1;i++){
          long one[]=ranges.get(i);
          for(int j=i+1;j<ranges.size();j++){
            long two[]=ranges.get(j);
            merged=attemptMerge(one,two);
            if(merged){
              ranges.remove(i);
              break;
            }
          }
          if(merged){
            break;
          }
        }
      }while(merged); // If at some pass a merge occurred
    }

  }

  /**
   * If the pairs share at least one id, one is folded into two and the caller removes one.
   * Adjacent pairs such as [1,2] and [3,4] do not overlap, so they stay separate.
   */
  boolean attemptMerge(final long one[],final long two[]){
    boolean retval;
    if(one[0]>two[1]){
      retval=false;
    }else if(two[0]>one[1]){
      retval=false;
    }else{
      two[0]=Math.min(one[0],two[0]);
      two[1]=Math.max(one[1],two[1]);
      retval=true;
    }
    return retval;
  }

  public Iterator<Long> iterator(){
    return new HTMrangeIterator(ranges);
  }
  
  public boolean isIn(long i){
    // Linear scan, so the answer is correct whether or not merge() has run.
    for(long range[]:ranges){
      if(i>=range[0] && i<=range[1]){
        return true;
      }
    }
    return false;
  }
  /**
   * @return the number of ranges
   */
  public int nRanges(){
    return ranges.size();
  }
  /**
   * @return the total number of elements
   */
  public long size(){
    long retval=0;
    for(long[] range:ranges){
      // Bounds are inclusive. Overlapping pairs are counted twice unless merge() ran first.
      retval+=range[1]-range[0]+1;
    }
    return retval;
  }
  /**
   * Print a report about the HTMrange to the specified PrintStream
   * @param out PrintStream to get the report
   */
  public void report(PrintStream out){
    out.println("nRanges="+nRanges()+" size="+size());
    long i=0;
    for(long[] range:ranges){
      out.println("i="+i++ + " " + range[0] + " " + range[1]);
    }    
  }
  /**
   * @return the min and max idlevel found in any of the ranges
   */
  public int[] getDepth(){
    // With no ranges the result is {Integer.MAX_VALUE, Integer.MIN_VALUE}.
    int minDepth=Integer.MAX_VALUE;
    int maxDepth=Integer.MIN_VALUE;
    for(long[] range:ranges){
      minDepth=Math.min(minDepth,HTMfunc.idLevel(range[0]));
      minDepth=Math.min(minDepth,HTMfunc.idLevel(range[1]));
      maxDepth=Math.max(maxDepth,HTMfunc.idLevel(range[0]));
      maxDepth=Math.max(maxDepth,HTMfunc.idLevel(range[1]));
    }
    int[] retval={minDepth,maxDepth};
    return retval;
  }
  /**
   * Change the depth of each range to newDepth.
   * @param newDepth
   * @return the HTMrange itself
   */
  public HTMrange setDepth(int newDepth){
    if(newDepth>=30){
      throw new IllegalArgumentException("new depth can not be >= 30 but newDepth="+newDepth);
    }
    for(long[] range:ranges){
      int depth0=HTMfunc.idLevel(range[0]);
      int depth1=HTMfunc.idLevel(range[1]);
      if(depth0!=depth1){
        throw new IllegalArgumentException("depth0="+depth0+" depth1="+depth1);
      }
      if(depth0>newDepth){
        throw new IllegalArgumentException("current depth can not be > new depth but depth0="+depth0+" newDepth="+newDepth);
      }
      if(newDepth>depth0){
        // Each depth step appends two low bits, so min gets zeros there and max gets ones.
        // Example: [8,8] raised two levels shifts 4 bits and gives [128,143].
        int bitsToShift=2*(newDepth-depth0);
        long min=range[0]<<bitsToShift;
        long max=range[1]<<bitsToShift;
        for(int i=0;i<bitsToShift;i++){
          max|=(1L<<i);
        }
        range[0] = Math.min(min,max);
        range[1] = Math.max(min,max);
      }
    }
    return this;
  }

  public String getWhereClause(String name){
    String retval="";
    String firstWord="where ";
    for(long[] range:ranges){
      // Returns an empty string when there are no ranges. "between" is inclusive, which matches
      // the stored bounds.
      retval+=firstWord+name + " between " + range[0] + " and " + range[1];
      firstWord=" or ";
    }
    return retval;
  }
}
