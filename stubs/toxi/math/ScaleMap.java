/*
 * Stand-in for toxiclibs' ScaleMap, written for LifeSequencer from its calls: maps a value from
 * one range onto another, linearly until a map function is set.
 */
package toxi.math;

public class ScaleMap {
	final double inMin, inMax, outMin, outMax;
	ExponentialInterpolation mapFunction;

	public ScaleMap(double inMin, double inMax, double outMin, double outMax) {
		this.inMin = inMin;
		this.inMax = inMax;
		this.outMin = outMin;
		this.outMax = outMax;
	}

	public void setMapFunction(ExponentialInterpolation mapFunction) {
		this.mapFunction = mapFunction;
	}

	public double getMappedValueFor(double value) {
		double t = (value - inMin) / (inMax - inMin);
		if (mapFunction == null) {
			return outMin + (outMax - outMin) * t;
		}
		return mapFunction.interpolate(outMin, outMax, t);
	}
}
