/*
 * Declares a public class in the visualize package with no fields or methods.
 */
package snap.snoop.framework.visualize;

public class DataHistogram {

}
