/*
 * Walks a wavelength scale and a value array of the same length in step, yielding each bin paired
 * with the value at the same index.
 */
package gov.velvetro.eag.sim.catalog;

import java.util.Iterator;

public class ValuedBinIterator implements Iterator<ValuedBin> {
	private WavelengthBinIterator wavelengths = null;
	private Double[] values = null;
	private int currentValueIndex = 0; 
		
	public ValuedBinIterator(Double[] values,WavelengthScale scale) {
		if (scale == null || values == null) {
			throw new IllegalArgumentException("can not be null but scale=" + scale + " values=" + values);
		}
		// Equal lengths keep values[currentValueIndex] in range, because the scale's iterator
		// stops after size() bins, which is exactly when the index reaches values.length.
		if (scale.size() != values.length) {
			throw new IllegalArgumentException("need to be same size:  scale.size()=" + scale.size() + " values.length=" + values.length);
		}
		wavelengths = scale.iterator();
		currentValueIndex = 0;
		this.values = values;
	}
	public boolean hasNext() {
		return wavelengths.hasNext();
	}
	public ValuedBin next() {
		// wavelengths.next() is evaluated first, so past the end it throws NoSuchElementException
		// before the array is read.
		ValuedBin bin = new ValuedBin(wavelengths.next(),values[currentValueIndex++]);
		return bin;
	}
	public void remove() {
		throw new UnsupportedOperationException("Bins cannot be removed");
	}
}
