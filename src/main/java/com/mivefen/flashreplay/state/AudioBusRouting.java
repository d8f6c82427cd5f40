package com.mivefen.flashreplay.state;

import net.minecraft.sounds.SoundSource;

/**
 * The fixed classification of vanilla {@link SoundSource} categories onto the
 * four mixer {@link AudioBus buses}.
 *
 * <ul>
 *   <li>{@code MASTER} (or null) &rarr; MASTER</li>
 *   <li>{@code MUSIC}, {@code RECORDS} &rarr; MUSIC</li>
 *   <li>{@code VOICE} &rarr; VOICE</li>
 *   <li>every other category &rarr; GAME</li>
 * </ul>
 */
public final class AudioBusRouting {
    /**
     * Static-only holder; never instantiated.
     */
    private AudioBusRouting() {
    }

    /** The bus a sound of this category belongs to. Total over {@code SoundSource}. */
    public static AudioBus busFor(SoundSource source) {
        // A sound with no category gets the master gain only.
        if (source == null) return AudioBus.MASTER;
        return switch (source) {
            case VOICE -> AudioBus.VOICE;
            case MUSIC, RECORDS -> AudioBus.MUSIC;
            case MASTER -> AudioBus.MASTER;
            // Any category not listed here, including ones added later, lands on GAME.
            default -> AudioBus.GAME;
        };
    }
}
