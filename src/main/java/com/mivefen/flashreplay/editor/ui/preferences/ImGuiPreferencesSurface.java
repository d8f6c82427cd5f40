/*
 * Draws the Flash Replay Preferences editor as one fullscreen ImGui window, rebuilt every frame
 * while the shared controller reports the surface open. The controller's generation number decides
 * when the static session objects (model, screen state, mutation coordinator, reset service,
 * control renderer and window chrome) are rebuilt from the current config; every other static
 * field holds per-session UI state between frames. Each frame resolves a layout from the viewport,
 * applies any pending category request, runs the keyboard shortcuts and the Escape policy, then
 * draws backdrop, header, navigation, settings rows, footer, error line and reset modal in that
 * order. GLFW key and mouse hooks feed binding capture into the control renderer, and any failure
 * while building the surface falls back to a small error panel inside the same window.
 */
package com.mivefen.flashreplay.editor.ui.preferences;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayTextComponents;
import com.mivefen.flashreplay.appearance.FlashReplayTheme;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.FlashReplayLogo;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIDefaults;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.flashui.edit.FlashUiControlEditor;
import com.mivefen.flashreplay.flashui.keybind.FlashUiInputType;
import com.mivefen.flashreplay.flashui.keybind.FlashUiKeyModifiers;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiControl;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.screen.FlashUiScreenState;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiKey;
import imgui.lordbanana.flag.ImGuiPopupFlags;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImString;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences root surface backed by Java ImGui.
 * <p>
 * The surface owns the root window, header, search, navigation, one scrollable settings column,
 * footer, reset confirmation, and the shared Escape policy.
 */
public final class ImGuiPreferencesSurface
{
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/preferences");
    /**
     * The text before "###" is the visible title and the part after it is the ImGui identity, so
     * the title can change without ImGui treating it as a new window.
     */
    private static final String ROOT_WINDOW_ID = "Flash Replay Preferences###FlashReplayPreferencesSurface";
    /**
     * Uses the same "###" split as the root window id; requestReset and renderResetConfirmation
     * must both use this exact string so they address the same modal.
     */
    private static final String RESET_POPUP_ID = "Reset Preferences###FlashReplayPreferencesReset";
    /** Raw ImGui window flags of the fullscreen root window. */
    private static final int ROOT_WINDOW_FLAGS = 524607;
    /** Raw ImGui window flags of the settings child. */
    private static final int CHILD_FLAGS = 131328;
    /**
     * Ids of controls whose change makes the mutation coordinator's callback re-run the runtime
     * palettes and, when those report a change, reapply the ImGui style.
     */
    private static final Set<String> APPEARANCE_CONTROL_IDS = Set.of(
        "accentPreset",
        "customAccentEnabled",
        "customAccentHex",
        "customSurfacesEnabled",
        "customSurfaceBackgroundHex",
        "customSurfacePanelHex",
        "customSurfaceControlHex"
    );
    /**
     * Single controller shared by every static entry point; its generation value is what
     * ensureSession compares against to decide whether to rebuild the session.
     */
    private static final PreferencesSurfaceController CONTROLLER = new PreferencesSurfaceController();
    /**
     * Text buffer of the search box, kept across frames; it is emptied whenever a category is
     * chosen or a session is rebuilt, so a stale query never hides a new category.
     */
    private static final ImString SEARCH = ImGuiHelper.createResizableImString("");
    /**
     * The session fields from here down stay null until the first visible frame runs
     * ensureSession, so code that can run earlier checks them for null.
     */
    private static FlashUiModel model;
    private static FlashUiScreenState state;
    private static PreferencesMutationCoordinator mutations;
    private static PreferencesResetService resetService;
    private static ImGuiPreferencesControlRenderer controlRenderer;
    private static PreferencesWindowChrome chrome;
    /**
     * Starts at Long.MIN_VALUE; the null checks in ensureSession force the first build regardless
     * of what generation the controller reports.
     */
    private static long sessionGeneration = Long.MIN_VALUE;
    /**
     * Last category id taken from the controller, so applyRequestedCategory applies each distinct
     * request once instead of overriding the user's navigation clicks on every frame.
     */
    private static String appliedCategoryRequest;
    /**
     * Localized message drawn in the footer; each successful save, reset or folder open clears it,
     * and a new session starts without one.
     */
    private static String persistentError;
    /**
     * Scope waiting for confirmation; it is set together with confirmationOpen and cleared
     * whenever the modal is closed by cancel, confirm or Escape.
     */
    private static ResetScope pendingReset;
    /**
     * Both flags are read by childOwnsEscape; popupOpen is recomputed at the end of each
     * renderSurface call, so between frames it holds the last frame's value.
     */
    private static volatile boolean confirmationOpen;
    private static volatile boolean popupOpen;
    /**
     * Set by Ctrl or Cmd plus K and consumed by the next header render, which focuses the search
     * box exactly once.
     */
    private static boolean requestSearchFocus;
    /**
     * Escape only raises this flag; the modal itself closes on its next render, because
     * closeCurrentPopup has to run between the popup's begin and end calls.
     */
    private static boolean cancelConfirmationRequested;
    /**
     * Smoke-test counters: the frame count grows only after a surface build that did not throw,
     * and the section list holds the last successful frame's navigation ids.
     */
    private static int runtimeRenderedFrames;
    private static volatile String runtimeVisibleSections = "";

    /** Escape target selected by the shared Preferences Escape policy. */
    public enum EscapeAction
    {
        /** Cancel the pending reset prompt. */
        CANCEL_CONFIRMATION,
        /** Cancel keybind input without leaving the current Preferences session. */
        CANCEL_KEY_CAPTURE,
        /** Leave Escape to the open popup. */
        LEAVE_TO_POPUP,
        /** Close the Preferences surface. */
        CLOSE_SURFACE
    }

    /** Scope of a pending reset confirmation. */
    private enum ResetScope
    {
        /**
         * Resets only the category that is active when the reset is confirmed, not the one active
         * when the button was pressed.
         */
        CATEGORY,
        ALL
    }

    /**
     * Static-only type; all state lives in static fields.
     */
    private ImGuiPreferencesSurface()
    {
    }

    /**
     * Returns the lifecycle controller of the Preferences surface.
     *
     * @return the singleton surface controller
     */
    public static PreferencesSurfaceController controller()
    {
        return CONTROLLER;
    }

    /**
     * Reports whether the Preferences surface is currently open.
     *
     * @return {@code true} while the surface is open
     */
    public static boolean isOpen()
    {
        return CONTROLLER.isOpen();
    }

    /**
     * Opens the ImGui Preferences surface above the current screen.
     */
    public static void open()
    {
        // Minecraft.getInstance can be null here, in which case Preferences opens with no previous
        // screen and the safe fallback decides where closing leads.
        Minecraft minecraft = Minecraft.getInstance();
        Screen previous = minecraft == null ? null : minecraft.screen;
        openFrom(previous, null);
    }

