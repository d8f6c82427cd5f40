/*
 * Smoothly interpolates rotations between q1 and q2 with squad. q0 and q3 only shape the curve,
 * through intermediate control rotations built from the quaternion log and exp. Inputs are copied
 * before JOML's in-place operations, so the arguments stay unchanged.
 */
package com.mivefen.flashreplay.spline;

import org.joml.Quaternionf;

public final class QuaternionSpline {
    private static final double EPSILON = 1e-7;

    private QuaternionSpline() {}

    public static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf s1 = intermediate(q0, q1, q2);
        Quaternionf s2 = intermediate(q1, q2, q3);
        Quaternionf a = new Quaternionf(q1).slerp(q2, t);
        Quaternionf b = new Quaternionf(s1).slerp(s2, t);
        // The blend weight 2t(1 - t) is 0 at t = 0 and t = 1, so the ends are exactly q1 and q2;
        // it peaks at 0.5 when t = 0.5.
        return a.slerp(b, 2.0F * t * (1.0F - t)).normalize();
    }

    static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        // The conjugate serves as the inverse, which holds for unit quaternions.
        Quaternionf inv = new Quaternionf(q1).conjugate();
        Quaternionf logNext = log(new Quaternionf(inv).mul(q2));
        Quaternionf logPrev = log(new Quaternionf(inv).mul(q0));
        Quaternionf sum = new Quaternionf(
                (logPrev.x + logNext.x) * -0.25F,
                (logPrev.y + logNext.y) * -0.25F,
                (logPrev.z + logNext.z) * -0.25F,
                0.0F
        );
        return new Quaternionf(q1).mul(exp(sum)).normalize();
    }

    static Quaternionf log(Quaternionf q) {
        double vlen = Math.sqrt((double) q.x * q.x + (double) q.y * q.y + (double) q.z * q.z);
        // A near-identity rotation has almost no vector part, so returning a zero log avoids
        // dividing by a tiny length.
        if (vlen < EPSILON) {
            return new Quaternionf(0.0F, 0.0F, 0.0F, 0.0F);
        }
        double w = Math.max(-1.0, Math.min(1.0, q.w));
        double scale = Math.atan2(vlen, w) / vlen;
        return new Quaternionf((float) (q.x * scale), (float) (q.y * scale), (float) (q.z * scale), 0.0F);
    }

    static Quaternionf exp(Quaternionf q) {
        double vlen = Math.sqrt((double) q.x * q.x + (double) q.y * q.y + (double) q.z * q.z);
        if (vlen < EPSILON) {
            return new Quaternionf(0.0F, 0.0F, 0.0F, 1.0F);
        }
        double scale = Math.sin(vlen) / vlen;
        return new Quaternionf(
                (float) (q.x * scale),
                (float) (q.y * scale),
                (float) (q.z * scale),
                (float) Math.cos(vlen)
        );
    }
}
