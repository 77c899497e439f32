package gov.velvetro.eag.util.densityEstimate;

import cern.colt.list.DoubleArrayList;

import gov.velvetro.eag.util.yanny.Table;

import uk.ac.starlink.table.RowListStarTable;

/**
 * A normalized density histogram with variable bin width.
 */
public class HistogramVariableBinWidth extends Histogram {

    /**
     * The bin boundaries.
     */
    DoubleArrayList edges = new DoubleArrayList();

    /**
     * Constructor.
     *
     * @param title The name of the display for this histogram.
     * @param xAxisLabel The text label for the x-axis.
     * @param values The sorted values to be histogrammed.
     * @param nBin The number of bins requested.  Each bin starts at every
     * (values.size()/nBin)-th value; the last bin ends just above the largest value.
     */
    public HistogramVariableBinWidth(String title, String xAxisLabel, 
        DoubleArrayList values, int nBin) {
        // Integer division sets the stride between bin starts. With 10 values and nBin=3 the
        // stride is 3, so edges come from indices 0, 3 and 6, and the value just above the one at
        // index 9 closes the last bin.
        final int deltaBin = values.size()/nBin;
        if (deltaBin<1) {
            throw new IllegalArgumentException("nBin="+nBin+" is greater than"+
                " values.size="+values.size());
        }
        for (int i=0; i<(values.size()-1); i++) {
            // The negated comparison also rejects NaN, because any comparison with NaN is false.
            if (!(values.get(i)<=values.get(i+1))) {
                throw new IllegalArgumentException("values is not sorted: "+
                    " i="+i+" values(i)="+values.get(i)+
                    " values(i+1)="+values.get(i+1));
            }
        }
        final DoubleArrayList edges = new DoubleArrayList();
        for (int iBin=0; iBin<nBin; iBin++) {
            // Equal values at these positions give duplicate edges, which init drops, so the
            // result may have fewer than nBin bins.
            double edge = values.get(iBin*deltaBin);
            edges.add(edge);
        }
        edges.add(Math.nextUp(values.get(values.size()-1)));
        init(title, xAxisLabel, "dN/dx", edges);
        for (int i=0; i<values.size(); i++) {
            fill(values.get(i));
        }
    }

    /**
     * Rows are read in order. Each row's min becomes the next edge and the last row's max closes
     * the final bin, so rows must be in ascending bin order.
     */
    public HistogramVariableBinWidth(RowListStarTable rlst) {
        final int iMinIndex = Table.getIndexByName(rlst, "min");
        final int iMaxIndex = Table.getIndexByName(rlst, "max");
        final int iContentsIndex = Table.getIndexByName(rlst, "contents");
        
        nBin = (int)rlst.getRowCount();
        contents = new double[nBin];
        for (int i=0; i<rlst.getRowCount(); i++) {
            final Object[] row = rlst.getRow(i);
            // Each of these columns must hold a Double, or the cast throws ClassCastException.
            final double tempMin = ((Double)row[iMinIndex]).doubleValue();
            edges.add(tempMin);
            contents[i] = ((Double)row[iContentsIndex]).doubleValue();
            max = ((Double)row[iMaxIndex]).doubleValue();
        }
        edges.add(max);
        min = edges.get(0);
        undefined = 0;
        underflow = 0;
        binSize = Double.NaN;
        plotNormalizeByBinWidth = true;
    }

    /**
     * Constructor.
     *
     * @param title The name of the display for this histogram.
     * @param xAxisLabel The text label for the x-axis.
     * @param yAxisLabel The text label for the y-axis.
     * @param edges The bin edge specification.  Since edges.size()=(1+nBin)
     *        the number of bins is (edges.size()-1).
     */
    public HistogramVariableBinWidth(String title, String xAxisLabel, 
        String yAxisLabel, DoubleArrayList edges) {
        init(title, xAxisLabel, yAxisLabel, edges);
    }

