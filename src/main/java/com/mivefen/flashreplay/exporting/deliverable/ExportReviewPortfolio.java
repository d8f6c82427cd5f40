/*
 * Holds up to three export deliverables for one review context (the latest, the selected and the
 * approved), each paired with the output availability resolved for it, and answers review
 * questions from that snapshot. Instances come from the constructor, from from(), which turns
 * optional records into nullable fields and resolves availability only for present ones, or from
 * fromIndex(), which looks each record up by cinematic ref and uses the index as the resolver. All
 * fields are final, so queries such as approvalBlocker() read only what was captured at
 * construction.
 */
package com.mivefen.flashreplay.exporting.deliverable;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable latest/selected/approved view of export deliverables.
 *
 * <p>Each output availability must be present exactly when its deliverable is
 * present, so an approval blocker can be assessed from the stored availability.
 */
public final class ExportReviewPortfolio {
    /**
     * Each deliverable field is paired with the availability field below it, and the constructor
     * requires both of a pair to be null or both to be non-null.
     */
    private final @Nullable ExportDeliverable latest;
    private final @Nullable ExportOutputAvailability latestOutputAvailability;
    private final @Nullable ExportDeliverable selected;
    private final @Nullable ExportOutputAvailability selectedOutputAvailability;
    private final @Nullable ExportDeliverable approved;
    private final @Nullable ExportOutputAvailability approvedOutputAvailability;

    public ExportReviewPortfolio(
            @Nullable ExportDeliverable latest,
            @Nullable ExportOutputAvailability latestOutputAvailability,
            @Nullable ExportDeliverable selected,
            @Nullable ExportOutputAvailability selectedOutputAvailability,
            @Nullable ExportDeliverable approved,
            @Nullable ExportOutputAvailability approvedOutputAvailability) {
        // A present deliverable with a null availability, or the reverse, is rejected here. This
        // pairing lets approvalBlocker() call requireLatestAvailability() without it throwing once
        // hasLatest() is true.
        if ((latest != null) != (latestOutputAvailability != null)) {
            throw new IllegalArgumentException(
                    "latest output availability must match latest deliverable presence");
        }
        if ((selected != null) != (selectedOutputAvailability != null)) {
            throw new IllegalArgumentException(
                    "selected output availability must match selected deliverable presence");
        }
        if ((approved != null) != (approvedOutputAvailability != null)) {
            throw new IllegalArgumentException(
                    "approved output availability must match approved deliverable presence");
        }
        this.latest = latest;
        this.latestOutputAvailability = latestOutputAvailability;
        this.selected = selected;
        this.selectedOutputAvailability = selectedOutputAvailability;
        this.approved = approved;
        this.approvedOutputAvailability = approvedOutputAvailability;
    }

    /**
     * Each Optional is unwrapped to a nullable record, and availability is resolved only for
     * present records, so the resolver is never called with null and the constructor's pairing
     * check always passes. A resolver that returns null for a present record fails with a
     * NullPointerException carrying the field label.
     */
    public static ExportReviewPortfolio from(
            Optional<ExportDeliverable> latest,
            Optional<ExportDeliverable> selected,
            Optional<ExportDeliverable> approved,
            Function<ExportDeliverable, ExportOutputAvailability> outputAvailabilityResolver) {
        Objects.requireNonNull(latest, "latest");
        Objects.requireNonNull(selected, "selected");
        Objects.requireNonNull(approved, "approved");
        Objects.requireNonNull(outputAvailabilityResolver, "outputAvailabilityResolver");

        ExportDeliverable latestRecord = latest.orElse(null);
        ExportDeliverable selectedRecord = selected.orElse(null);
        ExportDeliverable approvedRecord = approved.orElse(null);
        return new ExportReviewPortfolio(
                latestRecord,
                resolveAvailability(
                        latestRecord, "latestOutputAvailability", outputAvailabilityResolver),
                selectedRecord,
                resolveAvailability(
                        selectedRecord, "selectedOutputAvailability", outputAvailabilityResolver),
                approvedRecord,
                resolveAvailability(
                        approvedRecord, "approvedOutputAvailability", outputAvailabilityResolver));
    }

