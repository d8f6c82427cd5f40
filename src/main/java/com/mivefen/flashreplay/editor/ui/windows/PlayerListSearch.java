package com.mivefen.flashreplay.editor.ui.windows;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Ranking logic for the player list: decides which online players match the
 * search string and in what order.
 *
 * <p>Priority order (highest first):
 * <ol>
 *   <li>Name starts with the query</li>
 *   <li>Name contains the query</li>
 * </ol>
 * Within each group, nearest to the camera first.
 */
final class PlayerListSearch {
    private PlayerListSearch() {}

    /** At most this many items appear in the list. */
    static final int MAX_RESULTS = 16;

    /** What a list pass found. */
    record Result(boolean hasNpcs) {}

    /** One search-eligible item awaiting ranking. {@code distanceSq} is the
     * squared distance from the camera, {@code Double.MAX_VALUE} when unknown
     * (players not currently loaded, or no camera). */
    record Candidate<T>(String name, double distanceSq, T value) {}

    /**
     * A convenience wrapper for the simple case: all non-self players allowed,
     * NPCs filtered unless {@code includeNpcs} is true.
     */
    static Result updatePlayerList(String searchString, boolean includeNpcs, List<PlayerInfo> searchedPlayers) {
        return updatePlayerList(searchString, includeNpcs, profile -> true, searchedPlayers);
    }

    /**
     * Rebuilds {@code searchedPlayers} with the player profiles that match the
     * search string, up to {@link #MAX_RESULTS}. The local player is skipped.
     * The {@code subjectFilter} is applied <em>after</em> the NPC check, so
     * filtered-out NPC entries still set the {@code hasNpcs} signal.
     */
    static Result updatePlayerList(
        String searchString,
        boolean includeNpcs,
        Predicate<GameProfile> subjectFilter,
        List<PlayerInfo> searchedPlayers
    ) {
        // Clearing first means a missing connection leaves an empty list rather than stale
        // entries.
        searchedPlayers.clear();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return new Result(false);
        ClientLevel level = Minecraft.getInstance().level;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        boolean hasNpcs = false;
        List<Candidate<PlayerInfo>> candidates = new ArrayList<>();
        for (PlayerInfo playerInfo : connection.getOnlinePlayers()) {
            var playerProfile = playerInfo.getProfile();
            // The self check runs before the NPC check, so the local player never sets hasNpcs.
            if (playerProfile.id().equals(Minecraft.getInstance().player.getUUID())) {
                continue;
            }
            // Any UUID version other than 4 counts as an NPC.
            if (playerProfile.id().version() != 4) {
                hasNpcs = true;
                // Skip NPCs unless they are included; hasNpcs is set either way.
                if (!includeNpcs) continue;
            }
            if (!subjectFilter.test(playerProfile)) continue;
            // Distance stays MAX_VALUE unless both a level and a camera exist and the player is
            // loaded in the level.
            double distanceSq = Double.MAX_VALUE;
            if (level != null && camera != null) {
                Player player = level.getPlayerByUUID(playerProfile.id());
                if (player != null) {
                    distanceSq = player.distanceToSqr(camera);
                }
            }
            candidates.add(new Candidate<>(playerProfile.name(), distanceSq, playerInfo));
        }
        searchedPlayers.addAll(rankBySearch(candidates, searchString, MAX_RESULTS));
        return new Result(hasNpcs);
    }

    /**
     * Generic priority-bucket ranker: candidates whose name starts with the query
     * come first, then candidates whose name merely contains it (only when the
     * first list has fewer than {@code cap} entries). Each list is sorted by
     * camera distance, and the result is cut at {@code cap}. A blank search keeps
     * everything. Comparison is locale-stable lowercase.
     */
    static <T> List<T> rankBySearch(List<Candidate<T>> candidates, String searchString, int cap) {
        String searchLower = searchString.toLowerCase(Locale.ROOT);
        // The blank test uses the raw string, so a whitespace-only search keeps every candidate.
        boolean blankSearch = searchString.isBlank();
        List<Candidate<T>> highPriority = new ArrayList<>();
        List<Candidate<T>> lowPriority = new ArrayList<>();
        for (Candidate<T> candidate : candidates) {
            if (blankSearch) {
                highPriority.add(candidate);
                continue;
            }
            String nameLower = candidate.name().toLowerCase(Locale.ROOT);
            // startsWith is tested first, so a name that both starts with and contains the query
            // lands only in the high bucket.
            if (nameLower.startsWith(searchLower)) {
                highPriority.add(candidate);
            } else if (nameLower.contains(searchLower)) {
                lowPriority.add(candidate);
            }
        }
        // Each bucket sorts nearest-first; unknown distances (MAX_VALUE) rank last.
        highPriority.sort(Comparator.comparingDouble(Candidate::distanceSq));
        lowPriority.sort(Comparator.comparingDouble(Candidate::distanceSq));
        // Contains-matches are only appended while the cap is not yet reached.
        if (highPriority.size() < cap) {
            highPriority.addAll(lowPriority);
        }
        // For example, with cap 16, 10 prefix matches and 9 contains-matches, all 10 prefix
        // matches come first, then the 6 nearest contains-matches.
        List<T> ranked = new ArrayList<>(Math.min(cap, highPriority.size()));
        for (int i = 0; i < highPriority.size() && i < cap; i++) {
            ranked.add(highPriority.get(i).value());
        }
        return ranked;
    }
}
