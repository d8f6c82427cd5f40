// Stand-in for authlib's MinecraftSessionService: the profile look-up service (no sign-in service here).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import org.jetbrains.annotations.Nullable;

import java.util.UUID;

public interface MinecraftSessionService {
    /** Offline: no profile service is reachable, so no profile is found. */
    MinecraftSessionService OFFLINE = (profileId, requireSecure) -> null;

    @Nullable
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
