/*
 * Draws a floating window for exporting a single PNG frame from the player's position and view
 * angles. render runs only while OPEN is set. It lays out resolution, SSAA, no-GUI and
 * transparent-sky options that edit and save config.internalExport directly, and it offers a
 * button that opens a save dialog. When the dialog completes, the code builds ExportSettings
 * through createScreenshotSettings, hands them to FlashReplay.startExportJobIfIdle and sets close
 * so that the next render call shuts the window. open routes to StartExportWindow instead; only
 * openLegacyModal shows this window.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.exporting.AsyncFileDialogs;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImInt;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

/**
 * Legacy screenshot export modal laid out as a property grid.
 */
public class ExportScreenshotWindow {

	/**
	 * Passed to ImGui.begin, so clicking the window's close button clears it.
	 */
	private static final ImBoolean OPEN = new ImBoolean(false);
	/**
	 * Set from the screenshot callback once a job starts; render consumes it on its next call.
	 */
	private static boolean close = false;
	private static final String ICON_SCREENSHOT = "";
	private static final int MODAL_WIDTH = 340;
	private static final int RES_FIELD_WIDTH = 64;

	public static void render() {
		if (!OPEN.get()) {
			return;
		}

		float width = ReplayUI.scaleUi(MODAL_WIDTH);

		ImGuiViewport viewport = ImGui.getMainViewport();
		// Places the window 128 scaled units right of and below the viewport centre, only when it
		// appears, so a window the user has moved keeps its place.
		ImGui.setNextWindowPos(
			viewport.getCenterX() + ReplayUI.scaleUi(128),
			viewport.getCenterY() + ReplayUI.scaleUi(128),
			ImGuiCond.Appearing,
			0.5f,
			0.5f
		);
		// A zero height lets the window fit its content, and the constraints keep the width at
		// least the scaled modal width and the height at least 120 scaled units.
		ImGui.setNextWindowSize(width, 0.0f, ImGuiCond.Appearing);
		ImGui.setNextWindowSizeConstraints(width, ReplayUI.scaleUi(120), Float.MAX_VALUE, Float.MAX_VALUE);

		String title = I18n.get("flashreplay.export_screenshot");
		boolean visible = ImGui.begin(title + "###ExportScreenshot", OPEN, ImGuiWindowFlags.NoFocusOnAppearing);

		// The close request is handled after begin so that the matching end call is still made
		// before returning.
		if (close) {
			close = false;
			OPEN.set(false);
			ImGui.end();
			return;
		}

		if (visible) {
			FlashReplayConfigV1 config = FlashReplay.getConfig();
			// Applies forced defaults, then restores 1920 by 1080 if the stored array is missing
			// or not two long, because later code indexes both elements.
			config.forceDefaultExportSettings.apply(config.internalExport);
			if (config.internalExport.resolution == null || config.internalExport.resolution.length != 2) {
				config.internalExport.resolution = new int[]{1920, 1080};
			}

			EditorState editorState = EditorStateManager.getCurrent();
			ImGui.setNextItemOpen(true);
			boolean sectionOpen = ImGuiHelper.beginBrandedSectionCard(
				"ExportScreenshot_Body",
				I18n.get("flashreplay.screenshot"),
				ImGuiHelper.iconOrEmpty(ICON_SCREENSHOT),
				true
			);

			if (sectionOpen) {
				renderOptionGrid(config, editorState);
			}
			ImGuiHelper.endBrandedSection();

			ImGui.separator();

			// Without an editor state there is nothing to pass into the export, so the button is
			// not drawn.
			if (editorState != null) {
				renderTakeScreenshotButton(config, editorState);
			}
		}

		ImGui.end();
	}

