// Stand-in for Simple Voice Chat's ClientSoundEvent (other mod's API): the player's own microphone audio, before sending.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends ClientEvent {
    short[] getRawAudio();

    boolean isWhispering();
}
