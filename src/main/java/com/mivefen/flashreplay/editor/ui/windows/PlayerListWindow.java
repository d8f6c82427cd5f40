/*
 * Draws the player list window, which rebuilds a cached, filtered list of the connection's
 * subjects at most every 3000 ms and lets the user change take-wide export visibility in bulk.
 * Each frame, render first refreshes searchedPlayers, then draws the search field, NPC toggle and
 * filter pills, then the rows and the bulk visibility buttons. Every piece of state is static and
 * shared by the window, the bulk actions and the runtime-smoke checks. Setting lastSearch to null
 * is how any input change asks for a rebuild; because the refresh runs before the inputs are
 * drawn, a change made in one frame shows up in the next.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.EntityNameResolver;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mojang.authlib.GameProfile;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the subjects of the current replay connection, with search, NPC and
 * subject filters, plus the take-wide visibility controls.
 */
public class PlayerListWindow {

	/**
	 * The declaration order is also the order in which the pills are drawn; ALL_SUBJECTS comes
	 * first, so it is the one pill that starts a new line.
	 */
	enum SubjectPill {
		ALL_SUBJECTS("flashreplay.player_list.pill_all"),
		PLAYERS_ONLY("flashreplay.player_list.pill_players"),
		NPCS_ONLY("flashreplay.player_list.pill_npcs"),
		TAKE_ACTORS("flashreplay.player_list.pill_take_actors");

		private final String labelKey;

		SubjectPill(String labelKey) {
			this.labelKey = labelKey;
		}

		String labelKey() {
			return labelKey;
		}
	}

	static final String GLYPH_SUBJECTS = "\uE55A";

	/**
	 * A null value means the cached list is out of date, and the next refresh rebuilds it whatever
	 * the timer says. Otherwise it holds the search text used for that build, which the bulk
	 * visibility actions reuse.
	 */
	private static String lastSearch = null;
	/**
	 * The time in milliseconds of the last rebuild. The visibility buttons and the row renderer
	 * also move it forward, which puts off the next timed rebuild.
	 */
	private static long lastUpdate = 0L;
	private static boolean includeNpcs = false;
	/**
	 * Whether the last rebuild found any NPCs. It decides whether the NPC checkbox is enabled and
	 * which empty-state message is shown.
	 */
	private static boolean hasNpcs = false;
	private static ClientPacketListener lastConnection = null;
	private static SubjectPill activePill = SubjectPill.ALL_SUBJECTS;
	private static final ImString search = ImGuiHelper.createResizableImString("");
	/**
	 * Filled in place by PlayerListSearch.updatePlayerList and cleared when the connection
	 * changes. Row indexes in this list are used as ImGui IDs.
	 */
	private static final List<PlayerInfo> searchedPlayers = new ArrayList<>();
	private static boolean runtimeSmokeRenderedFilterPills = false;
	private static boolean runtimeSmokeRenderedGlobalVisibility = false;

	public static void render(ImBoolean open, boolean newlyOpened) {
		if (newlyOpened) {
			ImGuiViewport viewport = ImGui.getMainViewport();
			FloatingWorkbenchLayout.Rect rect = FloatingWorkbenchLayout.playerList(
					FloatingWorkbenchLayout.from(viewport), ReplayUI.getUiScale());
			// ImGuiCond.Appearing applies the computed layout only when the window appears, so the
			// user's later moves and resizes are kept.
			ImGui.setNextWindowPos(rect.x(), rect.y(), ImGuiCond.Appearing, 0f, 0f);
			ImGui.setNextWindowSize(rect.width(), rect.height(), ImGuiCond.Appearing);
		}

		ImGui.setNextWindowSizeConstraints(250, 50, 5000, 5000);
		String title = I18n.get("flashreplay.player_list");
		if (ImGui.begin(title + "###PlayerList", open, ImGuiWindowFlags.NoFocusOnAppearing)) {
			ReplayUIBreadcrumb.render();

			EditorState editorState = EditorStateManager.getCurrent();
			StudioMode mode = FlashReplay.getConfig().interfaceOptions.studioMode();
			Set<UUID> takeActorIds = takeActorIds(editorState);
			long currentTime = System.currentTimeMillis();

			boolean sectionOpen = ImGuiHelper.beginBrandedSectionCard(
					"PlayerList_Subjects",
					I18n.get("flashreplay.player_list.subjects_header"),
					ImGuiHelper.iconOrEmpty(GLYPH_SUBJECTS),
					true);
			if (sectionOpen) {
				// The refresh must run before the subject list is drawn, because renderSubjectList
				// reads searchedPlayers as refresh leaves it.
				refreshSubjectsIfStale(currentTime, takeActorIds);
				renderDiscovery(takeActorIds);
				renderSubjectList(editorState, mode, takeActorIds, currentTime);
				renderGlobalVisibility(editorState, mode, currentTime);
			}
			ImGuiHelper.endBrandedSection();
		}
		// ImGui.end is called whether or not begin returned true, which ImGui requires for every
		// begin.
		ImGui.end();
	}

