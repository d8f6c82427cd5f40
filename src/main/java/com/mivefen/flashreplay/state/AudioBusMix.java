package com.mivefen.flashreplay.state;

/**
 * Per-bus volume and mute settings for the mixer.
 *
 * <p>Every sound is classified onto exactly one {@link AudioBus};
 * {@link #effectiveGain(AudioBus)} gives how loudly that sound is played.
 * Stored volumes are not clamped; the gain getters clamp them to [0, 1].
 */
public class AudioBusMix {
    /** Per-bus gains. All default to unity, preserving the recorded mix. */
    public float masterVolume = 1f;
    public boolean masterMute = false;
    public float voiceVolume = 1f;
    public boolean voiceMute = false;
    public float gameVolume = 1f;
    public boolean gameMute = false;
    public float musicVolume = 1f;
    public boolean musicMute = false;

    /**
     * The gain applied to a sound on {@code bus}: the master gain combined
     * with the gain of the sound's own bus. A muted master silences every bus.
     */
    public float effectiveGain(AudioBus bus) {
        // A muted master wins over every bus volume, so it is checked before any clamping.
        if (this.masterMute) return 0f;
        float master = clamp01(this.masterVolume);
        return switch (bus) {
            case MASTER -> master;
            // Example: master 0.5 and voice 0.8 give 0.4. A master stored as 1.5 is clamped to 1,
            // giving 0.8.
            case VOICE -> this.voiceMute ? 0f : master * clamp01(this.voiceVolume);
            case GAME -> this.gameMute ? 0f : master * clamp01(this.gameVolume);
            case MUSIC -> this.musicMute ? 0f : master * clamp01(this.musicVolume);
        };
    }

    /** The gain of ONLY the bus's own category, ignoring the master. */
    public float categoryGain(AudioBus bus) {
        return switch (bus) {
            // The master has no category of its own, so it contributes unity here and is applied
            // separately.
            case MASTER -> 1f;
            case VOICE -> this.voiceMute ? 0f : clamp01(this.voiceVolume);
            case GAME -> this.gameMute ? 0f : clamp01(this.gameVolume);
            case MUSIC -> this.musicMute ? 0f : clamp01(this.musicVolume);
        };
    }

    /**
     * Returns the raw stored value, which may lie outside [0, 1].
     */
    public float volume(AudioBus bus) {
        return switch (bus) {
            case MASTER -> this.masterVolume;
            case VOICE -> this.voiceVolume;
            case GAME -> this.gameVolume;
            case MUSIC -> this.musicVolume;
        };
    }

    public void setVolume(AudioBus bus, float value) {
        switch (bus) {
            case MASTER -> this.masterVolume = value;
            case VOICE -> this.voiceVolume = value;
            case GAME -> this.gameVolume = value;
            case MUSIC -> this.musicVolume = value;
        }
    }

    public boolean muted(AudioBus bus) {
        return switch (bus) {
            case MASTER -> this.masterMute;
            case VOICE -> this.voiceMute;
            case GAME -> this.gameMute;
            case MUSIC -> this.musicMute;
        };
    }

    public void setMuted(AudioBus bus, boolean value) {
        switch (bus) {
            case MASTER -> this.masterMute = value;
            case VOICE -> this.voiceMute = value;
            case GAME -> this.gameMute = value;
            case MUSIC -> this.musicMute = value;
        }
    }

    /** True when the mix cannot change any sound's gain. */
    public boolean isNeutral() {
        // Compares the stored, unclamped values. A stored 1.2 makes the mix non-neutral even
        // though its clamped gain is 1.
        return this.masterVolume == 1f && !this.masterMute
                && this.voiceVolume == 1f && !this.voiceMute
                && this.gameVolume == 1f && !this.gameMute
                && this.musicVolume == 1f && !this.musicMute;
    }

    /**
     * All fields are primitives, so later edits to the copy never reach this mix.
     */
    public AudioBusMix copy() {
        AudioBusMix copy = new AudioBusMix();
        copy.masterVolume = this.masterVolume;
        copy.masterMute = this.masterMute;
        copy.voiceVolume = this.voiceVolume;
        copy.voiceMute = this.voiceMute;
        copy.gameVolume = this.gameVolume;
        copy.gameMute = this.gameMute;
        copy.musicVolume = this.musicVolume;
        copy.musicMute = this.musicMute;
        return copy;
    }

    private static float clamp01(float v) {
        // NaN fails both comparisons and is returned unchanged.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