    /**
     * Three separate index lookups are used, so the selected and approved records can be different
     * deliverables from the latest. index::outputAvailability is called once for each record that
     * is present.
     */
    public static ExportReviewPortfolio fromIndex(
            ExportDeliverableIndex index,
            ExportCinematicRef ref) {
        Objects.requireNonNull(index, "index");
        Objects.requireNonNull(ref, "ref");
        return from(
                index.findLatestByCinematicRef(ref),
                index.findLatestSelectedByCinematicRef(ref),
                index.findLatestApprovedByCinematicRef(ref),
                index::outputAvailability);
    }

    /**
     * These Optional views suit callers that handle absence, while the require* methods below
     * throw a NullPointerException naming the field instead.
     */
    public Optional<ExportDeliverable> latestRecord() { return Optional.ofNullable(latest); }
    public Optional<ExportDeliverable> selectedRecord() { return Optional.ofNullable(selected); }
    public Optional<ExportDeliverable> approvedRecord() { return Optional.ofNullable(approved); }
    public Optional<ExportOutputAvailability> latestAvailability() {
        return Optional.ofNullable(latestOutputAvailability);
    }
    public Optional<ExportOutputAvailability> selectedAvailability() {
        return Optional.ofNullable(selectedOutputAvailability);
    }
    public Optional<ExportOutputAvailability> approvedAvailability() {
        return Optional.ofNullable(approvedOutputAvailability);
    }

    public boolean hasLatest() { return latest != null; }
    public boolean hasSelected() { return selected != null; }
    public boolean hasApproved() { return approved != null; }
    public ExportDeliverable requireLatest() { return Objects.requireNonNull(latest, "latest"); }
    public ExportDeliverable requireSelected() {
        return Objects.requireNonNull(selected, "selected");
    }
    public ExportDeliverable requireApproved() {
        return Objects.requireNonNull(approved, "approved");
    }
    public ExportOutputAvailability requireLatestAvailability() {
        return Objects.requireNonNull(latestOutputAvailability, "latestOutputAvailability");
    }
    public ExportOutputAvailability requireSelectedAvailability() {
        return Objects.requireNonNull(selectedOutputAvailability, "selectedOutputAvailability");
    }
    public ExportOutputAvailability requireApprovedAvailability() {
        return Objects.requireNonNull(approvedOutputAvailability, "approvedOutputAvailability");
    }

    /**
     * Deliverables are compared by deliverableId, not by object identity, so two record instances
     * with the same id count as the same deliverable. The result is false when either side is
     * absent.
     */
    public boolean selectedIsLatest() {
        return latest != null
                && selected != null
                && latest.deliverableId().equals(selected.deliverableId());
    }

    /**
     * Uses the same id comparison as selectedIsLatest() and is false when no latest or no approved
     * record exists.
     */
    public boolean approvedIsLatest() {
        return latest != null
                && approved != null
                && latest.deliverableId().equals(approved.deliverableId());
    }

    /**
     * True only when the policy reports NONE. With no latest deliverable it is false, because
     * approvalBlocker() returns NO_LATEST.
     */
    public boolean canApproveLatest() {
        return approvalBlocker()
                == ExportReviewApprovalPolicy.ApprovalBlocker.NONE;
    }

    /**
     * NO_LATEST is decided here before the policy is called, so assess only receives a present
     * deliverable and its non-null stored availability. That availability is the one captured at
     * construction and is not re-resolved here.
     */
    public ExportReviewApprovalPolicy.ApprovalBlocker approvalBlocker() {
        if (!hasLatest()) {
            return ExportReviewApprovalPolicy.ApprovalBlocker.NO_LATEST;
        }
        return ExportReviewApprovalPolicy.assess(
                requireLatest(), requireLatestAvailability());
    }

    /**
     * Returns null for an absent deliverable; otherwise it applies the resolver and requires a
     * non-null result, with label naming the field in the NullPointerException message.
     */
    private static @Nullable ExportOutputAvailability resolveAvailability(
            @Nullable ExportDeliverable deliverable,
            String label,
            Function<ExportDeliverable, ExportOutputAvailability> outputAvailabilityResolver) {
        return deliverable == null
                ? null
                : Objects.requireNonNull(
                        outputAvailabilityResolver.apply(deliverable), label);
    }
}
