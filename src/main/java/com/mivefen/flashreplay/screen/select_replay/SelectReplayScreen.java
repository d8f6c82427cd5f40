/*
 * Shows the replay picker: a brand band holding search, sort and sort-direction controls, a
 * ReplaySelectionList of replays, and two button rows that act on the highlighted entry. Sort
 * choices are written to the shared FlashReplay config and pushed into the list together with the
 * search text. The highlighted replay can also be toggled into an assembly selection. Assembling
 * runs ReplayArchiveAssemblyJob through a separate executor, then returns to the client thread to
 * refresh buttons, reload the list and show a result alert. runRuntimeSmokeAssemblyStep drives
 * that same path from code and reports its progress.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.RegistryMetaHelper;
import com.mivefen.flashreplay.appearance.FlashReplayTheme;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.FlashReplayLogo;
import com.mivefen.flashreplay.io.ReplayArchiveAssemblyJob;
import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.screen.AnimationStageLauncher;
import com.mivefen.flashreplay.screen.BrandButton;
import com.mivefen.flashreplay.screen.BrandChrome;
import com.mivefen.flashreplay.screen.ReplaySummary;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

public class SelectReplayScreen extends Screen {
	private static final int SELECTOR_MIN_WIDTH = 360;
	private static final int SELECTOR_MAX_WIDTH = 760;
	private static final int SELECTOR_MAX_SIDE_MARGIN = 48;
	private static final int SELECTOR_CONTROL_GAP = 8;
	private static final int SELECTOR_BUTTON_GAP = 4;
	private static final int SORT_DIRECTION_WIDTH = 20;
	private static final int BRAND_BAND_HEIGHT = 48;
	private static final Component ASSEMBLY_ADD_SOURCE = Component.literal("Add POV");
	private static final Component ASSEMBLY_REMOVE_SOURCE = Component.literal("Remove POV");
	private static final Component ASSEMBLY_ACTION = Component.literal("Assemble");
	private static final Component ASSEMBLY_RUNNING = Component.literal("Assembling...");
	private static final Component ASSEMBLY_DONE_TITLE = Component.literal("Replay assembled");
	private static final Component ASSEMBLY_FAILED_TITLE = Component.literal("Replay assembly failed");
	/**
	 * Hands every submitted task to FlashReplayThreads.startVirtual under a fixed name; results
	 * come back to the client thread only through minecraft.execute in
	 * tryStartAssemblySelectedSources.
	 */
	private static final Executor ASSEMBLY_JOB_EXECUTOR = runnable -> FlashReplayThreads.startVirtual("Flash Replay Assembly", runnable);

	protected final Screen lastScreen;
	/**
	 * Primary replay folder; assembled archives are placed here through nextAvailableOutput.
	 */
	public final Path path;
	/**
	 * Immutable copy of every folder the screen was built with.
	 */
	public final List<Path> paths;
	private Button selectButton;
	private Button assemblyToggleButton;
	private Button assembleButton;
	private Button editButton;
	private Button deleteButton;
	protected EditBox searchBox;
	ReplaySelectionList list;
	/**
	 * Replays marked with Add POV. It lives on the screen, not in a widget, so it outlasts init
	 * reruns, and its actionState decides whether Assemble is enabled.
	 */
	private final ReplayAssemblyCatalogSelection assemblySelection = new ReplayAssemblyCatalogSelection();
	/**
	 * Computed once per screen instance and handed to each list that init builds.
	 */
	private LinkedHashMap<String, LinkedHashSet<String>> currentNamespacesForRegistries;
	/**
	 * True from job start until finishAssemblyJob runs; it refuses a second start and keeps
	 * Assemble disabled with the running label.
	 */
	private boolean assemblyJobRunning;
	/**
	 * Set once runRuntimeSmokeAssemblyStep has queued its sources, so later calls only report
	 * progress.
	 */
	private boolean runtimeSmokeAssemblyStarted;
	/**
	 * Planned output of the latest assembly, set at start and replaced by the job's reported path
	 * on success.
	 */
	private @Nullable Path lastAssemblyOutput;
	/**
	 * Message of the latest failure, cleared at each start; once set, every smoke step call
	 * reports it.
	 */
	private @Nullable String lastAssemblyError;

	/**
	 * Returned by runRuntimeSmokeAssemblyStep: whether it queued a job, whether the output file
	 * exists, the output path and any failure message.
	 */
	public record RuntimeSmokeAssemblyState(
			boolean started,
			boolean complete,
			@Nullable Path output,
			@Nullable String problem
	) {
	}

	/**
	 * Lists every configured replay folder and uses the main one for assembly output.
	 */
	public SelectReplayScreen(Screen parent) {
		this(parent, FlashReplay.getReplayFolder(), FlashReplay.getReplayFolders());
	}

	/**
	 * Restricts the screen to one folder, which is both listed and used for output.
	 */
	public SelectReplayScreen(Screen parent, Path replayFolder) {
		this(parent, replayFolder, List.of(replayFolder));
	}

	private SelectReplayScreen(Screen parent, Path primaryFolder, List<Path> replayFolders) {
		super(Component.translatable("flashreplay.select_replay"));
		this.lastScreen = parent;
		this.path = primaryFolder;
		this.paths = List.copyOf(replayFolders);
		this.currentNamespacesForRegistries = RegistryMetaHelper.calculateNamespacesForRegistries();
	}

	@Override
	protected void init() {
		ReplaySelectorLayout layout = replaySelectorLayout(width);
		// Passing the previous searchBox carries the typed filter over when init runs again, for
		// example after a resize.
		searchBox = new EditBox(
				font,
				layout.searchX(),
				22,
				layout.searchWidth(),
				20,
				searchBox,
				Component.translatable("selectWorld.search")
		);
		// Each edit refilters with sort settings read fresh from config, so the latest sort-button
		// choices apply.
		searchBox.setResponder(value -> {
			FlashReplayConfigV1 config = FlashReplay.getConfig();
			list.updateFilter(
					value,
					config.internal.replaySorting,
					config.internal.sortDescending
			);
		});
		addWidget(searchBox);

		FlashReplayConfigV1 config = FlashReplay.getConfig();
		addRenderableWidget(BrandButton.brand(
				sortLabel(config.internal.replaySorting),
				button -> {
					FlashReplayConfigV1 configuration = FlashReplay.getConfig();
					ReplaySorting[] values = ReplaySorting.values();
					// Steps through the enum in declaration order and wraps: on the last value,
					// (ordinal + 1) % length gives 0, back to the first.
					ReplaySorting next = values[(configuration.internal.replaySorting.ordinal() + 1) % values.length];
					configuration.internal.replaySorting = next;
					configuration.delayedSaveToDefaultFolder();
					button.setMessage(sortLabel(next));
					list.updateFilter(searchBox.getValue(), next, configuration.internal.sortDescending);
				}
		).bounds(layout.sortX(), 22, layout.sortWidth(), 20).build());
		addRenderableWidget(new SortDirectionButton(
				layout.sortDirectionX(),
				22,
				layout.sortDirectionWidth(),
				20,
				Component.translatable("flashreplay.sort_direction"),
				sortDescending -> {
					FlashReplayConfigV1 configuration = FlashReplay.getConfig();
					configuration.internal.sortDescending = sortDescending;
					configuration.delayedSaveToDefaultFolder();
					list.updateFilter(
							searchBox.getValue(),
							configuration.internal.replaySorting,
							configuration.internal.sortDescending
					);
				},
				config.internal.sortDescending
		));

		// The list starts below the brand band and stops 112 pixels short of the bottom to leave
		// room for the two button rows.
		list = addRenderableWidget(new ReplaySelectionList(
				this,
				minecraft,
				width,
				height - 112,
				BRAND_BAND_HEIGHT,
				36,
				layout.listRowWidth(),
				searchBox.getValue(),
				config.internal.replaySorting,
				config.internal.sortDescending,
				currentNamespacesForRegistries,
				list
		));

		// Top row of three buttons sits 52 pixels above the bottom: open, POV toggle and Assemble.
		selectButton = addRenderableWidget(BrandButton.brand(
				Component.translatable("flashreplay.select_replay.open"),
				this::tryOpenReplay
		).bounds(layout.openX(), height - 52, layout.openWidth(), 20).primary().build());

		assemblyToggleButton = addRenderableWidget(BrandButton.brand(
				ASSEMBLY_ADD_SOURCE,
				this::tryToggleAssemblySource
		).bounds(layout.sourceToggleX(), height - 52, layout.sourceToggleWidth(), 20).build());

		assembleButton = addRenderableWidget(BrandButton.brand(
				ASSEMBLY_ACTION,
				this::tryAssembleSelectedSources
		).bounds(layout.assembleX(), height - 52, layout.assembleWidth(), 20).build());

		// Bottom row of four sits 28 pixels above the bottom: options, edit, delete and back.
		addRenderableWidget(BrandButton.brand(
				Component.translatable("flashreplay.flash_replay_options"),
				btn -> FlashReplay.openConfigScreen(this)
		).bounds(layout.optionsX(), height - 28, layout.secondaryButtonWidth(), 20).build());

		editButton = addRenderableWidget(BrandButton.brand(
				Component.translatable("selectWorld.edit"),
				this::tryEditReplay
		).bounds(layout.editX(), height - 28, layout.secondaryButtonWidth(), 20).build());

		deleteButton = addRenderableWidget(BrandButton.brand(
				Component.translatable("selectWorld.delete"),
				this::tryDeleteReplay
		).bounds(layout.deleteX(), height - 28, layout.secondaryButtonWidth(), 20).danger().build());

		addRenderableWidget(BrandButton.brand(CommonComponents.GUI_BACK, button -> {
			minecraft.setScreen(lastScreen);
		}).bounds(layout.backX(), height - 28, layout.secondaryLastButtonWidth(), 20).build());
		// At least 110 pixels wide, or the label plus 16 pixels of padding; pinned 8 pixels from
		// the right edge inside the band.
		int stageWidth = Math.max(110, font.width(I18n.get("flashreplay.animation_stage")) + 16);
		addRenderableWidget(BrandButton.brand(
				Component.translatable("flashreplay.animation_stage"),
				btn -> AnimationStageLauncher.launch()
		).bounds(width - stageWidth - 8, 2, stageWidth, 16).primary().build());

		// Starts every per-entry button as if nothing were highlighted; Assemble still follows the
		// kept selection and the running flag.
		updateButtonStatus(null);
	}

	/**
	 * Centers a column 48% of the screen wide, clamped to 360..760 and to the width left after
	 * side margins of width/16 (16..48). For width 640: margin 40, column 360 at left 140. Top
	 * row: search 160 (324 * 45 / 100 = 145, raised to the 160 floor), sort 164 at x 308,
	 * direction at 480. Primary row: 117, 117, 118 at 140, 261, 382. Secondary row: four 87-wide
	 * buttons at 140, 231, 322, 413. Each row ends at 500.
	 */
	static ReplaySelectorLayout replaySelectorLayout(int screenWidth) {
		int sideMargin = Math.min(SELECTOR_MAX_SIDE_MARGIN, Math.max(16, screenWidth / 16));
		int maxContentWidth = Math.max(240, screenWidth - sideMargin * 2);
		int contentWidth = clamp(Math.round(screenWidth * 0.48F), SELECTOR_MIN_WIDTH, SELECTOR_MAX_WIDTH);
		contentWidth = Math.min(contentWidth, maxContentWidth);

		int left = (screenWidth - contentWidth) / 2;
		// Space for search plus sort, after the fixed direction button and the two gaps between
		// the three controls.
		int topAvailableWidth = contentWidth - SORT_DIRECTION_WIDTH - SELECTOR_CONTROL_GAP * 2;
		int searchWidth = clamp(topAvailableWidth * 45 / 100, 160, 340);
		int sortWidth = topAvailableWidth - searchWidth;
		int searchX = left;
		int sortX = searchX + searchWidth + SELECTOR_CONTROL_GAP;
		int sortDirectionX = sortX + sortWidth + SELECTOR_CONTROL_GAP;
		int primaryButtonWidth = (contentWidth - SELECTOR_BUTTON_GAP * 2) / 3;
		int sourceToggleX = left + primaryButtonWidth + SELECTOR_BUTTON_GAP;
		int assembleX = sourceToggleX + primaryButtonWidth + SELECTOR_BUTTON_GAP;
		// The last width takes whatever remains, so the row ends exactly at left + contentWidth
		// despite the rounding of the division above.
		int primaryLastButtonWidth = contentWidth - primaryButtonWidth * 2 - SELECTOR_BUTTON_GAP * 2;
		int secondaryButtonWidth = (contentWidth - SELECTOR_BUTTON_GAP * 3) / 4;
		int editX = left + secondaryButtonWidth + SELECTOR_BUTTON_GAP;
		int deleteX = editX + secondaryButtonWidth + SELECTOR_BUTTON_GAP;
		int backX = deleteX + secondaryButtonWidth + SELECTOR_BUTTON_GAP;
		int secondaryLastButtonWidth = contentWidth - secondaryButtonWidth * 3 - SELECTOR_BUTTON_GAP * 3;

		// Arguments are positional and must follow the record's component order; list row width,
		// open and options positions reuse contentWidth and left.
		return new ReplaySelectorLayout(
				left,
				contentWidth,
				searchX,
				searchWidth,
				sortX,
				sortWidth,
				sortDirectionX,
				SORT_DIRECTION_WIDTH,
				contentWidth,
				left,
				sourceToggleX,
				assembleX,
				primaryButtonWidth,
				primaryLastButtonWidth,
				left,
				editX,
				deleteX,
				backX,
				secondaryButtonWidth,
				secondaryLastButtonWidth
		);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Pixel positions and widths from replaySelectorLayout; the open and POV-toggle buttons share
	 * one width, and Assemble takes the remainder.
	 */
	record ReplaySelectorLayout(
			int left,
			int contentWidth,
			int searchX,
			int searchWidth,
			int sortX,
			int sortWidth,
			int sortDirectionX,
			int sortDirectionWidth,
			int listRowWidth,
			int openX,
			int sourceToggleX,
			int assembleX,
			int openWidth,
			int primaryLastButtonWidth,
			int optionsX,
			int editX,
			int deleteX,
			int backX,
			int secondaryButtonWidth,
			int secondaryLastButtonWidth
	) {

		int sourceToggleWidth() {
			return openWidth;
		}

		int assembleWidth() {
			return primaryLastButtonWidth;
		}
	}

	@Override
	protected void setInitialFocus() {
		this.setInitialFocus(searchBox);
	}

	@Override
	public void onClose() {
		// Escape returns to the parent screen, the same as the back button.
		this.minecraft.setScreen(this.lastScreen);
	}

	@Override
	public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
		// Theme palettes are refreshed from config at the start of every frame, before any brand
		// color is drawn.
		FlashReplayTheme.applyRuntimePalettes(FlashReplay.getConfig());
		// Brand band goes underneath everything else.
		renderBrandBand(guiGraphics);
		super.render(guiGraphics, mouseX, mouseY, partialTicks);
		// The search box is only added as a widget, not a renderable, so it is drawn here.
		searchBox.render(guiGraphics, mouseX, mouseY, partialTicks);
		// Drawn last so the logo, title and accent rule sit above both the widgets and the band.
		renderBrandMark(guiGraphics);
	}

	private static Component sortLabel(ReplaySorting sorting) {
		return Component.translatable("flashreplay.sort").copy()
				.append(": ")
				.append(sorting.component());
	}

	/**
	 * Header band behind the top controls, with a one-pixel border line at its bottom.
	 */
	private void renderBrandBand(GuiGraphics guiGraphics) {
		guiGraphics.fill(0, 0, width, BRAND_BAND_HEIGHT, BrandChrome.BAND_FILL);
		guiGraphics.fill(0, BRAND_BAND_HEIGHT - 1, width, BRAND_BAND_HEIGHT, BrandChrome.CHIP_BORDER);
	}

	/**
	 * Animated logo frame plus the screen title, underlined by an accent rule.
	 */
	private void renderBrandMark(GuiGraphics guiGraphics) {
		final int MARK_SIZE = 14;
		final int MARK_X = 8;
		final int MARK_Y = 3;
		// The frame is picked from the millisecond clock, which animates the logo; uv is that
		// frame's pixel origin in the sheet.
		int[] uv = FlashReplayLogo.framePixelOrigin(Util.getMillis());
		// Draws a FRAME_PX square from the sheet, scaled into a 14-pixel square at (8, 3).
		guiGraphics.blit(
				RenderPipelines.GUI_TEXTURED,
				FlashReplayLogo.sheetTexture(),
				MARK_X, MARK_Y,
				uv[0], uv[1],
				MARK_SIZE, MARK_SIZE,
				FlashReplayLogo.FRAME_PX, FlashReplayLogo.FRAME_PX,
				FlashReplayLogo.SHEET_W, FlashReplayLogo.SHEET_H
		);

		// Title starts 6 pixels after the logo, at x = 8 + 14 + 6 = 28.
		int titleX = MARK_X + MARK_SIZE + 6;
		int titleY = 6;
		guiGraphics.drawString(font, title, titleX, titleY, BrandChrome.TEXT, false);

		// Accent rule under the title, at the bottom of the band.
		int hairEnd = titleX + font.width(title) + 10;
		// Two pixels tall from x 0, covering the band's one-pixel border along that span.
		guiGraphics.fill(0, BRAND_BAND_HEIGHT - 2, hairEnd, BRAND_BAND_HEIGHT, BrandChrome.ACCENT);
	}

	public void updateButtonStatus(@Nullable ReplaySummary replaySummary) {
		// Returns early when called before init has created the buttons, since every button field
		// used below is assigned there.
		if (this.selectButton == null) {
			return;
		}

		if (replaySummary == null) {
			this.selectButton.active = false;
			this.assemblyToggleButton.active = false;
			this.editButton.active = false;
			this.deleteButton.active = false;
		} else {
			// Opening and POV selection need an openable replay, while edit and delete work on any
			// entry.
			this.selectButton.active = replaySummary.canOpen();
			this.assemblyToggleButton.active = replaySummary.canOpen();
			// The label shows whether this replay is already selected, so one button both adds and
			// removes it.
			this.assemblyToggleButton.setMessage(assemblySelection.isSelected(replaySummary) ?
					ASSEMBLY_REMOVE_SOURCE :
					ASSEMBLY_ADD_SOURCE
			);
			this.editButton.active = true;
			this.deleteButton.active = true;
		}

		// Assemble depends on the whole selection, not the highlighted entry; a running job
		// overrides it with a disabled running label.
		ReplayAssemblyCatalogSelection.ActionState actionState = assemblySelection.actionState();
		if (this.assemblyJobRunning) {
			this.assembleButton.active = false;
			this.assembleButton.setMessage(ASSEMBLY_RUNNING);
		} else {
			this.assembleButton.active = actionState.enabled();
			this.assembleButton.setMessage(ASSEMBLY_ACTION);
		}
	}

	@Override
	public void removed() {
		// Runs whenever another screen replaces this one, including the assembly alerts; list is
		// still null if init never ran.
		if (this.list != null) {
			this.list.clearEntries();
		}
	}

	private void tryOpenReplay(Button button) {
		ReplaySelectionEntry.ReplayListEntry entry = this.list.getReplayListEntry();
		if (entry != null) {
			entry.openReplay();
		}
	}

	private void tryToggleAssemblySource(Button button) {
		ReplaySelectionEntry.ReplayListEntry entry = this.list.getReplayListEntry();
		if (entry != null) {
			ReplaySummary summary = entry.summary;
			// Refreshing with the same summary flips the toggle label and may enable Assemble.
			assemblySelection.toggle(summary);
			updateButtonStatus(summary);
		}
	}

	private void tryAssembleSelectedSources(Button button) {
		tryStartAssemblySelectedSources();
	}

	/**
	 * Returns the planned output path, or empty when the selection can't be assembled or a job is
	 * already running.
	 */
	private Optional<Path> tryStartAssemblySelectedSources() {
		ReplayAssemblyCatalogSelection.ActionState actionState = assemblySelection.actionState();
		if (!actionState.enabled() || this.assemblyJobRunning) {
			return Optional.empty();
		}

		List<ReplayAssemblySource> sources = assemblySelection.assemblySources();
		String replayName = ReplayArchiveAssemblyJob.defaultReplayName(sources);
		// The output path comes from nextAvailableOutput, given the primary folder and the default
		// name.
		Path output = ReplayArchiveAssemblyJob.nextAvailableOutput(this.path, replayName);
		ReplayArchiveAssemblyJob.Request request = new ReplayArchiveAssemblyJob.Request(
				replayName,
				sources,
				output
		);

		// State is set before the job starts, so the refresh below already shows the running label
		// and a second click is refused.
		this.assemblyJobRunning = true;
		this.lastAssemblyOutput = output;
		this.lastAssemblyError = null;
		ReplaySelectionEntry.ReplayListEntry selectedEntry = this.list.getReplayListEntry();
		updateButtonStatus(selectedEntry == null ? null : selectedEntry.summary);
		// Completion can arrive on the job's thread, so the result is passed through
		// minecraft.execute and finishAssemblyJob runs on the client thread.
		ReplayArchiveAssemblyJob.start(request, ASSEMBLY_JOB_EXECUTOR).whenComplete((result, throwable) ->
				this.minecraft.execute(() -> finishAssemblyJob(result, throwable))
		);
		return Optional.of(output);
	}

	private void finishAssemblyJob(@Nullable ReplayArchiveAssemblyJob.Result result, @Nullable Throwable throwable) {
		// Cleared first so the button refresh re-enables Assemble after both success and failure.
		this.assemblyJobRunning = false;
		ReplaySelectionEntry.ReplayListEntry selectedEntry = this.list == null ? null : this.list.getReplayListEntry();
		updateButtonStatus(selectedEntry == null ? null : selectedEntry.summary);

		if (throwable != null) {
			Throwable failure = unwrapCompletion(throwable);
			FlashReplay.LOGGER.error("Replay assembly failed", failure);
			// Falls back to the class name when the exception has no message, so the alert and the
			// smoke state never get null text.
			String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
			this.lastAssemblyError = message;
			// The alert's button sets this screen again, which rebuilds its widgets while keeping
			// the assembly selection.
			this.minecraft.setScreen(new AlertScreen(
					() -> this.minecraft.setScreen(this),
					ASSEMBLY_FAILED_TITLE,
					Component.literal(message)
			));
			return;
		}

		// Keeps the planned path if the job completed without a result object.
		this.lastAssemblyOutput = result == null ? this.lastAssemblyOutput : result.output();
		// Reloads the list after the new archive was written.
		this.list.reloadReplayList();
		this.minecraft.setScreen(new AlertScreen(
				() -> this.minecraft.setScreen(this),
				ASSEMBLY_DONE_TITLE,
				Component.literal(result == null ? "" : result.output().toString())
		));
	}

	/**
	 * Peels CompletionException and ExecutionException wrappers while they have a cause:
	 * CompletionException(ExecutionException(IOException)) yields the IOException, and a wrapper
	 * with no cause is returned as it is.
	 */
	private static Throwable unwrapCompletion(Throwable throwable) {
		Throwable current = throwable;
		while (current.getCause() != null && (current instanceof CompletionException || current instanceof ExecutionException)) {
			current = current.getCause();
		}
		return current;
	}

	/**
	 * Each call reports progress, and only the first call that finds two openable replays starts a
	 * job. Checks run in order: a recorded failure wins, then a finished output file, then the
	 * one-time start.
	 */
	public RuntimeSmokeAssemblyState runRuntimeSmokeAssemblyStep() {
		if (this.lastAssemblyError != null) {
			return new RuntimeSmokeAssemblyState(
					this.runtimeSmokeAssemblyStarted,
					false,
					this.lastAssemblyOutput,
					this.lastAssemblyError
			);
		}
		// Complete only when no job is running and the output exists as a regular file.
		if (this.lastAssemblyOutput != null && !this.assemblyJobRunning && Files.isRegularFile(this.lastAssemblyOutput)) {
			return new RuntimeSmokeAssemblyState(true, true, this.lastAssemblyOutput, null);
		}
		if (!this.runtimeSmokeAssemblyStarted) {
			List<ReplaySelectionEntry.ReplayListEntry> entries = runtimeSmokeReplayEntries();
			// With fewer than two openable replays, reports not started; a later call tries again.
			if (entries.size() < 2) {
				return new RuntimeSmokeAssemblyState(false, false, null, null);
			}

			// Toggles only entries not yet selected, since toggling a selected one would remove
			// it.
			for (ReplaySelectionEntry.ReplayListEntry entry : entries.subList(0, 2)) {
				if (!assemblySelection.isSelected(entry.summary)) {
					assemblySelection.toggle(entry.summary);
				}
			}
			// Highlights the second entry, which tryStartAssemblySelectedSources reads when
			// refreshing the buttons.
			this.list.setSelected(entries.get(1));
			// Marked before starting, so later calls never queue a second run, even when the start
			// is refused.
			this.runtimeSmokeAssemblyStarted = true;
			tryStartAssemblySelectedSources();
		}
		return new RuntimeSmokeAssemblyState(true, false, this.lastAssemblyOutput, null);
	}

	private List<ReplaySelectionEntry.ReplayListEntry> runtimeSmokeReplayEntries() {
		if (this.list == null) {
			return List.of();
		}
		// Takes the first two openable replay rows in list order and skips children of other
		// types.
		return this.list.children().stream()
				.filter(ReplaySelectionEntry.ReplayListEntry.class::isInstance)
				.map(ReplaySelectionEntry.ReplayListEntry.class::cast)
				.filter(ReplaySelectionEntry.ReplayListEntry::canOpen)
				.limit(2L)
				.toList();
	}

	private void tryEditReplay(Button button) {
		// As with open, a press with no highlighted entry does nothing.
		ReplaySelectionEntry.ReplayListEntry entry = this.list.getReplayListEntry();
		if (entry != null) {
			entry.editReplay();
		}
	}

	private void tryDeleteReplay(Button button) {
		ReplaySelectionEntry.ReplayListEntry entry = this.list.getReplayListEntry();
		if (entry != null) {
			entry.deleteReplay();
		}
	}
}
