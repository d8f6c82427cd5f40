/*
 * Generates, as text, an After Effects ExtendScript program that recreates a camera path inside a
 * new composition. export validates the comp size and frame rate. It then writes a header of
 * script comments and a self-invoking function that creates the comp, a 3D null at the origin and
 * a camera layer. The camera's position, orientation and zoom are keyframed once per sample inside
 * an undo group. The package-visible helpers aePosition, aeOrientation and aeZoom convert block
 * positions, angles and FOV into After Effects values, and formatDouble turns every number into
 * script text.
 */
package com.mivefen.flashreplay.exporting.interchange;

import com.mivefen.flashreplay.cinematic.camera.path.CameraPathDocument;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathSample;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.joml.Vector3d;

public final class JsxCameraExporter {

	public static final int SCHEMA_VERSION = 1;
	/**
	 * Scale from blocks to comp pixels, so a one-block move is 100 pixels.
	 */
	public static final double PIXELS_PER_BLOCK = 100.0;
	public static final int DEFAULT_COMP_WIDTH = 1920;
	public static final int DEFAULT_COMP_HEIGHT = 1080;

	static final double DEFAULT_FOV_DEGREES = 70.0;
	static final boolean AE_POSITIVE_X_ROTATION_LOOKS_DOWN = true;

	private static final double MINECRAFT_TICK_RATE = 20.0;
	/**
	 * Comp frame rate when the caller gives none; keyframe times are written in seconds, so this
	 * sets the comp and not where keys fall.
	 */
	private static final double DEFAULT_COMP_FRAME_RATE = 60.0;
	private static final String NEWLINE = "\n";

	private JsxCameraExporter() {
	}

	public static String export(CameraPathDocument document) {
		return export(document, DEFAULT_COMP_WIDTH, DEFAULT_COMP_HEIGHT);
	}

	public static String export(CameraPathDocument document, int compWidth, int compHeight) {
		return export(document, compWidth, compHeight, DEFAULT_COMP_FRAME_RATE);
	}

	public static String export(CameraPathDocument document, int compWidth, int compHeight, double compFrameRate) {
		Objects.requireNonNull(document, "document");
		if (compWidth <= 0 || compHeight <= 0) {
			throw new IllegalArgumentException("comp dimensions must be positive");
		}
		// NaN fails both ordered comparisons, so the isFinite check is what rejects it, along with
		// infinity.
		if (compFrameRate <= 0 || !Double.isFinite(compFrameRate)) {
			throw new IllegalArgumentException("comp frame rate must be positive and finite");
		}
		List<CameraPathSample> samples = document.samples();

		StringBuilder jsx = new StringBuilder(4096);
		appendHeader(jsx, document, compWidth, compHeight, compFrameRate);
		jsx.append("(function () {").append(NEWLINE);
		jsx.append("    if (!(app.project)) { return; }").append(NEWLINE);
		// The addComp arguments are name, width, height, pixel aspect 1.0, duration in seconds and
		// frame rate.
		jsx.append("    var comp = app.project.items.addComp(\"Flash Replay Camera\", ")
				.append(compWidth).append(", ").append(compHeight).append(", 1.0, ")
				.append(formatDouble(durationSeconds(document))).append(", ")
				.append(formatDouble(compFrameRate)).append(");").append(NEWLINE);
		jsx.append("    comp.openInViewer();").append(NEWLINE);
		jsx.append("    app.beginUndoGroup(\"Flash Replay Camera Import\");").append(NEWLINE);
		// The finally block closes the undo group even when a layer call throws inside After
		// Effects.
		jsx.append("    try {").append(NEWLINE);
		appendWorldAnchorNull(jsx);
		appendCamera(jsx, samples, compWidth, compHeight);
		jsx.append("    } finally {").append(NEWLINE);
		jsx.append("        app.endUndoGroup();").append(NEWLINE);
		jsx.append("    }").append(NEWLINE);
		jsx.append("})();").append(NEWLINE);
		return jsx.toString();
	}

