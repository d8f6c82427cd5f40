// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (other mod's API): voice audio received from another player.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

public interface ClientReceiveSoundEvent extends ClientEvent {
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getEntityId();

        boolean isWhispering();

        float getDistance();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();

        float getDistance();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