	private static void renderOptionGrid(FlashReplayConfigV1 config, EditorState editorState) {
		// The lambdas below capture this same array, so field edits land in the config; clamping
		// on every frame keeps both sizes at least 1.
		int[] resolution = config.internalExport.resolution;
		resolution[0] = Math.max(1, resolution[0]);
		resolution[1] = Math.max(1, resolution[1]);

		if (!ReplayUIPropertyGrid.begin("##ExportScreenshotGrid")) {
			return;
		}
		ReplayUIPropertyGrid.row(I18n.get("flashreplay.resolution"), () -> renderResolutionFields(config, resolution));
		ReplayUIPropertyGrid.row(I18n.get("flashreplay.ssaa"), () -> {
			// A true return is treated as a click that flips the stored flag before a delayed
			// save; the no-GUI and transparent-sky rows use the same pattern.
			if (ReplayUICheckbox.render("##ExportScreenshot_SSAA", I18n.get("flashreplay.ssaa_sublabel"), config.internalExport.ssaa)) {
				config.internalExport.ssaa = !config.internalExport.ssaa;
				config.delayedSaveToDefaultFolder();
			}
			ImGuiHelper.tooltip(I18n.get("flashreplay.ssaa_tooltip"));
		});
		ReplayUIPropertyGrid.row(I18n.get("flashreplay.no_gui"), () -> {
			if (ReplayUICheckbox.render("##ExportScreenshot_NoGui", I18n.get("flashreplay.no_gui_sublabel"), config.internalExport.noGui)) {
				config.internalExport.noGui = !config.internalExport.noGui;
				config.delayedSaveToDefaultFolder();
			}
			ImGuiHelper.tooltip(I18n.get("flashreplay.no_gui_tooltip"));
		});
		ReplayUIPropertyGrid.row(I18n.get("flashreplay.transparent_sky"), () -> renderTransparentSkyControl(config, editorState));
		ReplayUIPropertyGrid.end();
	}

	private static void renderResolutionFields(FlashReplayConfigV1 config, int[] resolution) {
		float fieldWidth = ReplayUI.scaleUi(RES_FIELD_WIDTH);
		float gap = ImGui.getStyle().getItemInnerSpacingX();
		ImGui.pushID("##ExportScreenshot_Res");

		ImInt x = new ImInt(resolution[0]);
		ImGui.setNextItemWidth(fieldWidth);
		// Typed values below 1 are raised to 1 before they are stored.
		if (ImGui.inputInt("##ResX", x, 0)) {
			resolution[0] = Math.max(1, x.get());
			config.delayedSaveToDefaultFolder();
		}
		ImGui.sameLine(0.0f, gap);
		ImGui.textColored(ReplayUIPalette.TEXT_DISABLED, "\u00d7");
		ImGui.sameLine(0.0f, gap);

		ImInt y = new ImInt(resolution[1]);
		ImGui.setNextItemWidth(fieldWidth);
		if (ImGui.inputInt("##ResY", y, 0)) {
			resolution[1] = Math.max(1, y.get());
			config.delayedSaveToDefaultFolder();
		}
		ImGui.popID();
	}

	/**
	 * Transparency is offered only when an editor state exists and its sky rendering is off.
	 * Otherwise the stored flag is forced to false and a disabled checkbox is shown with an
	 * explanatory tooltip.
	 */
	private static void renderTransparentSkyControl(FlashReplayConfigV1 config, EditorState editorState) {
		boolean canTransparentSky = editorState != null && !editorState.replayVisuals.renderSky;
		if (!canTransparentSky) {
			config.internalExport.transparentBackground = false;
			ImGui.beginDisabled();
			ReplayUICheckbox.render("##ExportScreenshot_TransparentSky", I18n.get("flashreplay.off"), false);
			ImGui.endDisabled();
			ImGuiHelper.tooltip(I18n.get("flashreplay.transparent_sky_requires_sky_off"), ImGuiHoveredFlags.AllowWhenDisabled);
			return;
		}

		if (ReplayUICheckbox.render("##ExportScreenshot_TransparentSky", "", config.internalExport.transparentBackground)) {
			config.internalExport.transparentBackground = !config.internalExport.transparentBackground;
			config.delayedSaveToDefaultFolder();
		}
	}

