/*
 * Holds every parameter of one export as an immutable record. That covers naming, editor state,
 * starting camera, resolution, tick range, frame rate, container, codec, encoder, audio and output
 * path. It also carries optional cinematic and deliverable links, an optional profile snapshot and
 * optional still ticks. The canonical constructor validates framerate and stillTicks, and every
 * shorter constructor and with-method goes through it, so no instance skips those checks. The
 * shorter constructors set the trailing optional fields to null, and the with-methods copy all
 * fields while replacing one.
 */
package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.profile.ExportProfileSnapshot;
import com.mivefen.flashreplay.state.EditorState;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record ExportSettings(
		@Nullable String name,
		EditorState editorState,
		Vec3 initialCameraPosition,
		float initialCameraYaw,
		float initialCameraPitch,
		int resolutionX,
		int resolutionY,
		int startTick,
		int endTick,
		double framerate,
		boolean resetRng,
		VideoContainer container,
		VideoCodec codec,
		String encoder,
		int bitrate,
		boolean transparent,
		boolean ssaa,
		boolean noGui,
		boolean recordAudio,
		boolean stereoAudio,
		AudioCodec audioCodec,
		Path output,
		@Nullable String pngSequenceFormat,
		@Nullable UUID cinematicProjectId,
		@Nullable UUID cinematicSceneId,
		@Nullable UUID cinematicShotId,
		@Nullable UUID cinematicTakeId,
		@Nullable ExportProfileSnapshot profileSnapshot,
		@Nullable UUID deliverableId,
		@Nullable List<Integer> stillTicks
) {
	public ExportSettings {
		// Written as !(framerate > 0) so that NaN is rejected along with zero and negative values;
		// 0.0, -30 and NaN all throw.
		if (!(framerate > 0.0D)) {
			throw new IllegalArgumentException("Export framerate must be positive, got " + framerate);
		}
		// Null means no still ticks and skips every check below. An empty list is rejected, so
		// callers clear the ticks by passing null rather than an empty list.
		if (stillTicks != null) {
			// Copying first means the checks run on, and the record keeps, an unmodifiable
			// snapshot the caller cannot change afterwards. List.copyOf also throws
			// NullPointerException on a null element.
			stillTicks = List.copyOf(stillTicks);
			if (stillTicks.isEmpty()) {
				throw new IllegalArgumentException("stillTicks must not be empty when present");
			}
			// Starting from Integer.MIN_VALUE accepts any first tick except Integer.MIN_VALUE
			// itself. Each later tick must exceed the one before, so [10, 20, 20] and [30, 10]
			// both throw.
			int previous = Integer.MIN_VALUE;
			for (int tick : stillTicks) {
				if (tick <= previous) {
					throw new IllegalArgumentException("stillTicks must be strictly ascending");
				}
				previous = tick;
			}
			// Because the list is strictly ascending, checking the first and last ticks bounds all
			// of them. Both ends are inclusive: with startTick 0 and endTick 100, [0, 100] passes
			// and [0, 101] throws.
			if (stillTicks.getFirst() < startTick || stillTicks.getLast() > endTick) {
				throw new IllegalArgumentException("stillTicks must lie within [startTick, endTick]");
			}
		}
	}

	/**
	 * Leaves the cinematic ids, profile snapshot, deliverable id and still ticks null.
	 */
	public ExportSettings(
			@Nullable String name,
			EditorState editorState,
			Vec3 initialCameraPosition,
			float initialCameraYaw,
			float initialCameraPitch,
			int resolutionX,
			int resolutionY,
			int startTick,
			int endTick,
			double framerate,
			boolean resetRng,
			VideoContainer container,
			VideoCodec codec,
			String encoder,
			int bitrate,
			boolean transparent,
			boolean ssaa,
			boolean noGui,
			boolean recordAudio,
			boolean stereoAudio,
			AudioCodec audioCodec,
			Path output,
			@Nullable String pngSequenceFormat
	) {
		this(
				name,
				editorState,
				initialCameraPosition,
				initialCameraYaw,
				initialCameraPitch,
				resolutionX,
				resolutionY,
				startTick,
				endTick,
				framerate,
				resetRng,
				container,
				codec,
				encoder,
				bitrate,
				transparent,
				ssaa,
				noGui,
				recordAudio,
				stereoAudio,
				audioCodec,
				output,
				pngSequenceFormat,
				null,
				null,
				null,
				null,
				null,
				null
		);
	}

	/**
	 * Takes the four cinematic ids and leaves the profile snapshot, deliverable id and still ticks
	 * null.
	 */
	public ExportSettings(
			@Nullable String name,
			EditorState editorState,
			Vec3 initialCameraPosition,
			float initialCameraYaw,
			float initialCameraPitch,
			int resolutionX,
			int resolutionY,
			int startTick,
			int endTick,
			double framerate,
			boolean resetRng,
			VideoContainer container,
			VideoCodec codec,
			String encoder,
			int bitrate,
			boolean transparent,
			boolean ssaa,
			boolean noGui,
			boolean recordAudio,
			boolean stereoAudio,
			AudioCodec audioCodec,
			Path output,
			@Nullable String pngSequenceFormat,
			@Nullable UUID cinematicProjectId,
			@Nullable UUID cinematicSceneId,
			@Nullable UUID cinematicShotId,
			@Nullable UUID cinematicTakeId
	) {
		this(
				name,
				editorState,
				initialCameraPosition,
				initialCameraYaw,
				initialCameraPitch,
				resolutionX,
				resolutionY,
				startTick,
				endTick,
				framerate,
				resetRng,
				container,
				codec,
				encoder,
				bitrate,
				transparent,
				ssaa,
				noGui,
				recordAudio,
				stereoAudio,
				audioCodec,
				output,
				pngSequenceFormat,
				cinematicProjectId,
				cinematicSceneId,
				cinematicShotId,
				cinematicTakeId,
				null,
				null
		);
	}

	/**
	 * Adds the profile snapshot, while the deliverable id and still ticks stay null.
	 */
	public ExportSettings(
			@Nullable String name,
			EditorState editorState,
			Vec3 initialCameraPosition,
			float initialCameraYaw,
			float initialCameraPitch,
			int resolutionX,
			int resolutionY,
			int startTick,
			int endTick,
			double framerate,
			boolean resetRng,
			VideoContainer container,
			VideoCodec codec,
			String encoder,
			int bitrate,
			boolean transparent,
			boolean ssaa,
			boolean noGui,
			boolean recordAudio,
			boolean stereoAudio,
			AudioCodec audioCodec,
			Path output,
			@Nullable String pngSequenceFormat,
			@Nullable UUID cinematicProjectId,
			@Nullable UUID cinematicSceneId,
			@Nullable UUID cinematicShotId,
			@Nullable UUID cinematicTakeId,
			@Nullable ExportProfileSnapshot profileSnapshot
	) {
		this(
				name,
				editorState,
				initialCameraPosition,
				initialCameraYaw,
				initialCameraPitch,
				resolutionX,
				resolutionY,
				startTick,
				endTick,
				framerate,
				resetRng,
				container,
				codec,
				encoder,
				bitrate,
				transparent,
				ssaa,
				noGui,
				recordAudio,
				stereoAudio,
				audioCodec,
				output,
				pngSequenceFormat,
				cinematicProjectId,
				cinematicSceneId,
				cinematicShotId,
				cinematicTakeId,
				profileSnapshot,
				null
		);
	}

	/**
	 * Takes every field except stillTicks, which stays null.
	 */
	public ExportSettings(
			@Nullable String name,
			EditorState editorState,
			Vec3 initialCameraPosition,
			float initialCameraYaw,
			float initialCameraPitch,
			int resolutionX,
			int resolutionY,
			int startTick,
			int endTick,
			double framerate,
			boolean resetRng,
			VideoContainer container,
			VideoCodec codec,
			String encoder,
			int bitrate,
			boolean transparent,
			boolean ssaa,
			boolean noGui,
			boolean recordAudio,
			boolean stereoAudio,
			AudioCodec audioCodec,
			Path output,
			@Nullable String pngSequenceFormat,
			@Nullable UUID cinematicProjectId,
			@Nullable UUID cinematicSceneId,
			@Nullable UUID cinematicShotId,
			@Nullable UUID cinematicTakeId,
			@Nullable ExportProfileSnapshot profileSnapshot,
			@Nullable UUID deliverableId
	) {
		this(
				name,
				editorState,
				initialCameraPosition,
				initialCameraYaw,
				initialCameraPitch,
				resolutionX,
				resolutionY,
				startTick,
				endTick,
				framerate,
				resetRng,
				container,
				codec,
				encoder,
				bitrate,
				transparent,
				ssaa,
				noGui,
				recordAudio,
				stereoAudio,
				audioCodec,
				output,
				pngSequenceFormat,
				cinematicProjectId,
				cinematicSceneId,
				cinematicShotId,
				cinematicTakeId,
				profileSnapshot,
				deliverableId,
				null
		);
	}

	/**
	 * Copies every field except the profile snapshot; a null snapshot makes the export HUD show
	 * the quality mode as "Custom". Framerate, tick range and still ticks carry over unchanged, so
	 * the constructor's checks, already passed by this instance, pass again.
	 */
	public ExportSettings withProfileSnapshot(@Nullable ExportProfileSnapshot profileSnapshot) {
		return new ExportSettings(
				this.name,
				this.editorState,
				this.initialCameraPosition,
				this.initialCameraYaw,
				this.initialCameraPitch,
				this.resolutionX,
				this.resolutionY,
				this.startTick,
				this.endTick,
				this.framerate,
				this.resetRng,
				this.container,
				this.codec,
				this.encoder,
				this.bitrate,
				this.transparent,
				this.ssaa,
				this.noGui,
				this.recordAudio,
				this.stereoAudio,
				this.audioCodec,
				this.output,
				this.pngSequenceFormat,
				this.cinematicProjectId,
				this.cinematicSceneId,
				this.cinematicShotId,
				this.cinematicTakeId,
				profileSnapshot,
				this.deliverableId,
				this.stillTicks
		);
	}

	/**
	 * Copies every field except the deliverable id, keeping the existing still ticks and profile
	 * snapshot.
	 */
	public ExportSettings withDeliverableId(UUID deliverableId) {
		return new ExportSettings(
				this.name,
				this.editorState,
				this.initialCameraPosition,
				this.initialCameraYaw,
				this.initialCameraPitch,
				this.resolutionX,
				this.resolutionY,
				this.startTick,
				this.endTick,
				this.framerate,
				this.resetRng,
				this.container,
				this.codec,
				this.encoder,
				this.bitrate,
				this.transparent,
				this.ssaa,
				this.noGui,
				this.recordAudio,
				this.stereoAudio,
				this.audioCodec,
				this.output,
				this.pngSequenceFormat,
				this.cinematicProjectId,
				this.cinematicSceneId,
				this.cinematicShotId,
				this.cinematicTakeId,
				this.profileSnapshot,
				deliverableId,
				this.stillTicks
		);
	}

	/**
	 * Returns a copy of these settings with the given still ticks, or with none when
	 * {@code stillTicks} is {@code null}.
	 */
	public ExportSettings withStillTicks(@Nullable List<Integer> stillTicks) {
		// The new ticks are checked against this instance's startTick and endTick. Ticks outside
		// that range, ticks out of order, or an empty list make this throw
		// IllegalArgumentException.
		return new ExportSettings(
				this.name,
				this.editorState,
				this.initialCameraPosition,
				this.initialCameraYaw,
				this.initialCameraPitch,
				this.resolutionX,
				this.resolutionY,
				this.startTick,
				this.endTick,
				this.framerate,
				this.resetRng,
				this.container,
				this.codec,
				this.encoder,
				this.bitrate,
				this.transparent,
				this.ssaa,
				this.noGui,
				this.recordAudio,
				this.stereoAudio,
				this.audioCodec,
				this.output,
				this.pngSequenceFormat,
				this.cinematicProjectId,
				this.cinematicSceneId,
				this.cinematicShotId,
				this.cinematicTakeId,
				this.profileSnapshot,
				this.deliverableId,
				stillTicks
		);
	}
}
