/*
 * Summarises how one replay is used inside a cinematic project as an immutable snapshot of counts,
 * statuses and notes, which then renders a one-line label and answers text filters. fromProject
 * collects the project sources whose replay UUID matches. It walks the scenes, shots and takes
 * that use those sources through the private builder, which accumulates counts, status sets and
 * normalised note texts. When an export index is given, it also gathers, per take, the review and
 * output status of the latest, latest selected and latest approved deliverable. The builder hands
 * everything to the private constructor, which copies the sets and precomputes the search tokens
 * and joined search text once, so matchesFilter only does lookups.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.cinematic.project.CinematicProject;
import com.mivefen.flashreplay.cinematic.project.CinematicScene;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.project.ShotStatus;
import com.mivefen.flashreplay.cinematic.project.TakeStatus;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportOutputAvailability;
import com.mivefen.flashreplay.exporting.deliverable.ExportReview;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public final class ReplayReviewCatalogProjection {
	/**
	 * Shared sentinel with no data; its name stays "" because hasWorkflowData is false, and
	 * isEmpty recognises it by identity first.
	 */
	public static final ReplayReviewCatalogProjection EMPTY = new ReplayReviewCatalogProjection(
		null,
		"",
		0,
		0,
		0,
		0,
		0,
		null,
		null,
		null,
		null,
		Set.of(),
		Set.of(),
		Set.of(),
		Set.of(),
		Set.of(),
		Set.of(),
		Set.of(),
		Set.of()
	);

	@Nullable
	private final UUID projectId;
	private final String projectName;
	private final int sceneCount;
	private final int shotCount;
	private final int takeCount;
	private final int noteCount;
	/**
	 * Counts non-blank review notes of distinct export deliverables, kept apart from noteCount,
	 * which counts scene, shot and take notes.
	 */
	private final int exportReviewNoteCount;
	@Nullable
	private final ShotStatus activeShotStatus;
	@Nullable
	private final TakeStatus activeTakeStatus;
	@Nullable
	private final ExportReview.Status latestReviewStatus;
	@Nullable
	private final ExportOutputAvailability.Status latestOutputStatus;
	private final Set<ShotStatus> shotStatuses;
	private final Set<TakeStatus> takeStatuses;
	private final Set<ExportReview.Status> reviewStatuses;
	private final Set<ExportOutputAvailability.Status> outputStatuses;
	private final Set<ExportOutputAvailability.Status> selectedOutputStatuses;
	private final Set<ExportOutputAvailability.Status> approvedOutputStatuses;
	/**
	 * Normalised note texts; buildSearchTokens reads them only when noteCount is above zero.
	 */
	private final Set<String> noteSearchTexts;
	private final Set<String> reviewNoteSearchTexts;
	/**
	 * Exact-match tokens, used when a filter contains a colon.
	 */
	private final Set<String> searchTokens;
	/**
	 * Tokens joined by single spaces for substring filters, in the iteration order of the copied
	 * set, which Set.copyOf leaves unspecified.
	 */
	private final String searchText;

	private ReplayReviewCatalogProjection(
		@Nullable UUID projectId,
		String projectName,
		int sceneCount,
		int shotCount,
		int takeCount,
		int noteCount,
		int exportReviewNoteCount,
		@Nullable ShotStatus activeShotStatus,
		@Nullable TakeStatus activeTakeStatus,
		@Nullable ExportReview.Status latestReviewStatus,
		@Nullable ExportOutputAvailability.Status latestOutputStatus,
		Set<ShotStatus> shotStatuses,
		Set<TakeStatus> takeStatuses,
		Set<ExportReview.Status> reviewStatuses,
		Set<ExportOutputAvailability.Status> outputStatuses,
		Set<ExportOutputAvailability.Status> selectedOutputStatuses,
		Set<ExportOutputAvailability.Status> approvedOutputStatuses,
		Set<String> noteSearchTexts,
		Set<String> reviewNoteSearchTexts
	) {
		// Checked before any field is set, so no instance ever holds a negative count.
		if (sceneCount < 0 || shotCount < 0 || takeCount < 0 || noteCount < 0 || exportReviewNoteCount < 0) {
			throw new IllegalArgumentException("Projection counts cannot be negative");
		}
		// Decides the name fallback: any id, count or export or workflow status means real data,
		// so a blank name becomes "Untitled Project"; without data the name stays "" and the
		// instance still reads as empty. Active statuses and note texts do not count here.
		boolean hasWorkflowData = projectId != null
			|| sceneCount > 0
			|| shotCount > 0
			|| takeCount > 0
			|| noteCount > 0
			|| exportReviewNoteCount > 0
			|| !shotStatuses.isEmpty()
			|| !takeStatuses.isEmpty()
			|| latestReviewStatus != null
			|| latestOutputStatus != null
			|| !reviewStatuses.isEmpty()
			|| !outputStatuses.isEmpty()
			|| !selectedOutputStatuses.isEmpty()
			|| !approvedOutputStatuses.isEmpty();
		this.projectId = projectId;
		this.projectName = projectName != null && !projectName.isBlank()
			? projectName
			: hasWorkflowData ? "Untitled Project" : "";
		this.sceneCount = sceneCount;
		this.shotCount = shotCount;
		this.takeCount = takeCount;
		this.noteCount = noteCount;
		this.exportReviewNoteCount = exportReviewNoteCount;
		this.activeShotStatus = activeShotStatus;
		this.activeTakeStatus = activeTakeStatus;
		this.latestReviewStatus = latestReviewStatus;
		this.latestOutputStatus = latestOutputStatus;
		// Set.copyOf gives unmodifiable copies and throws NullPointerException on a null set or
		// null element.
		this.shotStatuses = Set.copyOf(shotStatuses);
		this.takeStatuses = Set.copyOf(takeStatuses);
		this.reviewStatuses = Set.copyOf(reviewStatuses);
		this.outputStatuses = Set.copyOf(outputStatuses);
		this.selectedOutputStatuses = Set.copyOf(selectedOutputStatuses);
		this.approvedOutputStatuses = Set.copyOf(approvedOutputStatuses);
		this.noteSearchTexts = Set.copyOf(noteSearchTexts);
		this.reviewNoteSearchTexts = Set.copyOf(reviewNoteSearchTexts);
		// Must come after every field is assigned, because buildSearchTokens reads them;
		// searchText in turn needs the tokens.
		this.searchTokens = buildSearchTokens();
		this.searchText = String.join(" ", this.searchTokens);
	}

	/**
	 * Builds a counts-only projection with no project id, statuses or note texts; for example
	 * of("Intro", 1, 2, 0, 0) yields the label "Project: Intro - 1 scene - 2 shots", while a blank
	 * name with all zeros reads as empty.
	 */
	public static ReplayReviewCatalogProjection of(
		String projectName,
		int sceneCount,
		int shotCount,
		int takeCount,
		int noteCount
	) {
		return new ReplayReviewCatalogProjection(
			null,
			projectName,
			sceneCount,
			shotCount,
			takeCount,
			noteCount,
			0,
			null,
			null,
			null,
			null,
			Set.of(),
			Set.of(),
			Set.of(),
			Set.of(),
			Set.of(),
			Set.of(),
			Set.of(),
			Set.of()
		);
	}

	/**
	 * Without an export index, every review and output status of the result stays empty.
	 */
	public static ReplayReviewCatalogProjection fromProject(CinematicProject project, UUID replayUuid) {
		return fromProject(project, replayUuid, null);
	}

	public static ReplayReviewCatalogProjection fromProject(
		CinematicProject project,
		UUID replayUuid,
		@Nullable ExportDeliverableIndex exportIndex
	) {
		Objects.requireNonNull(project, "project");
		Objects.requireNonNull(replayUuid, "replayUuid");
		// Several sources may point at the same replay, so shots using any of them count.
		Set<UUID> matchingSourceIds = project.sources.stream()
			.filter(source -> replayUuid.equals(source.replayUuid))
			.map(source -> source.sourceId)
			.collect(Collectors.toCollection(LinkedHashSet::new));
		// No source uses this replay, so nothing from the project applies.
		if (matchingSourceIds.isEmpty()) {
			return EMPTY;
		}

		ProjectionBuilder builder = new ProjectionBuilder(project.projectId, project.name);
		// A scene is counted, and its note read, only if at least one of its shots uses a matching
		// source, and only after those shots were added.
		for (CinematicScene scene : project.scenes) {
			boolean sceneMatchesReplay = false;
			for (CinematicShot shot : scene.shots) {
				if (!matchingSourceIds.contains(shot.sourceId)) {
					continue;
				}
				sceneMatchesReplay = true;
				builder.addShot(project, scene, shot, exportIndex);
			}
			if (sceneMatchesReplay) {
				builder.addScene(scene);
			}
		}

		// Matching sources that no shot uses leave the builder empty, and the shared EMPTY
		// instance is returned instead of a zero-count projection.
		if (builder.isEmpty()) {
			return EMPTY;
		}
		return builder.build();
	}

	public Optional<UUID> projectId() {
		return Optional.ofNullable(projectId);
	}

	public String projectName() {
		return projectName;
	}

	public int sceneCount() {
		return sceneCount;
	}

	public int shotCount() {
		return shotCount;
	}

	public int takeCount() {
		return takeCount;
	}

	public int noteCount() {
		return noteCount;
	}

	public Optional<ShotStatus> activeShotStatus() {
		return Optional.ofNullable(activeShotStatus);
	}

	public Optional<TakeStatus> activeTakeStatus() {
		return Optional.ofNullable(activeTakeStatus);
	}

	public Optional<ExportReview.Status> latestReviewStatus() {
		return Optional.ofNullable(latestReviewStatus);
	}

	public Optional<ExportOutputAvailability.Status> latestOutputStatus() {
		return Optional.ofNullable(latestOutputStatus);
	}

	/**
	 * The latest deliverable's review status wins; otherwise the first of SELECTED, APPROVED,
	 * REJECTED, UNREVIEWED found in the collected set is chosen, and a set holding none of these
	 * yields empty.
	 */
	public Optional<ExportReview.Status> primaryReviewStatus() {
		if (latestReviewStatus != null) {
			return Optional.of(latestReviewStatus);
		}
		if (reviewStatuses.contains(ExportReview.Status.SELECTED)) {
			return Optional.of(ExportReview.Status.SELECTED);
		}
		if (reviewStatuses.contains(ExportReview.Status.APPROVED)) {
			return Optional.of(ExportReview.Status.APPROVED);
		}
		if (reviewStatuses.contains(ExportReview.Status.REJECTED)) {
			return Optional.of(ExportReview.Status.REJECTED);
		}
		if (reviewStatuses.contains(ExportReview.Status.UNREVIEWED)) {
			return Optional.of(ExportReview.Status.UNREVIEWED);
		}
		return Optional.empty();
	}

	/**
	 * Zero counts are left out. For example, name "Intro", 1 scene, 3 shots, 4 takes, 2 notes and
	 * a latest review APPROVED give "Project: Intro - 1 scene - 3 shots - 4 takes - Notes 2 -
	 * Approved".
	 */
	public Optional<String> infoLabel() {
		if (isEmpty()) {
			return Optional.empty();
		}
		StringBuilder label = new StringBuilder("Project: ").append(projectName);
		if (sceneCount > 0) {
			label.append(" - ").append(sceneCount).append(sceneCount == 1 ? " scene" : " scenes");
		}
		if (shotCount > 0) {
			label.append(" - ").append(shotCount).append(shotCount == 1 ? " shot" : " shots");
		}
		if (takeCount > 0) {
			label.append(" - ").append(takeCount).append(takeCount == 1 ? " take" : " takes");
		}
		if (noteCount > 0) {
			label.append(" - Notes ").append(noteCount);
		}
		if (exportReviewNoteCount > 0) {
			label.append(" - Review notes ").append(exportReviewNoteCount);
		}
		primaryReviewStatus().ifPresent(status -> label.append(" - ").append(label(status)));
		// Only the latest deliverable's output status is shown, and only when it is MISSING.
		if (latestOutputStatus == ExportOutputAvailability.Status.MISSING) {
			label.append(" - Output missing");
		}
		return Optional.of(label.toString());
	}

	/**
	 * The filter is lower-cased, trimmed and has whitespace runs collapsed; a blank filter never
	 * matches. A filter with a colon must equal a whole token, so "shots:1" does not match a
	 * projection with 12 shots. Without a colon it is a substring test, so "draft" also matches
	 * through the "status:draft" token.
	 */
	public boolean matchesFilter(String filter) {
		if (isEmpty()) {
			return false;
		}
		String needle = normalize(filter);
		if (needle.isEmpty()) {
			return false;
		}
		if (needle.contains(":")) {
			return searchTokens.contains(needle);
		}
		return searchText.contains(needle);
	}

	/**
	 * Beyond the identity check, the structural test covers instances that carry no data, such as
	 * those built by of with a blank name and zero counts; && binds tighter than ||, so all the
	 * conditions after the first || form one group.
	 */
	public boolean isEmpty() {
		return this == EMPTY
			|| projectId == null
				&& projectName.isBlank()
				&& sceneCount == 0
				&& shotCount == 0
				&& takeCount == 0
				&& noteCount == 0
				&& exportReviewNoteCount == 0
				&& latestReviewStatus == null
				&& shotStatuses.isEmpty()
				&& takeStatuses.isEmpty()
				&& reviewStatuses.isEmpty()
				&& latestOutputStatus == null
				&& outputStatuses.isEmpty()
				&& selectedOutputStatuses.isEmpty()
				&& approvedOutputStatuses.isEmpty();
	}

	/**
	 * The count tokens are always added, even at zero, so "scenes:0" can match. The project name
	 * gives three forms; for example "My Big Shot!" adds "my big shot!", "project:my big shot!"
	 * and "project:my-big-shot".
	 */
	private Set<String> buildSearchTokens() {
		LinkedHashSet<String> tokens = new LinkedHashSet<>();
		if (!projectName.isBlank()) {
			tokens.add(normalize(projectName));
			tokens.add("project:" + normalize(projectName));
			tokens.add("project:" + slug(projectName));
		}
		if (projectId != null) {
			tokens.add("project:" + projectId);
		}
		tokens.add("scenes:" + sceneCount);
		tokens.add("shots:" + shotCount);
		tokens.add("takes:" + takeCount);
		// Either kind of note gives the shared "has:notes" and "notes" tokens.
		if (noteCount > 0 || exportReviewNoteCount > 0) {
			tokens.add("has:notes");
			tokens.add("notes");
		}
		if (noteCount > 0) {
			for (String note : noteSearchTexts) {
				tokens.add(note);
				tokens.add("note:" + slug(note));
			}
		}
		if (exportReviewNoteCount > 0) {
			tokens.add("has:review-notes");
			tokens.add("review-notes");
			for (String note : reviewNoteSearchTexts) {
				tokens.add(note);
				tokens.add("review-note:" + slug(note));
			}
		}
		// Shot and take statuses share the "status:" and bare forms, so those tokens cannot tell
		// the two apart; only the "shot:" and "take:" prefixes can.
		for (ShotStatus status : shotStatuses) {
			addStatusTokens(tokens, status.name());
			tokens.add("shot:" + normalizeEnum(status.name()));
		}
		for (TakeStatus status : takeStatuses) {
			addStatusTokens(tokens, status.name());
			tokens.add("take:" + normalizeEnum(status.name()));
		}
		// Review statuses also add their bare name, but output statuses below do not.
		for (ExportReview.Status status : reviewStatuses) {
			tokens.add("export");
			tokens.add("has:exports");
			tokens.add("review:" + normalizeEnum(status.name()));
			tokens.add(normalizeEnum(status.name()));
		}
		if (latestReviewStatus != null) {
			tokens.add("export");
			tokens.add("has:exports");
			tokens.add("latest-review:" + normalizeEnum(latestReviewStatus.name()));
			tokens.add("latest:" + normalizeEnum(latestReviewStatus.name()));
		}
		for (ExportOutputAvailability.Status status : outputStatuses) {
			tokens.add("export");
			tokens.add("has:exports");
			tokens.add("output:" + normalizeEnum(status.name()));
		}
		if (latestOutputStatus != null) {
			tokens.add("export");
			tokens.add("has:exports");
			tokens.add("latest-output:" + normalizeEnum(latestOutputStatus.name()));
		}
		for (ExportOutputAvailability.Status status : selectedOutputStatuses) {
			tokens.add("selected-output:" + normalizeEnum(status.name()));
		}
		for (ExportOutputAvailability.Status status : approvedOutputStatuses) {
			tokens.add("approved-output:" + normalizeEnum(status.name()));
		}
		// The copy is unmodifiable but loses the insertion order of the LinkedHashSet.
		return Set.copyOf(tokens);
	}

	private static void addStatusTokens(Set<String> tokens, String statusName) {
		String normalized = normalizeEnum(statusName);
		tokens.add("status:" + normalized);
		tokens.add(normalized);
	}

	/**
	 * Mutable accumulator used by a single fromProject call; build may be called only after every
	 * shot and scene has been added.
	 */
	private static final class ProjectionBuilder {
		@Nullable
		private final UUID projectId;
		private final String projectName;
		private int sceneCount;
		private int shotCount;
		private int takeCount;
		private int noteCount;
		private int exportReviewNoteCount;
		@Nullable
		private ShotStatus activeShotStatus;
		@Nullable
		private TakeStatus activeTakeStatus;
		@Nullable
		private ExportDeliverable latestExportRecord;
		@Nullable
		private ExportOutputAvailability.Status latestOutputStatus;
		private final Set<ShotStatus> shotStatuses = EnumSet.noneOf(ShotStatus.class);
		private final Set<TakeStatus> takeStatuses = EnumSet.noneOf(TakeStatus.class);
		private final Set<ExportReview.Status> reviewStatuses = EnumSet.noneOf(ExportReview.Status.class);
		private final Set<ExportOutputAvailability.Status> outputStatuses = EnumSet.noneOf(ExportOutputAvailability.Status.class);
		private final Set<ExportOutputAvailability.Status> selectedOutputStatuses = EnumSet.noneOf(ExportOutputAvailability.Status.class);
		private final Set<ExportOutputAvailability.Status> approvedOutputStatuses = EnumSet.noneOf(ExportOutputAvailability.Status.class);
		/**
		 * One deliverable can be the latest, latest selected and latest approved at once, or be
		 * reached from several takes; this set makes sure its notes are counted once.
		 */
		private final Set<UUID> reviewNoteDeliverableIds = new HashSet<>();
		private final Set<String> noteSearchTexts = new LinkedHashSet<>();
		private final Set<String> reviewNoteSearchTexts = new LinkedHashSet<>();

		private ProjectionBuilder(@Nullable UUID projectId, String projectName) {
			this.projectId = projectId;
			this.projectName = projectName;
		}

		private void addScene(CinematicScene scene) {
			sceneCount++;
			addWorkflowNote(scene.notes);
		}

		private void addShot(
			CinematicProject project,
			CinematicScene scene,
			CinematicShot shot,
			@Nullable ExportDeliverableIndex exportIndex
		) {
			shotCount++;
			// A shot without a status counts as DRAFT, so it still lands in shotStatuses.
			ShotStatus shotStatus = shot.status == null ? ShotStatus.DRAFT : shot.status;
			shotStatuses.add(shotStatus);
			// The active shot status is set only when the project's active shot uses this replay.
			if (shot.shotId.equals(project.activeShotId)) {
				activeShotStatus = shotStatus;
			}
			addWorkflowNote(shot.notes);

			for (CinematicTake take : shot.takes) {
				addTake(project, scene, shot, take, exportIndex);
			}
		}

		private void addTake(
			CinematicProject project,
			CinematicScene scene,
			CinematicShot shot,
			CinematicTake take,
			@Nullable ExportDeliverableIndex exportIndex
		) {
			takeCount++;
			// A take without a status counts as WORKING.
			TakeStatus takeStatus = take.status == null ? TakeStatus.WORKING : take.status;
			takeStatuses.add(takeStatus);
			if (take.takeId.equals(project.activeTakeId)) {
				activeTakeStatus = takeStatus;
			}
			addWorkflowNote(take.notes);
			if (exportIndex == null) {
				return;
			}

			// The reference identifies this exact take. The three lookups below each add to the
			// combined review and output sets, while the selected and approved lookups also fill
			// their own output sets.
			ExportCinematicRef ref = new ExportCinematicRef(project.projectId, scene.sceneId, shot.shotId, take.takeId);
			Optional<ExportDeliverable> latest = exportIndex.findLatestByCinematicRef(ref);
			addExportStatus(reviewStatuses, latest);
			// Only the latest lookup competes for the projection-wide latest record.
			latest.ifPresent(record -> addLatestExportRecord(record, exportIndex.outputAvailability(record).status()));
			addOutputStatus(outputStatuses, latest, exportIndex);
			addExportReviewNotes(latest);

			Optional<ExportDeliverable> selected = exportIndex.findLatestSelectedByCinematicRef(ref);
			addExportStatus(reviewStatuses, selected);
			addOutputStatus(outputStatuses, selected, exportIndex);
			addOutputStatus(selectedOutputStatuses, selected, exportIndex);
			addExportReviewNotes(selected);

			Optional<ExportDeliverable> approved = exportIndex.findLatestApprovedByCinematicRef(ref);
			addExportStatus(reviewStatuses, approved);
			addOutputStatus(outputStatuses, approved, exportIndex);
			addOutputStatus(approvedOutputStatuses, approved, exportIndex);
			addExportReviewNotes(approved);
		}

		private void addLatestExportRecord(ExportDeliverable record, ExportOutputAvailability.Status outputStatus) {
			// Newest creation time wins, and the >= lets a later-visited take replace an earlier
			// one with the same timestamp; for example records at 100 and 100 keep the second one
			// visited.
			if (latestExportRecord == null || record.createdAtEpochMs() >= latestExportRecord.createdAtEpochMs()) {
				latestExportRecord = record;
				// The output status is stored together with the record so the two always describe
				// the same deliverable.
				latestOutputStatus = outputStatus;
			}
		}

		private boolean isEmpty() {
			// Scenes are added only after a matching shot, so in practice this is true exactly
			// when no shot matched.
			return sceneCount == 0 && shotCount == 0 && takeCount == 0;
		}

		private void addExportReviewNotes(Optional<ExportDeliverable> record) {
			record.ifPresent(deliverable -> {
				if (!reviewNoteDeliverableIds.add(deliverable.deliverableId())) {
					return;
				}
				// Blank notes are skipped and do not raise exportReviewNoteCount.
				for (String note : deliverable.review().notes()) {
					if (hasText(note)) {
						exportReviewNoteCount++;
						reviewNoteSearchTexts.add(normalize(note));
					}
				}
			});
		}

		private void addWorkflowNote(@Nullable String note) {
			if (hasText(note)) {
				noteCount++;
				noteSearchTexts.add(normalize(note));
			}
		}

		private ReplayReviewCatalogProjection build() {
			// The review status is read from the winning record only here, after every take has
			// been compared.
			ExportReview.Status latestReviewStatus = latestExportRecord == null ? null : latestExportRecord.review().status();
			return new ReplayReviewCatalogProjection(
				projectId,
				projectName,
				sceneCount,
				shotCount,
				takeCount,
				noteCount,
				exportReviewNoteCount,
				activeShotStatus,
				activeTakeStatus,
				latestReviewStatus,
				latestOutputStatus,
				shotStatuses,
				takeStatuses,
				reviewStatuses,
				outputStatuses,
				selectedOutputStatuses,
				approvedOutputStatuses,
				noteSearchTexts,
				reviewNoteSearchTexts
			);
		}
	}

	private static void addExportStatus(
		Set<ExportReview.Status> reviewStatuses,
		Optional<ExportDeliverable> record
	) {
		record.map(ExportDeliverable::review)
			.map(ExportReview::status)
			.ifPresent(reviewStatuses::add);
	}

	private static void addOutputStatus(
		Set<ExportOutputAvailability.Status> outputStatuses,
		Optional<ExportDeliverable> record,
		ExportDeliverableIndex exportIndex
	) {
		record.map(exportIndex::outputAvailability)
			.map(ExportOutputAvailability::status)
			.ifPresent(outputStatuses::add);
	}

	private static boolean hasText(@Nullable String text) {
		return text != null && !text.isBlank();
	}

	private static String normalizeEnum(String value) {
		return value.toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/**
	 * Null becomes "", so callers get a string they can test with isEmpty.
	 */
	private static String normalize(String value) {
		if (value == null) {
			return "";
		}
		return value.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
	}

	/**
	 * Any run of characters outside a-z and 0-9 becomes one dash, and edge dashes are removed; for
	 * example "  Hero Shot #2 " gives "hero-shot-2".
	 */
	private static String slug(String value) {
		return normalize(value).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
	}

	/**
	 * Turns a constant into a readable label; for example APPROVED gives "Approved", and
	 * underscores become spaces.
	 */
	private static String label(Enum<?> status) {
		String normalized = normalizeEnum(status.name()).replace('-', ' ');
		if (normalized.isEmpty()) {
			return "";
		}
		return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
	}
}
