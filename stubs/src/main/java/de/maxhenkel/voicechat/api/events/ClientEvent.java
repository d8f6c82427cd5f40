// Stand-in for Simple Voice Chat's ClientEvent (other mod's API): an event on the client, with its API handle.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientEvent extends Event {
    VoicechatClientApi getVoicechat();
}
