/*
 * Turns the interpolation types on the two sides of a segment into one eased progress value for a
 * position mu. interpolate first resolves SMOOTH and HERMITE sides to the other side's type, then
 * handles HOLD, then matching easing curves, then the LINEAR and EASE pairings built from cubic
 * powers, and finally falls back to whichever side has a curve. easing() links each curve constant
 * to an Easing, and isFullCurve tells whether a constant has one.
 */
package com.mivefen.flashreplay.keyframe.interpolation;

/**
 * A type of interpolation on one side of a keyframe.
 */
public enum SidedInterpolationType {
	/**
	 * A seamless side; a hermite spline.
	 */
	SMOOTH, LINEAR, EASE, HOLD, HERMITE,
	SINE_IN, SINE_OUT, SINE_IN_OUT, QUAD_IN, QUAD_OUT, QUAD_IN_OUT,
	CUBIC_IN, CUBIC_OUT, CUBIC_IN_OUT,
	QUART_IN, QUART_OUT, QUART_IN_OUT, QUINT_IN, QUINT_OUT, QUINT_IN_OUT,
	EXPO_IN, EXPO_OUT, EXPO_IN_OUT, CIRC_IN, CIRC_OUT, CIRC_IN_OUT,
	BACK_IN, BACK_OUT, BACK_IN_OUT, ELASTIC_IN, ELASTIC_OUT, ELASTIC_IN_OUT,
	BOUNCE_IN, BOUNCE_OUT, BOUNCE_IN_OUT;

	/**
	 * SMOOTH and HERMITE have no easing of their own; interpolate replaces them with the opposite
	 * side's type, or with LINEAR when both sides are special.
	 */
	private boolean isSpecial() {
		return this == SMOOTH || this == HERMITE;
	}

	public boolean isFullCurve() {
		return easing() != null;
	}

	/**
	 * The default branch gives null for SMOOTH, LINEAR, EASE, HOLD and HERMITE, and isFullCurve
	 * and the fallback in interpolate depend on that null.
	 */
	private Easing easing() {
		return switch (this) {
			case SINE_IN -> Easing.SINE_IN;
			case SINE_OUT -> Easing.SINE_OUT;
			case SINE_IN_OUT -> Easing.SINE_IN_OUT;
			case QUAD_IN -> Easing.QUAD_IN;
			case QUAD_OUT -> Easing.QUAD_OUT;
			case QUAD_IN_OUT -> Easing.QUAD_IN_OUT;
			case CUBIC_IN -> Easing.CUBIC_IN;
			case CUBIC_OUT -> Easing.CUBIC_OUT;
			case CUBIC_IN_OUT -> Easing.CUBIC_IN_OUT;
			case QUART_IN -> Easing.QUART_IN;
			case QUART_OUT -> Easing.QUART_OUT;
			case QUART_IN_OUT -> Easing.QUART_IN_OUT;
			case QUINT_IN -> Easing.QUINT_IN;
			case QUINT_OUT -> Easing.QUINT_OUT;
			case QUINT_IN_OUT -> Easing.QUINT_IN_OUT;
			case EXPO_IN -> Easing.EXPO_IN;
			case EXPO_OUT -> Easing.EXPO_OUT;
			case EXPO_IN_OUT -> Easing.EXPO_IN_OUT;
			case CIRC_IN -> Easing.CIRC_IN;
			case CIRC_OUT -> Easing.CIRC_OUT;
			case CIRC_IN_OUT -> Easing.CIRC_IN_OUT;
			case BACK_IN -> Easing.BACK_IN;
			case BACK_OUT -> Easing.BACK_OUT;
			case BACK_IN_OUT -> Easing.BACK_IN_OUT;
			case ELASTIC_IN -> Easing.ELASTIC_IN;
			case ELASTIC_OUT -> Easing.ELASTIC_OUT;
			case ELASTIC_IN_OUT -> Easing.ELASTIC_IN_OUT;
			case BOUNCE_IN -> Easing.BOUNCE_IN;
			case BOUNCE_OUT -> Easing.BOUNCE_OUT;
			case BOUNCE_IN_OUT -> Easing.BOUNCE_IN_OUT;
			default -> null;
		};
	}

	public static float interpolate(SidedInterpolationType left, SidedInterpolationType right, float mu) {
		// Example: SMOOTH on the left and QUAD_OUT on the right become QUAD_OUT on both sides, so
		// the QUAD_OUT easing is applied to mu.
		if (left.isSpecial()) {
			if (right.isSpecial()) {
				left = LINEAR;
				right = LINEAR;
			} else {
				left = right;
			}
		} else if (right.isSpecial()) {
			right = left;
		}
		// A HOLD on the left returns 0 for any mu, so the segment stays at its start value, and
		// this also wins when both sides are HOLD; a HOLD on the right only takes the left type.
		if (left == HOLD) {
			return 0;
		} else if (right == HOLD) {
			right = left;
		}
		if (left == right) {
			Easing easing = left.easing();
			if (easing != null) {
				return (float) easing.apply(mu);
			}
		}
		if (left == LINEAR) {
			if (right == LINEAR) {
				return mu;
			} else if (right == EASE) {
				// Eases out toward the end: for mu = 0.5 the result is 1 - 0.125 = 0.875.
				return 1 - (float) Math.pow(1 - mu, 3);
			}
		} else if (left == EASE) {
			if (right == LINEAR) {
				// Eases in from the start: for mu = 0.5 the result is 0.125.
				return (float) Math.pow(mu, 3);
			} else if (right == EASE) {
				// Cubic ease in-out whose two halves meet at mu = 0.5, where 4 * 0.125 = 0.5 and 1
				// - 1 / 2 = 0.5.
				if (mu < 0.5) {
					return 4 * mu * mu * mu;
				} else {
					return 1 - (float) Math.pow(-2 * mu + 2, 3) / 2;
				}
			}
		}
		// A curve paired with LINEAR or EASE uses the curve alone, so LINEAR with BOUNCE_OUT
		// applies BOUNCE_OUT; when the two sides have different curves, the left one is used.
		Easing easeFrom = left.easing();
		Easing easeTo = right.easing();
		if (easeFrom != null && easeTo == null) {
			return (float) easeFrom.apply(mu);
		} else if (easeTo != null && easeFrom == null) {
			return (float) easeTo.apply(mu);
		} else if (easeFrom != null) {
			// Pick one, sure
			return (float) easeFrom.apply(mu);
		}
		return mu;
	}
}
