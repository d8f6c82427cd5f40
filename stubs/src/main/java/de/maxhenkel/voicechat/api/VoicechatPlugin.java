// Stand-in for Simple Voice Chat's VoicechatPlugin (other mod's API): a plugin the voice chat loads and gives its events.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void registerEvents(EventRegistration registration) {
    }
}
