// Stand-in for Simple Voice Chat's Group (other mod's API): a voice group the player is in.
package de.maxhenkel.voicechat.api;

public interface Group {
}
