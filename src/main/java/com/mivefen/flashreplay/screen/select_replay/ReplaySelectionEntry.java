/*
 * Builds the replay browser's rows. A folder row browses into its sub-folder on double click. A
 * replay row draws an icon and up to three text lines, and can open, rename or delete its archive.
 * Clicks go through mouseClicked, which selects the row in the owning list and calls activate on a
 * double click. Replay rows load their icon lazily on first draw: the archive is read and decoded
 * off the client thread, and the texture is registered back on it. close releases that texture and
 * makes a late load drop its image. Three static flags record drift warnings being drawn and
 * confirmations being opened, and can ask the next drawn blocked row to open itself.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.record.ReplayArchiveEditor;
import com.mivefen.flashreplay.screen.BrandButton;
import com.mivefen.flashreplay.screen.BrandChrome;
import com.mivefen.flashreplay.screen.ReplayCompatibilityCatalogStatus;
import com.mivefen.flashreplay.screen.ReplayReviewCatalogProjection;
import com.mivefen.flashreplay.screen.ReplaySummary;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of {@link ReplaySelectionList}: a sub-folder, or a replay with its summary, icon,
 * compatibility badge and cinematic review label.
 */
public abstract class ReplaySelectionEntry extends ObjectSelectionList.Entry<ReplaySelectionEntry> {
	/**
	 * Side of the square icon in pixels. Row text starts 4 px to its right, at x + 36.
	 */
	private static final int ICON_SIZE = 32;
	/**
	 * Colours are ARGB with an opaque alpha byte. Primary is used for names, muted for details,
	 * warning for the third line on drift, and error for names of replays that cannot be opened.
	 */
	private static final int TEXT_PRIMARY = 0xFFECEEF3;
	private static final int TEXT_MUTED = 0xFFA5AAB6;
	private static final int TEXT_WARNING = 0xFFD7A84B;
	private static final int TEXT_ERROR = 0xFFF06A6A;

	/**
	 * These flags are static, so every row shares them, and volatile, so a read from another
	 * thread sees the latest write. They are set while rows render or open, and all three are
	 * cleared by resetRuntimeSmokeCompatibilityWarningRendered.
	 */
	private static volatile boolean runtimeSmokeRenderedCompatibilityWarning = false;
	private static volatile boolean runtimeSmokeOpenedCompatibilityConfirmation = false;
	/**
	 * Also cleared when a row consumes the request in renderContent, so one request opens at most
	 * one row.
	 */
	private static volatile boolean runtimeSmokeCompatibilityOpenRequested = false;

	/**
	 * The owning list. Rows use it to select themselves, to reach the browser screen and to
	 * trigger reloads.
	 */
	protected final ReplaySelectionList list;

	ReplaySelectionEntry(ReplaySelectionList list) {
		this.list = list;
	}

	/**
	 * Clears all three flags together, so later checks only see events that happen after this
	 * call.
	 */
	public static void resetRuntimeSmokeCompatibilityWarningRendered() {
		runtimeSmokeRenderedCompatibilityWarning = false;
		runtimeSmokeOpenedCompatibilityConfirmation = false;
		runtimeSmokeCompatibilityOpenRequested = false;
	}

	public static boolean hasRuntimeSmokeRenderedCompatibilityWarning() {
		return runtimeSmokeRenderedCompatibilityWarning;
	}

	public static boolean hasRuntimeSmokeOpenedCompatibilityConfirmation() {
		return runtimeSmokeOpenedCompatibilityConfirmation;
	}

	/** The next drawn replay row whose compatibility blocks opening opens itself (through its confirmation). */
	public static void requestRuntimeSmokeCompatibilityOpen() {
		runtimeSmokeCompatibilityOpenRequested = true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Selecting goes through the list's setSelected, which also updates the screen's buttons.
		// The method returns true for every click, so the event counts as handled whichever button
		// was pressed.
		list.setSelected(this);
		if (doubleClick) {
			activate();
		}
		return true;
	}

	/** What a double click does. */
	abstract void activate();

	/** Frees what the row holds (its icon texture). */
	void close() {
	}

	/** A sub-folder: double click browses into it. */
	public static final class FolderEntry extends ReplaySelectionEntry {
		private final PendingSelectionEntry.Folder folder;