    /**
     * Opens Preferences above a host screen and an optional root category.
     *
     * @param previous screen shown before Preferences
     * @param categoryId requested category identifier, or {@code null}
     */
    public static void openFrom(Screen previous, String categoryId)
    {
        // Without a replay server the request is a plain screen request with an optional category;
        // during a replay the replay request form carries the category itself.
        PreferencesOpenRequest request = FlashReplay.getReplayServer() == null
            ? PreferencesOpenRequest.forScreen(previous).withRequestedCategory(categoryId)
            : PreferencesOpenRequest.forReplay(previous, categoryId);
        // The fallback supplier lets the controller pick a concrete screen when previous is null;
        // see safeFallbackScreen for the choice.
        CONTROLLER.open(request.withSafeFallback(ImGuiPreferencesSurface::safeFallbackScreen));
    }

    /**
     * Opens the ImGui Preferences surface for a specific category above the current screen.
     *
     * @param categoryId stable category identifier
     */
    public static void open(String categoryId)
    {
        Minecraft minecraft = Minecraft.getInstance();
        Screen previous = minecraft == null ? null : minecraft.screen;
        openFrom(previous, categoryId);
    }

    /**
     * Opens Preferences immediately and returns the Minecraft screen hosting it.
     *
     * @param previous screen to return to
     * @return the host screen, or {@code previous} (or a fallback screen) when the session was rejected
     */
    public static Screen createHostScreen(Screen previous)
    {
        // Same request choice as openFrom but with no category, and the controller builds the host
        // screen at once instead of deferring the open.
        PreferencesOpenRequest request = (FlashReplay.getReplayServer() == null
            ? PreferencesOpenRequest.forScreen(previous)
            : PreferencesOpenRequest.forReplay(previous, null))
            .withSafeFallback(ImGuiPreferencesSurface::safeFallbackScreen);
        Screen host = CONTROLLER.openImmediately(request);
        // A null host means the controller rejected the session; the caller then gets the previous
        // screen, or the fallback when there is none, which may itself be null inside a world.
        if (host != null)
        {
            return host;
        }
        return previous != null ? previous : safeFallbackScreen();
    }

    /**
     * Chooses a concrete screen when no previous screen is available.
     *
     * @return the title screen outside a world, otherwise {@code null}
     */
    private static Screen safeFallbackScreen()
    {
        Minecraft minecraft = Minecraft.getInstance();
        // Outside a world a fresh title screen is returned; with a loaded level, or no client, the
        // result is null.
        return minecraft != null && minecraft.level == null ? new TitleScreen() : null;
    }

    /**
     * Selects a root category from another Flash Replay surface.
     *
     * @param categoryId stable root category identifier
     */
    public static void requestCategory(String categoryId)
    {
        // Null or blank ids are ignored, so a blank request never clears the current category.
        if (categoryId == null || categoryId.isBlank())
        {
            return;
        }
        // When closed, the id travels with the open request and is applied by
        // applyRequestedCategory on the first rendered frame.
        if (!isOpen())
        {
            open(categoryId);
            return;
        }
        // While open, the category is switched directly and the search cleared so the category's
        // own controls show; before the first visible frame builds the session, state is null and
        // this does nothing.
        if (state != null)
        {
            state.setActiveCategory(categoryId);
            SEARCH.set("");
            state.setSearchQuery("");
            appliedCategoryRequest = categoryId;
        }
    }

    /**
     * Reports whether a nested child currently owns Escape.
     *
     * @return {@code true} for a confirmation, nested popup, or active keybind capture
     */
    public static boolean childOwnsEscape()
    {
        // && binds tighter than ||, so the renderer is only asked about capture when it exists.
        return confirmationOpen || popupOpen || controlRenderer != null && controlRenderer.isCapturingKeybind();
    }

    /**
     * Clears the runtime smoke frame counter and the recorded visible sections.
     */
    public static void resetRuntimeSmokeRendered()
    {
        runtimeRenderedFrames = 0;
        runtimeVisibleSections = "";
    }

    /**
     * Reports whether the ImGui renderer has built the Preferences surface often enough.
     *
     * @return {@code true} after at least twenty rendered frames
     */
    public static boolean hasRuntimeSmokeRendered()
    {
        // Twenty frames means twenty calls to render that completed renderSurface without
        // throwing.
        return runtimeRenderedFrames >= 20;
    }

    /**
     * Returns the root categories shown by the last rendered frame.
     *
     * @return comma-separated runtime root identifiers
     */
    public static String runtimeVisibleSections()
    {
        return runtimeVisibleSections;
    }

    /**
     * Returns the default root categories without opening the interactive session.
     *
     * @return comma-separated expected root identifiers
     */
    public static String runtimeExpectedSections()
    {
        // Two fresh default configs are used as both current values and defaults, so the result
        // never depends on the user's saved settings or on an open session.
        FlashReplayConfigV1 defaults = FlashReplayConfigV1.createDefaults();
        FlashUiModel defaultsModel = PreferencesModelAssembler.assemble(
            FlashReplayTextComponents.FLASH_REPLAY_OPTIONS,
            defaults,
            FlashReplayConfigV1.createDefaults()
        );
        // Root ids are joined with commas in model order; for roots "general" and "keys" the
        // result is "general,keys", and an empty root gives "".
        return defaultsModel.root().children().stream()
            .map(FlashUiCategory::id)
            .reduce((left, right) -> left + "," + right)
            .orElse("");
    }

    /**
     * Applies key capture while the active Preferences session is waiting for a binding.
     *
     * @param key GLFW key code or {@code GLFW.GLFW_KEY_UNKNOWN}
     * @param scancode GLFW scancode
     * @param action GLFW press, repeat, or release action
     * @param modifiers active Ctrl, Shift, Alt, and Super mask
     * @return {@code true} when the event belonged to the capture workflow and must not reach gameplay
     */
    public static boolean captureKeyInput(int key, int scancode, int action, int modifiers)
    {
        // Reads the static field once so every check and call below works on one renderer
        // instance.
        ImGuiPreferencesControlRenderer renderer = controlRenderer;
        // Only presses are handled; repeats and releases return false and pass on, as does every
        // event when no capture is running.
        if (renderer == null || !renderer.isCapturingKeybind() || action != GLFW.GLFW_PRESS)
        {
            return false;
        }
        // Escape ends capture without binding anything, and the event is still reported as
        // consumed.
        if (key == GLFW.GLFW_KEY_ESCAPE)
        {
            renderer.cancelKeybindCapture();
            return true;
        }
        FlashUiKeyModifiers flashModifiers = modifiersFromGlfw(modifiers);
        try
        {
            // GLFW reports GLFW_KEY_UNKNOWN for keys without a key code, so those are bound by
            // scancode instead.
            if (key != GLFW.GLFW_KEY_UNKNOWN)
            {
                renderer.captureKeybindInput(FlashUiInputType.KEYSYM, key, flashModifiers);
            }
            else
            {
                renderer.captureKeybindInput(FlashUiInputType.SCANCODE, scancode, flashModifiers);
            }
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to apply captured Preferences keybind", exception);
        }
        return true;
    }