	private static void renderDiscovery(Set<UUID> takeActorIds) {
		if (PlayerListSearchField.renderCompactSearchField("##playerSearch", search)) {
			// A changed search text clears lastSearch, so the list is rebuilt on the next frame
			// instead of waiting up to 3000 ms.
			lastSearch = null;
		}

		ReplayUIButtons.sameLineIfTextFits(I18n.get("flashreplay.include_npcs"));
		// The checkbox stays usable while includeNpcs is on, even if no NPCs were found, so the
		// user can always turn it back off.
		boolean npcToggleAvailable = hasNpcs || includeNpcs;
		if (!npcToggleAvailable) {
			ImGui.beginDisabled();
		}

		// A true result is read as a toggle request; the flag is flipped here, and only while the
		// checkbox is enabled.
		if (ReplayUICheckbox.render("##includeNpcs", I18n.get("flashreplay.include_npcs"), includeNpcs)
				&& npcToggleAvailable) {
			includeNpcs = !includeNpcs;
			lastSearch = null;
		}
		if (!npcToggleAvailable) {
			ImGui.endDisabled();
			// The tooltip is added after endDisabled and uses AllowWhenDisabled, so the reason
			// still shows when the user hovers the greyed-out checkbox.
			ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.include_npcs_unavailable"), ImGuiHoveredFlags.AllowWhenDisabled);
		}

		renderFilterPills();
	}

	private static void renderFilterPills() {
		runtimeSmokeRenderedFilterPills = true;
		boolean hasActiveTake = hasActiveTake();

		for (SubjectPill pill : SubjectPill.values()) {
			String label = I18n.get(pill.labelKey());
			if (pill != SubjectPill.ALL_SUBJECTS) {
				ReplayUIButtons.sameLineIfFits(label);
			}
			// Only the TAKE_ACTORS pill can be disabled; it needs an active take.
			boolean enabled = pill != SubjectPill.TAKE_ACTORS || hasActiveTake;
			if (pillButton(label + "###pill_" + pill.name(), activePill == pill, enabled,
					I18n.get("flashreplay.player_list.pill_take_actors_unavailable"))) {
				activePill = pill;
				lastSearch = null;
			}
		}
		// If the take goes away while its pill is selected, the selection falls back to
		// ALL_SUBJECTS and a rebuild is forced, so the list never stays filtered by a take that no
		// longer exists.
		if (activePill == SubjectPill.TAKE_ACTORS && !hasActiveTake) {
			activePill = SubjectPill.ALL_SUBJECTS;
			lastSearch = null;
		}
	}

