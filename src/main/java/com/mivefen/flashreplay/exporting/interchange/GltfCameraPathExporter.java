/*
 * Converts a camera path document into a glTF 2.0 JSON object with one camera node, animated by
 * linear translation and rotation keyframes. The public export overloads all lead to the private
 * aspect-ratio variant. That variant first packs every sample time, position and rotation
 * quaternion into one little-endian float buffer through buffer(). It then builds the scene, node,
 * camera, animation, buffer, bufferView and accessor entries, which refer to that buffer and to
 * each other by fixed indices. The node's rest pose and the camera's field of view come from the
 * first sample; per-sample FOV, which the animation does not carry, goes under extras.
 */
package com.mivefen.flashreplay.exporting.interchange;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathDocument;
import com.mivefen.flashreplay.cinematic.camera.path.CameraPathSample;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class GltfCameraPathExporter {
	public static final int SCHEMA_VERSION = 1;

	/**
	 * Ticks per second: a tick offset divided by this gives keyframe time in seconds, so 30 ticks
	 * become 1.5 s.
	 */
	private static final double MINECRAFT_TICK_RATE = 20.0;
	/**
	 * Component type written into every accessor; it has to match the four-byte floats that
	 * buffer() writes.
	 */
	private static final int FLOAT_COMPONENT = 5126;
	private static final double DEFAULT_FOV_DEGREES = 70.0;
	private static final double DEFAULT_ZNEAR = 0.01;
	private static final double DEFAULT_ZFAR = 5000.0;
	/**
	 * Aspect ratio used by the one-argument export, equal to that of a 1920 by 1080 comp.
	 */
	private static final double DEFAULT_ASPECT_RATIO = 16.0 / 9.0;

	private GltfCameraPathExporter() {
	}

	public static JsonObject export(CameraPathDocument document) {
		return export(document, DEFAULT_ASPECT_RATIO);
	}

	/**
	 * Derives the aspect ratio from the comp size, e.g. 1920 by 1080 gives 1.777…; the double cast
	 * keeps the division from truncating to 1.
	 */
	public static JsonObject export(CameraPathDocument document, int compWidth, int compHeight) {
		Objects.requireNonNull(document, "document");
		if (compWidth <= 0 || compHeight <= 0) {
			throw new IllegalArgumentException("comp dimensions must be positive");
		}
		return export(document, compWidth / (double) compHeight);
	}

	/**
	 * The buffer is built first because accessors() reads the stored times back out of it. An
	 * empty sample list passes through buffer() with zero lengths and then fails at getFirst with
	 * NoSuchElementException.
	 */
	private static JsonObject export(CameraPathDocument document, double aspectRatio) {
		Objects.requireNonNull(document, "document");
		List<CameraPathSample> samples = document.samples();
		BufferLayout bufferLayout = buffer(document);

		JsonObject root = new JsonObject();
		root.add("asset", asset());
		root.addProperty("scene", 0);
		root.add("scenes", array(scene()));
		// Node 0 and camera 0 are the only entries, and the scene, the node's camera reference and
		// both animation channels all point at index 0, so adding entries means shifting those
		// indices together.
		root.add("nodes", array(cameraNode(samples.getFirst())));
		root.add("cameras", array(camera(samples.getFirst(), aspectRatio)));
		root.add("animations", array(animation()));
		// A single buffer at index 0, which every buffer view references.
		root.add("buffers", array(bufferObject(bufferLayout.bytes())));
		root.add("bufferViews", bufferViews(bufferLayout));
		root.add("accessors", accessors(samples, bufferLayout));
		root.add("extras", extras(document));
		return root;
	}

	/**
	 * Pretty-prints with the shared Gson instance; a null argument throws NullPointerException
	 * naming gltf.
	 */
	public static String toJson(JsonObject gltf) {
		return FlashReplayGson.PRETTY.toJson(Objects.requireNonNull(gltf, "gltf"));
	}

	private static JsonObject asset() {
		JsonObject asset = new JsonObject();
		asset.addProperty("version", "2.0");
		asset.addProperty("generator", "Flash Replay");
		return asset;
	}

	private static JsonObject scene() {
		JsonObject scene = new JsonObject();
		scene.addProperty("name", "Flash Replay Camera Path");
		scene.add("nodes", intArray(0));
		return scene;
	}

	private static JsonObject cameraNode(CameraPathSample sample) {
		JsonObject node = new JsonObject();
		node.addProperty("name", "Camera");
		node.addProperty("camera", 0);
		node.add("translation", vector3(sample.position()));
		node.add("rotation", quaternion(sample));
		return node;
	}

	private static JsonObject camera(CameraPathSample sample, double aspectRatio) {
		JsonObject camera = new JsonObject();
		camera.addProperty("type", "perspective");
		JsonObject perspective = new JsonObject();
		perspective.addProperty("aspectRatio", aspectRatio);
		// glTF yfov is in radians, so a 70 degree FOV becomes about 1.2217. Only the first
		// sample's FOV sets this static camera; later FOV changes are not animated.
		perspective.addProperty("yfov", Math.toRadians(sample.fov() == null ? DEFAULT_FOV_DEGREES : sample.fov()));
		perspective.addProperty("zfar", DEFAULT_ZFAR);
		perspective.addProperty("znear", DEFAULT_ZNEAR);
		camera.add("perspective", perspective);
		return camera;
	}

	/**
	 * Both samplers read keyframe times from accessor 0. Sampler 0 outputs translations from
	 * accessor 1 and sampler 1 rotations from accessor 2, and the channels bind them to node 0 in
	 * that order. These indices depend on the order in which accessors() adds its accessors.
	 */
	private static JsonObject animation() {
		JsonObject animation = new JsonObject();
		animation.addProperty("name", "Camera Path");

		JsonArray samplers = new JsonArray();
		samplers.add(animationSampler(0, 1));
		samplers.add(animationSampler(0, 2));
		animation.add("samplers", samplers);

		JsonArray channels = new JsonArray();
		channels.add(animationChannel(0, "translation"));
		channels.add(animationChannel(1, "rotation"));
		animation.add("channels", channels);
		return animation;
	}

	private static JsonObject animationSampler(int inputAccessor, int outputAccessor) {
		JsonObject sampler = new JsonObject();
		sampler.addProperty("input", inputAccessor);
		sampler.addProperty("interpolation", "LINEAR");
		sampler.addProperty("output", outputAccessor);
		return sampler;
	}

	private static JsonObject animationChannel(int samplerIndex, String path) {
		JsonObject channel = new JsonObject();
		channel.addProperty("sampler", samplerIndex);
		JsonObject target = new JsonObject();
		target.addProperty("node", 0);
		target.addProperty("path", path);
		channel.add("target", target);
		return channel;
	}

	private static JsonObject bufferObject(byte[] bytes) {
		JsonObject buffer = new JsonObject();
		buffer.addProperty("byteLength", bytes.length);
		// Embeds the raw bytes as a base64 data URI, so the JSON needs no separate file;
		// byteLength counts the decoded bytes, not the length of the base64 text.
		buffer.addProperty("uri", "data:application/gltf-buffer;base64," + Base64.getEncoder().encodeToString(bytes));
		return buffer;
	}

	/**
	 * Views follow the block order written by buffer(), so accessor i reads bufferView i.
	 */
	private static JsonArray bufferViews(BufferLayout layout) {
		JsonArray views = new JsonArray();
		views.add(bufferView(layout.timeOffset(), layout.timeLength()));
		views.add(bufferView(layout.translationOffset(), layout.translationLength()));
		views.add(bufferView(layout.rotationOffset(), layout.rotationLength()));
		return views;
	}

	private static JsonObject bufferView(int byteOffset, int byteLength) {
		JsonObject view = new JsonObject();
		view.addProperty("buffer", 0);
		view.addProperty("byteOffset", byteOffset);
		view.addProperty("byteLength", byteLength);
		return view;
	}

	private static JsonArray accessors(List<CameraPathSample> samples, BufferLayout layout) {
		JsonArray accessors = new JsonArray();
		// Min and max are the first and last stored times, read back from the buffer, so they match
		// the float values exactly. For example, ticks 100 to 160 with startTick 100 give 0.0 and 3.0.
		ByteBuffer times = ByteBuffer.wrap(layout.bytes()).order(ByteOrder.LITTLE_ENDIAN);
		accessors.add(accessor(0, samples.size(), "SCALAR",
				scalarArray(times.getFloat(layout.timeOffset())),
				scalarArray(times.getFloat(layout.timeOffset() + (samples.size() - 1) * Float.BYTES))));
		// Bounds are taken from the double positions, per axis and independently, so the min and
		// max need not be the position of any single sample.
		accessors.add(accessor(1, samples.size(), "VEC3", translationMin(samples), translationMax(samples)));
		// The rotation accessor gets no bounds, because accessor() omits min and max when they are
		// null.
		accessors.add(accessor(2, samples.size(), "VEC4", null, null));
		return accessors;
	}

	private static JsonObject accessor(int bufferView, int count, String type, JsonArray min, JsonArray max) {
		JsonObject accessor = new JsonObject();
		accessor.addProperty("bufferView", bufferView);
		accessor.addProperty("componentType", FLOAT_COMPONENT);
		accessor.addProperty("count", count);
		accessor.addProperty("type", type);
		if (min != null) {
			accessor.add("min", min);
		}
		if (max != null) {
			accessor.add("max", max);
		}
		return accessor;
	}

	/**
	 * durationTicks is endTick minus startTick. fovSamples holds one entry per sample in list
	 * order; a sample without FOV still gets its tick, so the entries line up with the keyframes.
	 */
	private static JsonObject extras(CameraPathDocument document) {
		JsonObject extras = new JsonObject();
		JsonObject flashReplay = new JsonObject();
		flashReplay.addProperty("schemaVersion", SCHEMA_VERSION);
		flashReplay.addProperty("cameraPathSchemaVersion", document.schemaVersion());
		flashReplay.addProperty("startTick", document.startTick());
		flashReplay.addProperty("endTick", document.endTick());
		flashReplay.addProperty("durationTicks", document.endTick() - document.startTick());
		flashReplay.addProperty("tickRate", MINECRAFT_TICK_RATE);
		flashReplay.addProperty("coordinateSpace", "minecraft_yaw_pitch_roll");
		flashReplay.addProperty("upAxis", "y");
		flashReplay.addProperty("importHint", "+Y-up tools (three.js, Babylon) import as-is; +Z-up tools (Blender) auto-convert with +Y Up ON.");
		JsonArray fovSamples = new JsonArray();
		for (CameraPathSample sample : document.samples()) {
			JsonObject fovSample = new JsonObject();
			fovSample.addProperty("tick", sample.tick());
			if (sample.fov() != null) {
				fovSample.addProperty("fov", sample.fov());
			}
			fovSamples.add(fovSample);
		}
		flashReplay.add("fovSamples", fovSamples);
		extras.add("flashreplay", flashReplay);
		return extras;
	}

	/**
	 * Lays out three contiguous blocks: all times, then all xyz positions, then all xyzw
	 * quaternions. For 3 samples, times take 12 bytes at offset 0, positions 36 bytes at 12 and
	 * rotations 48 bytes at 48, for 96 bytes in total. The three loops walk the same list in the
	 * same order, so index k refers to the same sample in every block.
	 */
	private static BufferLayout buffer(CameraPathDocument document) {
		List<CameraPathSample> samples = document.samples();
		int timeLength = samples.size() * Float.BYTES;
		int translationLength = samples.size() * 3 * Float.BYTES;
		int rotationLength = samples.size() * 4 * Float.BYTES;
		int translationOffset = timeLength;
		int rotationOffset = translationOffset + translationLength;
		ByteBuffer buffer = ByteBuffer.allocate(timeLength + translationLength + rotationLength).order(ByteOrder.LITTLE_ENDIAN);

		for (CameraPathSample sample : samples) {
			// Times are measured from the document's startTick, not from the first sample, e.g.
			// tick 130 with startTick 100 stores 1.5.
			buffer.putFloat((float) ((sample.tick() - document.startTick()) / MINECRAFT_TICK_RATE));
		}
		for (CameraPathSample sample : samples) {
			Vector3d position = sample.position();
			buffer.putFloat((float) position.x);
			buffer.putFloat((float) position.y);
			buffer.putFloat((float) position.z);
		}
		for (CameraPathSample sample : samples) {
			Quaternionf rotation = rotation(sample);
			buffer.putFloat(rotation.x);
			buffer.putFloat(rotation.y);
			buffer.putFloat(rotation.z);
			buffer.putFloat(rotation.w);
		}
		return new BufferLayout(buffer.array(), 0, timeLength, translationOffset, translationLength, rotationOffset, rotationLength);
	}

	private static JsonArray translationMin(List<CameraPathSample> samples) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		for (CameraPathSample sample : samples) {
			Vector3d position = sample.position();
			minX = Math.min(minX, position.x);
			minY = Math.min(minY, position.y);
			minZ = Math.min(minZ, position.z);
		}
		return doubleArray(minX, minY, minZ);
	}

	private static JsonArray translationMax(List<CameraPathSample> samples) {
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (CameraPathSample sample : samples) {
			Vector3d position = sample.position();
			maxX = Math.max(maxX, position.x);
			maxY = Math.max(maxY, position.y);
			maxZ = Math.max(maxZ, position.z);
		}
		return doubleArray(maxX, maxY, maxZ);
	}

	/**
	 * Shared by the node's rest rotation and by buffer(), so the node's static rotation equals the
	 * first rotation keyframe; normalizing keeps the quaternion at unit length after float
	 * rounding.
	 */
	private static Quaternionf rotation(CameraPathSample sample) {
		// Yaw is negated, then the result is turned a half turn around Y.
		return new Quaternionf().rotateYXZ(
				(float) Math.toRadians(-sample.yaw()),
				(float) Math.toRadians(sample.pitch()),
				(float) Math.toRadians(sample.roll())
		).rotateY((float) Math.PI).normalize();
	}

	/**
	 * The float components widen to double for the JSON array.
	 */
	private static JsonArray quaternion(CameraPathSample sample) {
		Quaternionf rotation = rotation(sample);
		return doubleArray(rotation.x, rotation.y, rotation.z, rotation.w);
	}

	private static JsonArray vector3(Vector3d value) {
		return doubleArray(value.x, value.y, value.z);
	}

	private static JsonArray intArray(int value) {
		JsonArray array = new JsonArray();
		array.add(value);
		return array;
	}

	private static JsonArray array(JsonObject object) {
		JsonArray array = new JsonArray();
		array.add(object);
		return array;
	}

	private static JsonArray scalarArray(double value) {
		JsonArray array = new JsonArray();
		array.add(value);
		return array;
	}

	private static JsonArray doubleArray(double... values) {
		JsonArray array = new JsonArray();
		for (double value : values) {
			array.add(value);
		}
		return array;
	}

	/**
	 * Byte offsets and lengths of the three blocks inside bytes; buffer() always sets timeOffset
	 * to 0.
	 */
	private record BufferLayout(byte[] bytes, int timeOffset, int timeLength, int translationOffset, int translationLength, int rotationOffset, int rotationLength) {
	}
}
