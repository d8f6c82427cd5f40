package com.mivefen.flashreplay.client;

import com.mivefen.flashreplay.FilePlayerSkin;
import com.mivefen.flashreplay.state.EditorState;
import com.mojang.authlib.GameProfile;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for mixins that override client player skins and supply missing
 * tab-list entries during replay playback.
 */
public final class ReplayClientPlayerPolicy {
    private ReplayClientPlayerPolicy() {
    }

    /**
     * Warms the player info only during an active replay with an available
     * connection.
     */
    public static void warmPlayerInfoIfNeeded(boolean replayActive,
                                              boolean connectionAvailable,
                                              Runnable warmPlayerInfo) {
        Objects.requireNonNull(warmPlayerInfo, "warmPlayerInfo");
        if (!replayActive || !connectionAvailable) {
            return;
        }
        // Any Exception is swallowed so a failed warm-up never breaks the calling mixin; Errors
        // still propagate.
        try {
            warmPlayerInfo.run();
        } catch (Exception ignored) {
            // Warm-up is best-effort.
        }
    }

    /**
     * Fallback player info built from the given profile, only during an
     * active replay.
     */
    public static Optional<PlayerInfo> createReplayFallbackInfo(boolean replayActive,
                                                                GameProfile gameProfile) {
        Objects.requireNonNull(gameProfile, "gameProfile");
        if (!replayActive) {
            return Optional.empty();
        }
        // Built fresh on each call; nothing is cached here.
        return Optional.of(new PlayerInfo(gameProfile, false));
    }

    /**
     * Applies the fallback only when there is no current entry, so an
     * existing entry is never overwritten.
     */
    public static void applyFallbackPlayerInfo(@Nullable PlayerInfo currentInfo,
                                               @Nullable PlayerInfo fallbackInfo,
                                               Consumer<PlayerInfo> applyFallback) {
        Objects.requireNonNull(applyFallback, "applyFallback");
        // If both are null, nothing is applied.
        if (currentInfo == null && fallbackInfo != null) {
            applyFallback.accept(fallbackInfo);
        }
    }

    /**
     * Resolve the file-override skin for a player. Player overrides win over
     * actor overrides.
     */
    public static Optional<FilePlayerSkin> fileSkinOverride(@Nullable EditorState editorState,
                                                            UUID playerId) {
        // A null id gives empty rather than an exception, like a null editor state.
        if (editorState == null || playerId == null) {
            return Optional.empty();
        }

        FilePlayerSkin manual = editorState.skinOverrideFromFile.get(playerId);
        // A player entry shadows any actor entry for the same UUID.
        if (manual != null) return Optional.of(manual);

        return Optional.ofNullable(editorState.actorSkinOverrideFromFile.get(playerId));
    }

    /**
     * Passes the file-override skin, if any, to {@code applySkin}.
     *
     * <p>Returns {@code true} when an override was applied.
     */
    public static boolean applyFileSkinOverride(@Nullable EditorState editorState,
                                                UUID playerId,
                                                Consumer<PlayerSkin> applySkin) {
        Objects.requireNonNull(applySkin, "applySkin");
        Optional<FilePlayerSkin> override = fileSkinOverride(editorState, playerId);
        // The result reports that an override exists, not that applySkin ran; if getSkin yields
        // null, map drops it and applySkin is not called.
        override.map(FilePlayerSkin::getSkin).ifPresent(applySkin);
        return override.isPresent();
    }

    /**
     * Resolve the profile-based skin override for a player. Player overrides
     * win over actor overrides.
     */
    public static Optional<GameProfile> profileSkinOverride(@Nullable EditorState editorState,
                                                            UUID playerId) {
        if (editorState == null || playerId == null) {
            return Optional.empty();
        }

        GameProfile manual = editorState.skinOverride.get(playerId);
        if (manual != null) return Optional.of(manual);

        return Optional.ofNullable(editorState.actorSkinOverride.get(playerId));
    }

    /**
     * Reuse the cached {@link PlayerInfo} when the override profile object
     * has not changed; otherwise build a fresh one.
     */
    public static PlayerInfo profileInfoForSkin(GameProfile skinProfile,
                                                @Nullable PlayerInfo cachedInfo) {
        Objects.requireNonNull(skinProfile, "skinProfile");
        // Identity, not equals: a distinct but equal profile object builds a new PlayerInfo, which
        // is how a replaced override is noticed.
        if (cachedInfo != null && cachedInfo.getProfile() == skinProfile) {
            return cachedInfo;
        }
        return new PlayerInfo(skinProfile, false);
    }

    /**
     * When a profile override exists, cache its player info through
     * {@code cacheInfo} and apply the skin from that info.
     */
    public static void applyProfileSkinOverride(@Nullable EditorState editorState,
                                                UUID playerId,
                                                @Nullable PlayerInfo cachedInfo,
                                                Consumer<PlayerInfo> cacheInfo,
                                                Consumer<PlayerSkin> applySkin) {
        Objects.requireNonNull(cacheInfo, "cacheInfo");
        Objects.requireNonNull(applySkin, "applySkin");
        profileSkinOverride(editorState, playerId).ifPresent(skinProfile -> {
            PlayerInfo playerInfo = profileInfoForSkin(skinProfile, cachedInfo);
            // Called even when the cached info was reused, so the caller's cache always holds the
            // info whose skin was just applied.
            cacheInfo.accept(playerInfo);
            applySkin.accept(playerInfo.getSkin());
        });
    }

    /**
     * If the returned skin is null or has no body texture, substitute the
     * player info's skin, or the default skin for the player.
     */
    public static void applyNullSkinTextureGuard(@Nullable PlayerSkin returned,
                                                 Supplier<PlayerInfo> playerInfoSupplier,
                                                 UUID playerId,
                                                 Consumer<PlayerSkin> applySkin) {
        Objects.requireNonNull(playerInfoSupplier, "playerInfoSupplier");
        Objects.requireNonNull(applySkin, "applySkin");
        // A skin with a body texture path is kept as is, and applySkin is not called.
        if (returned != null && returned.body().texturePath() != null) {
            return;
        }
        // The supplier is consulted only when a replacement is needed and may return null.
        PlayerInfo info = playerInfoSupplier.get();
        PlayerSkin replacement = info != null
            ? info.getSkin()
            : DefaultPlayerSkin.get(playerId);
        // Covers player info whose own skin lacks a body texture; the default skin is the last
        // resort and is not checked again.
        if (replacement == null || replacement.body().texturePath() == null) {
            replacement = DefaultPlayerSkin.get(playerId);
        }
        applySkin.accept(replacement);
    }
}
