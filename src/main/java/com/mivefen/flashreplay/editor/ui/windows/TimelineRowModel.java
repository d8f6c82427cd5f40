/*
 * Lays out the timeline's vertical rows and answers position and hit-test queries against that
 * layout. build stacks one row per keyframe track. buildGrouped adds an optional audio row, then
 * actor header rows with the tracks each actor owns (hidden when the actor is collapsed), merges
 * unowned tracks in by index, and places curve-lane rows after camera and FOV tracks.
 * buildGroupedCached keeps a single static memo of the last grouped build, guarded by the class
 * lock. The query methods shift stored row positions by HIT_BASE and look tracks up through an
 * index array filled while building.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Display-row stack for Timeline: actor headers and keyframe tracks can have different heights. */
final class TimelineRowModel {
	/** Screen-space padding above timeline rows. */
	static final float HIT_BASE = 2f;

	private final List<TimelineRow> rows;
	/**
	 * Indexed by scene track index. A slot stays null for a track hidden inside a collapsed actor,
	 * so every lookup here has to handle null.
	 */
	private final TimelineRow.TrackRow[] rowByTrackIndex;
	private final float totalHeight;
	private final float rowHeight;

	/**
	 * Single-entry memo shared by all callers and read only under the class lock. The scene is
	 * compared by identity, and memoCollapsed is a copy, so later edits to the caller's set cannot
	 * change the key.
	 */
	private static Object memoScene;
	private static long memoVersion;
	private static float memoRowHeight;
	private static float memoHeaderHeight;
	private static boolean memoIncludeAudioRow;
	private static Set<UUID> memoCollapsed;
	private static TimelineRowModel memoResult;
	private static long memoMissCount;

	private TimelineRowModel(List<TimelineRow> rows, TimelineRow.TrackRow[] rowByTrackIndex, float totalHeight, float rowHeight) {
		this.rows = rows;
		this.rowByTrackIndex = rowByTrackIndex;
		this.totalHeight = totalHeight;
		this.rowHeight = rowHeight;
	}

	/**
	 * Flat layout with no headers: track i starts at i * rowHeight, and its owner comes from
	 * first-claim ownership. The total height leaves one spare row, so 3 tracks at 20 give 80.
	 */
	static TimelineRowModel build(EditorScene scene, float rowHeight) {
		int n = scene.keyframeTracks.size();
		Map<Integer, UUID> ownerByTrack = ownerByTrackIndex(scene);
		List<TimelineRow> rows = new ArrayList<>(n);
		TimelineRow.TrackRow[] byIndex = new TimelineRow.TrackRow[n];
		for (int i = 0; i < n; i++) {
			TimelineRow.TrackRow row = new TimelineRow.TrackRow(i, ownerByTrack.get(i), i * rowHeight, rowHeight);
			rows.add(row);
			byIndex[i] = row;
		}
		float totalHeight = (n + 1) * rowHeight;
		return new TimelineRowModel(rows, byIndex, totalHeight, rowHeight);
	}

	static TimelineRowModel buildGrouped(EditorScene scene, Set<UUID> collapsedActorIds, float rowHeight, float headerHeight) {
		return buildGrouped(scene, collapsedActorIds, rowHeight, headerHeight, null);
	}

