/*
 * Keyframe change that, when applied, asks the audio manager to play a recorded buffer from a
 * start tick at a speed scaled by the level's tick rate. Applying takes the client from the
 * handler, reads the level tick rate, converts it to a speed factor, wraps everything in a
 * PlaybackRequest and plays it; with no client or no level nothing plays. toPlaybackRequest lets
 * callers build the same request with their own sound engine and speed without playing it.
 */
package com.mivefen.flashreplay.keyframe.change;

import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;
import com.mivefen.flashreplay.sound.FlashReplayAudioBuffer;
import com.mivefen.flashreplay.sound.FlashReplayAudioManager;

import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEngine;

/**
 * Keyframe change that starts local playback of an audio buffer at a tick offset.
 */
public final class KeyframeChangePlayAudio implements KeyframeChange {

	private final FlashReplayAudioBuffer audioBuffer;
	private final int startTick;
	private final float seconds;

	/**
	 * Only the buffer is null-checked; startTick and seconds are stored as given.
	 */
	public KeyframeChangePlayAudio(FlashReplayAudioBuffer audioBuffer, int startTick, float seconds) {
		this.audioBuffer = Objects.requireNonNull(audioBuffer, "audioBuffer");
		this.startTick = startTick;
		this.seconds = seconds;
	}

	@Override
	public void apply(KeyframeHandler keyframeHandler) {
		Minecraft minecraft = Objects.requireNonNull(keyframeHandler, "keyframeHandler").getMinecraft();
		PlaybackRequest request = fromMinecraft(minecraft);
		if (request != null) {
			request.play();
		}
	}

	@Override
	public KeyframeChangePlayAudio interpolate(KeyframeChange other, double t) {
		return interpolateTo((KeyframeChangePlayAudio) other, t);
	}

	public KeyframeChangePlayAudio interpolateTo(KeyframeChangePlayAudio other, double amount) {
		// Audio keyframes do not blend: the receiver is returned and other is never read, so even
		// a null other is accepted.
		return this;
	}

	public FlashReplayAudioBuffer audioBuffer() {
		return audioBuffer;
	}

	public int startTick() {
		return startTick;
	}

	public float seconds() {
		return seconds;
	}

	/**
	 * Builds the playback request for this audio buffer without starting playback.
	 */
	public PlaybackRequest toPlaybackRequest(SoundEngine soundEngine, float speed) {
		return new PlaybackRequest(soundEngine, audioBuffer, startTick, seconds, speed);
	}

	/**
	 * Converts a timeline tick rate to an audio speed scalar where the default
	 * 20-tick-per-second rate maps to normal speed.
	 */
	public static float speedForTickrate(float tickrate) {
		// With the 20 ticks per second constant, a tick rate of 40 gives speed 2.0 and a tick rate
		// of 10 gives 0.5.
		return tickrate / SharedConstants.TICKS_PER_SECOND;
	}

	private PlaybackRequest fromMinecraft(Minecraft minecraft) {
		// A missing client or level yields no request, and apply then plays nothing.
		if (minecraft == null || minecraft.level == null) {
			return null;
		}
		float tickrate = minecraft.level.tickRateManager().tickrate();
		return toPlaybackRequest(minecraft.getSoundManager().soundEngine, speedForTickrate(tickrate));
	}

	public record PlaybackRequest(SoundEngine soundEngine, FlashReplayAudioBuffer audioBuffer, int startTick,
			float seconds, float speed) {

		public PlaybackRequest {
			audioBuffer = Objects.requireNonNull(audioBuffer, "audioBuffer");
		}

		public void play() {
			FlashReplayAudioManager.playAt(soundEngine, audioBuffer, startTick, seconds, speed);
		}
	}
}
