/*
 * Replaces hep.aida.IPlotter of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface; it draws with JFreeChart.
 */
package hep.aida;

import hep.aida.ref.plotter.PlotterUtilities;

import javax.swing.JFrame;

/** A grid of plot regions, one region until createRegions; show opens them in a window. */
public class IPlotter {

    private String title = "";
    private int rows = 1;
    private int columns = 1;
    private IPlotterRegion[] regions = {new IPlotterRegion()};

    IPlotter() {
    }

    public void createRegions(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        regions = new IPlotterRegion[rows * columns];
        for (int i = 0; i < regions.length; i++) {
            regions[i] = new IPlotterRegion();
        }
    }

    /** Regions count from 0, row by row. */
    public IPlotterRegion region(int index) {
        return regions[index];
    }

    public int rows() {
        return rows;
    }

    public int columns() {
        return columns;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void show() {
        JFrame frame = new JFrame(title);
        frame.getContentPane().add(PlotterUtilities.componentForPlotter(this));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }
}
