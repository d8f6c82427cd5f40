package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.record.ReplayMetadata;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * What the replay browser shows for one replay archive: its file, the name and world from its
 * metadata, size and date, and whether it can be opened. An archive whose metadata cannot be read
 * still gets a summary (it can be renamed or deleted, not opened).
 */
public class ReplaySummary {
	/** File name extensions of replay archives. */
	private static final String[] REPLAY_EXTENSIONS = {".zip", ".flashreplay"};
	private static final String METADATA_ENTRY = "/metadata.json";
	private static final String ICON_ENTRY = "/icon.png";

	private final Path path;
	private final String replayId;
	private final String replayName;
	@Nullable
	private final String worldName;
	private final long lastModified;
	private final long filesize;
	private final ReplayMetadata replayMetadata;
	private final boolean canOpen;
	@Nullable
	private final String loadProblem;

	private ReplaySummary(Path path, String replayName, @Nullable String worldName, long lastModified, long filesize,
			ReplayMetadata replayMetadata, boolean canOpen, @Nullable String loadProblem) {
		this.path = path;
		this.replayId = path.getFileName().toString();
		this.replayName = replayName;
		this.worldName = worldName;
		this.lastModified = lastModified;
		this.filesize = filesize;
		this.replayMetadata = replayMetadata;
		this.canOpen = canOpen;
		this.loadProblem = loadProblem;
	}

	/** Whether a directory entry is a replay archive (by its extension). */
	public static boolean isReplayFile(Path path) {
		String name = path.getFileName().toString();
		for (String extension : REPLAY_EXTENSIONS) {
			if (name.endsWith(extension) && name.length() > extension.length()) {
				return Files.isRegularFile(path);
			}
		}
		return false;
	}

	/**
	 * Reads the summary of one archive. Never throws for a broken archive: the summary then keeps
	 * the file name, default metadata and {@code canOpen() == false}.
	 */
	public static ReplaySummary load(Path path) {
		long lastModified = 0L;
		long filesize = 0L;
		try {
			lastModified = Files.getLastModifiedTime(path).toMillis();
			filesize = Files.size(path);
		} catch (IOException ignored) {
			// Unreadable attributes keep 0; the metadata read below reports the problem.
		}
		String fallbackName = stripExtension(path.getFileName().toString());
		try (FileSystem archive = FileSystems.newFileSystem(path)) {
			ReplayMetadata metadata = ReplayMetadata.read(archive.getPath(METADATA_ENTRY));
			String name = metadata.name == null || metadata.name.isBlank() ? fallbackName : metadata.name;
			// A replay written by a newer format than this reader understands is listed, not opened.
			boolean readable = metadata.minReaderFormatVersion <= ReplayMetadata.CURRENT_FORMAT_VERSION;
			return new ReplaySummary(path, name, metadata.worldName, lastModified, filesize, metadata, readable,
					readable ? null : "Written by a newer version (format " + metadata.minReaderFormatVersion + ")");
		} catch (IOException | RuntimeException e) {
			return new ReplaySummary(path, fallbackName, null, lastModified, filesize, new ReplayMetadata(), false,
					e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
		}
	}

	public static String stripExtension(String fileName) {
		for (String extension : REPLAY_EXTENSIONS) {
			if (fileName.endsWith(extension) && fileName.length() > extension.length()) {
				return fileName.substring(0, fileName.length() - extension.length());
			}
		}
		return fileName;
	}

	public Path getPath() {
		return path;
	}

	/** The archive's file name, unique within a folder; ties in every sort fall back to it. */
	public String getReplayId() {
		return replayId;
	}

	public String getReplayName() {
		return replayName;
	}

	@Nullable
	public String getWorldName() {
		return worldName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getFilesize() {
		return filesize;
	}

	public ReplayMetadata getReplayMetadata() {
		return replayMetadata;
	}

	public boolean canOpen() {
		return canOpen;
	}

	/** Why the replay cannot be opened, or null when it can. */
	@Nullable
	public String getLoadProblem() {
		return loadProblem;
	}

	/** Where the archive keeps its thumbnail, if it has one. */
	public String iconEntry() {
		return ICON_ENTRY;
	}
}
