/*
 * Holds the latest ghost markers for each named channel in static state: publish replaces a
 * channel's list and timestamp, and consume merges every channel still within the time limit while
 * dropping stale ones. Consuming does not clear fresh channels, so the same ghosts come back on
 * each call until their publish is older than the limit.
 */
package com.mivefen.flashreplay.actor.placement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Vector3d;

/** Channelled handoff of placement ghosts; each channel expires after {@link #TTL_NANOS}. */
public final class PlacementGhostPublisher {
    static final long TTL_NANOS = 250_000_000L;

    /** Default channel used by the channel-less {@code publish}. */
    public static final String DEFAULT_CHANNEL = "default";
    /** Stage-prop placement previews publish here so they don't overwrite the default channel. */
    public static final String CHANNEL_STAGE_PROPS = "stage_props";

    /**
     * Sorted by channel name, so merged ghosts come in name order, for example default before
     * stage_props.
     */
    private static final Map<String, Channel> CHANNELS = new TreeMap<>();

    private PlacementGhostPublisher() {}

    private static final class Channel {
        List<Ghost> ghosts;
        long publishedAtNanos;

        Channel(List<Ghost> ghosts, long publishedAtNanos) {
            this.ghosts = ghosts;
            this.publishedAtNanos = publishedAtNanos;
        }
    }

    public record Ghost(Vector3d position, float yaw, boolean blocked) {
        public Ghost {
            position = new Vector3d(position);
        }
    }

    public static List<Ghost> fromRows(List<ActorPlacementPreviewPlanner.Row> rows, float yaw) {
        List<Ghost> ghosts = new ArrayList<>(rows.size());
        for (ActorPlacementPreviewPlanner.Row row : rows) {
            // Any status other than READY marks the ghost blocked, and every ghost gets the single
            // yaw passed in.
            ghosts.add(new Ghost(row.position(), yaw, row.status() != ActorPlacementPreviewPlanner.Status.READY));
        }
        return List.copyOf(ghosts);
    }

    public static void publish(List<Ghost> ghosts, long nowNanos) {
        publish(DEFAULT_CHANNEL, ghosts, nowNanos);
    }

    public static void publish(String channel, List<Ghost> ghosts, long nowNanos) {
        // Publishing to a channel again replaces its previous ghosts outright.
        CHANNELS.put(channel, new Channel(List.copyOf(ghosts), nowNanos));
    }

    public static List<Ghost> consume(long nowNanos) {
        List<Ghost> merged = null;
        Iterator<Channel> it = CHANNELS.values().iterator();
        while (it.hasNext()) {
            Channel channel = it.next();
            // Strictly greater: a channel published exactly 250 ms earlier is still returned.
            if (nowNanos - channel.publishedAtNanos > TTL_NANOS) {
                it.remove();
                continue;
            }
            if (merged == null) {
                merged = channel.ghosts;
            } else {
                // The first channel's list is an immutable copy, so it is copied into an ArrayList
                // before appending.
                if (!(merged instanceof ArrayList)) merged = new ArrayList<>(merged);
                merged.addAll(channel.ghosts);
            }
        }
        return merged == null ? List.of() : merged;
    }

    static void resetForTesting() {
        CHANNELS.clear();
    }
}
