/*
 * Tracks a set of selected actor ids in insertion order, together with a primary id, an anchor id
 * for range selection, and the Source of the last change. Each mutator updates the set, primary
 * and anchor together. When removal or pruning drops the primary, it falls back to the most
 * recently inserted id still selected, and the anchor then falls back to the primary. snapshot and
 * restore copy these three values out and back in, so a selection can be saved and reapplied
 * later.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class ActorSelectionModel {

	public enum Source {
		VIEWPORT,
		LIST,
		TIMELINE,
		COMMAND,
		RESTORE
	}

	/**
	 * Insertion order matters because lastSelected and selected() both depend on it; re-adding an
	 * id that is already present keeps its original position.
	 */
	private final LinkedHashSet<UUID> selected = new LinkedHashSet<>();
	@Nullable
	private UUID primary;
	@Nullable
	private UUID anchor;
	/**
	 * Starts as COMMAND until the first mutator runs; calls that return early on a null or absent
	 * id leave it unchanged.
	 */
	private Source lastSource = Source.COMMAND;

	public void selectOnly(@Nullable UUID actorId, Source source) {
		lastSource = source;
		selected.clear();
		if (actorId != null) {
			selected.add(actorId);
		}
		primary = actorId;
		anchor = actorId;
	}

	public void add(@Nullable UUID actorId, Source source) {
		if (actorId == null) {
			return;
		}
		lastSource = source;
		selected.add(actorId);
		primary = actorId;
		anchor = actorId;
	}

	public void remove(@Nullable UUID actorId, Source source) {
		// Returning when remove reports false keeps lastSource, primary and anchor untouched for
		// ids that were never selected.
		if (actorId == null || !selected.remove(actorId)) {
			return;
		}
		lastSource = source;
		// Example: with [a, b, c] selected and primary c, removing c makes b the primary; if c was
		// also the anchor, the anchor becomes b as well.
		if (actorId.equals(primary)) {
			primary = lastSelected();
		}
		if (actorId.equals(anchor)) {
			anchor = primary;
		}
	}

	public void toggle(@Nullable UUID actorId, Source source) {
		if (actorId == null) {
			return;
		}
		if (selected.contains(actorId)) {
			remove(actorId, source);
		} else {
			add(actorId, source);
		}
	}

	/**
	 * Example: order [a, b, c, d] with anchor b; calling this with d selects b, c, d, makes d
	 * primary and keeps b as anchor, so a later call with a selects a, b. If either id is missing
	 * from order, it behaves like selectOnly, which also moves the anchor.
	 */
	public void selectRangeTo(@Nullable UUID actorId, List<UUID> order, Source source) {
		if (actorId == null) {
			return;
		}
		int to = order.indexOf(actorId);
		int from = anchor == null ? -1 : order.indexOf(anchor);
		if (to < 0 || from < 0) {
			selectOnly(actorId, source);
			return;
		}
		lastSource = source;
		UUID keepAnchor = anchor;
		selected.clear();
		int lo = Math.min(from, to);
		int hi = Math.max(from, to);
		for (int i = lo; i <= hi; i++) {
			selected.add(order.get(i));
		}
		// The anchor stays at its old end so that repeated range clicks extend from the same
		// origin.
		primary = actorId;
		anchor = keepAnchor;
	}

	public void selectAll(List<UUID> actorIds, Source source) {
		lastSource = source;
		selected.clear();
		selected.addAll(actorIds);
		// The last list element becomes primary and anchor; an empty list leaves both null, and
		// duplicate ids in the list collapse into one entry.
		primary = actorIds.isEmpty() ? null : actorIds.get(actorIds.size() - 1);
		anchor = primary;
	}

	public void clear(Source source) {
		lastSource = source;
		selected.clear();
		primary = null;
		anchor = null;
	}

	public void setPrimary(@Nullable UUID actorId, Source source) {
		if (actorId != null && selected.contains(actorId)) {
			lastSource = source;
			primary = actorId;
		}
	}

	/**
	 * Returns true if any id was dropped or primary or anchor was reassigned. A non-Set collection
	 * is copied into a HashSet so the membership checks in retainAll are hashed. Example: selected
	 * [a, b, c], primary b, existing {a, c} gives [a, c] with primary c.
	 */
	public boolean pruneTo(Collection<UUID> existingActorIds) {
		Set<UUID> existing = existingActorIds instanceof Set<UUID> set ? set : new HashSet<>(existingActorIds);
		boolean changed = selected.retainAll(existing);
		if (primary != null && !selected.contains(primary)) {
			primary = lastSelected();
			changed = true;
		}
		if (anchor != null && !selected.contains(anchor)) {
			anchor = primary;
			changed = true;
		}
		return changed;
	}

	public boolean isSelected(@Nullable UUID actorId) {
		return actorId != null && selected.contains(actorId);
	}

	public boolean isPrimary(@Nullable UUID actorId) {
		return actorId != null && actorId.equals(primary);
	}

	/**
	 * Returns an immutable copy, so callers can hold it across later selection changes.
	 */
	public List<UUID> selected() {
		return List.copyOf(selected);
	}

	@Nullable
	public UUID primary() {
		return primary;
	}

	@Nullable
	public UUID anchor() {
		return anchor;
	}

	public Source lastSource() {
		return lastSource;
	}

	public int size() {
		return selected.size();
	}

	public boolean isEmpty() {
		return selected.isEmpty();
	}

	public boolean isMultiSelection() {
		return selected.size() > 1;
	}

	/**
	 * Walks the whole set and keeps the final element, giving the most recently inserted id, or
	 * null when empty.
	 */
	@Nullable
	private UUID lastSelected() {
		UUID last = null;
		for (UUID id : selected) {
			last = id;
		}
		return last;
	}

	public Snapshot snapshot() {
		return new Snapshot(new ArrayList<>(selected), primary, anchor);
	}

	/**
	 * Primary and anchor are taken as stored and are not checked against the restored order.
	 */
	public void restore(Snapshot snapshot, Source source) {
		lastSource = source;
		selected.clear();
		selected.addAll(snapshot.order());
		primary = snapshot.primary();
		anchor = snapshot.anchor();
	}

	public record Snapshot(List<UUID> order, @Nullable UUID primary, @Nullable UUID anchor) {
		/**
		 * Copying into an unmodifiable list means later changes to the caller's list do not reach
		 * the snapshot.
		 */
		public Snapshot {
			order = Collections.unmodifiableList(new ArrayList<>(order));
		}

		@Nullable
		public UUID primary() {
			return primary;
		}

		@Nullable
		public UUID anchor() {
			return anchor;
		}
	}
}