		FolderEntry(ReplaySelectionList list, PendingSelectionEntry.Folder folder) {
			super(list);
			this.folder = folder;
		}

		@Override
		void activate() {
			// Replaces the current screen with a new browser for the sub-folder's path, passing
			// the current browser screen as the first argument.
			Minecraft.getInstance().setScreen(new SelectReplayScreen(list.screen(), folder.path()));
		}

		@Override
		public Component getNarration() {
			return Component.literal(folder.filename());
		}

		@Override
		public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			int x = getContentX();
			int y = getContentY();
			// Folders have no icon. They get a plain square in the chip border colour, and their
			// name gets a trailing slash at y + 12.
			graphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, BrandChrome.CHIP_BORDER);
			graphics.drawString(Minecraft.getInstance().font, folder.filename() + "/", x + ICON_SIZE + 4, y + 12, TEXT_PRIMARY, false);
		}
	}

	/** A replay: double click opens it; the screen's buttons open, rename and delete it. */
	public static final class ReplayListEntry extends ReplaySelectionEntry {
		/**
		 * Public so that the list and the rename screen can read the summary directly.
		 */
		public final ReplaySummary summary;
		/**
		 * Compatibility and review are fixed when the row is built. refreshEntries creates new
		 * rows to show new values.
		 */
		private final ReplayCompatibilityCatalogStatus compatibility;
		private final ReplayReviewCatalogProjection review;
		@Nullable
		private Identifier iconTexture;
		/**
		 * Set on the first request, so each row starts at most one icon load even though
		 * renderContent calls requestIcon every frame.
		 */
		private boolean iconRequested = false;
		/**
		 * Set by close and checked on the client thread when the icon arrives. A row that was
		 * already removed then frees the image instead of registering it.
		 */
		private boolean closed = false;

		ReplayListEntry(ReplaySelectionList list, ReplaySummary summary, ReplayCompatibilityCatalogStatus compatibility,
				ReplayReviewCatalogProjection review) {
			super(list);
			this.summary = summary;
			this.compatibility = compatibility;
			this.review = review;
		}

		public boolean canOpen() {
			return summary.canOpen();
		}

		@Override
		void activate() {
			openReplay();
		}

		/**
		 * Opens the replay; one whose recorded environment blocks opening asks for confirmation
		 * first.
		 */
		public void openReplay() {
			// A replay whose metadata could not be read, or that needs a newer reader, does
			// nothing when opened.
			if (!canOpen()) {
				return;
			}
			Minecraft minecraft = Minecraft.getInstance();
			if (compatibility.requiresOpenConfirmation()) {
				// The flag is set before the confirmation is shown. The callback first restores
				// the browser screen and only then starts opening, so Cancel leaves the user back
				// in the list.
				runtimeSmokeOpenedCompatibilityConfirmation = true;
				minecraft.setScreen(new ConfirmScreen(confirmed -> {
					minecraft.setScreen(list.screen());
					if (confirmed) {
						startOpening();
					}
				}, Component.literal(compatibility.infoLabel()), compatibility.hoverInfo(),
						Component.translatable("flashreplay.select_replay.open"), CommonComponents.GUI_CANCEL));
				return;
			}
			startOpening();
		}

		private void startOpening() {
			FlashReplay.openReplayWorld(summary.getPath());
		}

		/** Renames the replay (its metadata name) through a small prompt. */
		public void editReplay() {
			// The rename prompt returns to the browser screen when it closes.
			Minecraft.getInstance().setScreen(new RenameScreen(list.screen(), this));
		}

		/** Deletes the archive after a confirmation, then reloads the list. */
		public void deleteReplay() {
			Minecraft minecraft = Minecraft.getInstance();
			// The screen is captured before the confirmation replaces it, so both answers return
			// to that same browser instance.
			SelectReplayScreen screen = list.screen();
			minecraft.setScreen(new ConfirmScreen(confirmed -> {
				if (confirmed) {
					try {
						// A file that is already gone is not an error. An IOException is logged,
						// and the list is reloaded either way, which closes this row and lists the
						// folders again.
						Files.deleteIfExists(summary.getPath());
					} catch (IOException e) {
						FlashReplay.LOGGER.error("Unable to delete replay {}", summary.getPath(), e);
					}
					list.reloadReplayList();
				}
				minecraft.setScreen(screen);
			}, Component.translatable("selectWorld.deleteQuestion"),
					Component.literal(summary.getReplayName()),
					Component.translatable("selectWorld.deleteButton"), CommonComponents.GUI_CANCEL));
		}

		@Override
		public Component getNarration() {
			return Component.literal(summary.getReplayName());
		}

		@Override
		public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
			Minecraft minecraft = Minecraft.getInstance();
			int x = getContentX();
			int y = getContentY();
			// Only the first call per row starts a load. Rows that cannot be opened never request
			// an icon.
			requestIcon();
			if (iconTexture != null) {
				graphics.blit(RenderPipelines.GUI_TEXTURED, iconTexture, x, y, 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
			} else {
				graphics.fill(x, y, x + ICON_SIZE, y + ICON_SIZE, BrandChrome.BAND_FILL);
			}
			int textX = x + ICON_SIZE + 4;
			// The name turns red when the summary says the replay cannot be opened.
			graphics.drawString(minecraft.font, summary.getReplayName(), textX, y + 1, summary.canOpen() ? TEXT_PRIMARY : TEXT_ERROR, false);
			graphics.drawString(minecraft.font, detailLine(), textX, y + 12, TEXT_MUTED, false);
			String thirdLine = thirdLine();
			if (!thirdLine.isEmpty()) {
				graphics.drawString(minecraft.font, thirdLine, textX, y + 23, compatibility.hasDrift() ? TEXT_WARNING : TEXT_MUTED, false);
			}
			// Any row showing drift sets the warning flag. A pending open request is consumed only
			// by a row that also needs confirmation. It is cleared first and the row is selected,
			// and openReplay is deferred with execute so the screen changes after the current
			// frame is drawn.
			if (compatibility.hasDrift()) {
				runtimeSmokeRenderedCompatibilityWarning = true;
				if (runtimeSmokeCompatibilityOpenRequested && compatibility.requiresOpenConfirmation()) {
					runtimeSmokeCompatibilityOpenRequested = false;
					list.setSelected(this);
					minecraft.execute(this::openReplay);
				}
			}
		}

		/** World name, date and length, e.g. "My World - 31/01/2026 18:05 - 02:13". */
		private String detailLine() {
			// The date uses the default locale's short date and time format. For the length, 2660
			// ticks at 20 ticks per second gives 133 s, which becomes "02:13". Minutes are not
			// capped, so 3600 s prints "60:00". A negative totalTicks omits the length part.
			StringBuilder line = new StringBuilder();
			if (summary.getWorldName() != null) {
				line.append(summary.getWorldName()).append(" - ");
			}
			line.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(summary.getLastModified())));
			int totalTicks = summary.getReplayMetadata().totalTicks;
			if (totalTicks >= 0) {
				int seconds = totalTicks / SharedConstants.TICKS_PER_SECOND;
				line.append(" - ").append(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
			}
			return line.toString();
		}

		/** Load problem, compatibility, or cinematic review label; otherwise the file size. */
		private String thirdLine() {
			// The priority order is: load problem, then the compatibility label on drift, then the
			// review label, and otherwise the size. For example, 3,145,728 bytes prints "3.0 MB".
			if (summary.getLoadProblem() != null) {
				return summary.getLoadProblem();
			}
			if (compatibility.hasDrift()) {
				return compatibility.infoLabel();
			}
			return review.infoLabel().orElseGet(() -> String.format(Locale.ROOT, "%.1f MB", summary.getFilesize() / (1024.0 * 1024.0)));
		}

		/** Reads and decodes the archive's icon once, off the client thread, then registers it. */
		private void requestIcon() {
			if (iconRequested || !summary.canOpen()) {
				return;
			}
			iconRequested = true;
			// Runs on the catalog load executor. A missing icon entry or an IOException yields
			// null and skips decoding. Decoding runs only when bytes were read.
			ReplayCatalogLoadExecutor.supplyAsync(() -> {
				try (FileSystem archive = FileSystems.newFileSystem(summary.getPath())) {
					Path icon = archive.getPath(summary.iconEntry());
					return Files.exists(icon) ? ReplayIconBytes.read(icon) : null;
				} catch (IOException e) {
					return null;
				}
			}).thenCompose(bytes -> bytes == null
					? CompletableFuture.<NativeImage>completedFuture(null)
					: ReplayIconDecodeExecutor.decode(bytes)
			).whenComplete((image, throwable) -> {
				// A missing icon, or a read or decode that failed (which also arrives here with a
				// null image), leaves the placeholder in place.
				if (image == null) {
					return;
				}
				Minecraft minecraft = Minecraft.getInstance();
				// Texture registration has to happen on the client thread. If close ran in the
				// meantime, the decoded image is freed here and nothing is registered.
				minecraft.execute(() -> {
					if (closed) {
						image.close();
						return;
					}
					// The id comes from the path's hash in hex; a hash of 255 gives
					// "replay_icon/ff". Rebuilt rows for the same path therefore produce the same
					// id.
					Identifier id = FlashReplay.createPublicResourceLocation("replay_icon/" + Integer.toHexString(summary.getPath().hashCode()));
					minecraft.getTextureManager().register(id, new DynamicTexture(() -> "Flash Replay icon " + summary.getPath(), image));
					iconTexture = id;
				});
			});
		}

		@Override
		void close() {
			// closed is set before the release, so an icon load still in flight drops its image
			// rather than registering a new texture.
			closed = true;
			if (iconTexture != null) {
				Minecraft.getInstance().getTextureManager().release(iconTexture);
				iconTexture = null;
			}
		}
	}

	/** Asks for the replay's new name and writes it into the archive's metadata. */
	private static final class RenameScreen extends Screen {
		private final SelectReplayScreen parent;
		private final ReplayListEntry entry;
		/**
		 * Kept across init calls. On a resize, the rebuilt box is handed the previous one, and the
		 * empty check below only fills in the replay name when the box has no text.
		 */
		private EditBox nameBox;

		RenameScreen(SelectReplayScreen parent, ReplayListEntry entry) {
			super(Component.translatable("selectWorld.edit"));
			this.parent = parent;
			this.entry = entry;
		}

		@Override
		protected void init() {
			int left = width / 2 - 100;
			nameBox = new EditBox(font, left, height / 2 - 20, 200, 20, nameBox, Component.translatable("selectWorld.enterName"));
			if (nameBox.getValue().isEmpty()) {
				nameBox.setValue(entry.summary.getReplayName());
			}
			addRenderableWidget(nameBox);
			// The two 98 px buttons with a 4 px gap line up with the 200 px name box above them.
			addRenderableWidget(BrandButton.brand(CommonComponents.GUI_DONE, button -> rename())
					.bounds(left, height / 2 + 8, 98, 20).primary().build());
			addRenderableWidget(BrandButton.brand(CommonComponents.GUI_CANCEL, button -> onClose())
					.bounds(left + 102, height / 2 + 8, 98, 20).build());
		}

		private void rename() {
			String name = nameBox.getValue().trim();
			// A blank name, or one equal to the current name, closes the prompt without touching
			// the archive.
			if (name.isEmpty() || name.equals(entry.summary.getReplayName())) {
				onClose();
				return;
			}
			Path path = entry.summary.getPath();
			// The archive is rewritten on a virtual thread. A failure is only logged, and the
			// reload is queued on the client thread whether or not the rename succeeded.
			FlashReplayThreads.startVirtual("Flash Replay Rename", () -> {
				try {
					ReplayArchiveEditor.renameReplay(path, name);
				} catch (IOException e) {
					FlashReplay.LOGGER.error("Unable to rename replay {}", path, e);
				}
				// The list the parent shows by then: onClose re-inits the parent, which builds a new list.
				Minecraft.getInstance().execute(() -> parent.list.reloadReplayList());
			});
			// The prompt closes straight away; the browser does not wait for the rename to finish.
			onClose();
		}

		@Override
		public void onClose() {
			minecraft.setScreen(parent);
		}

		@Override
		public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
			super.render(graphics, mouseX, mouseY, partialTick);
			// The title is drawn 40 px above the centre, which puts it 20 px above the name box.
			graphics.drawCenteredString(font, title, width / 2, height / 2 - 40, TEXT_PRIMARY);
		}
	}
}
