// Stand-in for Simple Voice Chat's Group (other mod's API): a voice group the player is in.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();
}
