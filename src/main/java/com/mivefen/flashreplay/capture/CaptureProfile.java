package com.mivefen.flashreplay.capture;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * An explicit capture profile: a named set of scopes. Every profile, including
 * {@link #minimal}, always includes the {@link #MANDATORY world/player baseline}.
 */
public record CaptureProfile(String id, Set<CaptureScope> scopes) {

    /** Scopes every profile captures regardless of its configured scopes. */
    public static final Set<CaptureScope> MANDATORY =
            Set.of(CaptureScope.WORLD, CaptureScope.PLAYER);

    public CaptureProfile {
        Objects.requireNonNull(id, "id");
        // Starting from MANDATORY keeps WORLD and PLAYER in the set whatever the caller passes.
        // MANDATORY is never empty, so EnumSet.copyOf cannot fail here.
        EnumSet<CaptureScope> effective = EnumSet.copyOf(MANDATORY);
        if (scopes != null) {
            effective.addAll(scopes);
        }
        // The exposed set is a fresh copy in an unmodifiable wrapper, so later changes to the
        // caller's set do not reach it. Null scopes behave like an empty set.
        scopes = Collections.unmodifiableSet(effective);
    }

    /** Profile with every capture scope enabled. */
    public static CaptureProfile full(String id) {
        return new CaptureProfile(id, EnumSet.allOf(CaptureScope.class));
    }

    /** Smallest profile: only the {@link #MANDATORY} world/player baseline. */
    public static CaptureProfile minimal(String id) {
        // This yields exactly {WORLD, PLAYER}.
        return new CaptureProfile(id, Set.of());
    }

    public boolean captures(CaptureScope scope) {
        return this.scopes.contains(scope);
    }
}