	private static boolean pillButton(String label, boolean active, boolean enabled, String disabledReason) {
		if (!enabled) {
			ImGui.beginDisabled();
		}
		boolean clicked = active
				? PlayerListRow.engagedSmallButton(label)
				: ReplayUIButtons.secondarySmallButton(label);
		if (!enabled) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(disabledReason, ImGuiHoveredFlags.AllowWhenDisabled);
		}
		// A click on a disabled pill is ignored. The disabled-reason text is shown only for the
		// pill that is disabled.
		return clicked && enabled;
	}

	private static void refreshSubjectsIfStale(long currentTime, Set<UUID> takeActorIds) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// This is an identity comparison. A new or lost connection drops the cached subjects and
		// the NPC flag so that the previous connection's players are not listed.
		boolean connectionChanged = connection != lastConnection;
		if (connectionChanged) {
			lastConnection = connection;
			lastSearch = null;
			searchedPlayers.clear();
			hasNpcs = false;
		}
		// There are three rebuild triggers: an invalidated search, more than 3000 ms since the
		// last rebuild, or a clock that has gone backwards. For example, with lastUpdate=10000 a
		// rebuild happens at 13001 but not at 12999.
		if (lastSearch == null
				|| currentTime > lastUpdate + 3000
				|| currentTime < lastUpdate) {
			lastSearch = ImGuiHelper.getString(search);
			lastUpdate = currentTime;
			hasNpcs = PlayerListSearch.updatePlayerList(
					lastSearch,
					gatherNpcs(),
					subjectFilter(takeActorIds),
					searchedPlayers).hasNpcs();
		}
	}

	private static boolean gatherNpcs() {
		// NPCs are gathered when the checkbox is on, and also whenever the NPC or take-actor pill
		// is selected, so those pills can list NPCs without the checkbox.
		return includeNpcs || activePill == SubjectPill.NPCS_ONLY || activePill == SubjectPill.TAKE_ACTORS;
	}

	private static Predicate<GameProfile> subjectFilter(Set<UUID> takeActorIds) {
		return switch (activePill) {
			case ALL_SUBJECTS -> ignored -> true;
			// A UUID of version 4 is treated as a player and any other version as an NPC. The same
			// test is used in changeVisibilityOfAll.
			case PLAYERS_ONLY -> profile -> profile.id().version() == 4;
			case NPCS_ONLY -> profile -> profile.id().version() != 4;
			// When there is no editor state, takeActorIds is the empty set, so this pill matches
			// no subjects at all.
			case TAKE_ACTORS -> profile -> takeActorIds.contains(profile.id());
		};
	}

	private static boolean hasActiveTake() {
		CinematicRuntimeEditor editor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class)
				.orElse(null);
		// This returns false when the current backend is not a CinematicRuntimeEditor or has no
		// active take.
		return editor != null && editor.activeTake() != null;
	}

	private static Set<UUID> takeActorIds(@Nullable EditorState editorState) {
		if (editorState == null) {
			// This set is immutable. Callers only read it.
			return Set.of();
		}
		Set<UUID> ids = new HashSet<>();
		for (Actor actor : ActorSceneAccess.snapshotActors(editorState)) {
			ids.add(actor.actorId);
		}
		return ids;
	}

	private static void renderSubjectList(@Nullable EditorState editorState, StudioMode mode,
										  Set<UUID> takeActorIds, long currentTime) {
		if (searchedPlayers.isEmpty()) {
			renderEmptyState();
			return;
		}
		for (int i = 0; i < searchedPlayers.size(); i++) {
			ImGui.pushID(i);
			// Each row gets a chance to move lastUpdate forward and returns the new value.
			// pushID(i) keeps each row's widget IDs unique even when names repeat.
			lastUpdate = PlayerListRow.render(
					searchedPlayers.get(i), editorState, mode, takeActorIds, currentTime, lastUpdate);
			ImGui.popID();
		}
	}

	private static void renderEmptyState() {
		boolean blankSearch = lastSearch == null || lastSearch.isBlank();
		String title;
		String desc;
		// The NPC hint is shown only when no filter explains the empty list: the ALL pill is
		// selected, the search is blank, NPCs exist, and the checkbox is off.
		if (activePill == SubjectPill.ALL_SUBJECTS && blankSearch && hasNpcs && !includeNpcs) {
			title = I18n.get("flashreplay.player_list.npcs_excluded_title");
			desc = I18n.get("flashreplay.player_list.npcs_excluded_hint");
		} else if (blankSearch && activePill == SubjectPill.ALL_SUBJECTS) {
			title = I18n.get("flashreplay.player_list.no_subjects_title");
			desc = I18n.get("flashreplay.player_list.no_subjects");
		} else {
			title = I18n.get("flashreplay.player_list.no_matches_title");
			desc = I18n.get("flashreplay.player_list.no_matches");
		}
		ReplayUIEmptyState.render("", title, desc);
	}

	// ---- Global visibility (take-wide, not row controls) ----

	private static void renderGlobalVisibility(@Nullable EditorState editorState,
											   StudioMode mode, long currentTime) {
		ImGui.spacing();
		ImGui.separator();
		ImGui.spacing();
		runtimeSmokeRenderedGlobalVisibility = true;
		boolean hasConnection = Minecraft.getInstance().getConnection() != null;
		boolean canEditVisibility = editorState != null && hasConnection;
		// This reason appears only when the controls are disabled. A missing editor state takes
		// priority; otherwise the cause must be a missing connection.
		String visibilityReason = editorState == null
				? I18n.get("flashreplay.player_list.visibility_unavailable")
				: I18n.get("flashreplay.player_list.connection_unavailable");

		// The conceal-all and reveal-all-except buttons are offered in every mode other than
		// SIMPLE. Reveal-all is always shown.
		boolean directorPlus = mode != StudioMode.SIMPLE;
		if (directorPlus) {
			if (dangerVisibilityButton(I18n.get("flashreplay.hide_all"), canEditVisibility, visibilityReason)) {
				concealAllSubjects(editorState);
				lastUpdate = currentTime;
			}
			ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.show_all"));
		}
		if (visibilityButton(I18n.get("flashreplay.show_all"), canEditVisibility, visibilityReason)) {
			revealAllSubjects(editorState);
			lastUpdate = currentTime;
		}
		if (directorPlus) {
			UUID selected = ReplayUI.getSelectedEntity();
			String exceptLabel = I18n.get("flashreplay.player_list.reveal_all_except");
			ReplayUIButtons.sameLineIfFits(exceptLabel);
			// Reveal-all-except also needs a selected entity. When editing is possible, the
			// tooltip explains that a selection is missing; when it is not, the tooltip gives the
			// general reason.
			boolean exceptEnabled = canEditVisibility && selected != null;
			String exceptReason = canEditVisibility
					? I18n.get("flashreplay.player_list.reveal_all_except_unavailable")
					: visibilityReason;
			if (gatedSecondaryButton(exceptLabel, exceptEnabled, exceptReason)) {
				revealAllExceptSelected(editorState, selected);
				lastUpdate = currentTime;
			}
		}
	}

	/**
	 * Adds the filtered subjects to the {@code hideDuringExport} set, skipping
	 * the local player. Returns how many subjects changed visibility.
	 */
	static int concealAllSubjects(EditorState editorState) {
		// The count includes only subjects that were not already hidden. For example, with three
		// matching subjects of which one is already hidden, the result is 2.
		int changed = changeVisibilityOfAll(editorState, false, null);
		ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.concealed_all", changed));
		return changed;
	}

	static int revealAllSubjects(EditorState editorState) {
		int changed = changeVisibilityOfAll(editorState, true, null);
		ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.revealed_all", changed));
		return changed;
	}

	private static int revealAllExceptSelected(EditorState editorState, UUID selected) {
		// The selected subject is skipped, so its current visibility stays as it is; it is not
		// hidden.
		int changed = changeVisibilityOfAll(editorState, true, selected);
		ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.player_list.revealed_all_except", changed));
		return changed;
	}

	private static boolean dangerVisibilityButton(String label, boolean enabled, String disabledReason) {
		if (!enabled) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.dangerButton(label);
		if (!enabled) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(disabledReason, ImGuiHoveredFlags.AllowWhenDisabled);
		} else {
			// When enabled, the button always shows a warning tooltip before it is clicked.
			ImGuiHelper.tooltip(I18n.get("flashreplay.player_list.conceal_all_warning"));
		}
		return clicked && enabled;
	}

	private static boolean visibilityButton(String label, boolean enabled, String disabledReason) {
		if (!enabled) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.secondaryButton(label);
		if (!enabled) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(disabledReason, ImGuiHoveredFlags.AllowWhenDisabled);
		}
		return clicked && enabled;
	}

	private static boolean gatedSecondaryButton(String label, boolean enabled, String disabledReason) {
		if (!enabled) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.secondaryButton(label);
		if (!enabled) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(disabledReason, ImGuiHoveredFlags.AllowWhenDisabled);
		}
		return clicked && enabled;
	}

	/**
	 * Applies the list's current search, NPC and subject filters to every online
	 * player, skipping the local player and {@code except}.
	 */
	private static int changeVisibilityOfAll(EditorState editorState, boolean visible, @Nullable UUID except) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection == null) return 0;
		// The filter uses lastSearch, the text of the last rebuild, not the live field, so the
		// bulk actions affect the same subjects the list shows.
		String searchLower = lastSearch == null ? "" : lastSearch.toLowerCase(Locale.ROOT);
		boolean blankSearch = searchLower.isBlank();
		Predicate<GameProfile> filter = subjectFilter(takeActorIds(editorState));
		int changed = 0;
		for (PlayerInfo playerInfo : connection.getOnlinePlayers()) {
			GameProfile profile = playerInfo.getProfile();
			// The local player is never added to or removed from the export-hidden set.
			if (profile.id().equals(Minecraft.getInstance().player.getUUID())) continue;
			if (profile.id().version() != 4 && !gatherNpcs()) continue;
			if (!filter.test(profile)) continue;
			if (profile.id().equals(except)) continue;
			if (!blankSearch && !profile.name().toLowerCase(Locale.ROOT).contains(searchLower)) continue;

			if (visible) {
				// Set.add and Set.remove return whether the set actually changed, so subjects that
				// already have the target visibility are not counted.
				if (editorState.hideDuringExport.remove(profile.id())) changed++;
			} else if (editorState.hideDuringExport.add(profile.id())) changed++;
		}
		// The state is marked dirty only when something changed, so a no-op action does not mark
		// it.
		if (changed > 0) {
			editorState.markDirty();
		}
		return changed;
	}

	public static void resetRuntimeSmokeProbes() {
		// These probe flags are set while the sections are drawn. Clearing them first lets a smoke
		// check prove that a later frame drew the sections.
		runtimeSmokeRenderedFilterPills = false;
		runtimeSmokeRenderedGlobalVisibility = false;
	}

	public static boolean hasRuntimeSmokeRenderedFilterPills() {
		return runtimeSmokeRenderedFilterPills;
	}

	public static boolean hasRuntimeSmokeRenderedGlobalVisibility() {
		return runtimeSmokeRenderedGlobalVisibility;
	}

	/**
	 * Runtime-smoke contract: the command gate classifies an absent subject as
	 * {@link PlayerListRow.CommandGate#NOT_PRESENT}.
	 *
	 * @return {@code null} on success, otherwise a failure description
	 */
	public static @Nullable String runtimeSmokeAbsentSubjectGate() {
		if (Minecraft.getInstance().getConnection() == null) {
			return "no replay connection";
		}
		// A newly generated random UUID stands for a subject that is not among the connection's
		// players.
		PlayerListRow.CommandGate gate = PlayerListRow.evaluateCommandGate(
				Minecraft.getInstance().getConnection(), UUID.randomUUID());
		return gate == PlayerListRow.CommandGate.NOT_PRESENT
				? null
				: "expected NOT_PRESENT for an absent subject, got " + gate;
	}

	/**
	 * Runtime-smoke contract: "conceal all" changes at least one subject and is
	 * announced, "reveal all" clears it again and is announced, and the
	 * {@code hideDuringExport} set is restored afterwards.
	 *
	 * @return {@code null} on success, otherwise a failure description
	 */
	public static @Nullable String runtimeSmokeBulkVisibilityRoundTrip() {
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState == null) {
			return "no editor state";
		}
		// This snapshot is restored in the finally block, including on the early failure returns,
		// so the check leaves the hidden set as it found it.
		Set<UUID> before = new HashSet<>(editorState.hideDuringExport);
		try {
			int concealed = concealAllSubjects(editorState);
			if (concealed <= 0) {
				return "conceal-all changed no subjects (smoke replay needs a recorded subject)";
			}
			String overlay = ReplayUI.peekInfoOverlayTextForRuntimeSmoke();
			String expected = I18n.get("flashreplay.player_list.concealed_all", concealed);
			if (!expected.equals(overlay)) {
				return "missing conceal-all overlay, got: " + overlay;
			}
			int revealed = revealAllSubjects(editorState);
			if (revealed <= 0) {
				return "reveal-all changed no subjects";
			}
			overlay = ReplayUI.peekInfoOverlayTextForRuntimeSmoke();
			expected = I18n.get("flashreplay.player_list.revealed_all", revealed);
			return expected.equals(overlay) ? null : "missing reveal-all overlay, got: " + overlay;
		} finally {
			editorState.hideDuringExport.clear();
			editorState.hideDuringExport.addAll(before);
			editorState.markDirty();
		}
	}

	/**
	 * Runtime-smoke contract: pinning the first listed subject records it on the
	 * director-subject channel and its display name resolves to a non-blank
	 * value. The previous channel subject is restored afterwards.
	 *
	 * @return {@code null} on success, otherwise a failure description
	 */
	public static @Nullable String runtimeSmokePinDirectorSubjectRoundTrip() {
		UUID previous = DirectorSubjectChannel.subject();
		try {
			if (searchedPlayers.isEmpty()) {
				return "no listed subject to pin";
			}
			// This relies on searchedPlayers having been filled by an earlier refresh; the first
			// entry is whatever the current filters put first.
			UUID subject = searchedPlayers.get(0).getProfile().id();
			PlayerListRow.pinDirectorSubject(subject);
			if (!subject.equals(DirectorSubjectChannel.subject())) {
				return "director-subject channel did not record the pin";
			}
			String resolved = EntityNameResolver.resolveDisplayName(subject);
			return resolved != null && !resolved.isBlank()
					? null
					: "pinned subject resolved to a blank display name";
		} finally {
			// The previous subject is restored even when it was null or when the check failed.
			DirectorSubjectChannel.setSubject(previous);
		}
	}

}
