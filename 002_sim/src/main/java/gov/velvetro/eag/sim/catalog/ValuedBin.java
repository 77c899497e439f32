/*
 * Pairs one wavelength bin with a value, as ValuedBinIterator produces them.
 */
package gov.velvetro.eag.sim.catalog;

public class ValuedBin {
		private WavelengthBin wavelengthBin = null;
		private Double value = null;
		public ValuedBin(WavelengthBin wavelengthBin,Double value) {
			setWavelengthBin(wavelengthBin);
			setValue(value);
		}
		public void setWavelengthBin(WavelengthBin wavelengthBin) {
			this.wavelengthBin = wavelengthBin;
		}
		public WavelengthBin getWavelengthBin() {
			return this.wavelengthBin;
		}
		public void setValue(Double value) {
			this.value = value;
		}
		/**
		 * The stored Double is unboxed here, so a null value throws NullPointerException; toString
		 * fails the same way.
		 */
		public double getValue() {
			return this.value;
		}
		public String toString() {
			String retval = super.toString() + " value=" + value.doubleValue() + " bin=" + wavelengthBin;
			return retval;
		}
}
