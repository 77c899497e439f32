/*
 * Produces the bins of a WavelengthScale on demand rather than storing them. Each bin's edges are
 * computed from the scale's range, bin count and linear or logarithmic spacing. Each call to next
 * builds a new WavelengthBin and advances a counter from 0 to size().
 */
package gov.velvetro.eag.sim.catalog;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This iterator provides access to each bin in the wavelength scale
 *
 */
public class WavelengthBinIterator implements Iterator<WavelengthBin> {
	private WavelengthScale wavelengthScale;
	// currentBin counts from lambdaMin up to lambdaMax
	int currentBin = 0;

	public WavelengthBinIterator(WavelengthScale wavelengthScale) {
		this.wavelengthScale = wavelengthScale;
		this.currentBin = 0;
	}
	
	public boolean hasNext() {
		return ((this.currentBin < this.wavelengthScale.size()) &&
				(this.currentBin >= -1));
	}
	
	public WavelengthBin next() {
		if (!hasNext()) {
			throw new NoSuchElementException("No more wavelength bins.");
		}
		double lambdaMin = 0d, lambdaMax = 0d, binWidth = 0d;
		// The scale's values are read again on every call, so changing the scale during iteration
		// changes the bins that follow.
		switch (this.wavelengthScale.getScaling()) {
			case LINEAR:
				// For example, a range of 100..200 with 4 bins gives a width of 25, so bin 2 spans
				// 150..175.
				binWidth = (wavelengthScale.getLambdaMax() - wavelengthScale.getLambdaMin())/wavelengthScale.size();
				lambdaMin = wavelengthScale.getLambdaMin() + (binWidth*currentBin);
				// The last bin takes the scale's maximum directly, so rounding in lambdaMin plus
				// width cannot leave a gap or an overshoot at the top edge.
				if (currentBin == wavelengthScale.size()-1) {
					lambdaMax = wavelengthScale.getLambdaMax();
				} else {
					lambdaMax = lambdaMin + binWidth;
				}
				break;
			case LOGARITHMIC:
				double logLambdaMin = Math.log10(this.wavelengthScale.getLambdaMin());
				double logLambdaMax = Math.log10(this.wavelengthScale.getLambdaMax());
				double logBinWidth = (logLambdaMax - logLambdaMin)/this.wavelengthScale.size();
				// For example, a range of 10..1000 with 2 bins gives a log width of 1, so bin 0
				// spans 10..100 and bin 1 spans 100..1000.
				lambdaMin = Math.pow(10d, logLambdaMin + (currentBin * logBinWidth));
				lambdaMax = Math.pow(10d, logLambdaMin + ((currentBin + 1) * logBinWidth));
				break;
			default:
				assert false : "wavelength scaling " + this.wavelengthScale.getScaling() + " not implemented.";
		}
		 // increment to the next bin
		this.currentBin++;
		assert lambdaMax > lambdaMin : "Invalid wavelength bin!";
		return new WavelengthBin(lambdaMin, lambdaMax);
	}

	public void remove() {
		throw new UnsupportedOperationException("Bins cannot be removed from a wavelength scale");		
	}
}
