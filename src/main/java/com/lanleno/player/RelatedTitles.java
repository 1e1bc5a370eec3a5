/*
 * Picks related titles for the current item from a pool. select drops the item itself, other
 * kinds, entries with a category or parent series id, and repeated keys. It keeps candidates that
 * score() rates above zero and returns the best of them, up to the limit.
 */
package com.lanleno.player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Local recommendations ranked by shared group and genres. */
public final class RelatedTitles {
    private RelatedTitles() {}

    public static List<StreamItem> select(StreamItem current, List<StreamItem> pool, int limit) {
        List<StreamItem> scored = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (StreamItem candidate : pool) {
            if (candidate.key().equals(current.key()) || !candidate.kind.equals(current.kind) ||
                !candidate.categoryId.isEmpty() || !candidate.parentSeriesId.isEmpty() ||
                !seen.add(candidate.key())) continue;
            if (score(current, candidate) > 0) scored.add(candidate);
        }
        scored.sort((left, right) ->
                Integer.compare(score(current, right), score(current, left)));
        // ArrayList.sort is stable, so equal scores keep pool order; a negative limit yields an
        // empty list.
        return new ArrayList<>(scored.subList(0, Math.min(scored.size(), Math.max(0, limit))));
    }

    private static int score(StreamItem current, StreamItem candidate) {
        int result = !current.group.isEmpty() && current.group.equals(candidate.group) ? 3 : 0;
        Set<String> genres = new HashSet<>();
        // Example: current "Drama, Crime" in group "A" against candidate "crime/drama" in group
        // "A" scores 3 + 5 + 5 = 13, and a genre repeated in the candidate adds 5 each time.
        for (String genre : current.genre.toLowerCase(Locale.ROOT).split("[,/|;]"))
            if (!genre.trim().isEmpty()) genres.add(genre.trim());
        for (String genre : candidate.genre.toLowerCase(Locale.ROOT).split("[,/|;]"))
            if (genres.contains(genre.trim())) result += 5;
        return result;
    }
}
