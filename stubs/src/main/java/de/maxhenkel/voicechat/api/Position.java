// Stand-in for Simple Voice Chat's Position (other mod's API): a point in the world.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