	/**
	 * Every header line starts with //, so the script ignores it; the lines record the export
	 * parameters for a reader.
	 */
	private static void appendHeader(StringBuilder jsx, CameraPathDocument document, int compWidth, int compHeight, double compFrameRate) {
		jsx.append("// Flash Replay - After Effects camera import (ExtendScript)").append(NEWLINE);
		jsx.append("// schemaVersion=").append(SCHEMA_VERSION)
				.append(" startTick=").append(document.startTick())
				.append(" endTick=").append(document.endTick())
				.append(" samples=").append(document.samples().size()).append(NEWLINE);
		jsx.append("// comp=").append(compWidth).append('x').append(compHeight)
				.append(" pixelsPerBlock=").append(formatDouble(PIXELS_PER_BLOCK))
				.append(" compFrameRate=").append(formatDouble(compFrameRate))
				.append(" samplingTickRate=").append(formatDouble(MINECRAFT_TICK_RATE)).append(NEWLINE);
		jsx.append("// Coordinate space: Minecraft Y-up -> After Effects Y-down; orientation=(pitch,-yaw,roll).").append(NEWLINE);
		jsx.append("// +X Rotation looks DOWN (AE convention); keyframe times are in seconds, framerate-independent.").append(NEWLINE);
	}

	private static void appendWorldAnchorNull(StringBuilder jsx) {
		// A 3D null at [0, 0, 0] marks the world origin in comp space; it gets no keyframes.
		jsx.append("        var anchor = comp.layers.addNull();").append(NEWLINE);
		jsx.append("        anchor.name = \"FR World Anchor\";").append(NEWLINE);
		jsx.append("        anchor.threeDLayer = true;").append(NEWLINE);
		jsx.append("        anchor.property(\"Transform\").property(\"Position\").setValue([")
				.append("0, 0, 0]);").append(NEWLINE);
	}

	private static void appendCamera(StringBuilder jsx, List<CameraPathSample> samples, int compWidth, int compHeight) {
		// The camera's starting point is written as an expression, e.g. [1920 / 2, 1080 / 2],
		// which ExtendScript evaluates.
		jsx.append("        var cam = comp.layers.addCamera(\"FR Camera\", [")
				.append(compWidth).append(" / 2, ").append(compHeight).append(" / 2]);").append(NEWLINE);
		// Turns off auto-orient so the camera's direction comes only from the orientation values
		// keyed below.
		jsx.append("        cam.autoOrient = AutoOrientType.NO_AUTO_ORIENT;").append(NEWLINE);
		jsx.append("        var position = cam.property(\"Transform\").property(\"Position\");").append(NEWLINE);
		jsx.append("        var orientation = cam.property(\"Transform\").property(\"Orientation\");").append(NEWLINE);
		jsx.append("        var xRotation = cam.property(\"Transform\").property(\"X Rotation\");").append(NEWLINE);
		jsx.append("        var yRotation = cam.property(\"Transform\").property(\"Y Rotation\");").append(NEWLINE);
		jsx.append("        var zRotation = cam.property(\"Transform\").property(\"Z Rotation\");").append(NEWLINE);
		jsx.append("        var zoom = cam.property(\"Camera Options\").property(\"Zoom\");").append(NEWLINE);
		// Zero the rotations so only the orientation keyframes turn the camera.
		jsx.append("        xRotation.setValue(0);").append(NEWLINE);
		jsx.append("        yRotation.setValue(0);").append(NEWLINE);
		jsx.append("        zRotation.setValue(0);").append(NEWLINE);

		// Keyframe times start at the first sample, while the comp duration uses startTick and
		// endTick; e.g. tick 110 with a first tick of 100 lands at 0.5 s. An empty list throws at
		// getFirst.
		float firstTick = samples.getFirst().tick();
		for (CameraPathSample sample : samples) {
			double t = (sample.tick() - firstTick) / MINECRAFT_TICK_RATE;
			double[] pos = aePosition(sample.position());
			double[] orient = aeOrientation(sample.yaw(), sample.pitch(), sample.roll());
			double zoomPx = aeZoom(sample.fov(), compHeight);
			jsx.append("        position.setValueAtTime(").append(formatDouble(t)).append(", [")
					.append(formatDouble(pos[0])).append(", ").append(formatDouble(pos[1])).append(", ")
					.append(formatDouble(pos[2])).append("]);").append(NEWLINE);
			jsx.append("        orientation.setValueAtTime(").append(formatDouble(t)).append(", [")
					.append(formatDouble(orient[0])).append(", ").append(formatDouble(orient[1])).append(", ")
					.append(formatDouble(orient[2])).append("]);").append(NEWLINE);
			jsx.append("        zoom.setValueAtTime(").append(formatDouble(t)).append(", ")
					.append(formatDouble(zoomPx)).append(");").append(NEWLINE);
		}
	}

