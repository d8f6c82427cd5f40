/*
 * Login rules for a replay server. Builds the viewer's game profile, turns off the strict profile
 * packet flag on replay servers, and decides timeout disconnects from freshly refreshed replay
 * state.
 */
package com.mivefen.flashreplay.playback;

import com.google.common.collect.ArrayListMultimap;
import com.mivefen.flashreplay.FlashReplay;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public final class ReplayServerLoginPolicy {
    private static final String REPLAY_VIEWER_NAME = "Replay Viewer";
    private static final String REPLAY_VIEWER_MARKER = "IsReplayViewer";
    private static final String REPLAY_VIEWER_MARKER_VALUE = "True";

    private ReplayServerLoginPolicy() {
    }

    public static boolean isReplayServer(MinecraftServer server) {
        return server instanceof ReplayServer;
    }

    public static String viewerName() {
        return REPLAY_VIEWER_NAME;
    }

    // The UUID is derived from the login name; the display name is always the fixed viewer name.
    public static GameProfile viewerProfileForLoginName(String loginName) {
        // nameUUIDFromBytes gives a name-based UUID, so the same login name always yields the same
        // viewer UUID.
        var viewerUuid = UUID.nameUUIDFromBytes(loginName.getBytes(StandardCharsets.UTF_8));
        var properties = ArrayListMultimap.<String, Property>create();
        // The profile carries a marker property keyed and named IsReplayViewer.
        properties.put(REPLAY_VIEWER_MARKER, new Property(REPLAY_VIEWER_MARKER, REPLAY_VIEWER_MARKER_VALUE));
        return new GameProfile(viewerUuid, viewerName(), new PropertyMap(properties));
    }

    public static boolean strictProfilePacketFlag(MinecraftServer server, boolean requestedStrict) {
        return strictProfilePacketFlag(isReplayServer(server), requestedStrict);
    }

    public static boolean strictProfilePacketFlag(boolean replayServer, boolean requestedStrict) {
        // On a replay server the result is always false, whatever was requested. Elsewhere the
        // requested value passes through unchanged.
        return replayServer ? false : requestedStrict;
    }

    public static boolean shouldAllowLoginTimeoutDisconnect() {
        return allowTimeoutDisconnectAfterReplayStateRefresh(FlashReplay::updateIsInReplay, FlashReplay::isInReplay);
    }

    public static boolean allowTimeoutDisconnectAfterReplayStateRefresh(Runnable refreshReplayState, BooleanSupplier inReplay) {
        // The refresh runs before the read, so the answer uses current state. A timeout disconnect
        // is refused while a replay is active.
        refreshReplayState.run();
        return !inReplay.getAsBoolean();
    }
}