    /**
     * Applies mouse-button capture while the active Preferences session is waiting for a binding.
     *
     * @param button GLFW mouse-button code
     * @param action GLFW press, repeat, or release action
     * @return {@code true} when the event belonged to the capture workflow and must not reach gameplay
     */
    public static boolean captureMouseInput(int button, int action)
    {
        ImGuiPreferencesControlRenderer renderer = controlRenderer;
        if (renderer == null || !renderer.isCapturingKeybind() || action != GLFW.GLFW_PRESS)
        {
            return false;
        }
        try
        {
            // Mouse bindings are always stored without modifiers.
            renderer.captureKeybindInput(FlashUiInputType.MOUSE, button, FlashUiKeyModifiers.NONE);
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to apply captured Preferences mouse binding", exception);
        }
        return true;
    }

    /**
     * Builds one viewport-sized window for the current frame.
     */
    public static void render()
    {
        // Nothing is pushed or begun when closed, so there is nothing to pop.
        if (!isOpen())
        {
            return;
        }
        ImGuiViewport viewport = ImGui.getMainViewport();
        // ImGuiCond.Always pins the window to the main viewport every frame, so resizing the game
        // window also resizes Preferences.
        ImGui.setNextWindowPos(viewport.getPosX(), viewport.getPosY(), ImGuiCond.Always, 0.0F, 0.0F);
        ImGui.setNextWindowSize(viewport.getSizeX(), viewport.getSizeY(), ImGuiCond.Always);
        // Three style vars and one color are pushed here; the finally block pops exactly these
        // counts, and changing one side without the other unbalances ImGui's stacks.
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0.0F, 0.0F);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowRounding, 0.0F);
        ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 0.0F);
        // Transparent window background; the custom backdrop is drawn after Begin.
        ImGui.pushStyleColor(ImGuiCol.WindowBg, 0);
        // ImGui requires end after every begin whatever begin returns; the flag skips end only
        // when begin itself threw.
        boolean windowBegun = false;
        try
        {
            boolean visible = ImGui.begin(ROOT_WINDOW_ID, ROOT_WINDOW_FLAGS);
            windowBegun = true;
            if (visible)
            {
                try
                {
                    // Must run before anything reads state, model or controlRenderer, since the
                    // session may have been replaced by a new open since the last frame.
                    ensureSession();
                    // The layout is recomputed every frame from viewport size and UI scale, so all
                    // rectangles below follow live window and scale changes.
                    PreferencesLayout layout = PreferencesLayoutEngine.resolve(
                        viewport.getSizeX(), viewport.getSizeY(), ReplayUI.getUiScale());
                    ImGui.setWindowFontScale(PreferencesLayoutEngine.windowFontScale(layout, ReplayUI.getUiScale()));
                    // The category request is applied before drawing so the same frame already
                    // shows the requested category; shortcuts run before drawing so Escape sees
                    // last frame's popup state.
                    applyRequestedCategory();
                    handleShortcuts();
                    renderSurface(layout);
                    runtimeRenderedFrames++;
                    // Recorded only after a successful build, so a failing frame leaves the
                    // previous value in place.
                    runtimeVisibleSections = state.navigationCategories().stream()
                        .map(FlashUiCategory::id)
                        .reduce((left, right) -> left + "," + right)
                        .orElse("");
                }
                catch (RuntimeException exception)
                {
                    LOGGER.error("Unable to build the Preferences surface", exception);
                    renderEmergencySafely(viewport.getSizeX(), viewport.getSizeY(), exception);
                }
            }
        }
        finally
        {
            if (windowBegun)
            {
                ImGui.end();
            }
            ImGui.popStyleColor();
            ImGui.popStyleVar(3);
        }
    }

    /** @return the ImGui flags of the root window */
    public static int rootWindowFlags()
    {
        return ROOT_WINDOW_FLAGS;
    }

    /** @return the ImGui identity of the root window */
    public static String rootWindowId()
    {
        return ROOT_WINDOW_ID;
    }

    /** @return the Escape target for a complete Preferences interaction state */
    public static EscapeAction escapeAction(boolean confirmationOpen, boolean keyCaptureActive, boolean popupOpen)
    {
        // Order sets priority: an open confirmation beats key capture, which beats other popups;
        // with confirmationOpen and keyCaptureActive both true the result is CANCEL_CONFIRMATION.
        if (confirmationOpen)
        {
            return EscapeAction.CANCEL_CONFIRMATION;
        }
        if (keyCaptureActive)
        {
            return EscapeAction.CANCEL_KEY_CAPTURE;
        }
        if (popupOpen)
        {
            return EscapeAction.LEAVE_TO_POPUP;
        }
        return EscapeAction.CLOSE_SURFACE;
    }

    private static void ensureSession()
    {
        // Rebuilds when the controller's generation changed or any core session object is missing;
        // otherwise the existing session is kept for this frame.
        long generation = CONTROLLER.generation();
        if (sessionGeneration == generation && model != null && state != null && controlRenderer != null)
        {
            return;
        }
        // Config is read fresh on each rebuild, so a new session reflects values saved by an
        // earlier one.
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        model = PreferencesModelAssembler.assemble(
            FlashReplayTextComponents.FLASH_REPLAY_OPTIONS,
            config,
            FlashReplayConfigV1.createDefaults()
        );
        // The editor shares the screen state's condition resolver, so controls edited in this
        // session follow the same enable and disable rules used when rows are drawn.
        state = new FlashUiScreenState(model);
        FlashUiControlEditor editor = new FlashUiControlEditor();
        editor.setConditionResolver(state.conditions());
        mutations = createMutationCoordinator(config);
        resetService = new PreferencesResetService(mutations);
        controlRenderer = new ImGuiPreferencesControlRenderer(editor, mutations);
        // The chrome gets closeWithFlush as its close action.
        chrome = PreferencesWindowChrome.forMinecraftWindow(ImGuiPreferencesSurface::closeWithFlush);
        sessionGeneration = generation;
        // All transient UI state is reset so nothing from a previous session, such as a pending
        // reset or an open modal, leaks into the new one.
        appliedCategoryRequest = null;
        persistentError = null;
        pendingReset = null;
        confirmationOpen = false;
        popupOpen = false;
        requestSearchFocus = false;
        cancelConfirmationRequested = false;
        SEARCH.set("");
    }

    private static PreferencesMutationCoordinator createMutationCoordinator(FlashReplayConfigV1 config)
    {
        // Passes the config's delayed and immediate save methods and then two callbacks that
        // receive the list of changed controls.
        return new PreferencesMutationCoordinator(
            config::delayedSaveToDefaultFolder,
            config::saveToDefaultFolder,
            controls ->
            {
                // The style is reapplied only when an appearance control changed and
                // applyRuntimePalettes returns true, so unrelated edits do not restyle ImGui.
                if (controls.stream().anyMatch(control -> APPEARANCE_CONTROL_IDS.contains(control.id())) &&
                    FlashReplayTheme.applyRuntimePalettes(config))
                {
                    ReplayUIDefaults.applyStyle(ImGui.getStyle());
                }
            },
            controls ->
            {
                // A change to the studioMode control pushes the config's new studio mode value to
                // FlashReplay right away.
                if (controls.stream().anyMatch(control -> "studioMode".equals(control.id())))
                {
                    FlashReplay.setStudioMode(config.interfaceOptions.studioMode());
                }
            },
            () ->
            {
            }
        );
    }

    private static void applyRequestedCategory()
    {
        // A null request or one equal to the last applied id changes nothing; a new id switches
        // category and clears the search.
        String requested = CONTROLLER.requestedCategoryId();
        if (requested != null && !requested.equals(appliedCategoryRequest))
        {
            state.setActiveCategory(requested);
            SEARCH.set("");
            state.setSearchQuery("");
            appliedCategoryRequest = requested;
        }
    }

    private static void handleShortcuts()
    {
        // Passing false to isKeyPressed ignores key repeat, so holding the combination requests
        // focus once.
        if (ReplayUI.isCtrlOrCmdDown() && ImGui.isKeyPressed(ImGuiKey.K, false))
        {
            requestSearchFocus = true;
        }
        if (!ImGui.isKeyPressed(ImGuiKey.Escape, false))
        {
            return;
        }
        // The popup and confirmation flags come from the previous frame's renderSurface, which is
        // the state the user saw when pressing Escape.
        switch (escapeAction(confirmationOpen, controlRenderer != null && controlRenderer.isCapturingKeybind(), popupOpen))
        {
            // Only a flag is set because closing the modal has to happen inside its begin and end;
            // renderResetConfirmation acts on it next time it draws.
            case CANCEL_CONFIRMATION -> cancelConfirmationRequested = true;
            case CANCEL_KEY_CAPTURE -> controlRenderer.cancelKeybindCapture();
            // An open popup handles Escape on its own, so the surface does nothing here.
            case LEAVE_TO_POPUP -> {}
            case CLOSE_SURFACE -> closeWithFlush();
        }
    }

    private static void renderSurface(PreferencesLayout layout)
    {
        // All parts draw into the root window's draw list, so the backdrop goes first and
        // everything after it paints on top.
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawBackdrop(drawList, layout);
        renderHeader(drawList, layout);
        renderNavigation(drawList, layout);
        renderContent(drawList, layout);
        renderFooter(drawList, layout);
        renderPersistentError(drawList, layout);
        // The reset modal is drawn last so it sits above every other part of the surface.
        renderResetConfirmation(layout);
        // An empty id with AnyPopup asks whether any popup is open, which covers popups opened by
        // control widgets as well as the reset modal.
        popupOpen = confirmationOpen || ImGui.isPopupOpen("", ImGuiPopupFlags.AnyPopup);
    }

    private static void drawBackdrop(ImDrawList drawList, PreferencesLayout layout)
    {
        // Header and footer get zero rounding, while navigation, content and settings body use
        // rounded corners scaled by the layout.
        PreferencesLayout.Rect canvas = layout.canvas();
        drawList.addRectFilled(
            canvas.x(), canvas.y(), canvas.right(), canvas.bottom(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.WINDOW_BG, PreferencesSurfaceOpacity.CANVAS));
        fillAndBorder(drawList, layout.header(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_DEEP, PreferencesSurfaceOpacity.HEADER), ReplayUIPalette.DIVIDER, 0.0F);
        fillAndBorder(drawList, layout.navigation(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_DEEP, PreferencesSurfaceOpacity.NAVIGATION), ReplayUIPalette.BORDER,
            scaled(8.0F, layout));
        fillAndBorder(drawList, layout.content(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, PreferencesSurfaceOpacity.CONTENT), ReplayUIPalette.BORDER,
            scaled(8.0F, layout));
        fillAndBorder(drawList, layout.settingsBody(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, PreferencesSurfaceOpacity.SETTINGS_BODY), ReplayUIPalette.BORDER,
            scaled(6.0F, layout));
        fillAndBorder(drawList, layout.footer(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_DEEP, PreferencesSurfaceOpacity.FOOTER), ReplayUIPalette.DIVIDER, 0.0F);
    }

    private static void renderHeader(ImDrawList drawList, PreferencesLayout layout)
    {
        // Every offset here is a reference pixel value multiplied by the layout's reference scale;
        // cursor positions add the canvas origin because setCursorPos is window-local.
        float scale = layout.referenceScale();
        float logoSize = 58.0F * scale;
        ImGui.setCursorPos(33.0F * scale + layout.canvas().x(), 22.0F * scale + layout.canvas().y());
        FlashReplayLogo.renderStill(logoSize);

        float textY = layout.canvas().y() + 43.0F * scale;
        drawText(drawList, layout, PreferencesTypography.Role.BRAND,
            layout.canvas().x() + 99.0F * scale, textY, ReplayUIPalette.TEXT_PRIMARY,
            I18n.get("flashreplay.flash_replay"));
        drawText(drawList, layout, PreferencesTypography.Role.HEADER_LABEL,
            PreferencesLayoutEngine.headerLabelX(layout), textY + 5.0F * scale,
            ReplayUIPalette.ACCENT, I18n.get("flashreplay.preferences").toUpperCase());

        PreferencesLayout.Rect search = layout.search();
        fillAndBorder(drawList, search,
            ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 238), ReplayUIPalette.BORDER,
            scaled(8.0F, layout));
        // glyph returns an empty string when no icon is available, in which case the magnifier is
        // skipped and only the input is drawn.
        String searchGlyph = glyph("search");
        if (!searchGlyph.isEmpty())
        {
            drawText(drawList, layout, PreferencesTypography.Role.SEARCH, search.x() + 17.0F * scale,
                search.y() + 15.0F * scale, ReplayUIPalette.TEXT_MUTED, searchGlyph);
        }
        ImGui.setCursorPos(search.x() + 46.0F * scale, search.y() + 13.0F * scale);
        // Keeps the input at least 1 pixel wide; a search box 80 wide at scale 1 would give 80 -
        // 96 = -16 and is clamped to 1.
        ImGui.setNextItemWidth(Math.max(1.0F, search.width() - 96.0F * scale));
        // Focus is set immediately before the input so it lands on that widget, and the flag is
        // cleared so focus is taken once.
        if (requestSearchFocus)
        {
            ImGui.setKeyboardFocusHere();
            requestSearchFocus = false;
        }
        // When the embedded input reports an edit, the new text becomes the state's search query,
        // which switches the content column to search results.
        if (ReplayUIInput.renderEmbedded(
            "##PreferencesSearch",
            I18n.get("flashreplay.preferences.search_hint"),
            SEARCH))
        {
            state.setSearchQuery(SEARCH.get());
        }
        // The shortcut hint is chosen by platform: the command symbol on macOS, "Ctrl K"
        // elsewhere.
        drawText(drawList, layout, PreferencesTypography.Role.HEADER_LABEL, search.right() - 39.0F * scale,
            search.y() + 16.0F * scale, ReplayUIPalette.TEXT_DISABLED,
            Util.getPlatform() == Util.OS.OSX ? "\u2318K" : "Ctrl K");

        renderHeaderChrome(drawList, layout);
    }

    private static void renderHeaderChrome(ImDrawList drawList, PreferencesLayout layout)
    {
        float scale = layout.referenceScale();
        // Header buttons are placed leftward from an inset right edge; at scale 1 the close button
        // spans canvas.right - 64 to canvas.right - 29, and minimize, maximize and close start 48
        // pixels apart.
        float y = layout.canvas().y() + 29.0F * scale;
        float size = 49.0F * scale;
        float right = layout.canvas().right() - 35.0F * scale;
        RectButton folder = new RectButton(right - 220.0F * scale, y, 55.0F * scale, size);
        RectButton minimize = new RectButton(right - 125.0F * scale, y, 35.0F * scale, size);
        RectButton maximize = new RectButton(right - 77.0F * scale, y, 35.0F * scale, size);
        RectButton close = new RectButton(right - 29.0F * scale, y, 35.0F * scale, size);

        // Shows the restore glyph while the window is maximized and the square glyph otherwise,
        // matching the tooltip chosen below.
        String maximizeGlyph = chrome.isMaximized() ? glyph("filter_none") : glyph("crop_square");
        if (iconButton(
            drawList,
            folder,
            glyph("folder"),
            "##PreferencesHeaderFolder",
            layout,
            I18n.get("flashreplay.preferences.window.open_folder")))
        {
            openConfigFolder();
        }
        if (iconButton(
            drawList,
            minimize,
            glyph("remove"),
            "##PreferencesMinimize",
            layout,
            I18n.get("flashreplay.preferences.window.minimize")))
        {
            chrome.minimize();
        }
        if (iconButton(
            drawList,
            maximize,
            maximizeGlyph,
            "##PreferencesMaximize",
            layout,
            I18n.get(chrome.isMaximized() ? "flashreplay.preferences.window.restore" :
                "flashreplay.preferences.window.maximize")))
        {
            chrome.toggleMaximized();
        }
        if (iconButton(
            drawList,
            close,
            glyph("close"),
            "##PreferencesClose",
            layout,
            I18n.get("flashreplay.preferences.window.close")))
        {
            chrome.closePreferences();
        }
    }

    private static void renderNavigation(ImDrawList drawList, PreferencesLayout layout)
    {
        // With no navigation categories the column is left empty and no buttons are created.
        List<FlashUiCategory> categories = state.navigationCategories();
        if (categories.isEmpty())
        {
            return;
        }
        PreferencesLayout.Rect nav = layout.navigation();
        float rowHeight = PreferencesLayoutEngine.navigationRowHeight(layout);
        for (int index = 0; index < categories.size(); index++)
        {
            FlashUiCategory category = categories.get(index);
            // Rows are stacked at fixed height; with a row height of 50, the third row (index 2)
            // starts at nav.y + 100.
            float y = nav.y() + rowHeight * index;
            ImGui.setCursorPos(nav.x(), y);
            // Each row uses the same button id, so the pushed category id keeps the ImGui ids
            // distinct; popID sits in finally so a throwing button cannot leave the id stack
            // unbalanced.
            ImGui.pushID(category.id());
            boolean clicked;
            boolean hovered;
            try
            {
                clicked = ImGui.invisibleButton("##PreferencesCategory", nav.width(), rowHeight);
                hovered = ImGui.isItemHovered();
            }
            finally
            {
                ImGui.popID();
            }
            // Compared by reference against the active category, and no row is marked active while
            // a search is running.
            boolean active = category == state.activeCategory() && !state.isSearching();
            if (active || hovered)
            {
                // An active row gets a light accent fill; a hovered inactive row gets the hover
                // fill instead.
                int fill = active
                    ? ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 22)
                    : ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG_HOVERED, 96);
                drawList.addRectFilled(nav.x(), y, nav.right(), y + rowHeight, fill, scaled(4.0F, layout));
            }
            if (active)
            {
                // The accent bar on the active row is at least 2 pixels wide even at small scales.
                drawList.addRectFilled(
                    nav.x(), y,
                    nav.x() + Math.max(2.0F, 4.0F * layout.referenceScale()),
                    y + rowHeight,
                    ReplayUIPalette.ACCENT,
                    scaled(3.0F, layout));
            }
            String icon = glyph(category.icon());
            if (!icon.isEmpty())
            {
                // Text is centered on an 18 reference-pixel line; with a row height of 50 at scale
                // 1 it starts (50 - 18) / 2 = 16 pixels into the row.
                drawText(drawList, layout, PreferencesTypography.Role.NAVIGATION,
                    nav.x() + 35.0F * layout.referenceScale(),
                    y + (rowHeight - scaled(18.0F, layout)) * 0.5F,
                    active ? ReplayUIPalette.ACCENT : ReplayUIPalette.TEXT_MUTED,
                    icon);
            }
            drawText(drawList, layout, PreferencesTypography.Role.NAVIGATION,
                nav.x() + 84.0F * layout.referenceScale(),
                y + (rowHeight - scaled(18.0F, layout)) * 0.5F,
                active ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED,
                category.title().getString());
            // Dividers go between rows only, never under the last one.
            if (index + 1 < categories.size())
            {
                drawList.addLine(
                    nav.x() + 10.0F * layout.referenceScale(),
                    y + rowHeight,
                    nav.right() - 10.0F * layout.referenceScale(),
                    y + rowHeight,
                    ReplayUIPalette.DIVIDER);
            }
            // The click is handled after the row is drawn, so the new highlight first shows on the
            // next frame; the search is cleared so the chosen category's controls appear.
            if (clicked)
            {
                state.setActiveCategory(category.id());
                SEARCH.set("");
                state.setSearchQuery("");
            }
        }
    }

    private static void renderContent(ImDrawList drawList, PreferencesLayout layout)
    {
        // The active category is used without a null check; a null here throws and render shows
        // the error panel instead.
        FlashUiCategory category = state.activeCategory();
        PreferencesLayout.Rect content = layout.content();
        float scale = layout.referenceScale();
        float headerBottom = layout.settingsBody().y();
        RectButton iconBox = new RectButton(
            content.x() + 32.0F * scale,
            content.y() + 19.0F * scale,
            68.0F * scale,
            66.0F * scale
        );
        drawList.addRectFilled(iconBox.x(), iconBox.y(), iconBox.right(), iconBox.bottom(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 18), scaled(8.0F, layout));
        drawList.addRect(iconBox.x(), iconBox.y(), iconBox.right(), iconBox.bottom(),
            ReplayUIPalette.withAlpha(ReplayUIPalette.ACCENT, 112), scaled(8.0F, layout));
        String categoryIcon = glyph(category.icon());
        if (!categoryIcon.isEmpty())
        {
            drawText(drawList, layout, PreferencesTypography.Role.CATEGORY_ICON,
                iconBox.x() + 20.0F * scale, iconBox.y() + 19.0F * scale,
                ReplayUIPalette.ACCENT, categoryIcon);
        }
        drawText(drawList, layout, PreferencesTypography.Role.CATEGORY_TITLE,
            content.x() + 128.0F * scale, content.y() + 26.0F * scale,
            ReplayUIPalette.TEXT_PRIMARY, category.title().getString());
        // A missing description is treated as empty, and blank descriptions are not drawn.
        String description = category.description() == null ? "" : category.description().getString();
        if (!description.isBlank())
        {
            drawText(drawList, layout, PreferencesTypography.Role.CATEGORY_DESCRIPTION,
                content.x() + 128.0F * scale, content.y() + 62.0F * scale,
                ReplayUIPalette.TEXT_MUTED, description);
        }
        // The category reset button is anchored to the content panel's right edge and opens the
        // same modal as the footer reset, scoped to the active category.
        RectButton resetCategory = new RectButton(
            content.right() - 214.0F * scale, content.y() + 28.0F * scale, 182.0F * scale, 48.0F * scale);
        if (drawButton(drawList, resetCategory, glyph("history"),
            I18n.get("flashreplay.preferences.reset_to_defaults") + "##CategoryReset",
            ButtonKind.SECONDARY, layout))
        {
            requestReset(ResetScope.CATEGORY);
        }
        // The divider sits at the top of the settings body, separating the category header from
        // the scrolling rows.
        drawList.addLine(content.x(), headerBottom, content.right(), headerBottom, ReplayUIPalette.DIVIDER);

        renderSettingsRows(layout);
    }

    private static void renderSettingsRows(PreferencesLayout layout)
    {
        PreferencesLayout.Rect body = layout.settingsBody();
        float scale = layout.referenceScale();
        ImGui.setCursorPos(body.x(), body.y());
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0.0F, 0.0F);
        boolean childBegun = false;
        try
        {
            // The child region is the scrolling column; ImGui requires endChild after every
            // beginChild whatever it returns, which the flag and finally ensure.
            boolean childVisible = ImGui.beginChild("##PreferencesSettings", body.width(), body.height(), false, CHILD_FLAGS);
            childBegun = true;
            if (childVisible)
            {
                // With no visible controls, a hint is shown whose text depends on whether a search
                // is running.
                List<FlashUiControl> controls = state.visibleControls();
                if (controls.isEmpty())
                {
                    ImGui.setCursorPos(32.0F * scale, 34.0F * scale);
                    ImGui.textDisabled(state.isSearching() ?
                        I18n.get("flashreplay.preferences.search_empty") :
                        I18n.get("flashreplay.preferences.category_empty"));
                }
                else
                {
                    float rowHeight = PreferencesLayoutEngine.settingsRowHeight(layout);
                    // The control lane is turned into child-local x; with controlLane.x at 500 and
                    // body.x at 320, controls start 180 pixels into each row.
                    float laneX = layout.controlLane().x() - body.x();
                    float laneWidth = layout.controlLane().width();
                    for (int index = 0; index < controls.size(); index++)
                    {
                        FlashUiControl control = controls.get(index);
                        // Row y is relative to the child's content, so the child's own scrolling
                        // moves all rows together.
                        float y = index * rowHeight;
                        // Each row is passed the disabled result from the state's condition
                        // resolver and the geometry it needs to lay out label and control.
                        controlRenderer.render(control, state.conditions().isDisabled(control),
                            new ImGuiPreferencesControlRenderer.RowGeometry(
                                0.0F, y, body.width(), rowHeight, laneX, laneWidth, scale));
                    }
                }
            }
        }
        finally
        {
            if (childBegun)
            {
                ImGui.endChild();
            }
            ImGui.popStyleVar();
        }
    }

    private static void renderFooter(ImDrawList drawList, PreferencesLayout layout)
    {
        if (drawButton(drawList, layout.openConfigFolderButton(), glyph("folder"),
            I18n.get("flashreplay.preferences.open_config_folder") + "##FooterFolder",
            ButtonKind.SECONDARY, layout))
        {
            openConfigFolder();
        }
        if (drawButton(drawList, layout.saveChangesButton(), glyph("save"),
            I18n.get("flashreplay.save_changes") + "##FooterSave", ButtonKind.PRIMARY, layout))
        {
            // Save writes pending changes and leaves the surface open; Back closes it.
            flushKeepingSurfaceOpen();
        }
        if (drawButton(drawList, layout.backButton(), glyph("arrow_back"),
            I18n.get("gui.back") + "##FooterBack", ButtonKind.SECONDARY, layout))
        {
            closeWithFlush();
        }
        if (drawButton(drawList, layout.resetToDefaultsButton(), glyph("history"),
            I18n.get("flashreplay.preferences.reset_to_defaults") + "##FooterReset",
            ButtonKind.DANGER, layout))
        {
            requestReset(ResetScope.ALL);
        }
    }

    private static void renderPersistentError(ImDrawList drawList, PreferencesLayout layout)
    {
        // Nothing is drawn when there is no error or it is blank.
        if (persistentError == null || persistentError.isBlank())
        {
            return;
        }
        float y = layout.footer().y() + 5.0F * layout.referenceScale();
        // The message is offset to the right of the footer's left edge, past the folder button.
        drawList.addText(layout.footer().x() + 270.0F * layout.referenceScale(), y,
            ReplayUIPalette.STATUS_ERROR, persistentError);
    }

    private static void requestReset(ResetScope scope)
    {
        // Clears any stale cancel request so an Escape from an earlier modal cannot close this new
        // one at once.
        pendingReset = scope;
        confirmationOpen = true;
        cancelConfirmationRequested = false;
        ImGui.openPopup(RESET_POPUP_ID);
    }

    private static void renderResetConfirmation(PreferencesLayout layout)
    {
        if (!confirmationOpen)
        {
            popupOpen = false;
            return;
        }
        // Repeating openPopup while confirmationOpen is set keeps the modal requested on every
        // frame; the flag, not ImGui, decides whether the prompt exists.
        ImGui.openPopup(RESET_POPUP_ID);
        // Size and centered position apply only when the modal appears, with a floor of 360 by
        // 170; at scale 0.5 the width would be 230 and becomes 360.
        ImGui.setNextWindowSize(
            Math.max(360.0F, 460.0F * layout.referenceScale()),
            Math.max(170.0F, 205.0F * layout.referenceScale()),
            ImGuiCond.Appearing);
        ImGui.setNextWindowPos(
            layout.viewport().width() * 0.5F,
            layout.viewport().height() * 0.5F,
            ImGuiCond.Appearing,
            0.5F,
            0.5F);
        // Window flags 262: no resize, no move, no saved settings
        if (!ImGui.beginPopupModal(RESET_POPUP_ID, 262))
        {
            popupOpen = ImGui.isPopupOpen(RESET_POPUP_ID);
            return;
        }
        popupOpen = true;
        // Handles the Escape request from handleShortcuts inside the modal's scope, then ends the
        // popup early so the rest of the prompt is not drawn.
        if (cancelConfirmationRequested)
        {
            cancelConfirmationRequested = false;
            confirmationOpen = false;
            pendingReset = null;
            ImGui.closeCurrentPopup();
            ImGui.endPopup();
            return;
        }
        // Any scope other than ALL shows the category wording.
        ImGui.text(pendingReset == ResetScope.ALL
            ? I18n.get("flashreplay.preferences.reset.all_confirm")
            : I18n.get("flashreplay.preferences.reset.category_confirm"));
        ImGui.spacing();
        ImGui.textDisabled(I18n.get("flashreplay.preferences.reset.warning"));
        ImGui.spacing();
        ImGui.separator();
        ImGui.spacing();
        // Buttons use fixed pixel sizes here rather than the layout scale.
        if (ImGui.button(I18n.get("gui.cancel"), 130.0F, 34.0F))
        {
            confirmationOpen = false;
            pendingReset = null;
            ImGui.closeCurrentPopup();
        }
        ImGui.sameLine();
        if (ImGui.button(I18n.get("controls.reset"), 130.0F, 34.0F))
        {
            // The reset runs before the modal state is cleared, because performReset reads
            // pendingReset to pick its scope.
            performReset();
            confirmationOpen = false;
            pendingReset = null;
            ImGui.closeCurrentPopup();
        }
        ImGui.endPopup();
    }

    private static void performReset()
    {
        try
        {
            // ALL resets the whole model; otherwise the active category is reset, and with no
            // active category nothing is reset but the error is still cleared.
            if (pendingReset == ResetScope.ALL)
            {
                resetService.resetAll(model);
            }
            else if (state.activeCategory() != null)
            {
                resetService.resetCategory(state.activeCategory());
            }
            persistentError = null;
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to reset Preferences", exception);
            // The error text carries only the exception's simple class name; details go to the
            // log.
            persistentError = I18n.get("flashreplay.preferences.error.reset", exception.getClass().getSimpleName());
        }
    }

    private static void flushKeepingSurfaceOpen()
    {
        try
        {
            // On success any earlier error is cleared; on failure the error stays visible and the
            // surface stays open.
            mutations.flush();
            persistentError = null;
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to save Preferences", exception);
            persistentError = I18n.get("flashreplay.preferences.error.save", exception.getClass().getSimpleName());
        }
    }

    public static void close()
    {
        // Delegates to the controller, which owns the open and closed lifecycle.
        CONTROLLER.close();
    }

    /**
     * Flushes the pending mutations of the current session, logging any failure.
     */
    static void flushPendingMutations()
    {
        try
        {
            // Without a built session there are no mutations, so nothing is flushed and nothing
            // fails.
            if (mutations != null)
            {
                mutations.flush();
            }
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to flush Preferences while closing", exception);
        }
    }

    private static void closeWithFlush()
    {
        close();
    }

    private static void openConfigFolder()
    {
        try
        {
            // Asks the platform to open the config directory; failures leave a localized error in
            // the footer.
            Util.getPlatform().openPath(FlashReplay.getConfigDirectory());
            persistentError = null;
        }
        catch (RuntimeException exception)
        {
            LOGGER.warn("Unable to open the Flash Replay config folder", exception);
            persistentError = I18n.get("flashreplay.preferences.error.config_folder");
        }
    }

    private static void renderEmergencySurface(float width, float height, RuntimeException exception)
    {
        // Draws with fixed, unscaled pixel values so it does not need the layout that may have
        // failed.
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(0.0F, 0.0F, width, height,
            ReplayUIPalette.withAlpha(ReplayUIPalette.WINDOW_BG, 242));
        // The panel is at most 620 by 260 and keeps 20 pixels of margin each side on small
        // windows; at width 500 it is 460 wide and starts at x = 20.
        float panelWidth = Math.min(620.0F, width - 40.0F);
        float panelHeight = Math.min(260.0F, height - 40.0F);
        float x = (width - panelWidth) * 0.5F;
        float y = (height - panelHeight) * 0.5F;
        drawList.addRectFilled(x, y, x + panelWidth, y + panelHeight, ReplayUIPalette.PANEL_BG, 8.0F);
        drawList.addRect(x, y, x + panelWidth, y + panelHeight, ReplayUIPalette.STATUS_ERROR, 8.0F);
        drawList.addText(x + 28.0F, y + 28.0F, ReplayUIPalette.TEXT_PRIMARY,
            I18n.get("flashreplay.preferences.error.title"));
        drawList.addText(x + 28.0F, y + 64.0F, ReplayUIPalette.TEXT_MUTED,
            exception.getClass().getSimpleName() + ": " + exception.getMessage());
        RectButton back = new RectButton(x + 28.0F, y + panelHeight - 66.0F, 180.0F, 40.0F);
        // A layout at scale 1 and at least 1 by 1 pixels is built only so the shared button code
        // can compute rounding and font size.
        PreferencesLayout fallbackLayout = PreferencesLayoutEngine.resolve(
            Math.max(1.0F, width), Math.max(1.0F, height), 1.0F);
        if (drawButton(drawList, back, I18n.get("gui.back") + "##EmergencyBack",
            ButtonKind.PRIMARY, fallbackLayout))
        {
            closeWithFlush();
        }
    }

    /**
     * Renders a minimal error surface after the primary builder failed.
     *
     * <p>This smaller path does not depend on the state or controls that already failed.</p>
     *
     * @param width current nominal viewport width
     * @param height current nominal viewport height
     * @param exception original primary-renderer failure
     */
    private static void renderEmergencySafely(float width, float height, RuntimeException exception)
    {
        // Escape is checked before drawing, so the user can still leave even if the error panel
        // itself throws.
        handleEmergencyEscape();
        try
        {
            renderEmergencySurface(width, height, exception);
        }
        catch (RuntimeException emergencyFailure)
        {
            LOGGER.error("Unable to render the Preferences emergency surface", emergencyFailure);
        }
    }

    private static void handleEmergencyEscape()
    {
        if (ImGui.isKeyPressed(ImGuiKey.Escape, false))
        {
            closeWithFlush();
        }
    }

    /** @return {@code true} when the button was pressed */
    private static boolean drawButton(
        ImDrawList drawList,
        PreferencesLayout.Rect rect,
        String label,
        ButtonKind kind,
        PreferencesLayout layout)
    {
        // Wraps the layout rectangle in a RectButton and draws with an empty icon.
        return drawButton(drawList, new RectButton(rect.x(), rect.y(), rect.width(), rect.height()), "", label, kind, layout);
    }

    /** @return {@code true} when the button was pressed */
    private static boolean drawButton(
        ImDrawList drawList,
        PreferencesLayout.Rect rect,
        String icon,
        String label,
        ButtonKind kind,
        PreferencesLayout layout)
    {
        // Wraps the layout rectangle in a RectButton and keeps the given icon.
        return drawButton(drawList, new RectButton(rect.x(), rect.y(), rect.width(), rect.height()), icon, label, kind, layout);
    }

    /** @return {@code true} when the button was pressed */
    private static boolean drawButton(
        ImDrawList drawList,
        RectButton rect,
        String label,
        ButtonKind kind,
        PreferencesLayout layout)
    {
        // Draws with an empty icon, which leaves no icon width and no gap.
        return drawButton(drawList, rect, "", label, kind, layout);
    }

    /** @return {@code true} when the button was pressed */
    private static boolean drawButton(
        ImDrawList drawList,
        RectButton rect,
        String icon,
        String label,
        ButtonKind kind,
        PreferencesLayout layout)
    {
        ImGui.setCursorPos(rect.x(), rect.y());
        // Every label must contain "##": the part from it on is the ImGui id, and the part before
        // it is the visible text.
        boolean clicked = ImGui.invisibleButton(label.substring(label.indexOf("##")), rect.width(), rect.height());
        boolean hovered = ImGui.isItemHovered();
        boolean active = ImGui.isItemActive();
        // Fill follows kind and pointer state; DANGER has no pressed shade and is transparent
        // unless hovered.
        int fill = switch (kind)
        {
            case PRIMARY -> active ? ReplayUIPalette.ACCENT_ACTIVE :
                hovered ? ReplayUIPalette.ACCENT_HOVERED : ReplayUIPalette.ACCENT_DEEP;
            case SECONDARY -> active ? ReplayUIPalette.FRAME_BG_ACTIVE :
                hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG;
            case DANGER -> hovered ? ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_ERROR, 38) : 0;
        };
        int border = kind == ButtonKind.DANGER ? ReplayUIPalette.STATUS_ERROR :
            kind == ButtonKind.PRIMARY ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER;
        int text = kind == ButtonKind.DANGER ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.TEXT_PRIMARY;
        drawList.addRectFilled(rect.x(), rect.y(), rect.right(), rect.bottom(), fill, scaled(5.0F, layout));
        drawList.addRect(rect.x(), rect.y(), rect.right(), rect.bottom(), border, scaled(5.0F, layout));
        String visible = label.substring(0, label.indexOf("##"));
        int fontPixels = PreferencesTypography.pixels(PreferencesTypography.Role.BUTTON, layout, ReplayUI.getUiScale());
        float textWidth = ImGui.getFont().calcTextSizeAX(fontPixels, Float.MAX_VALUE, -1.0F, visible);
        float iconWidth = icon == null || icon.isBlank() ? 0.0F :
            ImGui.getFont().calcTextSizeAX(fontPixels, Float.MAX_VALUE, -1.0F, icon);
        float gap = iconWidth > 0.0F ? scaled(9.0F, layout) : 0.0F;
        // Icon, gap and text are centered as one block; with width 180, icon 16, gap 9 and text
        // 100 the block starts (180 - 125) / 2 = 27.5 pixels in.
        float contentX = rect.x() + (rect.width() - iconWidth - gap - textWidth) * 0.5F;
        // Vertical centering uses the font's pixel size as the text height.
        float contentY = rect.y() + (rect.height() - fontPixels) * 0.5F;
        if (iconWidth > 0.0F)
        {
            drawList.addText(ImGui.getFont(), fontPixels, contentX, contentY, text, icon);
        }
        drawList.addText(ImGui.getFont(), fontPixels, contentX + iconWidth + gap, contentY, text, visible);
        return clicked;
    }

    private static boolean iconButton(
        ImDrawList drawList,
        RectButton rect,
        String icon,
        String id,
        PreferencesLayout layout,
        String tooltip)
    {
        // The invisible button takes the clicks, and the frame and glyph are drawn over it; the
        // border turns accent while hovered.
        ImGui.setCursorPos(rect.x(), rect.y());
        boolean clicked = ImGui.invisibleButton(id, rect.width(), rect.height());
        boolean hovered = ImGui.isItemHovered();
        if (hovered)
        {
            drawList.addRectFilled(rect.x(), rect.y(), rect.right(), rect.bottom(),
                ReplayUIPalette.FRAME_BG_HOVERED, scaled(6.0F, layout));
        }
        drawList.addRect(rect.x(), rect.y(), rect.right(), rect.bottom(),
            hovered ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER, scaled(6.0F, layout));
        int fontPixels = PreferencesTypography.pixels(PreferencesTypography.Role.ROW_ICON, layout, ReplayUI.getUiScale());
        float textWidth = ImGui.getFont().calcTextSizeAX(fontPixels, Float.MAX_VALUE, -1.0F, icon);
        drawList.addText(ImGui.getFont(), fontPixels,
            rect.x() + (rect.width() - textWidth) * 0.5F,
            rect.y() + (rect.height() - fontPixels) * 0.5F,
            ReplayUIPalette.TEXT_PRIMARY,
            icon);
        // The tooltip shows only while hovered and only for non-blank text.
        if (hovered && tooltip != null && !tooltip.isBlank())
        {
            ImGuiHelper.tooltip(tooltip);
        }
        return clicked;
    }

    private static void fillAndBorder(
        ImDrawList drawList, PreferencesLayout.Rect rect, int fill, int border, float rounding)
    {
        // Fill first, then border, so the outline stays visible over the fill.
        drawList.addRectFilled(rect.x(), rect.y(), rect.right(), rect.bottom(), fill, rounding);
        drawList.addRect(rect.x(), rect.y(), rect.right(), rect.bottom(), border, rounding);
    }

    private static String glyph(String semanticName)
    {
        // Maps a semantic icon name to its glyph, giving an empty string when none is available,
        // which callers test before drawing.
        return ImGuiHelper.iconOrEmpty(PreferencesIconGlyphs.resolve(semanticName));
    }

    private static void drawText(
        ImDrawList drawList,
        PreferencesLayout layout,
        PreferencesTypography.Role role,
        float x,
        float y,
        int color,
        String text)
    {
        // Null or empty text is skipped before the font size is looked up.
        if (text == null || text.isEmpty())
        {
            return;
        }
        int fontPixels = PreferencesTypography.pixels(role, layout, ReplayUI.getUiScale());
        drawList.addText(ImGui.getFont(), fontPixels, x, y, color, text);
    }

    private static float scaled(float referencePixels, PreferencesLayout layout)
    {
        // Converts reference pixels to screen pixels; 8 at a reference scale of 1.25 gives 10.
        return referencePixels * layout.referenceScale();
    }

    /** Converts a GLFW modifier mask into key modifiers. */
    static FlashUiKeyModifiers modifiersFromGlfw(int modifiers)
    {
        // Each GLFW modifier bit becomes one flag; a mask of GLFW_MOD_SHIFT | GLFW_MOD_CONTROL
        // gives shift and control true, alt and super false.
        return new FlashUiKeyModifiers((modifiers & GLFW.GLFW_MOD_SHIFT) != 0, (modifiers & GLFW.GLFW_MOD_CONTROL) != 0,
            (modifiers & GLFW.GLFW_MOD_ALT) != 0, (modifiers & GLFW.GLFW_MOD_SUPER) != 0);
    }

    /**
     * Selects fill, border and text colors in drawButton.
     */
    private enum ButtonKind
    {
        PRIMARY,
        SECONDARY,
        DANGER
    }

    /**
     * Screen rectangle for hand-placed buttons; right and bottom are derived from origin plus
     * size.
     */
    private record RectButton(float x, float y, float width, float height)
    {
        float right()
        {
            return x + width;
        }

        float bottom()
        {
            return y + height;
        }
    }
}
