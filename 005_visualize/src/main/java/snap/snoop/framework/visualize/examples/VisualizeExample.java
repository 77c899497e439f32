package snap.snoop.framework.visualize.examples;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;

import snap.snoop.framework.visualize.DataTuple;
import snap.snoop.framework.visualize.SubPlot;
import snap.snoop.framework.visualize.Visualize;

/**
 * The README's example: quick plots with Visualize, two regions with SubPlot, and a DataTuple
 * written as base.aida (XML) and saved to and loaded from base.tuple the way the framework saves
 * a noun. Usage: VisualizeExample [base], base defaults to "example".
 */
public class VisualizeExample {

    public static void main(String[] args) throws Exception {
        String base = args.length > 0 ? args[0] : "example";
        Random random = new Random(1);
        int n = 1000;
        int[] index = new int[n];
        double[] x = new double[n];
        double[] y = new double[n];
        double[] gauss = new double[n];
        for (int i = 0; i < n; i++) {
            index[i] = i;
            x[i] = i * 0.01;
            y[i] = Math.sin(x[i]);
            gauss[i] = random.nextGaussian();
        }

        Visualize.hist(gauss);                 // a histogram, 50 bins
        Visualize.plot(x, y);                  // an x-y plot
        Visualize.scatter(gauss, y);           // a scatter plot

        SubPlot subPlot = new SubPlot(1, 2);   // one row, two regions
        subPlot.setWindowTitle("SubPlot example");
        subPlot.plot(0, x, y);
        subPlot.hist(1, gauss);
        Visualize.plot(subPlot);

        DataTuple tuple = new DataTuple("example", "/example", "example tuple",
                new String[] {"index", "gauss"}, new Class[] {int.class, double.class});
        tuple.fill("index", index);
        tuple.fill("gauss", gauss);
        tuple.save(base);

        tuple.beforeSave(null);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(base + ".tuple"))) {
            out.writeObject(tuple);
        }
        tuple.afterSave(null);
        DataTuple loaded;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(base + ".tuple"))) {
            loaded = (DataTuple) in.readObject();
        }
        loaded.afterLoad(null);
        System.out.println("wrote " + base + ".aida and " + base + ".tuple; loaded "
                + loaded.getTuple().rows() + " rows, equal: "
                + (Arrays.equals(gauss, loaded.getColumnAsDouble("gauss"))
                        && Arrays.equals(index, loaded.getColumnAsInteger("index"))));
    }
}
