/*
 * Holds an immutable description of a request to open the preferences surface. It records the
 * origin, the screen to return to, a fallback screen supplier, an optional category and an
 * optional replay control. It also keeps the world and replay-server objects current when the
 * request was made. The factories read that context from the Minecraft client, and each
 * with-method returns a copy with one field replaced. matchesReturnContext later compares the
 * stored objects with the current ones to decide whether returning to the previous screen still
 * fits.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class PreferencesOpenRequest {
    public enum Origin { TITLE, PAUSE, REPLAY, DEEP_LINK, EXTERNAL }

    private final Origin origin;
    private final Screen previousScreen;
    /**
     * Never null, because the constructor rejects null. The factories default it to a supplier
     * that yields null.
     */
    private final Supplier<Screen> safeFallback;
    private final String requestedCategoryId;
    private final PreferencesPlaybackToken.ReplayControl replayControl;
    /**
     * This object and the replay identity are compared by reference only, never by equals.
     */
    private final Object worldIdentity;
    private final Object replayIdentity;

    private PreferencesOpenRequest(
            Origin origin,
            Screen previousScreen,
            Supplier<Screen> safeFallback,
            String requestedCategoryId,
            PreferencesPlaybackToken.ReplayControl replayControl,
            Object worldIdentity,
            Object replayIdentity
    ) {
        this.origin = Objects.requireNonNull(origin, "origin");
        this.previousScreen = previousScreen;
        this.safeFallback = Objects.requireNonNull(safeFallback, "safeFallback");
        this.requestedCategoryId = requestedCategoryId;
        this.replayControl = replayControl;
        this.worldIdentity = worldIdentity;
        this.replayIdentity = replayIdentity;
    }

    /**
     * The origin is PAUSE when the previous screen is a pause screen. It is EXTERNAL otherwise,
     * including for a null previous screen.
     */
    public static PreferencesOpenRequest forScreen(Screen previous) {
        ReturnContext context = captureReturnContext();
        return new PreferencesOpenRequest(
                originFor(previous),
                previous,
                () -> null,
                null,
                null,
                context.worldIdentity,
                context.replayIdentity);
    }

    public static PreferencesOpenRequest forReplay(Screen previous, String categoryId) {
        ReturnContext context = captureReturnContext();
        return new PreferencesOpenRequest(
                Origin.REPLAY,
                previous,
                () -> null,
                categoryId,
                null,
                context.worldIdentity,
                context.replayIdentity);
    }

    /**
     * Passing null fails with a NullPointerException from the constructor, because the fallback is
     * required.
     */
    public PreferencesOpenRequest withSafeFallback(Supplier<Screen> fallback) {
        return new PreferencesOpenRequest(origin, previousScreen, fallback,
                requestedCategoryId, replayControl, worldIdentity, replayIdentity);
    }

    /**
     * The replay identity is taken from the control when it answers. If identity() throws, the
     * identity captured at creation is kept. For example, a request created while a replay server
     * was running keeps that server object.
     */
    public PreferencesOpenRequest withReplayControl(PreferencesPlaybackToken.ReplayControl replay) {
        PreferencesPlaybackToken.ReplayControl requiredReplay = Objects.requireNonNull(replay, "replay");
        Object identity = replayIdentity;
        try {
            identity = requiredReplay.identity();
        } catch (RuntimeException ignored) {
        }
        return new PreferencesOpenRequest(origin, previousScreen, safeFallback,
                requestedCategoryId, requiredReplay, worldIdentity, identity);
    }

    public PreferencesOpenRequest withRequestedCategory(String categoryId) {
        return new PreferencesOpenRequest(origin, previousScreen, safeFallback,
                categoryId, replayControl, worldIdentity, replayIdentity);
    }

    public PreferencesOpenRequest withReturnContextIdentity(
            Object worldIdentity,
            Object replayIdentity
    ) {
        return new PreferencesOpenRequest(origin, previousScreen, safeFallback,
                requestedCategoryId, replayControl, worldIdentity, replayIdentity);
    }

    /**
     * Both comparisons use reference equality. A request created with no level and no replay
     * server matches again as long as both are still absent.
     */
    public boolean matchesReturnContext(
            Object currentWorldIdentity,
            Object currentReplayIdentity
    ) {
        return worldIdentity == currentWorldIdentity
                && replayIdentity == currentReplayIdentity;
    }

    public Origin origin() { return origin; }
    public Screen previousScreen() { return previousScreen; }
    public Supplier<Screen> safeFallback() { return safeFallback; }
    public String requestedCategoryId() { return requestedCategoryId; }
    public PreferencesPlaybackToken.ReplayControl replayControl() { return replayControl; }

    /**
     * The world identity is the client's current level. The replay identity is the integrated
     * server, but only when it is a ReplayServer. Any runtime failure yields an empty context, so
     * creating a request never throws from here.
     */
    private static ReturnContext captureReturnContext() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                return new ReturnContext(null, null);
            }
            Object replayIdentity = minecraft.getSingleplayerServer() instanceof ReplayServer replayServer
                    ? replayServer
                    : null;
            return new ReturnContext(minecraft.level, replayIdentity);
        } catch (RuntimeException ignored) {
            return new ReturnContext(null, null);
        }
    }

    /**
     * If isPauseScreen throws, the origin falls through to EXTERNAL.
     */
    private static Origin originFor(Screen previous) {
        try {
            if (previous != null && previous.isPauseScreen()) {
                return Origin.PAUSE;
            }
        } catch (RuntimeException ignored) {
        }
        return Origin.EXTERNAL;
    }

    private record ReturnContext(
            Object worldIdentity,
            Object replayIdentity
    ) {
    }
}
