/*
 * Replaces hep.aida.IMeasurement of AIDA (Abstract Interfaces for Data Analysis), which no registry serves.
 * A small replacement written for this project: only the members that 005_visualize calls, as a class rather than an interface.
 */
package hep.aida;

/** A value with its errors below and above. */
public class IMeasurement {

    private double value;
    private double errorMinus;
    private double errorPlus;

    IMeasurement() {
    }

    public double value() {
        return value;
    }

    public double errorMinus() {
        return errorMinus;
    }

    public double errorPlus() {
        return errorPlus;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setErrorMinus(double errorMinus) {
        this.errorMinus = errorMinus;
    }

    public void setErrorPlus(double errorPlus) {
        this.errorPlus = errorPlus;
    }
}
