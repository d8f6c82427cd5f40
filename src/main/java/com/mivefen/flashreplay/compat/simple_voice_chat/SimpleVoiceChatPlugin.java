package com.mivefen.flashreplay.compat.simple_voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayResourceLocations;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * The entry Simple Voice Chat finds and calls: it registers the events that record voice into the
 * replay.
 */
@ForgeVoicechatPlugin
public class SimpleVoiceChatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return ReplayVoiceChatPolicy.pluginId(FlashReplayResourceLocations.PUBLIC_NAMESPACE);
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        ReplayVoiceChatPolicy.registerVoiceEvents(registration,
                event -> FlashReplay.LOGGER.info("Simple Voice Chat detected. Enabling Flash Replay+Simple Voice Chat capture/playback integration"));
    }
}
