// Stand-in for Minecraft's ClientInput (host; not rebuilt): the held movement keys and the move vector, settable.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    protected Vec2 moveVector = Vec2.ZERO;

    public Vec2 getMoveVector() { return this.moveVector; }

    public void tick() {}
}