	static TimelineRowModel buildGrouped(EditorScene scene, Set<UUID> collapsedActorIds, float rowHeight, float headerHeight,
			@Nullable ReplayAudioOverview audioOverview) {
		int n = scene.keyframeTracks.size();
		List<TimelineRow> rows = new ArrayList<>();
		TimelineRow.TrackRow[] byIndex = new TimelineRow.TrackRow[n];
		// If several actors claim one track, the first actor in list order owns it so it is nested only once.
		// Order claims by actor-list order so the (rare) overlap resolves the same on every frame.
		UUID[] owner = new UUID[n];
		// Actors without an id or a track list are skipped. Indices outside the scene's track list
		// are ignored.
		for (Actor actor : scene.actors()) {
			if (actor == null || actor.actorId == null || actor.tracks == null) {
				continue;
			}
			for (int ti : actor.tracks.orderedIndices()) {
				if (ti >= 0 && ti < n && owner[ti] == null) owner[ti] = actor.actorId;
			}
		}
		// Unowned tracks are collected in ascending index order so a single cursor can merge them
		// between actor groups.
		List<Integer> loose = new ArrayList<>();
		for (int ti = 0; ti < n; ti++) {
			if (owner[ti] == null) loose.add(ti);
		}

		float y = 0f;
		if (shouldShowAudioOverviewRow(audioOverview)) {
			rows.add(new TimelineRow.AudioOverviewRow(y, rowHeight));
			y += rowHeight;
		}
		int looseCursor = 0;
		for (Actor actor : scene.actors()) {
			if (actor == null || actor.actorId == null || actor.tracks == null) {
				continue;
			}
			// actorMin is the lowest index this actor actually owns. Loose tracks below it are
			// emitted before its header. For example, with loose tracks {0, 4} and an actor owning
			// {2, 3}, the order is 0, header, 2, 3, and track 4 is added after the loop. An actor
			// that owns nothing flushes no loose tracks but still gets a header.
			int actorMin = Integer.MAX_VALUE;
			for (int ti : actor.tracks.orderedIndices()) {
				if (ti >= 0 && ti < n && actor.actorId.equals(owner[ti])) actorMin = Math.min(actorMin, ti);
			}
			if (actorMin != Integer.MAX_VALUE) {
				while (looseCursor < loose.size() && loose.get(looseCursor) < actorMin) {
					int li = loose.get(looseCursor++);
					y = addTrackAndDerivedRows(scene, rows, byIndex, li, null, y, rowHeight);
				}
			}
			rows.add(new TimelineRow.ActorHeaderRow(actor.actorId, y, headerHeight));
			y += headerHeight;
			// A collapsed actor keeps its header row but adds no track rows, so its byIndex slots
			// stay null.
			boolean collapsed = collapsedActorIds != null && collapsedActorIds.contains(actor.actorId);
			for (int ti : actor.tracks.orderedIndices()) {
				// The byIndex null check stops an index that one actor lists twice from producing
				// a second row.
				if (ti >= 0 && ti < n && actor.actorId.equals(owner[ti]) && byIndex[ti] == null && !collapsed) {
					y = addTrackAndDerivedRows(scene, rows, byIndex, ti, actor.actorId, y, rowHeight);
				}
			}
		}
		while (looseCursor < loose.size()) {
			int li = loose.get(looseCursor++);
			y = addTrackAndDerivedRows(scene, rows, byIndex, li, null, y, rowHeight);
		}
		// As in build, one spare row of height follows the last row.
		float totalHeight = y + rowHeight;
		return new TimelineRowModel(rows, byIndex, totalHeight, rowHeight);
	}

	/** The audio overview row is shown for any overview that is not in the no-audio state. */
	static boolean shouldShowAudioOverviewRow(@Nullable ReplayAudioOverview audioOverview) {
		return audioOverview != null && audioOverview.state() != ReplayAudioOverview.State.NO_AUDIO;
	}

	/**
	 * Stores the track row in byIndex and returns y advanced past that row and any curve lanes
	 * that follow it.
	 */
	private static float addTrackAndDerivedRows(EditorScene scene, List<TimelineRow> rows, TimelineRow.TrackRow[] byIndex,
			int trackIndex, @Nullable UUID ownerActorId, float y, float rowHeight) {
		TimelineRow.TrackRow row = new TimelineRow.TrackRow(trackIndex, ownerActorId, y, rowHeight);
		rows.add(row);
		byIndex[trackIndex] = row;
		y += rowHeight;
		return addCurveLaneRows(scene, rows, trackIndex, ownerActorId, y, rowHeight);
	}

