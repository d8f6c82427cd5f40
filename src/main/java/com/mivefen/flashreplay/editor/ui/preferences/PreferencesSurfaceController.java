/*
 * Opens and closes the preferences host screen as a single session at a time. Work is scheduled on
 * the client thread through ClientAccess. Opening checks that the previous screen is still shown,
 * captures input state, pauses the replay through a playback token, releases held keys and
 * installs the host, rolling back if the host does not end up installed. Closing flushes pending
 * edits, switches to a destination screen, releases the token and restores input state. Generation
 * numbers identify the installed host, and request sequence numbers let close() target only
 * requests made so far. Client calls are wrapped so that a runtime failure turns into a default
 * value instead of an exception.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class PreferencesSurfaceController {
    /**
     * A snapshot of whether the cursor was grabbed, which screen was shown and which element had
     * focus, taken before the host is installed.
     */
    public record InputState(
            boolean cursorGrabbed,
            Screen focusOwner,
            GuiEventListener focusedElement
    ) {
    }

    public interface ClientAccess {
        void execute(Runnable task);
        InputState captureInputState(Screen previousScreen);
        void installHost(
                PreferencesSurfaceController controller,
                long generation,
                PreferencesOpenRequest request);
        /**
         * Without an override, every screen counts as current and no installed host is reported.
         */
        default boolean isCurrentScreen(Screen expected) {
            return true;
        }

        default Screen installedHost(long generation) {
            return null;
        }

        boolean isHostInstalled(long generation);
        boolean isReturnTargetValid(PreferencesOpenRequest request);
        void restore(Screen destination);
        void releaseCapturedKeys();
        default void prepareClose() {
        }

        void restoreInputState(
                InputState inputState,
                Screen destination);
        default void hostRemoved(long generation) {
        }

        /// Whether an open child of the surface handles Escape itself.
        boolean childOwnsEscape();
        PreferencesPlaybackToken.ReplayControl currentReplay();
    }

    private final ClientAccess client;
    /**
     * The one open session, or null. It is volatile so that isOpen and requestedCategoryId read
     * the latest value from any thread.
     */
    private volatile Session active;
    /**
     * Advanced only when an open passes the current-screen check, so dropped requests use no
     * generation.
     */
    private volatile long lastGeneration;
    /**
     * Advanced on every open call at call time, including requests that are later ignored.
     */
    private final AtomicLong requestSequence = new AtomicLong();

    public PreferencesSurfaceController() {
        this(new MinecraftClientAccess());
    }

    public PreferencesSurfaceController(ClientAccess client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    public void open(PreferencesOpenRequest request) {
        Objects.requireNonNull(request, "request");
        long requestId = requestSequence.incrementAndGet();
        // The request id is assigned before scheduling, so its order against close() follows the
        // calling order, not the execution order.
        schedule(() -> openOnClientThread(request, requestId));
    }

    /// Opens synchronously on the calling thread and returns the installed
    /// host screen, or null if none is active.
    public Screen openImmediately(PreferencesOpenRequest request) {
        Objects.requireNonNull(request, "request");
        long requestId = requestSequence.incrementAndGet();
        // Runs on the caller's thread without scheduling. If a session already existed, the host
        // of that earlier session is returned.
        openOnClientThread(request, requestId);
        Session session = active;
        return session == null ? null : client.installedHost(session.generation);
    }

    /// Closes the active session if it came from a request made so far.
    /// Requests issued later carry later sequence numbers and are not affected.
    public void close() {
        // For example, after opens numbered 1 and 2, close captures 2; an open made afterwards
        // gets 3 and is left alone. Before any open the value is 0 and nothing is scheduled.
        long closeThrough = requestSequence.get();
        if (closeThrough > 0L) {
            schedule(() -> closeRequestsThrough(closeThrough));
        }
    }

    /**
     * Does nothing unless the generation matches the active session when the task runs.
     */
    public void close(long generation) {
        schedule(() -> closeOnClientThread(generation));
    }

    /// Cleans up after the host screen was removed, without restoring a screen.
    void hostRemoved(long generation) {
        // The restoreHost flag is false here, so neither the screen nor the input state is
        // restored, but the playback token is still released.
        schedule(() -> closeOnClientThread(generation, false));
    }

    public boolean isOpen() {
        return active != null;
    }

    public long generation() {
        return lastGeneration;
    }

    public String requestedCategoryId() {
        Session session = active;
        return session == null ? null : session.requestedCategoryId;
    }

    private void openOnClientThread(PreferencesOpenRequest request, long requestId) {
        Session existing = active;
        // A second open while a session exists creates no new session. It only replaces the
        // category, and only when one is given; the original return target stays.
        if (existing != null) {
            if (request.requestedCategoryId() != null) {
                existing.requestedCategoryId = request.requestedCategoryId();
            }
            return;
        }

        // A request whose previous screen is no longer shown is stale and is dropped.
        if (!isCurrentScreen(request.previousScreen())) {
            return;
        }

        long generation = ++lastGeneration;
        InputState inputState = captureInputState(request.previousScreen());
        PreferencesPlaybackToken.ReplayControl replay = request.replayControl();
        // Only REPLAY and DEEP_LINK origins fall back to the client's current replay when the
        // request carries no replay control.
        if (replay == null
                && (request.origin() == PreferencesOpenRequest.Origin.REPLAY
                        || request.origin() == PreferencesOpenRequest.Origin.DEEP_LINK)) {
            replay = currentReplay();
        }

        PreferencesPlaybackToken token = PreferencesPlaybackToken.acquire(replay);
        Session session = new Session(
                generation, requestId, request, token, inputState, request.requestedCategoryId());

        // When acquisition fails, no session becomes active. The token is not released, because
        // acquire already rolled back its own pause attempt.
        if (token.acquisitionFailed()) {
            rollbackWithoutHost(session);
            return;
        }

        // Set before installHost so that isOpen and requestedCategoryId already report the session
        // while the host is being installed.
        active = session;
        try {
            runRecoverable(client::releaseCapturedKeys);
            client.installHost(this, generation, request);
            // Installing may return normally without the host becoming the current screen; that is
            // handled as a rejected open.
            if (!isHostInstalled(generation)) {
                active = null;
                rollbackRejectedOpen(session);
            }
        } catch (RuntimeException ignored) {
            active = null;
            rollbackFailedOpen(session);
        }
    }

    private void closeOnClientThread(long generation) {
        closeOnClientThread(generation, true);
    }

    private void closeRequestsThrough(long requestId) {
        Session session = active;
        // Sessions opened by requests up to and including the captured id are closed.
        if (session != null && session.requestId <= requestId) {
            closeOnClientThread(session.generation);
        }
    }

    private void closeOnClientThread(long generation, boolean restoreHost) {
        Session session = active;
        if (session == null || session.generation != generation) {
            return;
        }

        // Commit pending edits before the surface goes away.
        runRecoverable(client::prepareClose);

        // Stays false when restoreHost is false, so that path skips both screen and input
        // restoration.
        boolean hostInstalled = false;
        if (restoreHost) {
            try {
                hostInstalled = client.isHostInstalled(generation);
            } catch (RuntimeException ignored) {
                // If the check itself fails, the close stops here and the session stays active so
                // a later close can try again; pending edits were already flushed.
                return;
            }
        } else {
            runRecoverable(() -> client.hostRemoved(generation));
        }

        Screen destination = null;
        runRecoverable(client::releaseCapturedKeys);

        if (hostInstalled) {
            destination = destinationFor(session.request);
            // Cleared before the screen change, so any close for this generation triggered during
            // the change finds no session and returns.
            active = null;
            if (!restoreInstalledHost(generation, destination)) {
                // The host is still installed, so the session is put back with its token held and
                // the input state untouched.
                active = session;
                return;
            }
        } else {
            active = null;
        }

        // The token is released only after the host is gone, using whichever replay is current at
        // that moment.
        session.token.release(currentReplay());
        if (hostInstalled) {
            restoreInputState(session.inputState, destination);
        }
    }

    boolean childOwnsEscape() {
        try {
            return client.childOwnsEscape();
        } catch (RuntimeException ignored) {
            // A failing query is reported as true.
            return true;
        }
    }

    private InputState captureInputState(Screen previousScreen) {
        try {
            return client.captureInputState(previousScreen);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private PreferencesPlaybackToken.ReplayControl currentReplay() {
        try {
            return client.currentReplay();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the previous screen when the world and replay server still match the request.
     * Otherwise it returns the fallback supplier's screen, or null if the supplier throws.
     */
    private Screen destinationFor(PreferencesOpenRequest request) {
        try {
            if (client.isReturnTargetValid(request)) {
                return request.previousScreen();
            }
        } catch (RuntimeException ignored) {
        }
        try {
            return request.safeFallback().get();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Used when installing threw. The host may still have been installed, so it is removed with
     * the normal destination choice. Otherwise input is restored only if the previous screen is
     * still shown. The token is released in either case.
     */
    private void rollbackFailedOpen(Session session) {
        runRecoverable(client::releaseCapturedKeys);
        Screen destination = session.request.previousScreen();
        if (isHostInstalled(session.generation)) {
            destination = destinationFor(session.request);
            if (restoreInstalledHost(session.generation, destination)) {
                restoreInputState(session.inputState, destination);
            }
        } else if (isCurrentScreen(destination)) {
            restoreInputState(session.inputState, destination);
        }
        session.token.release(currentReplay());
    }

    /**
     * Used when installation returned but the host is not current. Input is restored only onto a
     * previous screen that is still shown.
     */
    private void rollbackRejectedOpen(Session session) {
        runRecoverable(client::releaseCapturedKeys);
        if (isCurrentScreen(session.request.previousScreen())) {
            restoreInputState(session.inputState, session.request.previousScreen());
        }
        session.token.release(currentReplay());
    }

    /**
     * Input is restored without checking the current screen, since no host was ever installed.
     */
    private void rollbackWithoutHost(Session session) {
        runRecoverable(client::releaseCapturedKeys);
        restoreInputState(session.inputState, session.request.previousScreen());
    }

    private void restoreInputState(
            InputState inputState,
            Screen destination
    ) {
        if (inputState != null) {
            runRecoverable(() -> client.restoreInputState(inputState, destination));
        }
    }

    private boolean isCurrentScreen(Screen expected) {
        try {
            return client.isCurrentScreen(expected);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean isHostInstalled(long generation) {
        try {
            return client.isHostInstalled(generation);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Success is judged by the host no longer being installed, not by whether restore threw.
     */
    private boolean restoreInstalledHost(long generation, Screen destination) {
        try {
            client.restore(destination);
        } catch (RuntimeException ignored) {
            // Confirm the invariant below instead of trusting a partial restore.
        }
        try {
            return !client.isHostInstalled(generation);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * If scheduling fails, the task is dropped silently.
     */
    private boolean schedule(Runnable task) {
        try {
            client.execute(task);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void runRecoverable(Runnable operation) {
        try {
            operation.run();
        } catch (RuntimeException ignored) {
        }
    }

    private static final class Session {
        private final long generation;
        private final long requestId;
        private final PreferencesOpenRequest request;
        private final PreferencesPlaybackToken token;
        private final InputState inputState;
        /**
         * Mutable because later open requests can replace the category while the session is
         * active.
         */
        private String requestedCategoryId;

        private Session(
                long generation,
                long requestId,
                PreferencesOpenRequest request,
                PreferencesPlaybackToken token,
                InputState inputState,
                String requestedCategoryId
        ) {
            this.generation = generation;
            this.requestId = requestId;
            this.request = request;
            this.token = token;
            this.inputState = inputState;
            this.requestedCategoryId = requestedCategoryId;
        }
    }

    private static final class MinecraftClientAccess implements ClientAccess {
        /**
         * The most recently installed host. It is cleared once a restore leaves it no longer
         * current, or when hostRemoved names its generation.
         */
        private PreferencesHostScreen host;

        @Override
        public void execute(Runnable task) {
            Minecraft.getInstance().execute(task);
        }

        @Override
        public InputState captureInputState(Screen previousScreen) {
            Minecraft minecraft = Minecraft.getInstance();
            GuiEventListener focused = previousScreen == null ? null : previousScreen.getFocused();
            return new InputState(
                    minecraft.mouseHandler.isMouseGrabbed(),
                    previousScreen,
                    focused);
        }

        @Override
        public void installHost(
                PreferencesSurfaceController controller,
                long generation,
                PreferencesOpenRequest request
        ) {
            host = new PreferencesHostScreen(
                    controller,
                    generation,
                    request.previousScreen(),
                    this::childOwnsEscape,
                    PreferencesHostScreen.shouldPauseGame(request));
            Minecraft.getInstance().setScreen(host);
        }

        @Override
        public Screen installedHost(long generation) {
            return host != null && host.generation() == generation ? host : null;
        }

        @Override
        public boolean isCurrentScreen(Screen expected) {
            return Minecraft.getInstance().screen == expected;
        }

        @Override
        public boolean isHostInstalled(long generation) {
            // A host counts as installed only if its generation matches and it is still the
            // client's current screen.
            return host != null && host.generation() == generation
                    && Minecraft.getInstance().screen == host;
        }

        @Override
        public boolean isReturnTargetValid(PreferencesOpenRequest request) {
            Minecraft minecraft = Minecraft.getInstance();
            ReplayServer replayServer = FlashReplay.getReplayServer();
            return request.matchesReturnContext(
                    minecraft.level,
                    replayServer);
        }

        @Override
        public void restore(Screen destination) {
            Minecraft minecraft = Minecraft.getInstance();
            try {
                minecraft.setScreen(destination);
            } finally {
                // Runs even if setScreen throws, and drops the host reference only when another
                // screen actually replaced it.
                if (minecraft.screen != host) {
                    host = null;
                }
            }
        }

        @Override
        public void releaseCapturedKeys() {
            KeyMapping.releaseAll();
            ReplayUI.forceReleaseAllInput();
        }

        @Override
        public void prepareClose() {
            ImGuiPreferencesSurface.flushPendingMutations();
        }

        @Override
        public void restoreInputState(
                InputState inputState,
                Screen destination
        ) {
            if (inputState == null) {
                return;
            }
            // Focus is restored only when the destination is the screen that was captured and the
            // old focused element is still one of its children.
            if (destination != null
                    && destination == inputState.focusOwner()
                    && inputState.focusedElement() != null) {
                try {
                    if (destination.children().contains(inputState.focusedElement())) {
                        destination.setFocused(inputState.focusedElement());
                    }
                } catch (RuntimeException ignored) {
                    // Focus is a restorable affordance rather than required input state.
                }
            }
            try {
                if (inputState.cursorGrabbed()) {
                    Minecraft.getInstance().mouseHandler.grabMouse();
                } else {
                    Minecraft.getInstance().mouseHandler.releaseMouse();
                }
                // Makes the client ignore the next mouse movement after the grab state changes.
                Minecraft.getInstance().mouseHandler.setIgnoreFirstMove();
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void hostRemoved(long generation) {
            if (host != null && host.generation() == generation) {
                host = null;
            }
        }

        @Override
        public boolean childOwnsEscape() {
            return ImGuiPreferencesSurface.childOwnsEscape();
        }

        @Override
        public PreferencesPlaybackToken.ReplayControl currentReplay() {
            ReplayServer replayServer = FlashReplay.getReplayServer();
            return replayServer == null ? null : new ReplayServerControl(replayServer);
        }
    }

    private static final class ReplayServerControl implements PreferencesPlaybackToken.ReplayControl {
        private final ReplayServer replayServer;

        private ReplayServerControl(ReplayServer replayServer) {
            this.replayServer = replayServer;
        }

        @Override
        public Object identity() {
            return replayServer;
        }

        @Override
        public boolean isPaused() {
            // "Paused" means the preferences transport suspension on the replay server, not any
            // other pause state.
            return replayServer.isPreferencesTransportSuspended();
        }

        @Override
        public boolean isValid() {
            // Valid only while this server is still the one FlashReplay reports as current.
            return FlashReplay.getReplayServer() == replayServer;
        }

        @Override
        public void pause() {
            replayServer.acquirePreferencesTransportSuspension();
        }

        @Override
        public void resume() {
            replayServer.releasePreferencesTransportSuspension();
        }

        @Override
        public boolean hasOtherPauseOwner() {
            // Always false, so token release and rollback never hold back a resume on account of
            // another owner.
            return false;
        }
    }
}
