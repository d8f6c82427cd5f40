/*
 * Keyframe that triggers a discrete actor action on the replay timeline. It stores an ActorAction,
 * a custom type string, an integer of extra data and an optional interaction target. CODEC maps
 * these fields to and from serialized data, and fromCodec rebuilds the keyframe from them. The
 * nested TypeAdapter lets Gson use the same codec. All three change methods return a new
 * KeyframeChangeActorAction built from action, customType and extraData, so timing and
 * neighbouring keyframes never alter the result. renderEditKeyframe draws a heading band and then
 * hands editing to ActorActionEditor with the caller's update callback.
 */
package com.mivefen.flashreplay.keyframe.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorInteractionTarget;
import com.mivefen.flashreplay.editor.ui.actor.ActorActionEditor;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditorChrome;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeActorAction;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

public class ActorActionKeyframe extends Keyframe {
	public ActorAction action;
	public String customType;
	public int extraData;
	public Optional<ActorInteractionTarget> target = Optional.empty();

	
	/**
	 * The action is stored by enum constant name, so renaming an ActorAction constant changes what
	 * saved data decodes to. A missing custom_type or extra_data falls back to "" or 0, and target
	 * is left out of the output when the Optional is empty.
	 */
	public static final Codec<ActorActionKeyframe> CODEC = RecordCodecBuilder.create(
			instance -> instance.group(
		    		Codec.STRING.fieldOf("action").forGetter(o -> o.action.name()),
		    		Codec.STRING.optionalFieldOf("custom_type", "").forGetter(o -> o.customType),
		    		Codec.INT.optionalFieldOf("extra_data", 0).forGetter(o -> o.extraData),
		    		Codec.STRING.optionalFieldOf("type").forGetter(o -> Optional.of("flashreplay:keyframe/actor_action")),
		    		
		    		InterpolationType.CODEC.optionalFieldOf("interpolation_type").forGetter(o -> Optional.of(o.interpolationType())),
		    		
		    		ActorInteractionTarget.CODEC.optionalFieldOf("target").forGetter(o -> o.target)
		    		
		    		
		    		).apply(instance, ActorActionKeyframe::fromCodec));
	
	/**
	 * The parameter order matches the six fields grouped in CODEC, because apply passes them by
	 * position.
	 */
	private static ActorActionKeyframe fromCodec(String action, String customType, int extraData, Optional<String> keyframeType, Optional<InterpolationType> interpolationType, Optional<ActorInteractionTarget> target) {
		ActorAction actualAction;
		try {
			actualAction = ActorAction.valueOf(action);
		}
		catch (IllegalArgumentException e) {
			actualAction = ActorAction.CUSTOM;
		}
		var keyframe = new ActorActionKeyframe(actualAction, customType, extraData, interpolationType.orElseGet(InterpolationType::getDefault));
		// The target is assigned after construction because no constructor takes it.
		keyframe.target = target;
		return keyframe;
	}
	

	public ActorActionKeyframe(ActorAction action, String customType, int extraData) {
		this(action, customType, extraData, InterpolationType.getDefault());
	}

	
	public ActorActionKeyframe(ActorAction action, String customType, int extraData, InterpolationType interpolationType) {
		this.action = action;
		// A null customType is stored as "", the same value the codec uses for a missing
		// custom_type.
		this.customType = customType == null ? "" : customType;
		this.extraData = extraData;
		interpolationType(interpolationType);
	}

	@Override
	public KeyframeType<?> keyframeType() {
		return ActorActionKeyframeType.INSTANCE;
	}

	@Override
	public Keyframe copy() {
		// The copy reuses the same target Optional; the other fields go through the constructor
		// again.
		var copy = new ActorActionKeyframe(this.action, this.customType, this.extraData, this.interpolationType());
		copy.target = this.target;
		return copy;
	}

	@Override
	public void renderEditKeyframe(Consumer<Consumer<Keyframe>> update) {
		// I18n.get resolves these keys in the loaded language and shows the key itself when no
		// translation exists.
		KeyframeEditorChrome.sectionBand(
				2,
				I18n.get("flashreplay.kfe.actor_action"),
				I18n.get("flashreplay.kfe.actor_action.purpose"),
				KeyframeEditorChrome.BAND_PURPLE);
		ActorActionEditor.render(this, update);
	}

	@Override
	public KeyframeChange createChange() {
		// Only action, customType and extraData go into the change; the interaction target is not
		// passed.
		return new KeyframeChangeActorAction(this.action, this.customType, this.extraData);
	}
	
	/**
	 * Actions are discrete, so the amount and the neighbouring keyframes are ignored.
	 */
	@Override
	public KeyframeChange createSmoothInterpolatedChange(Keyframe start, Keyframe end, Keyframe after,
			float beforeTime, float startTime, float endTime, float afterTime, float amount) {
		return createChange();
	}

	
	@Override
	public KeyframeChange createHermiteInterpolatedChange(Map<Float, Keyframe> points, float tick) {
		// Whatever points and tick are passed, the result is the same as createChange().
		return createChange();
	}


	/**
	 * Gson adapter that routes through CODEC, so Gson output and codec output share one JSON
	 * layout.
	 */
	public static class TypeAdapter implements JsonSerializer<ActorActionKeyframe>, JsonDeserializer<ActorActionKeyframe> {

		@Override
		public ActorActionKeyframe deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// A codec error, such as a missing action field, is rethrown as JsonParseException
			// with the codec's message.
			return CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(JsonParseException::new);
		}

		@Override
		public JsonElement serialize(ActorActionKeyframe src, Type typeOfSrc, JsonSerializationContext context) {
			// Encoding errors are likewise raised as JsonParseException.
			return CODEC.encodeStart(JsonOps.INSTANCE, src).getOrThrow(JsonParseException::new);
		}
		
	}

}
