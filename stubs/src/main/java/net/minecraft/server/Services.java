// Stand-in for Minecraft's Services: the online services a client/server uses (offline here).
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
    public static Services offline() {
        return new Services(MinecraftSessionService.OFFLINE);
    }
}
