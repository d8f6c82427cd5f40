package com.mivefen.flashreplay.compat.ef;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import org.joml.Matrix4f;

/**
 * Turns a captured sequence of per-joint transform keyframes into an Epic Fight
 * animation JSON object.
 *
 * <h3>JSON shape</h3><pre>
 * { "animation": [ { "name": "&lt;joint&gt;", "time": [t0, t1, ..., tN],
 *                    "transform": [ [16 floats], [16 floats], ..., [16 floats] ] } ] }
 * </pre>
 *  <ul>
 *   <li>Top-level key {@code "animation"}: an array of joint entries.</li>
 *   <li>Each joint entry: {@code "name"} the joint/bone name, {@code "time"} the strictly
 *       increasing second offsets, and {@code "transform"} one flat 16-float
 *       <b>row-major</b> matrix per keyframe. The {@code time} and {@code transform}
 *       arrays have equal length.</li>
 *  </ul>
 *
 * <p><b>Matrix orientation:</b> JOML's {@code m<col><row>} naming means {@code m01} is
 * column 0 / row 1, so writing row0 = {@code m00,m10,m20,m30}, row1 = {@code m01,m11,m21,m31},
 * row2 = {@code m02,m12,m22,m32}, row3 = {@code m03,m13,m23,m33} emits the matrix row by row.
 *
 * <p>Uses no Minecraft/Epic Fight types, only Gson and JOML.
 */
public final class EfAnimationJson {

    /**
     * One captured joint track: a joint name plus parallel per-keyframe second offsets
     * (strictly increasing) and transforms.
     *
     * @param joint        Epic Fight joint/bone name
     * @param timesSeconds one second offset per keyframe, strictly increasing
     * @param transforms   one transform per keyframe, same length as {@code timesSeconds}
     */
    public record JointTrack(String joint, double[] timesSeconds, Matrix4f[] transforms) {
        /**
         * Validates up front so every track that reaches toJson has equal, non-zero array lengths.
         * An empty track or mismatched lengths throws.
         */
        public JointTrack(String joint, double[] timesSeconds, Matrix4f[] transforms) {
            if (timesSeconds.length != transforms.length || timesSeconds.length == 0) {
                throw new IllegalArgumentException("times/transforms length mismatch or empty");
            }
            // Equal neighbours also throw. For example, times 0.0, 0.05, 0.05 fail at index 2.
            for (int i = 1; i < timesSeconds.length; i++) {
                if (timesSeconds[i] <= timesSeconds[i - 1]) {
                    throw new IllegalArgumentException("times must be strictly increasing");
                }
            }
            this.joint = joint;
            this.timesSeconds = timesSeconds;
            this.transforms = transforms;
        }
    }

    private EfAnimationJson() {}

    /**
     * Build the Epic Fight animation JSON for a set of captured joint tracks.
     *
     * @param tracks one entry per captured joint track
     * @return the {@code {"animation": [...]}} JSON object
     */
    public static JsonObject toJson(List<JointTrack> tracks) {
        // Tracks are written in list order. An empty list yields {"animation": []}.
        JsonArray animation = new JsonArray();
        for (JointTrack track : tracks) {
            JsonObject joint = new JsonObject();
            joint.addProperty("name", track.joint());

            JsonArray time = new JsonArray();
            for (double t : track.timesSeconds()) {
                // Times are rounded as well, so 0.0500000001 is written as 0.05.
                time.add(round6(t));
            }
            joint.add("time", time);

            JsonArray transforms = new JsonArray();
            for (Matrix4f m : track.transforms()) {
                transforms.add(rowMajor(m));
            }
            joint.add("transform", transforms);

            animation.add(joint);
        }
        JsonObject root = new JsonObject();
        root.add("animation", animation);
        return root;
    }

    /**
     * Serialise one {@link Matrix4f} as a flat 16-float <b>row-major</b> JSON array:
     * row0 (m00,m10,m20,m30), row1 (m01,m11,m21,m31), row2 (m02,m12,m22,m32),
     * row3 (m03,m13,m23,m33).
     */
    static JsonArray rowMajor(Matrix4f m) {
        // JOML keeps the translation in m30, m31 and m32, so it lands at flat indices 3, 7 and 11,
        // which are the last column of rows 0 to 2.
        float[] row = new float[] {
            m.m00(), m.m10(), m.m20(), m.m30(),
            m.m01(), m.m11(), m.m21(), m.m31(),
            m.m02(), m.m12(), m.m22(), m.m32(),
            m.m03(), m.m13(), m.m23(), m.m33()
        };
        JsonArray out = new JsonArray();
        for (float v : row) {
            out.add(round6(v));
        }
        return out;
    }

    /** Round to 6 decimal places so the emitted JSON stays small. */
    private static double round6(double v) {
        // Locale.ROOT forces a '.' decimal separator; under a locale that formats with a comma,
        // parseDouble would throw. For example, 0.12345678 formats as "0.123457" and parses back
        // to 0.123457. Float inputs are widened first, so float noise past six places is dropped.
        return Double.parseDouble(String.format(Locale.ROOT, "%.6f", v));
    }
}
