package com.mivefen.flashreplay.state;

import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AudioBusMixTest {
    /** The gain the sound engine hook gives a sound: the mix's gain for the category's bus. */
    @Test
    void mutedBusSilencesItsCategoriesAndTheOthersKeepTheirVolume() {
        AudioBusMix mix = new AudioBusMix();
        mix.setMuted(AudioBus.MUSIC, true);
        mix.setVolume(AudioBus.MASTER, 0.5f);

        assertEquals(0f, mix.effectiveGain(AudioBusRouting.busFor(SoundSource.MUSIC)));
        assertEquals(0f, mix.effectiveGain(AudioBusRouting.busFor(SoundSource.RECORDS)));
        assertEquals(0.5f, mix.effectiveGain(AudioBusRouting.busFor(SoundSource.HOSTILE)));
        assertEquals(0.5f, mix.effectiveGain(AudioBusRouting.busFor(SoundSource.VOICE)));
    }
}