    private void init(String title, String xAxisLabel, 
        String yAxisLabel, DoubleArrayList edges) {
        this.title = title;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        // Repeated edges are skipped so that no bin has zero width. The list is sorted afterwards,
        // so input order does not matter.
        for (int i=0; i<edges.size(); i++) {
            final double value = edges.get(i);
            if (!this.edges.contains(value)) {
                this.edges.add(value);
            }
        }
        // Fewer than two distinct edges would leave no bin at all.
        if (this.edges.size()<2) {
            throw new IllegalArgumentException(
                "edges does not contain two unique values");
        }
        this.edges.sort();
        nBin = this.edges.size()-1;
        contents = new double[nBin];
        min = this.edges.get(0);
        // contents.length equals nBin, so this is the last edge.
        max = this.edges.get(contents.length);
        undefined = 0;
        underflow = 0;
        // No single bin size applies here, so widths come from getBinWidth per bin.
        binSize = Double.NaN;
        plotNormalizeByBinWidth = true;
    }

    /**
     * Similarity needs both histograms to be variable-width with exactly equal edges, element by
     * element.
     */
    @Override
    public boolean similar(Histogram source) {
        if (source instanceof HistogramVariableBinWidth) {
            if (this.edges.size() != ((HistogramVariableBinWidth)(source)).edges.size()) {
                return false;
            }
            for (int i=0; i<edges.size(); i++) {
                final double thisValue = this.edges.get(i);
                final double sourceValue = ((HistogramVariableBinWidth)(source)).edges.get(i);
                if (thisValue!=sourceValue) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Gets the bin number for a specified value.
     *
     * @return Integer, the number of the bin that contains the specified value, 
     * overflow and underflow are specially coded.
     */
    @Override
    public int getBin(double x) {
        // Out-of-range values are coded as Integer.MIN_VALUE below min and Integer.MAX_VALUE at or
        // above max. Bins are therefore [edge, next edge), and max itself counts as overflow.
        if (x<min) {
            return Integer.MIN_VALUE;
        } else if (x>=max) {
            return Integer.MAX_VALUE;
        }
        // binarySearch returns the index of an exact match, otherwise -(insertion point)-1. For
        // example, edges {0,1,3} with x=2 give -3, so the bin is 3-2=1, the bin starting at the
        // edge below x.
        int retval = edges.binarySearch(x);
        if (retval<0) {
            retval = (-retval)-2;
        }
        return retval;
    }

    /**
     * Gets the minimum x for a specified bin.
     *
     * @param iBin The number of the bin 
     * in [0,(getNBin()-1)].
     */
    @Override
    public double getBinMin(int iBin) {
        if ((iBin<0) || (iBin>=getNBin())) {
            throw new IllegalArgumentException(
                "iBin="+iBin+" nBin="+getNBin());
        }
        final double retval = edges.get(iBin);
        return retval;
    }

    /**
     * Gets the maximum x for a specified bin.
     *
     * @param iBin The number of the bin 
     * in [0,(getNBin()-1)].
     */
    @Override
    public double getBinMax(int iBin) {
        if ((iBin<0) || (iBin>=getNBin())) {
            throw new IllegalArgumentException(
                "iBin="+iBin+" nBin="+getNBin());
        }
        final double retval = edges.get(iBin+1);
        return retval;
    }

    /**
     * Gets the center x for a specified bin.
     *
     * @param iBin The number of the bin 
     * in [0,(getNBin()-1)].
     */
    @Override
    public double getBinPos(int iBin) {
        final double retval = 0.5*(getBinMin(iBin)+getBinMax(iBin));
        return retval;
    }

    /**
     * Gets the bin width for a specified bin.
     *
     * @param iBin The number of the bin 
     * in [0,(getNBin()-1)].
     */
    @Override
    public double getBinWidth(int iBin) {
        final double retval = getBinMax(iBin)-getBinMin(iBin);
        return retval;
    }

    /** 
     * Gets the edge specification.
     * 
     * @return DoubleArrayList, which must not be modified.
     */
    public DoubleArrayList getEdges() {
        // This is the live list, so changing it changes the bins.
        return edges;
    }
}