	// MC (x,y,z) Y-up -> AE Y-down: negate Y; Z + X stay.
	static double[] aePosition(Vector3d position) {
		// Example: (1.5, 64, -2) becomes (150, -6400, -200).
		return new double[] {
				PIXELS_PER_BLOCK * position.x,
				-PIXELS_PER_BLOCK * position.y,
				PIXELS_PER_BLOCK * position.z
		};
	}

	// Yaw is negated for AE; pitch and roll carry over unchanged.
	static double[] aeOrientation(double yaw, double pitch, double roll) {
		// Example: yaw 270, pitch 30 and roll 0 give [30, 90, 0], since -270 wraps to 90.
		double rx = normalizeDegrees(pitch);
		double ry = normalizeDegrees(-yaw);
		double rz = normalizeDegrees(roll);
		return new double[] { rx, ry, rz };
	}

	/**
	 * Zoom is half the comp height divided by tan of half the vertical FOV. With height 1080 and
	 * the default 70 degrees, 540 / tan(35°) ≈ 771.2. A FOV of 0 gives infinity, which
	 * formatDouble then rejects.
	 */
	static double aeZoom(Float fov, int compHeight) {
		double vFovDegrees = fov == null ? DEFAULT_FOV_DEGREES : fov;
		double vFovRadians = Math.toRadians(vFovDegrees);
		return (compHeight / 2.0) / Math.tan(vFovRadians / 2.0);
	}

	/** Wrap an angle into [-180, 180], negative zero normalized to positive zero. */
	private static double normalizeDegrees(double degrees) {
		// Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360) and one
		// shift brings it into range; e.g. 190 becomes -170, while 540 leaves exactly 180.
		double wrapped = degrees % 360.0;
		if (wrapped > 180.0) {
			wrapped -= 360.0;
		} else if (wrapped < -180.0) {
			wrapped += 360.0;
		}
		return wrapped == 0.0 ? 0.0 : wrapped;
	}

	private static double durationSeconds(CameraPathDocument document) {
		double seconds = (document.endTick() - document.startTick()) / MINECRAFT_TICK_RATE;
		// A zero or negative span becomes one second, so addComp always gets a positive duration;
		// e.g. ticks 100 to 160 give 3.0 s.
		return seconds <= 0.0 ? 1.0 : seconds;
	}

	private static String formatDouble(double value) {
		// Rejects NaN and infinity, so a conversion that overflows fails the whole export instead
		// of writing such a value into the script.
		if (!Double.isFinite(value)) {
			throw new IllegalArgumentException("non-finite value cannot be serialized to ExtendScript");
		}
		// Whole numbers below 1e15 print without a decimal point, e.g. 150.0 becomes 150; others
		// get six decimals, e.g. 771.2 becomes 771.200000. Locale.ROOT keeps the decimal separator
		// a period whatever the default locale.
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return String.format(Locale.ROOT, "%.6f", value);
	}
}
