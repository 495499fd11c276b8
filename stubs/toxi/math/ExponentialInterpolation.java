/*
 * Stand-in for toxiclibs' ExponentialInterpolation, written for LifeSequencer from its calls:
 * goes from a to b along t^exponent for t in 0..1.
 */
package toxi.math;

public class ExponentialInterpolation {
	final float exponent;

	public ExponentialInterpolation(float exponent) {
		this.exponent = exponent;
	}

	double interpolate(double a, double b, double t) {
		return a + (b - a) * Math.pow(t, exponent);
	}
}
