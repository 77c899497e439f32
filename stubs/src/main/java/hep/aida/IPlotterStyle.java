/*
 * Replaces hep.aida.IPlotterStyle and the style types it hands out of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as classes rather than interfaces.
 */
package hep.aida;

import java.util.HashMap;
import java.util.Map;

/** How a plot is drawn: its data (markers, outline), title and axes. */
public class IPlotterStyle {

    private final IDataStyle dataStyle = new IDataStyle();
    private final ITitleStyle titleStyle = new ITitleStyle();
    private final IAxisStyle xAxisStyle = new IAxisStyle();
    private final IAxisStyle yAxisStyle = new IAxisStyle();

    IPlotterStyle() {
    }

    public IDataStyle dataStyle() {
        return dataStyle;
    }

    public ITitleStyle titleStyle() {
        return titleStyle;
    }

    public IAxisStyle xAxisStyle() {
        return xAxisStyle;
    }

    public IAxisStyle yAxisStyle() {
        return yAxisStyle;
    }

    /** Visible (the default) or not, plus named parameters such as "color", "size", "shape". */
    public static class IBaseStyle {
        private boolean visible = true;
        private final Map<String, String> parameters = new HashMap<>();

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setParameter(String name, String value) {
            parameters.put(name, value);
        }

        public String parameter(String name) {
            return parameters.get(name);
        }
    }

    /** Markers drawn at data points and the outline (lines, bar edges) through them. */
    public static class IDataStyle {
        private final IBaseStyle markerStyle = new IBaseStyle();
        private final IBaseStyle outlineStyle = new IBaseStyle();

        public IBaseStyle markerStyle() {
            return markerStyle;
        }

        public IBaseStyle outlineStyle() {
            return outlineStyle;
        }
    }

    /** A font name and size; unset (null, 0) means the plotter's default. */
    public static class ITextStyle {
        private String font;
        private double fontSize;

        public void setFont(String font) {
            this.font = font;
        }

        public void setFontSize(double fontSize) {
            this.fontSize = fontSize;
        }

        public String font() {
            return font;
        }

        public double fontSize() {
            return fontSize;
        }
    }

    public static class ITitleStyle {
        private final ITextStyle textStyle = new ITextStyle();

        public ITextStyle textStyle() {
            return textStyle;
        }
    }

    public static class IAxisStyle {
        private final ITextStyle labelStyle = new ITextStyle();
        private final ITextStyle tickLabelStyle = new ITextStyle();

        public ITextStyle labelStyle() {
            return labelStyle;
        }

        public ITextStyle tickLabelStyle() {
            return tickLabelStyle;
        }
    }
}
