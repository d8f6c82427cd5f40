package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.client.ReplayClientChromePolicy;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.overlay.SafeFrameOverlayRenderer;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;
import com.mivefen.flashreplay.editor.ui.preferences.PreferencesFramePolicy;
import com.mivefen.flashreplay.editor.ui.windows.ActorTransformGizmo;
import com.mivefen.flashreplay.editor.ui.windows.BonePoseGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CameraGizmo;
import com.mivefen.flashreplay.editor.ui.windows.CinematicCurveEditorWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicMetricsWindow;
import com.mivefen.flashreplay.editor.ui.windows.CinematicShotGraphRenderer;
import com.mivefen.flashreplay.editor.ui.windows.ExportDoneWindow;
import com.mivefen.flashreplay.editor.ui.windows.ExportQueueWindow;
import com.mivefen.flashreplay.editor.ui.windows.ExportScreenshotWindow;
import com.mivefen.flashreplay.editor.ui.windows.FocusTargetGizmo;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditWindow;
import com.mivefen.flashreplay.editor.ui.windows.PreferencesWindow;
import com.mivefen.flashreplay.editor.ui.windows.SelectedEntityPopup;
import com.mivefen.flashreplay.editor.ui.windows.StartExportWindow;
import com.mivefen.flashreplay.editor.ui.windows.StudioModeLayout;
import com.mivefen.flashreplay.editor.ui.windows.TimelineActionPalette;
import com.mivefen.flashreplay.editor.ui.windows.TimelineWindow;
import com.mivefen.flashreplay.editor.ui.windows.VisualsWindow;
import com.mivefen.flashreplay.editor.ui.windows.WindowType;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiIO;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiConfigFlags;
import imgui.lordbanana.flag.ImGuiDockNodeFlags;
import imgui.lordbanana.flag.ImGuiKey;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiPopupFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.gl3.ImGuiImplGl3;
import imgui.lordbanana.internal.ImGuiDockNode;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The ImGui editor shell. It owns the ImGui context and its GLFW/GL3 backends, and each frame
 * decides what paints (Preferences, the replay workspace, or nothing), draws the main menu bar,
 * the dockspace around the game frame, the editor windows and overlays, and moves the camera for
 * mouse-look, pan and scroll-dolly over the frame.
 *
 * <p>Entry points for the client: {@link #init()} once the game window exists, {@link #render()}
 * once per rendered frame (after the world, before the buffer swap), {@link #close()} on shutdown,
 * {@link #captureCameraMatrices} from the world render, {@link #shouldCaptureInput} from the input
 * handlers and {@link #onLanguageChanged} after a language reload.</p>
 */
public final class ReplayUI
{
	/** The menu bar height the saved docking layout leaves above the dockspace. */
	private static final int MENU_BAR_HEIGHT = 22;
	private static final int CONFIG_DOCKING_ENABLE = ImGuiConfigFlags.DockingEnable;
	// The game shows through the empty central node.
	private static final int DOCK_PASSTHRU_CENTRAL_NODE = ImGuiDockNodeFlags.PassthruCentralNode;
	private static final int ANY_POPUP = ImGuiPopupFlags.AnyPopup;
	private static final int KEY_ESCAPE = ImGuiKey.Escape;
	private static final String SELECTED_ENTITY_POPUP_ID = "##FlashReplaySelectedEntity";
	private static final String DAILY_TIP_POPUP_ID = "###FlashReplayDailyTip";
	/** Distance of the dolly target when nothing is under the cursor. */
	private static final float DEFAULT_DOLLY_DISTANCE = 8.0F;
	private static final String GLSL_VERSION = "#version 150";

	public static ReplayUIGlfwBackend imguiGlfw;
	private static ImGuiImplGl3 imguiGl3;
	public static ImFont font;

	/** Captured by the world render each frame; read by the gizmos and the mouse ray. */
	public static Matrix4f lastProjectionMatrix;
	public static Matrix4f lastViewMatrix;
	public static Quaternionf lastViewQuaternion;

	/** The game-view rectangle (the dockspace's central node), relative to the main viewport. */
	public static int frameX = 0;
	public static int frameY = 0;
	public static int frameWidth = 0;
	public static int frameHeight = 0;

	/** Whether any ImGui popup was open at the end of the last frame. */
	public static boolean hasAnyPopupOpen = false;

	private static boolean initialized = false;
	private static String languageCode = "en_us";
	private static float uiScale = 1.0F;
	private static boolean frameHovered = false;
	private static boolean navClose = false;
	private static boolean openSelectedEntityPopup = false;
	@Nullable
	private static Entity popupEntity = null;
	private static boolean workspaceWasActive = false;
	private static boolean preferencesWereOpen = false;
	private static final PreferencesInputReleaseBarrier RELEASE_BARRIER = new PreferencesInputReleaseBarrier();

	private static boolean tipsSuppressed = false;
	private static boolean tipShownThisSession = false;
	private static int tipIndex = 0;

	// Camera movement state.
	private static boolean movingCamera = false;
	@Nullable
	private static Vec3 lookStartForward = null;
	@Nullable
	private static Vec2 lookStartAngles = null;
	private static boolean panning = false;
	@Nullable
	private static Vec3 panStartFeet = null;
	@Nullable
	private static Vector3f panPlanePoint = null;
	@Nullable
	private static Vector3f panPlaneNormal = null;

	private ReplayUI()
	{
	}

	//region Lifecycle

	/**
	 * Creates the ImGui context on the game window: docking, the default layout and style, the
	 * GLFW (callbacks chained to the game's) and GL3 backends, then the fonts. Runs on the render
	 * thread; a second call does nothing.
	 */
	public static void init()
	{
		if (initialized)
		{
			return;
		}
		long window = Minecraft.getInstance().getWindow().handle();
		ImGui.createContext();
		ImGuiIO io = ImGui.getIO();
		// The layout comes from ReplayUIDefaults, not from an imgui.ini beside the game.
		io.setIniFilename(null);
		io.addConfigFlags(CONFIG_DOCKING_ENABLE);
		ImGui.loadIniSettingsFromMemory(ReplayUIDefaults.LAYOUT);
		ReplayUIDefaults.applyStyle(ImGui.getStyle());

		imguiGlfw = new ReplayUIGlfwBackend();
		imguiGlfw.init(window, true);
		imguiGl3 = new ImGuiImplGl3();
		imguiGl3.init(GLSL_VERSION);
		initialized = true;

		uiScale = computeUiScale(window);
		ReplayUIFontLoader.initFonts(languageCode);
		FlashReplay.LOGGER.info("Editor UI initialised (scale {})", uiScale);
	}

	/** Disposes the extension contexts, the backends and the ImGui context. */
	public static void close()
	{
		if (!initialized)
		{
			return;
		}
		imguiGlfw.setGrabbed(false, -1, false, 0.0F, 0.0F);
		CinematicCurveEditorWindow.disposeImPlotContext();
		CinematicMetricsWindow.disposeImPlotContext();
		CinematicShotGraphRenderer.disposeNodeEditorContext();
		drainDeferredClose();
		imguiGl3.shutdown();
		imguiGlfw.shutdown();
		ImGui.destroyContext();
		initialized = false;
		font = null;
	}

	/** Rebuilds the fonts for a new language and drops the translated combo texts. */
	public static void onLanguageChanged(String newLanguageCode)
	{
		ReplayClientChromePolicy.refreshEditorLanguageResources(newLanguageCode, ReplayUIFontLoader::initFonts, ImGuiHelper::clearEnumComboTextCache);
	}

	/**
	 * Paints one frame: the Preferences surface, the replay workspace, or nothing, as
	 * {@link PreferencesFramePolicy} decides.
	 */
	public static void render()
	{
		if (!initialized)
		{
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		boolean preferencesOpen = ImGuiPreferencesSurface.isOpen();
		boolean active = isActive();
		trackTransitions(active, preferencesOpen);

		PreferencesFramePolicy.Branch branch = PreferencesFramePolicy.choose(
			preferencesOpen, minecraft.getOverlay() != null, active);
		if (branch == PreferencesFramePolicy.Branch.NONE)
		{
			stopCameraMovement();
			frameHovered = false;
			return;
		}

		float scale = computeUiScale(minecraft.getWindow().handle());
		if (scale != uiScale)
		{
			// Fonts are rebuilt outside a frame, before the backends start the next one.
			uiScale = scale;
			ReplayUIFontLoader.initFonts(null);
		}

		imguiGl3.newFrame();
		imguiGlfw.newFrame();
		ImGui.newFrame();
		try
		{
			navClose = ImGui.isKeyPressed(KEY_ESCAPE, false);
			if (branch == PreferencesFramePolicy.Branch.PREFERENCES)
			{
				ImGuiPreferencesSurface.render();
			}
			else
			{
				renderWorkspace(minecraft);
			}
		}
		finally
		{
			hasAnyPopupOpen = ImGui.isPopupOpen("", ANY_POPUP);
			ImGuiHelper.endFrame();
			navClose = false;
			ImGui.render();
			imguiGl3.renderDrawData(ImGui.getDrawData());
			// Released after the draw data that may still sample them has been drawn.
			drainDeferredClose();
		}
	}

	/**
	 * Stores the world render's projection, view and view rotation for the gizmos and the mouse
	 * ray (copies, so later changes to the arguments don't leak in).
	 */
	public static void captureCameraMatrices(Matrix4f projection, Matrix4f view, Quaternionf viewRotation)
	{
		lastProjectionMatrix = new Matrix4f(projection);
		lastViewMatrix = new Matrix4f(view);
		lastViewQuaternion = new Quaternionf(viewRotation);
	}

	/**
	 * Whether a mouse or keyboard event belongs to the editor (and must not reach the game):
	 * Preferences and the replay workspace take it while ImGui wants it; a cursor grab takes the
	 * mouse; and after Preferences closes, input stays blocked until every button is let go.
	 */
	public static boolean shouldCaptureInput(boolean mouse)
	{
		if (!initialized)
		{
			return false;
		}
		if (RELEASE_BARRIER.blocksInput())
		{
			return true;
		}
		Minecraft minecraft = Minecraft.getInstance();
		boolean preferencesOpen = ImGuiPreferencesSurface.isOpen();
		PreferencesInputRoutingPolicy.Route route = PreferencesInputRoutingPolicy.route(
			preferencesOpen, isActive(), !preferencesOpen && minecraft.screen != null);
		if (route == PreferencesInputRoutingPolicy.Route.VANILLA)
		{
			return false;
		}
		ImGuiIO io = ImGui.getIO();
		if (mouse)
		{
			return io.getWantCaptureMouse() || imguiGlfw.isGrabbed();
		}
		return io.getWantCaptureKeyboard() || io.getWantTextInput();
	}

	private static void trackTransitions(boolean active, boolean preferencesOpen)
	{
		if (workspaceWasActive && !active)
		{
			// The replay closed (or the workspace was hidden): drop the frame's transient state.
			ReplayUISelectedEntity.clear();
			openSelectedEntityPopup = false;
			popupEntity = null;
			stopCameraMovement();
		}
		workspaceWasActive = active;
		if (preferencesWereOpen && !preferencesOpen)
		{
			RELEASE_BARRIER.arm();
		}
		preferencesWereOpen = preferencesOpen;
		RELEASE_BARRIER.update(anyMouseButtonDown());
	}

	private static boolean anyMouseButtonDown()
	{
		long window = Minecraft.getInstance().getWindow().handle();
		for (int button = GLFW.GLFW_MOUSE_BUTTON_1; button <= GLFW.GLFW_MOUSE_BUTTON_LAST; button++)
		{
			if (GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS)
			{
				return true;
			}
		}
		return false;
	}

	private static void drainDeferredClose()
	{
		ReplayUIDeferredClose.DrainResult result = ReplayUIDeferredClose.drain(GL11::glDeleteTextures, AutoCloseable::close);
		if (result.closeFailures() > 0)
		{
			FlashReplay.LOGGER.warn("{} deferred editor resources failed to close", result.closeFailures());
		}
	}

	//endregion

	//region Workspace frame

	private static void renderWorkspace(Minecraft minecraft)
	{
		EditorState editorState = EditorStateManager.getCurrent();
		renderMainMenuBar();

		ImGuiViewport viewport = ImGui.getMainViewport();
		int dockspaceId = ImGui.dockSpaceOverViewport(0, viewport, DOCK_PASSTHRU_CENTRAL_NODE);
		updateFrameRect(dockspaceId, viewport);
		float screenFrameX = viewport.getPosX() + frameX;
		float screenFrameY = viewport.getPosY() + frameY;

		// Background overlays first, so every window draws over them.
		ReplayUIGuides.render(editorState, screenFrameX, screenFrameY, frameWidth, frameHeight);
		renderSafeFrame(screenFrameX, screenFrameY);
		TimelineActionPalette.renderViewportOverlays(screenFrameX, screenFrameY, frameWidth, frameHeight);

		TimelineWindow.render();
		VisualsWindow.render();
		KeyframeEditWindow.render();
		WindowType.renderOpenWindows();
		StartExportWindow.render();
		ExportQueueWindow.render();
		ExportScreenshotWindow.render();
		ExportDoneWindow.render();
		PreferencesWindow.render();
		FfmpegSetupPopup.render();

		CameraGizmo.render();
		FocusTargetGizmo.render();
		ActorTransformGizmo.render();
		BonePoseGizmo.render();

		frameHovered = isMouseOverFrame(viewport) && !ImGui.getIO().getWantCaptureMouse() && !gizmoCapturingMouse();
		if (frameHovered && !movingCamera)
		{
			ReplayUIInputDispatch.handleBasicInputs();
		}
		updateCameraMovement(minecraft);

		renderSelectedEntityPopup(minecraft, editorState);
		PossessionHudOverlay.render();
		renderInfoOverlay(screenFrameX, screenFrameY);
		renderDailyTip();
	}

	private static void renderMainMenuBar()
	{
		if (!ImGui.beginMainMenuBar())
		{
			return;
		}
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		StudioMode mode = config.interfaceOptions.studioMode();
		if (ImGui.beginMenu(I18n.get("flashreplay.flash_replay")))
		{
			ImGui.menuItem(I18n.get("flashreplay.visuals"), "", VisualsWindow.open());
			if (StudioModeLayout.showsTimeline(mode))
			{
				ImGui.menuItem(timelineTitle(), "", TimelineWindow.open());
			}
			ImGui.separator();
			for (WindowType type : WindowType.values())
			{
				if (!type.rendersIn(mode))
				{
					continue;
				}
				boolean open = config.internal.openedWindows.contains(type.windowId());
				if (ImGui.menuItem(windowTitle(type.windowId()), "", open))
				{
					// The window loop reads the set, so toggling it opens or closes the window.
					if (open)
					{
						config.internal.openedWindows.remove(type.windowId());
					}
					else
					{
						config.internal.openedWindows.add(type.windowId());
					}
					config.delayedSaveToDefaultFolder();
				}
			}
			ImGui.separator();
			if (ImGui.menuItem(I18n.get("flashreplay.preferences")))
			{
				PreferencesWindow.open();
			}
			ImGui.endMenu();
		}
		if (ImGui.beginMenu(I18n.get("flashreplay.timeline.detail_lane.export")))
		{
			if (ImGui.menuItem(I18n.get("flashreplay.start_export")))
			{
				StartExportWindow.open();
			}
			if (ImGui.menuItem(I18n.get("flashreplay.export_queue")))
			{
				ExportQueueWindow.open();
			}
			if (ImGui.menuItem(I18n.get("flashreplay.export_screenshot")))
			{
				ExportScreenshotWindow.open();
			}
			ImGui.endMenu();
		}
		ImGui.endMainMenuBar();
	}

	private static String timelineTitle()
	{
		return I18n.get("flashreplay.timeline.help");
	}

	/** Menu text of a window: its own title key where it has one, else "flashreplay.&lt;id&gt;". */
	private static String windowTitle(String windowId)
	{
		return switch (windowId)
		{
			case "movement" -> I18n.get("flashreplay.movement.editor_flight");
			case "dialogue" -> I18n.get("flashreplay.dialogue.title");
			case "actors" -> I18n.get("flashreplay.actor.title");
			default -> I18n.get("flashreplay." + windowId);
		};
	}

	/** The central node of the dockspace is the game frame; without one, the area below the menu bar. */
	private static void updateFrameRect(int dockspaceId, ImGuiViewport viewport)
	{
		ImGuiDockNode central = imgui.lordbanana.internal.ImGui.dockBuilderGetCentralNode(dockspaceId);
		if (central != null && central.getSizeX() > 0 && central.getSizeY() > 0)
		{
			frameX = Math.round(central.getPosX() - viewport.getPosX());
			frameY = Math.round(central.getPosY() - viewport.getPosY());
			frameWidth = Math.round(central.getSizeX());
			frameHeight = Math.round(central.getSizeY());
		}
		else
		{
			frameX = 0;
			frameY = MENU_BAR_HEIGHT;
			frameWidth = Math.round(viewport.getSizeX());
			frameHeight = Math.max(0, Math.round(viewport.getSizeY()) - MENU_BAR_HEIGHT);
		}
	}

	private static boolean isMouseOverFrame(ImGuiViewport viewport)
	{
		ImGuiIO io = ImGui.getIO();
		float x = io.getMousePosX() - viewport.getPosX() - frameX;
		float y = io.getMousePosY() - viewport.getPosY() - frameY;
		return x >= 0 && y >= 0 && x < frameWidth && y < frameHeight;
	}

	private static boolean gizmoCapturingMouse()
	{
		return CameraGizmo.isCapturingMouse() || FocusTargetGizmo.isCapturingMouse()
			|| ActorTransformGizmo.isCapturingMouse() || BonePoseGizmo.isCapturingMouse();
	}

	private static void renderSafeFrame(float screenFrameX, float screenFrameY)
	{
		if (!FlashReplayExtrasConfig.isSafeFrameOverlayEnabled())
		{
			return;
		}
		int[] resolution = FlashReplay.getConfig().internalExport.resolution;
		if (resolution == null || resolution.length < 2)
		{
			return;
		}
		SafeFrameOverlayRenderer.renderOverlay(screenFrameX, screenFrameY, frameWidth, frameHeight,
			resolution[0], resolution[1],
			FlashReplayExtrasConfig.isSafeFrameDimOutsideEnabled());
	}

	private static void renderSelectedEntityPopup(Minecraft minecraft, @Nullable EditorState editorState)
	{
		if (openSelectedEntityPopup)
		{
			openSelectedEntityPopup = false;
			UUID selected = ReplayUISelectedEntity.selectedEntity();
			ClientLevel level = minecraft.level;
			Entity entity = selected == null || level == null ? null : level.getEntities().get(selected);
			if (entity != null && editorState != null)
			{
				popupEntity = entity;
				SelectedEntityPopup.open(entity, editorState);
				ImGui.openPopup(SELECTED_ENTITY_POPUP_ID);
			}
		}
		if (popupEntity == null || editorState == null)
		{
			return;
		}
		if (ImGuiHelper.beginPopup(SELECTED_ENTITY_POPUP_ID))
		{
			SelectedEntityPopup.render(popupEntity, editorState);
			ImGui.endPopup();
		}
		else
		{
			popupEntity = null;
		}
	}

	private static void renderInfoOverlay(float screenFrameX, float screenFrameY)
	{
		String text = ReplayUIInfoOverlay.pollActiveOverlayText();
		if (text == null)
		{
			return;
		}
		float padding = scaleUi(8);
		float width = ImGuiHelper.calcTextWidth(text);
		float height = ImGui.getTextLineHeight();
		float x = screenFrameX + (frameWidth - width) * 0.5F;
		float y = screenFrameY + scaleUi(16);
		ImDrawList drawList = ImGui.getForegroundDrawList();
		drawList.addRectFilled(x - padding, y - padding, x + width + padding, y + height + padding,
			ReplayUIPalette.withAlpha(ReplayUIPalette.PANEL_BG, 0xE0), scaleUi(4));
		drawList.addText(x, y, ReplayUIPalette.TEXT_PRIMARY, text);
	}

	/** One tip per session, shown the first time the workspace paints. */
	private static void renderDailyTip()
	{
		if (!tipShownThisSession && !tipsSuppressed && DailyTips.TIPS.length > 0)
		{
			tipShownThisSession = true;
			tipIndex = ThreadLocalRandom.current().nextInt(DailyTips.TIPS.length);
			ImGui.openPopup(DAILY_TIP_POPUP_ID);
		}
		if (ImGuiHelper.beginPopupModalCloseable(I18n.get("flashreplay.tip") + DAILY_TIP_POPUP_ID, ImGuiWindowFlags.AlwaysAutoResize))
		{
			ImGui.pushTextWrapPos(scaleUi(420));
			ImGui.textUnformatted(DailyTips.TIPS[tipIndex]);
			ImGui.popTextWrapPos();
			ImGui.spacing();
			if (ReplayUIButtons.secondaryButton("\u203A##NextTip"))
			{
				tipIndex = (tipIndex + 1) % DailyTips.TIPS.length;
			}
			ImGui.sameLine();
			if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.done")))
			{
				ImGui.closeCurrentPopup();
			}
			ImGuiHelper.endPopupModalCloseable();
		}
	}

	//endregion

	//region Camera movement

	/**
	 * Mouse-look while the cursor is grabbed, pan while the middle button drags the point under
	 * the cursor, and dolly toward the point under the cursor on scroll.
	 */
	private static void updateCameraMovement(Minecraft minecraft)
	{
		Entity camera = minecraft.getCameraEntity();
		if (camera == null)
		{
			stopCameraMovement();
			return;
		}
		if (imguiGlfw.isGrabbed())
		{
			mouseLook(camera);
			return;
		}
		lookStartForward = null;
		lookStartAngles = null;

		if (panning)
		{
			pan(camera);
		}
		else if (frameHovered && ImGui.isMouseClicked(ImGuiMouseButton.Middle))
		{
			beginPan(camera);
		}
		movingCamera = panning;

		float wheel = getIO().getMouseWheel();
		if (frameHovered && !panning && wheel != 0.0F)
		{
			dolly(camera, wheel);
		}
	}

	private static void mouseLook(Entity camera)
	{
		// Set before reading the ray, so the ray keeps tracking past the frame edge.
		movingCamera = true;
		Vec3 forward = ReplayUIMouseRay.getMouseForwardsVector();
		if (forward == null)
		{
			return;
		}
		if (lookStartForward == null || lookStartAngles == null)
		{
			lookStartForward = forward;
			lookStartAngles = new Vec2(camera.getXRot(), camera.getYRot());
			return;
		}
		EditorMovementMath.CameraAngles angles = EditorMovementMath.rotateDrag(lookStartForward, lookStartAngles, forward);
		FlashReplayConfigV1.SubcategoryEditorMovement movement = FlashReplay.getConfig().editorMovement;
		float pitch = movement.flightLockPitch ? camera.getXRot() : angles.pitch();
		float yaw = movement.flightLockYaw ? camera.getYRot() : angles.yaw();
		camera.snapTo(camera.position(), yaw, pitch);
	}

	private static void beginPan(Entity camera)
	{
		HitResult target = ReplayUIInputDispatch.getLookTarget();
		if (target == null)
		{
			return;
		}
		Vec3 viewForward = camera.getViewVector(1.0F);
		panStartFeet = camera.position();
		panPlanePoint = target.getLocation().toVector3f();
		// The plane faces the camera, as the ray-plane test needs.
		panPlaneNormal = viewForward.reverse().toVector3f();
		panning = true;
		movingCamera = true;
	}

	private static void pan(Entity camera)
	{
		if (!ImGui.isMouseDown(ImGuiMouseButton.Middle) || panStartFeet == null || panPlanePoint == null || panPlaneNormal == null)
		{
			panning = false;
			return;
		}
		Vec3 look = ReplayUIMouseRay.getMouseLookVector();
		if (look == null)
		{
			return;
		}
		Vec3 feet = EditorMovementMath.panProjectedFeetPosition(panStartFeet, camera.getEyeHeight(), look, panPlanePoint, panPlaneNormal);
		if (feet != null)
		{
			camera.snapTo(feet, camera.getYRot(), camera.getXRot());
		}
	}

	private static void dolly(Entity camera, float wheel)
	{
		Vec3 look = ReplayUIMouseRay.getMouseLookVector();
		if (look == null)
		{
			return;
		}
		Vec3 eye = camera.getEyePosition();
		HitResult target = ReplayUIInputDispatch.getLookTarget();
		Vec3 center = target != null ? target.getLocation() : eye.add(look.scale(DEFAULT_DOLLY_DISTANCE));
		Vec3 toCenter = center.subtract(eye);
		float distance = (float) toCenter.length();
		if (distance <= 0.0F)
		{
			return;
		}
		float newDistance = EditorMovementMath.scrollOrbitDistance(distance, wheel, isCtrlOrCmdDown());
		Vec3 feet = EditorMovementMath.orbitFeetPosition(center, toCenter.normalize(), newDistance, camera.getEyeHeight());
		camera.snapTo(feet, camera.getYRot(), camera.getXRot());
	}

	private static void stopCameraMovement()
	{
		if (imguiGlfw != null && imguiGlfw.isGrabbed())
		{
			imguiGlfw.setGrabbed(false, -1, false, 0.0F, 0.0F);
		}
		movingCamera = false;
		panning = false;
		lookStartForward = null;
		lookStartAngles = null;
	}

	//endregion

	//region State read by the windows

	public static int scaleUi(int px)
	{
		return Math.round(px * uiScale);
	}

	public static float getUiScale()
	{
		return uiScale;
	}

	/** The editor density's scale times the window's content (DPI) scale. */
	private static float computeUiScale(long window)
	{
		float[] xScale = new float[1];
		float[] yScale = new float[1];
		GLFW.glfwGetWindowContentScale(window, xScale, yScale);
		float contentScale = yScale[0] > 0.0F ? yScale[0] : 1.0F;
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		float density = config == null || config.interfaceOptions.editorUiDensity == null
			? 1.0F : config.interfaceOptions.editorUiDensity.scale();
		return density * contentScale;
	}

	public static void setInfoOverlay(String text)
	{
		ReplayUIInfoOverlay.setInfoOverlay(text);
	}

	public static void setInfoOverlayShort(String text)
	{
		ReplayUIInfoOverlay.setInfoOverlayShort(text);
	}

	public static String peekInfoOverlayTextForRuntimeSmoke()
	{
		return ReplayUIInfoOverlay.peekText();
	}

	public static boolean isActive()
	{
		return ReplayUIActiveState.isActiveInternal();
	}

	public static void suppressTipsForRuntimeSmoke()
	{
		tipsSuppressed = true;
	}

	public static ImGuiIO getIO()
	{
		return ImGui.getIO();
	}

	static boolean isFrameHoveredPkg()
	{
		return frameHovered;
	}

	public static boolean isMovingCamera()
	{
		return movingCamera;
	}

	public static boolean isCtrlOrCmdDown()
	{
		return ImGui.getIO().getKeyCtrl() || ImGui.getIO().getKeySuper();
	}

	@Nullable
	public static UUID getSelectedEntity()
	{
		return ReplayUISelectedEntity.selectedEntity();
	}

	public static long getSelectedEntitySequence()
	{
		return ReplayUISelectedEntity.sequence();
	}

	public static boolean getSelectedEntityCtrl()
	{
		return ReplayUISelectedEntity.ctrl();
	}

	public static boolean getSelectedEntityShift()
	{
		return ReplayUISelectedEntity.shift();
	}

	/** Selects the entity as a plain pick and opens its popup on the next frame. */
	public static void selectEntityWithPopup(UUID uuid)
	{
		ReplayUISelectedEntity.setSelectedEntity(uuid, false, false);
		openSelectedEntityPopup = true;
	}

	public static void setOpenSelectedEntityPopup(boolean open)
	{
		openSelectedEntityPopup = open;
	}

	/** True once per Escape press in the current frame; the first caller takes it. */
	public static boolean consumeNavClose()
	{
		boolean close = navClose;
		navClose = false;
		return close;
	}

	/** Releases every key and button ImGui holds, and any cursor grab. */
	public static void forceReleaseAllInput()
	{
		if (!initialized)
		{
			return;
		}
		ImGuiIO io = ImGui.getIO();
		io.clearInputKeys();
		io.clearInputMouse();
		stopCameraMovement();
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void setLanguageCode(String code)
	{
		languageCode = code;
	}

	/** Re-uploads the font atlas after {@code fonts.build()}. */
	public static void updateFontsTexture()
	{
		imguiGl3.destroyFontsTexture();
		imguiGl3.createFontsTexture();
	}

	public static boolean shouldModifyViewport()
	{
		return isActive() && frameWidth > 0 && frameHeight > 0;
	}

	public static int getNewGameWidth(float scale)
	{
		return Math.max(1, Math.round(frameWidth * scale));
	}

	public static int getNewGameHeight(float scale)
	{
		return Math.max(1, Math.round(frameHeight * scale));
	}

	//endregion
}
