/*
 * Replaces hep.aida.IPlotterRegion of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

import java.util.ArrayList;
import java.util.List;

/**
 * One plot area. plot replaces what the region shows, or adds to it when the options hold
 * "mode=overlay"; an object plotted without a style is drawn with the region's own style.
 * Data point sets, colt histograms (1D and 2D) and clouds can be plotted.
 */
public class IPlotterRegion {

    private final IPlotterStyle style = new IPlotterStyle();
    private final List<Object> objects = new ArrayList<>();
    private final List<IPlotterStyle> styles = new ArrayList<>();
    private String title;

    IPlotterRegion() {
    }

    public IPlotterStyle style() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }

    public void plot(Object data) {
        plot(data, null, null);
    }

    public void plot(Object data, String options) {
        plot(data, null, options);
    }

    public void plot(Object data, IPlotterStyle style) {
        plot(data, style, null);
    }

    public void plot(Object data, IPlotterStyle style, String options) {
        if (options == null || !options.contains("mode=overlay")) {
            objects.clear();
            styles.clear();
        }
        objects.add(data);
        styles.add(style);
    }

    /** The objects shown, in the order they were plotted. */
    public List<Object> plottedObjects() {
        return List.copyOf(objects);
    }

    /** The style the i-th plotted object is drawn with. */
    public IPlotterStyle plottedStyle(int i) {
        return styles.get(i) != null ? styles.get(i) : style;
    }
}