	/**
	 * Camera tracks get three lanes (position, rotation, roll), FOV tracks get one, and other
	 * types get none. A camera track at y 0 with rowHeight 20 therefore returns 80.
	 */
	private static float addCurveLaneRows(EditorScene scene, List<TimelineRow> rows, int trackIndex,
			@Nullable UUID ownerActorId, float y, float rowHeight) {
		if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
			return y;
		}
		KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
		if (track == null || track.keyframeType == null) {
			return y;
		}
		if (track.keyframeType == CameraKeyframeType.INSTANCE) {
			y = addCurveLaneRow(rows, trackIndex, ownerActorId, "position",
					"flashreplay.timeline.master.position", ReplayUIPalette.KEYFRAME_AXIS_Z, y, rowHeight);
			y = addCurveLaneRow(rows, trackIndex, ownerActorId, "rotation",
					"flashreplay.timeline.master.rotation", ReplayUIPalette.KEYFRAME_AXIS_Y, y, rowHeight);
			y = addCurveLaneRow(rows, trackIndex, ownerActorId, "roll",
					"flashreplay.timeline.master.roll", ReplayUIPalette.abgr(255, 167, 108, 245), y, rowHeight);
		} else if (track.keyframeType == FOVKeyframeType.INSTANCE) {
			y = addCurveLaneRow(rows, trackIndex, ownerActorId, "fov",
					"flashreplay.timeline.master.fov", ReplayUIPalette.TIMELINE_EXPORT_EDGE, y, rowHeight);
		}
		return y;
	}

	private static float addCurveLaneRow(List<TimelineRow> rows, int trackIndex,
			@Nullable UUID ownerActorId, String laneId, String labelKey, int color, float y, float rowHeight) {
		rows.add(new TimelineRow.CurveLaneRow(trackIndex, ownerActorId, laneId, labelKey, color, y, rowHeight));
		return y + rowHeight;
	}

	/** Memoized {@link #buildGrouped}: reuses the previous build while nothing structural changed. */
	static synchronized TimelineRowModel buildGroupedCached(EditorScene scene, @Nullable Set<UUID> collapsedActorIds,
			float rowHeight, float headerHeight, long structuralVersion) {
		return buildGroupedCached(scene, collapsedActorIds, rowHeight, headerHeight, structuralVersion, null);
	}

	static synchronized TimelineRowModel buildGroupedCached(EditorScene scene, @Nullable Set<UUID> collapsedActorIds,
			float rowHeight, float headerHeight, long structuralVersion, @Nullable ReplayAudioOverview audioOverview) {
		boolean includeAudioRow = shouldShowAudioOverviewRow(audioOverview);
		// A hit needs the same scene object, the same structural version, exact heights, the same
		// audio-row presence and an equal collapsed set. Anything else rebuilds and replaces the
		// memo.
		if (memoResult != null
				&& memoScene == scene
				&& memoVersion == structuralVersion
				&& Float.compare(memoRowHeight, rowHeight) == 0
				&& Float.compare(memoHeaderHeight, headerHeight) == 0
				&& memoIncludeAudioRow == includeAudioRow
				&& collapsedEquals(memoCollapsed, collapsedActorIds)) {
			return memoResult;
		}
		TimelineRowModel built = buildGrouped(scene, collapsedActorIds, rowHeight, headerHeight, audioOverview);
		memoScene = scene;
		memoVersion = structuralVersion;
		memoRowHeight = rowHeight;
		memoHeaderHeight = headerHeight;
		memoIncludeAudioRow = includeAudioRow;
		memoCollapsed = collapsedActorIds == null ? null : new HashSet<>(collapsedActorIds);
		memoResult = built;
		memoMissCount++;
		return built;
	}

	/**
	 * A null set and an empty set count as equal. Otherwise Set.equals decides.
	 */
	private static boolean collapsedEquals(@Nullable Set<UUID> a, @Nullable Set<UUID> b) {
		return (a == null || a.isEmpty()) ? (b == null || b.isEmpty()) : (b != null && a.equals(b));
	}

	static synchronized long memoMissCountForTest() {
		return memoMissCount;
	}

	/**
	 * Clearing memoResult alone is enough to force the next call to rebuild. The other keys are
	 * left as they were.
	 */
	static synchronized void resetMemoForTest() {
		memoScene = null;
		memoResult = null;
		memoCollapsed = null;
	}

	/**
	 * Drop target for moving an ungrouped track one row up/down in a grouped timeline.
	 * @param targetIndex new track index in the scene's keyframe tracks
	 * @param crossedActorId header to skip over (swap past group), or null for a plain swap with an adjacent
	 *        ungrouped track
	 */
	record LooseReorderMove(int targetIndex, @Nullable UUID crossedActorId) {
		@Nullable
		public UUID crossedActorId() {
			return crossedActorId;
		}
	}

	/**
	 * Where {@code looseTrackIndex} should move in one row (skipping a whole structured group when a header
	 * sits between). Null when out of range or no valid slot exists in view.
	 */
	@Nullable
	static LooseReorderMove looseTrackReorderTarget(EditorScene scene, List<TimelineRow> rows, int looseTrackIndex,
			boolean moveUp) {
		// Only an unowned TrackRow with that index matches. A row for the same index under an
		// actor does not.
		int pos = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) instanceof TimelineRow.TrackRow tr
					&& tr.ownerActorId() == null && tr.trackIndex() == looseTrackIndex) {
				pos = i;
				break;
			}
		}
		if (pos < 0) {
			return null;
		}
		int neighbor = moveUp ? pos - 1 : pos + 1;
		// Moving down, the rows right after the track are its own curve lanes, so they are stepped
		// past until the first row belonging to something else.
		while (neighbor >= 0 && neighbor < rows.size()
				&& rows.get(neighbor) instanceof TimelineRow.CurveLaneRow lane
				&& lane.trackIndex() == looseTrackIndex) {
			neighbor += moveUp ? -1 : 1;
		}
		if (neighbor < 0 || neighbor >= rows.size()) {
			return null;
		}
		// A neighbor owned by an actor, whether header, track or lane, means the move jumps the
		// whole group. Moving up targets the actor's lowest track index, and moving down targets
		// its highest.
		UUID neighborActor = rowActorId(rows.get(neighbor));
		if (neighborActor == null) {
			// Swap with an adjacent ungrouped track; header above/below is not crossed in the list.
			int neighborTrack = keyframeTrackIndex(rows.get(neighbor));
			return neighborTrack >= 0 ? new LooseReorderMove(neighborTrack, null) : null;
		}
		int[] extent = actorTrackExtent(scene, neighborActor);
		if (extent == null) {
			return null;
		}
		return new LooseReorderMove(moveUp ? extent[0] : extent[1], neighborActor);
	}

	@Nullable
	private static UUID rowActorId(TimelineRow row) {
		if (row instanceof TimelineRow.ActorHeaderRow header) {
			return header.actorId();
		}
		if (row instanceof TimelineRow.TrackRow track) {
			return track.ownerActorId();
		}
		if (row instanceof TimelineRow.CurveLaneRow lane) {
			return lane.ownerActorId();
		}
		return null;
	}

	/**
	 * Takes the min and max over every in-range index listed by actors with this id, whether or
	 * not first-claim ownership gave them that track. Returns null when no index qualifies.
	 */
	private static int @Nullable [] actorTrackExtent(EditorScene scene, UUID actorId) {
		int n = scene.keyframeTracks.size();
		int min = Integer.MAX_VALUE;
		int max = -1;
		for (Actor actor : scene.actors()) {
			if (actor == null || !actorId.equals(actor.actorId) || actor.tracks == null) {
				continue;
			}
			for (int ti : actor.tracks.orderedIndices()) {
				if (ti >= 0 && ti < n) {
					min = Math.min(min, ti);
					max = Math.max(max, ti);
				}
			}
		}
		return max < 0 ? null : new int[] {min, max};
	}

	/**
	 * putIfAbsent lets the first actor in list order win, which matches the owner array in
	 * buildGrouped.
	 */
	private static Map<Integer, UUID> ownerByTrackIndex(EditorScene scene) {
		Map<Integer, UUID> owner = new HashMap<>();
		for (Actor actor : scene.actors()) {
			if (actor == null || actor.tracks == null || actor.actorId == null) {
				continue;
			}
			for (int ti : actor.tracks.orderedIndices()) {
				if (ti >= 0 && ti < scene.keyframeTracks.size()) {
					owner.putIfAbsent(ti, actor.actorId);
				}
			}
		}
		return owner;
	}

	/** Absolute Y inside the content area for a keyframe track lane center (past the 2px inset). */
	float laneCenterOfTrack(int trackIndex) {
		TimelineRow.TrackRow r = row(trackIndex);
		return r == null ? HIT_BASE : HIT_BASE + r.yCenter();
	}

	/** Fill rect top offset after the first track row has been pushed down by the top inset. */
	float rectTopOfTrack(int trackIndex) {
		// A row starting at y 0 is offset by HIT_BASE only, and any later row by one extra pixel.
		// For example, yTop 20 gives 23. Without a row, the track index alone picks between the
		// two offsets.
		TimelineRow.TrackRow r = row(trackIndex);
		if (r == null) {
			return trackIndex == 0 ? HIT_BASE : HIT_BASE + 1f;
		}
		float base = r.yTop() == 0f ? HIT_BASE : HIT_BASE + 1f;
		return base + r.yTop();
	}

	float rectBottomOfTrack(int trackIndex) {
		TimelineRow.TrackRow r = row(trackIndex);
		return r == null ? HIT_BASE : HIT_BASE + r.yTop() + r.height();
	}

	float yTopOfTrack(int trackIndex) {
		TimelineRow.TrackRow r = row(trackIndex);
		return r == null ? 0f : r.yTop();
	}

	@Nullable
	TimelineRow rowAtY(float yScreen, float contentY) {
		// Converts to row space by removing the content origin and HIT_BASE. Rows cover half-open
		// ranges [yTop, yTop + height), and the first match in display order wins.
		float local = yScreen - contentY - HIT_BASE;
		if (local < 0) {
			return null;
		}
		for (TimelineRow row : rows) {
			if (local >= row.yTop() && local < row.yTop() + row.height()) {
				return row;
			}
		}
		return null;
	}

	@Nullable
	TimelineRow.TrackRow trackRowAtY(float yScreen, float contentY) {
		TimelineRow row = rowAtY(yScreen, contentY);
		return row instanceof TimelineRow.TrackRow tr ? tr : null;
	}

	@Nullable
	TimelineRow keyframeRowAtY(float yScreen, float contentY) {
		TimelineRow row = rowAtY(yScreen, contentY);
		// Accepts both track rows and curve-lane rows, since both carry a keyframe track index.
		return keyframeTrackIndex(row) >= 0 ? row : null;
	}

	int trackIndexAtY(float yScreen, float contentY) {
		TimelineRow.TrackRow tr = trackRowAtY(yScreen, contentY);
		return tr == null ? -1 : tr.trackIndex();
	}

	@Nullable
	private TimelineRow.TrackRow row(int trackIndex) {
		if (trackIndex < 0 || trackIndex >= rowByTrackIndex.length) {
			return null;
		}
		return rowByTrackIndex[trackIndex];
	}

	@Nullable
	TimelineRow.TrackRow trackRow(int trackIndex) {
		return row(trackIndex);
	}

	List<TimelineRow> keyframeRows(int trackIndex) {
		// Returns empty when the track has no row (out of range or collapsed). Otherwise returns
		// the track row and its lanes in display order, as an immutable copy.
		if (trackIndex < 0 || trackIndex >= rowByTrackIndex.length || rowByTrackIndex[trackIndex] == null) {
			return List.of();
		}
		List<TimelineRow> result = new ArrayList<>();
		for (TimelineRow row : rows) {
			if (keyframeTrackIndex(row) == trackIndex) {
				result.add(row);
			}
		}
		return List.copyOf(result);
	}

	@Nullable
	TimelineRow.CurveLaneRow curveLaneRow(int trackIndex, String laneId) {
		if (laneId == null) {
			return null;
		}
		for (TimelineRow row : rows) {
			if (row instanceof TimelineRow.CurveLaneRow lane
					&& lane.trackIndex() == trackIndex && laneId.equals(lane.laneId())) {
				return lane;
			}
		}
		return null;
	}

	@Nullable
	TimelineRow.AudioOverviewRow audioOverviewRow() {
		for (TimelineRow row : rows) {
			if (row instanceof TimelineRow.AudioOverviewRow audioRow) {
				return audioRow;
			}
		}
		return null;
	}

	float laneCenterOfRow(TimelineRow row) {
		return row == null ? HIT_BASE : HIT_BASE + row.yCenter();
	}

	/**
	 * Returns -1 for header rows, the audio row and null.
	 */
	static int keyframeTrackIndex(@Nullable TimelineRow row) {
		if (row instanceof TimelineRow.TrackRow track) {
			return track.trackIndex();
		}
		if (row instanceof TimelineRow.CurveLaneRow lane) {
			return lane.trackIndex();
		}
		return -1;
	}

	List<TimelineRow> rows() {
		return rows;
	}

	float totalHeight() {
		return totalHeight;
	}

	int trackCount() {
		// Equals the scene's track count at build time, including tracks hidden by collapsing.
		return rowByTrackIndex.length;
	}

}
