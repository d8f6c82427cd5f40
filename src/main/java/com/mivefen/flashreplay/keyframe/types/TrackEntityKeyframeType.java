package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.combo_options.TrackingBodyPart;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.impl.TrackEntityKeyframe;

import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Shares the camera's change class, so a camera track and a tracking track above or below it
 * exclude each other: the first one in track order moves the camera.
 */
public final class TrackEntityKeyframeType implements KeyframeType<TrackEntityKeyframe> {

	public static final TrackEntityKeyframeType INSTANCE = new TrackEntityKeyframeType();

	private static final String TYPE_ID = "TRACK_ENTITY";
	private static final String NAME_KEY = "flashreplay.keyframe.track_entity";
	private static final String ICON = "\uE55A";
	/** Four blocks behind the tracked head, looking the way the entity looks. */
	private static final double DEFAULT_DISTANCE_BEHIND = -4.0;

	private TrackEntityKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeCameraPosition.class;
	}

	@Nullable
	@Override
	public String icon() {
		return ICON;
	}

	@Override
	public String name() {
		return I18n.get(NAME_KEY);
	}

	@Override
	public String id() {
		return TYPE_ID;
	}

	/**
	 * Tracks the entity selected in the replay view. Returns null when none is selected.
	 */
	@Nullable
	@Override
	public TrackEntityKeyframe createDirect() {
		UUID subject = ReplayUI.getSelectedEntity();
		if (subject == null) {
			return null;
		}
		return new TrackEntityKeyframe(subject, TrackingBodyPart.HEAD, 0.0f, 0.0f,
				new Vector3d(), new Vector3d(0.0, 0.0, DEFAULT_DISTANCE_BEHIND), 0.0f);
	}

	@Nullable
	@Override
	public KeyframeCreatePopup<TrackEntityKeyframe> createPopup() {
		return null;
	}
}
