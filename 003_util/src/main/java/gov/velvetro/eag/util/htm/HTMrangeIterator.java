/*
 * Walks every HTMid covered by an HTMrange's list of [low, high] pairs, in list order and
 * ascending within each pair. It keeps one value fetched ahead: hasNext only checks that value,
 * and next returns it and then fetches the following one. For pairs {5,6},{9,9} it yields 5, 6, 9.
 */
package gov.velvetro.eag.util.htm;

import java.util.ArrayList;
import java.util.Iterator;

public class HTMrangeIterator implements Iterator<Long>{
  ArrayList<long[]> ranges;
  Long next=null;
  Iterator<long[]> rangesIterator;
  boolean endOfRange;
  long[] range;

  /**
   * Constructs an HTMrangeIterator from an HTMrange.
   * @param htmRange HTMrange to be used to create an HTMrangeIterator
   */
  public HTMrangeIterator(final HTMrange htmRange){
    this(htmRange.ranges);
  }
  
  HTMrangeIterator(final ArrayList<long[]> ranges){
    this.ranges=ranges;
    rangesIterator=ranges.iterator();
    endOfRange=true;
    getNext();
  }
  
  /**
   * When the current pair is used up, moves to the next pair's low end; otherwise it increments.
   * Once the list runs out, next stays null.
   */
  private void getNext(){
    if(endOfRange){
      if(rangesIterator.hasNext()){
        range=rangesIterator.next();
        next = Long.valueOf(range[0]);
      }else{
        next=null;
      }
      endOfRange=false;
    }else if(next != null){
      next++;
      if(next > range[1]){
        endOfRange=true;
        getNext();
      }
    }
  }
  
  public boolean hasNext(){
    if(next != null){
      return true;
    }
    return false;
  }

  public Long next() {
    Long retval=null;
    if(next != null){
      retval = next;
    }
    getNext();
    return retval;
  }

  public void remove() {
    throw new UnsupportedOperationException("remove not implemented");
  }
}
