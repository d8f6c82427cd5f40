/*
 * Supplies easing curves that map a progress value t to an eased value. Each curve is stored as a
 * DoubleUnaryOperator and run by apply. The power families share powIn, powOut and powInOut, and
 * the bounce family is built from bounceOut. The BACK and ELASTIC curves read their shared
 * coefficients from Constants.
 */
package com.mivefen.flashreplay.keyframe.interpolation;

import java.util.function.DoubleUnaryOperator;

/**
 * Named easing curves over t in 0..1. Each maps 0 to 0 and 1 to 1; the BACK and ELASTIC curves
 * overshoot in between.
 */
public enum Easing {
	SINE_IN(t -> 1 - Math.cos(t * Math.PI / 2)),
	SINE_OUT(t -> Math.sin(t * Math.PI / 2)),
	SINE_IN_OUT(t -> -(Math.cos(Math.PI * t) - 1) / 2),
	QUAD_IN(t -> powIn(t, 2)),
	QUAD_OUT(t -> powOut(t, 2)),
	QUAD_IN_OUT(t -> powInOut(t, 2)),
	CUBIC_IN(t -> powIn(t, 3)),
	CUBIC_OUT(t -> powOut(t, 3)),
	CUBIC_IN_OUT(t -> powInOut(t, 3)),
	QUART_IN(t -> powIn(t, 4)),
	QUART_OUT(t -> powOut(t, 4)),
	QUART_IN_OUT(t -> powInOut(t, 4)),
	QUINT_IN(t -> powIn(t, 5)),
	QUINT_OUT(t -> powOut(t, 5)),
	QUINT_IN_OUT(t -> powInOut(t, 5)),
	/**
	 * The guard is needed because the formula gives 2^-10, about 0.00098, at t 0 rather than
	 * exactly 0.
	 */
	EXPO_IN(t -> t <= 0 ? 0 : Math.pow(2, 10 * t - 10)),
	EXPO_OUT(t -> t >= 1 ? 1 : 1 - Math.pow(2, -10 * t)),
	EXPO_IN_OUT(t -> {
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		return t < 0.5 ? Math.pow(2, 20 * t - 10) / 2 : (2 - Math.pow(2, -20 * t + 10)) / 2;
	}),
	/**
	 * The clamp keeps the square root's argument non-negative; at t 1.2 it would be 1 - 1.44,
	 * giving NaN.
	 */
	CIRC_IN(t -> 1 - Math.sqrt(1 - Math.pow(clamp(t), 2))),
	CIRC_OUT(t -> Math.sqrt(1 - Math.pow(clamp(t) - 1, 2))),
	CIRC_IN_OUT(t -> {
		double c = clamp(t);
		return c < 0.5
				? (1 - Math.sqrt(1 - Math.pow(2 * c, 2))) / 2
				: (Math.sqrt(1 - Math.pow(-2 * c + 2, 2)) + 1) / 2;
	}),
	/**
	 * At t 0.5 this is 2.70158 * 0.125 - 1.70158 * 0.25, about -0.088, which is the dip below 0.
	 */
	BACK_IN(t -> Constants.BACK_C3 * t * t * t - Constants.BACK_C1 * t * t),
	BACK_OUT(t -> 1 + Constants.BACK_C3 * Math.pow(t - 1, 3) + Constants.BACK_C1 * Math.pow(t - 1, 2)),
	BACK_IN_OUT(t -> t < 0.5
			? (Math.pow(2 * t, 2) * ((Constants.BACK_C2 + 1) * 2 * t - Constants.BACK_C2)) / 2
			: (Math.pow(2 * t - 2, 2) * ((Constants.BACK_C2 + 1) * (t * 2 - 2) + Constants.BACK_C2) + 2) / 2),
	ELASTIC_IN(t -> {
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		return -Math.pow(2, 10 * t - 10) * Math.sin((t * 10 - 10.75) * Constants.ELASTIC_C4);
	}),
	ELASTIC_OUT(t -> {
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		return Math.pow(2, -10 * t) * Math.sin((t * 10 - 0.75) * Constants.ELASTIC_C4) + 1;
	}),
	ELASTIC_IN_OUT(t -> {
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		return t < 0.5
				? -(Math.pow(2, 20 * t - 10) * Math.sin((20 * t - 11.125) * Constants.ELASTIC_C5)) / 2
				: (Math.pow(2, -20 * t + 10) * Math.sin((20 * t - 11.125) * Constants.ELASTIC_C5)) / 2 + 1;
	}),
	BOUNCE_IN(t -> 1 - bounceOut(1 - t)),
	BOUNCE_OUT(Easing::bounceOut),
	BOUNCE_IN_OUT(t -> t < 0.5 ? (1 - bounceOut(1 - 2 * t)) / 2 : (1 + bounceOut(2 * t - 1)) / 2);

	private final DoubleUnaryOperator curve;

	Easing(DoubleUnaryOperator curve) {
		this.curve = curve;
	}

	/**
	 * t is passed on unclamped: only the CIRC curves clamp, and the EXPO and ELASTIC curves pin
	 * values at or past the ends.
	 */
	public double apply(double t) {
		return curve.applyAsDouble(t);
	}

	private static double clamp(double t) {
		return t < 0 ? 0 : Math.min(t, 1);
	}

	private static double powIn(double t, int power) {
		return Math.pow(t, power);
	}

	private static double powOut(double t, int power) {
		return 1 - Math.pow(1 - t, power);
	}

	/**
	 * With power 2, t 0.25 gives 2 * 0.0625 = 0.125, and t 0.75 gives 1 - 0.25 / 2 = 0.875.
	 */
	private static double powInOut(double t, int power) {
		// Both halves meet at 0.5 when t is 0.5.
		return t < 0.5 ? Math.pow(2, power - 1) * Math.pow(t, power) : 1 - Math.pow(-2 * t + 2, power) / 2;
	}

	/**
	 * Four parabolas split at 1/2.75, 2/2.75 and 2.5/2.75, each shifted to its own interval. At t
	 * 1 the last gives 7.5625 * (0.125 / 2.75)^2 + 0.984375 = 1.
	 */
	private static double bounceOut(double t) {
		double n1 = 7.5625;
		double d1 = 2.75;
		if (t < 1 / d1) {
			return n1 * t * t;
		} else if (t < 2 / d1) {
			t -= 1.5 / d1;
			return n1 * t * t + 0.75;
		} else if (t < 2.5 / d1) {
			t -= 2.25 / d1;
			return n1 * t * t + 0.9375;
		}
		t -= 2.625 / d1;
		return n1 * t * t + 0.984375;
	}

	private static final class Constants {
		static final double BACK_C1 = 1.70158;
		static final double BACK_C2 = BACK_C1 * 1.525;
		static final double BACK_C3 = BACK_C1 + 1;
		static final double ELASTIC_C4 = (2 * Math.PI) / 3;
		static final double ELASTIC_C5 = (2 * Math.PI) / 4.5;
	}
}