	private static void renderTakeScreenshotButton(FlashReplayConfigV1 config, EditorState editorState) {
		String label = ImGuiHelper.labelWithIcon(
			ImGuiHelper.iconOrEmpty(ICON_SCREENSHOT),
			I18n.get("flashreplay.take_screenshot")
		);
		if (ReplayUIButtons.primaryButton(label)) {
			String defaultName = StartExportWindow.getDefaultFilename(null, "png", config);
			String defaultExportPathString = config.internalExport.defaultExportPath;

			// The dialog result arrives asynchronously; a null path means no file was chosen, and
			// nothing happens.
			AsyncFileDialogs.saveFileDialog(defaultExportPathString, defaultName, "PNG", "png")
				.thenAccept(pathStr -> {
					if (pathStr == null) {
						return;
					}

					Path path = Path.of(pathStr);
					// The folder of the chosen file becomes the next default export folder.
					config.internalExport.defaultExportPath = path.getParent().toString();

					LocalPlayer player = Minecraft.getInstance().player;
					ReplayServer rs = FlashReplay.getReplayServer();
					if (player == null || rs == null) {
						ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.screenshot_export_failed"));
						return;
					}

					// Tick, resolution and options are read when the dialog completes, not when
					// the button was clicked.
					int tick = rs.getReplayTick();
					config.internalExport.validateResolution();

					// The flag is checked again against the current sky setting, so a stored true
					// has no effect while sky rendering is on.
					boolean transparent = config.internalExport.transparentBackground && !editorState.replayVisuals.renderSky;
					boolean ssaa = config.internalExport.ssaa;
					boolean noGui = config.internalExport.noGui;

					EditorState copiedEditorState = editorState.copyWithoutKeyframes();
					CinematicExportContext cinematicContext = CinematicExportContexts.current();
					ExportSettings settings = createScreenshotSettings(
						copiedEditorState,
						player.position(),
						player.getYRot(),
						player.getXRot(),
						config.internalExport.resolution[0],
						config.internalExport.resolution[1],
						tick,
						transparent,
						ssaa,
						noGui,
						path,
						cinematicContext
					);

					// A null result means another export was running: the window stays open, the
					// sequence count is unchanged and only a warning is logged.
					if (FlashReplay.startExportJobIfIdle(settings) != null) {
						close = true;
						Utils.exportSequenceCount++;
						config.delayedSaveToDefaultFolder();
					} else {
						FlashReplay.LOGGER.warn("Ignoring screenshot export request because an export is already active");
					}
				})
				.exceptionally(t -> {
					// Any exception from the dialog future or thrown inside the callback above
					// ends up here and is logged and shown as a short overlay; returning null
					// completes the chain normally.
					FlashReplay.LOGGER.error("Screenshot export: file-dialog or settings build failed", t);
					ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.screenshot_export_failed"));
					return null;
				});
		}
	}

	public static void open() {
		// Opens StartExportWindow in single-frame mode, not this window.
		StartExportWindow.openSingleFrame();
	}

	public static void openLegacyModal() {
		OPEN.set(true);
	}

	static ExportSettings createScreenshotSettings(
		EditorState editorState,
		Vec3 initialCameraPosition,
		float initialCameraYaw,
		float initialCameraPitch,
		int resolutionX,
		int resolutionY,
		int tick,
		boolean transparent,
		boolean ssaa,
		boolean noGui,
		Path path,
		CinematicExportContext cinematicContext
	) {
		// Builds a PNG sequence export with the tick in two adjacent positions, a 1.0 value, the
		// output path, and the project, scene, shot and take ids from the cinematic context in the
		// last four slots; the remaining positions get fixed null, zero or false values.
		return new ExportSettings(
			null,
			editorState,
			initialCameraPosition,
			initialCameraYaw,
			initialCameraPitch,
			resolutionX,
			resolutionY,
			tick,
			tick,
			1.0,
			false,
			VideoContainer.PNG_SEQUENCE,
			null,
			null,
			0,
			transparent,
			ssaa,
			noGui,
			false,
			false,
			null,
			path,
			null,
			cinematicContext.projectId(),
			cinematicContext.sceneId(),
			cinematicContext.shotId(),
			cinematicContext.takeId()
		);
	}
}
