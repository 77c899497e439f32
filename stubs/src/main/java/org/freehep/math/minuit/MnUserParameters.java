/*
 * Small replacement, written for this project, of MnUserParameters from FreeHEP jminuit
 * (org.freehep.math.minuit), which no registry serves: named parameters with start values, steps
 * (later errors), fixes and limits. Limited parameters are minimised in an internal, unbounded
 * coordinate: value = lower + (upper - lower)(sin(u) + 1)/2 with both limits,
 * value = lower - 1 + sqrt(u^2 + 1) with a lower limit only.
 */
package org.freehep.math.minuit;

import java.util.ArrayList;
import java.util.List;

public class MnUserParameters {

	private static class Parameter {
		String name;
		double value;
		double error;
		double lower = Double.NaN;
		double upper = Double.NaN;
		boolean fixed;
	}

	private final List<Parameter> list = new ArrayList<Parameter>();

	public MnUserParameters() {
	}

	/** adds a parameter with its start value and step size (the first error estimate) */
	public void add(String name, double value, double error) {
		if (index(name) >= 0) {
			throw new IllegalArgumentException("parameter " + name + " already defined");
		}
		Parameter p = new Parameter();
		p.name = name;
		p.value = value;
		p.error = error;
		list.add(p);
	}

	public void fix(int index) {
		list.get(index).fixed = true;
	}

	public void fix(String name) {
		fix(indexOf(name));
	}

	public void setLimits(String name, double lower, double upper) {
		if (!(lower < upper)) {
			throw new IllegalArgumentException("lower limit " + lower + " must be below upper " + upper);
		}
		Parameter p = list.get(indexOf(name));
		p.lower = lower;
		p.upper = upper;
	}

	public void setLowerLimit(String name, double lower) {
		Parameter p = list.get(indexOf(name));
		p.lower = lower;
		p.upper = Double.NaN;
	}

	public double value(int index) {
		return list.get(index).value;
	}

	public double value(String name) {
		return value(indexOf(name));
	}

	public double error(int index) {
		return list.get(index).error;
	}

	private int index(String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private int indexOf(String name) {
		int i = index(name);
		if (i < 0) {
			throw new IllegalArgumentException("unknown parameter " + name);
		}
		return i;
	}

	// ---- used by the minimiser ----

	MnUserParameters copy() {
		MnUserParameters retval = new MnUserParameters();
		for (Parameter p : list) {
			Parameter q = new Parameter();
			q.name = p.name;
			q.value = p.value;
			q.error = p.error;
			q.lower = p.lower;
			q.upper = p.upper;
			q.fixed = p.fixed;
			retval.list.add(q);
		}
		return retval;
	}

	int size() {
		return list.size();
	}

	String name(int index) {
		return list.get(index).name;
	}

	boolean isFixed(int index) {
		return list.get(index).fixed;
	}

	void setValue(int index, double value) {
		list.get(index).value = value;
	}

	void setError(int index, double error) {
		list.get(index).error = error;
	}

	double[] values() {
		double[] retval = new double[list.size()];
		for (int i = 0; i < retval.length; i++) {
			retval[i] = list.get(i).value;
		}
		return retval;
	}

	/** @return the external value of parameter index for the internal coordinate u */
	double toExternal(int index, double u) {
		Parameter p = list.get(index);
		if (!Double.isNaN(p.upper)) {
			return p.lower + (p.upper - p.lower) * (Math.sin(u) + 1) / 2;
		}
		if (!Double.isNaN(p.lower)) {
			return p.lower - 1 + Math.sqrt(u * u + 1);
		}
		return u;
	}

	/** @return the internal coordinate of the current value; values beyond a limit go to it */
	double toInternal(int index) {
		Parameter p = list.get(index);
		if (!Double.isNaN(p.upper)) {
			double s = 2 * (p.value - p.lower) / (p.upper - p.lower) - 1;
			return Math.asin(Math.max(-1, Math.min(1, s)));
		}
		if (!Double.isNaN(p.lower)) {
			double d = Math.max(p.value - p.lower, 0) + 1;
			return Math.sqrt(d * d - 1);
		}
		return p.value;
	}

	/** @return d(external)/d(internal) at the internal coordinate u */
	double derivative(int index, double u) {
		Parameter p = list.get(index);
		if (!Double.isNaN(p.upper)) {
			return (p.upper - p.lower) / 2 * Math.cos(u);
		}
		if (!Double.isNaN(p.lower)) {
			return u / Math.sqrt(u * u + 1);
		}
		return 1;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Parameter p : list) {
			sb.append(String.format("%s = %g +/- %g%s%n", p.name, p.value, p.error, p.fixed ? " (fixed)" : ""));
		}
		return sb.toString();
	}
}
