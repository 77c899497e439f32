package gov.velvetro.eag.sim.pixie;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Draws three PixieImages as the red, green and blue of one picture (the same image three times
 * gives a grey picture). Pixel values between the limits are scaled linearly, logarithmically or
 * by histogram equalization, optionally inverted; with the colour spectrum on, a grey picture is
 * drawn in colours from black through blue to red instead. Row 0 is drawn at the bottom.
 */
public class PixieImageRGBPlotter {

	/** The limits shown and edited in the panel of pngGraphicsTypePanel. */
	public JTextField minPixelValueTextField = null;
	public JTextField maxPixelValueTextField = null;

	private PixieImage[] images = new PixieImage[3];
	private double minPixelValue = 0.0;
	private double maxPixelValue = 10.0;
	private String scaleType = "linear";
	private boolean invertImage = false;
	private boolean autoScale = false;
	private boolean colorSpectrum = false;
	private PixieImage scaleTable = null;

	public void setImages(PixieImage red, PixieImage green, PixieImage blue) {
		images = new PixieImage[] { red, green, blue };
	}

	public void setPixelValueLimits(double min, double max) {
		minPixelValue = min;
		maxPixelValue = max;
		if (minPixelValueTextField != null) {
			minPixelValueTextField.setText(Double.toString(min));
			maxPixelValueTextField.setText(Double.toString(max));
		}
	}

	/**
	 * With auto scale on, the limits become the image's smallest and largest pixel values;
	 * otherwise they stay as set (by the min/max fields).
	 */
	public void setPixelValueLimits(PixieImage image) {
		if (autoScale) {
			DoubleSummaryStatistics statistics = Arrays.stream(image.getPix()).flatMapToDouble(Arrays::stream)
					.summaryStatistics();
			setPixelValueLimits(statistics.getMin(), statistics.getMax());
		}
	}

	/**
	 * The pixel value colour table: when set, a bar below the picture shows the colours of the
	 * values from this image's smallest to its largest; null shows no bar.
	 */
	public void setScaleTable(PixieImage image) {
		scaleTable = image;
	}

	/** Takes the limits, scale type, inversion, auto scale, colour spectrum and table of other. */
	public void copyScaling(PixieImageRGBPlotter other) {
		minPixelValue = other.minPixelValue;
		maxPixelValue = other.maxPixelValue;
		scaleType = other.scaleType;
		invertImage = other.invertImage;
		autoScale = other.autoScale;
		colorSpectrum = other.colorSpectrum;
		scaleTable = other.scaleTable;
	}

	/** "linear", "log" or "hist" (histogram equalization). */
	public void setScaleType(String scaleType) {
		this.scaleType = scaleType;
	}

	public void setInvertImage(boolean invertImage) {
		this.invertImage = invertImage;
	}

	public boolean getInvertImage() {
		return invertImage;
	}

	public void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	public boolean getAutoScale() {
		return autoScale;
	}

	public void setColorSpectrum(boolean colorSpectrum) {
		this.colorSpectrum = colorSpectrum;
	}

	public boolean getColorSpectrum() {
		return colorSpectrum;
	}

	/** Scaled value from 0 to 1; sorted holds the values of the image for histogram equalization. */
	private double scale(double value, double[] sorted) {
		double t;
		if ("hist".equals(scaleType)) {
			int index = Arrays.binarySearch(sorted, value);
			t = (index < 0 ? -index - 1 : index) / (double) sorted.length;
		} else {
			t = (value - minPixelValue) / (maxPixelValue - minPixelValue);
			t = Math.max(0.0, Math.min(1.0, t));
			if ("log".equals(scaleType)) {
				t = Math.log1p(99.0 * t) / Math.log(100.0);
			}
		}
		return invertImage ? 1.0 - t : t;
	}

	private int rgb(double[] t, boolean grey) {
		if (colorSpectrum && grey) {
			double mean = (t[0] + t[1] + t[2]) / 3.0;
			return Color.HSBtoRGB((float) (0.7 * (1.0 - mean)), 1f, (float) Math.min(1.0, 4.0 * mean));
		}
		return new Color((float) t[0], (float) t[1], (float) t[2]).getRGB();
	}

	private static double[] sortedPixels(PixieImage image) {
		double[] sorted = Arrays.stream(image.getPix()).flatMapToDouble(Arrays::stream).toArray();
		Arrays.sort(sorted);
		return sorted;
	}

	public BufferedImage makeBufferedImage() {
		int nrows = images[0].getRowCount();
		int ncols = images[0].getColCount();
		int barRows = scaleTable == null ? 0 : 12;
		BufferedImage bufferedImage = new BufferedImage(ncols, nrows + barRows, BufferedImage.TYPE_INT_RGB);
		double[][] sorted = new double[3][];
		for (int c = 0; c < 3; c++) {
			sorted[c] = "hist".equals(scaleType) ? sortedPixels(images[c]) : null;
		}
		double[] t = new double[3];
		boolean grey = images[0] == images[1] && images[1] == images[2];
		for (int ii = 0; ii < nrows; ii++) {
			for (int ij = 0; ij < ncols; ij++) {
				for (int c = 0; c < 3; c++) {
					t[c] = scale(images[c].getPix()[ii][ij], sorted[c]);
				}
				bufferedImage.setRGB(ij, nrows - 1 - ii, rgb(t, grey));
			}
		}
		if (scaleTable != null) {
			double[] table = sortedPixels(scaleTable);
			for (int ij = 0; ij < ncols; ij++) {
				double value = table[0] + (table[table.length - 1] - table[0]) * ij / Math.max(1, ncols - 1);
				Arrays.fill(t, scale(value, table));
				for (int ii = nrows + 2; ii < nrows + barRows; ii++) {
					bufferedImage.setRGB(ij, ii, rgb(t, true));
				}
			}
		}
		return bufferedImage;
	}

	public void toPNGFile(String fileName) throws IOException {
		ImageIO.write(makeBufferedImage(), "png", new File(fileName));
	}

	/**
	 * A panel of the display controls: Linear, Log and Hist Eq (one of them), Invert Image, Auto
	 * Scale and Color Spectrum, with the actions in that order, and the min/max fields.
	 */
	public JPanel pngGraphicsTypePanel(String title, ActionListener[] actions) {
		String[] names = { "Linear", "Log", "Hist Eq", "Invert Image", "Auto Scale", "Color Spectrum" };
		boolean[] selected = { "linear".equals(scaleType), "log".equals(scaleType), "hist".equals(scaleType),
				invertImage, autoScale, colorSpectrum };
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		ButtonGroup scaleTypeGroup = new ButtonGroup();
		for (int ii = 0; ii < names.length; ii++) {
			JRadioButton button = new JRadioButton(names[ii], selected[ii]);
			button.addActionListener(actions[ii]);
			if (ii < 3) {
				scaleTypeGroup.add(button);
			}
			panel.add(button);
		}
		minPixelValueTextField = new JTextField(Double.toString(minPixelValue), 8);
		maxPixelValueTextField = new JTextField(Double.toString(maxPixelValue), 8);
		JPanel limitPanel = new JPanel(new FlowLayout());
		limitPanel.add(new JLabel("Min"));
		limitPanel.add(minPixelValueTextField);
		limitPanel.add(new JLabel("Max"));
		limitPanel.add(maxPixelValueTextField);
		panel.add(limitPanel);
		return panel;
	}
}
