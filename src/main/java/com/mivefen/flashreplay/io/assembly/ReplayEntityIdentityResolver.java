package com.mivefen.flashreplay.io.assembly;

import java.util.UUID;

/**
 * Decides whether two observations of an entity, from the same or different member archives, are
 * the same entity. Known UUIDs decide alone; without them the distance between the observed
 * positions does.
 */
public final class ReplayEntityIdentityResolver {
    /** An entity seen in one source at one position; uuid may be null. */
    public record Candidate(String sourceId, UUID uuid, double x, double y, double z) {
    }

    public enum Confidence {
        /** Both UUIDs known and equal. */
        EXACT,
        /** No UUID to compare; within the high-confidence distance. */
        HIGH,
        /** No UUID to compare; within the low-confidence distance only. */
        LOW,
        /** Different UUIDs, or too far apart. */
        NONE
    }

    private ReplayEntityIdentityResolver() {
    }

    /**
     * Equal UUIDs give EXACT and different ones NONE, whatever the distance. Otherwise a distance
     * up to highDistance gives HIGH, up to lowDistance LOW, beyond that NONE (bounds inclusive).
     */
    public static Confidence resolve(Candidate first, Candidate second, double highDistance, double lowDistance) {
        if (first.uuid() != null && second.uuid() != null) {
            return first.uuid().equals(second.uuid()) ? Confidence.EXACT : Confidence.NONE;
        }
        double dx = first.x() - second.x();
        double dy = first.y() - second.y();
        double dz = first.z() - second.z();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance <= highDistance) {
            return Confidence.HIGH;
        }
        return distance <= lowDistance ? Confidence.LOW : Confidence.NONE;
    }

    /** Only EXACT and HIGH merge two observations without asking. */
    public static boolean autoDedups(Confidence confidence) {
        return confidence == Confidence.EXACT || confidence == Confidence.HIGH;
    }
}
