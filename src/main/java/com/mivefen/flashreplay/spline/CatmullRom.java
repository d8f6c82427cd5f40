/*
 * Evaluates the Catmull-Rom segment between start and end from four control points, for positions,
 * plain values and angles. It uses the Barry–Goldman pyramid of linear interpolations over
 * non-uniform knot times. Knot spacing starts from square-root chord lengths, and KnotTimes then
 * pulls it toward the caller's keyframe timing given by time1, time2 and time3. If every chord is
 * zero, each entry point returns start (wrapped, for angles) instead of sampling.
 */
package com.mivefen.flashreplay.spline;

import net.minecraft.util.Mth;

import org.joml.Vector3d;

public class CatmullRom {
    /**
     * Bounds for the ratio of chord-derived duration to keyframe duration. Inside these bounds a
     * segment keeps its keyframe duration.
     */
    private static final double MIN_TIME_SCALE = 0.4;
    private static final double MAX_TIME_SCALE = 2.5;
    /**
     * Weight used when two knot times coincide, so a collapsed interval blends its two inputs
     * equally instead of dividing by zero.
     */
    private static final double COLLAPSED_BLEND = 0.5;

    public static Vector3d position(Vector3d before, Vector3d start, Vector3d end, Vector3d after, float time1, float time2, float time3, float amount) {
        KnotTimes times = KnotTimes.fromSpans(
                vectorChord(before, start),
                vectorChord(start, end),
                vectorChord(end, after),
                time1,
                time2,
                time3
        );
        if (!times.hasGeometry()) {
            return new Vector3d(start);
        }
        return new Vector3d(
                sampleComponent(times, amount, before.x, start.x, end.x, after.x),
                sampleComponent(times, amount, before.y, start.y, end.y, after.y),
                sampleComponent(times, amount, before.z, start.z, end.z, after.z)
        );
    }

    public static float value(float before, float start, float end, float after, float time1, float time2, float time3, float amount) {
        KnotTimes times = KnotTimes.fromSpans(
                scalarChord(before, start),
                scalarChord(start, end),
                scalarChord(end, after),
                time1,
                time2,
                time3
        );
        if (!times.hasGeometry()) {
            return start;
        }
        return (float) sampleComponent(times, amount, before, start, end, after);
    }

    public static float degrees(float before, float start, float end, float after, float time1, float time2, float time3, float amount) {
        // Angles are first unwrapped so each step between neighbours is the shortest turn, and the
        // result is wrapped back into the -180 to 180 range.
        double[] angle = wrappedDegreeControlPoints(before, start, end, after);
        KnotTimes times = KnotTimes.fromSpans(
                degreeChord(angle[0], angle[1]),
                degreeChord(angle[1], angle[2]),
                degreeChord(angle[2], angle[3]),
                time1,
                time2,
                time3
        );
        if (!times.hasGeometry()) {
            return Mth.wrapDegrees((float) angle[1]);
        }
        return Mth.wrapDegrees((float) sampleComponent(times, amount, angle[0], angle[1], angle[2], angle[3]));
    }

    /**
     * amount 0 gives t = t1 and amount 1 gives t = t2. The three levels of interpolation reduce
     * the four control values to the curve value at t, which equals start at t1 and end at t2 when
     * the knots are distinct.
     */
    private static double sampleComponent(KnotTimes times, float amount, double before, double start, double end, double after) {
        double t = times.segmentPoint(amount);
        double a01 = interpolateOnKnot(before, start, times.t0(), times.t1(), t);
        double a12 = interpolateOnKnot(start, end, times.t1(), times.t2(), t);
        double a23 = interpolateOnKnot(end, after, times.t2(), times.t3(), t);
        double b012 = interpolateOnKnot(a01, a12, times.t0(), times.t2(), t);
        double b123 = interpolateOnKnot(a12, a23, times.t1(), times.t3(), t);
        return interpolateOnKnot(b012, b123, times.t1(), times.t2(), t);
    }

    private static double interpolateOnKnot(double left, double right, double leftT, double rightT, double atT) {
        if (leftT == rightT) {
            return midpoint(left, right);
        }
        return lerp(left, right, (atT - leftT) / (rightT - leftT));
    }

    private static double lerp(double left, double right, double amount) {
        return left + (right - left) * amount;
    }

    private static double midpoint(double left, double right) {
        return lerp(left, right, COLLAPSED_BLEND);
    }

    private static double vectorChord(Vector3d left, Vector3d right) {
        // The square root of the distance gives the centripetal chord length used for knot
        // spacing.
        return Math.sqrt(left.distance(right));
    }

    private static double scalarChord(double left, double right) {
        return Math.sqrt(Math.abs(right - left));
    }

    private static double degreeChord(double left, double right) {
        return Math.sqrt(Math.abs(Mth.wrapDegrees((float) (right - left))));
    }

    private static double[] wrappedDegreeControlPoints(float before, float start, float end, float after) {
        // Example: before 170, start -170 and end -150 give 170, 190 and 210, so the curve turns
        // through 180 instead of sweeping back across 0.
        double base = Mth.wrapDegrees(before);
        double first = base + Mth.wrapDegrees(start - before);
        double second = first + Mth.wrapDegrees(end - start);
        double third = second + Mth.wrapDegrees(after - end);
        return new double[] {base, first, second, third};
    }

    private record KnotTimes(double t0, double t1, double t2, double t3, boolean hasGeometry) {
        static KnotTimes fromSpans(double span01, double span12, double span23, float time1, float time2, float time3) {
            // A zero average means all three chords are zero. hasGeometry false then makes the
            // callers return start.
            double averageSpan = (span01 + span12 + span23) / 3.0;
            if (averageSpan == 0.0) {
                return new KnotTimes(0.0, 0.0, 0.0, 0.0, false);
            }
            // Scales chords so the average chord maps to time3 / 3, the average keyframe duration.
            // time1, time2 and time3 are cumulative times measured from the before point.
            double spanToTimeline = (time3 / 3.0) / averageSpan;
            double segment01 = timelineDuration(span01, spanToTimeline, time1);
            double segment12 = timelineDuration(span12, spanToTimeline, time2 - time1);
            double segment23 = timelineDuration(span23, spanToTimeline, time3 - time2);
            double t0 = 0.0;
            double t1 = t0 + segment01;
            double t2 = t1 + segment12;
            double t3 = t2 + segment23;
            return new KnotTimes(t0, t1, t2, t3, true);
        }

        double segmentPoint(float amount) {
            return t1 + (t2 - t1) * amount;
        }

        private static double timelineDuration(double span, double spanToTimeline, double originalDuration) {
            // A zero or negative keyframe duration collapses the segment to zero length, which
            // interpolateOnKnot then handles with midpoint.
            if (originalDuration <= 0.0) {
                return 0.0;
            }
            // Within the clamp range the result equals originalDuration; outside it, the excess is
            // kept. With originalDuration 10: ideal 15 gives 10, ideal 50 gives scale 2.5 and 20,
            // and ideal 2 gives scale 0.4 and 5.
            double idealDuration = span * spanToTimeline;
            double scale = clamp(idealDuration / originalDuration, MIN_TIME_SCALE, MAX_TIME_SCALE);
            return idealDuration / scale;
        }

        private static double clamp(double value, double min, double max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
