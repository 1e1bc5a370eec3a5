package com.lanleno.player;

import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

public final class PlaybackOptions {
    private PlaybackOptions() {}

    /** Returns the next episode in the same series, or null if there is none in the list. */
    public static StreamItem nextEpisode(StreamItem current, List<StreamItem> items) {
        // Picks the smallest season and episode strictly after the current one in the same series,
        // skipping entries without a URL. From S1E3, S1E5 is chosen over S2E1. Returns null for
        // non-series items or an empty parent id.
        if (current == null || current.parentSeriesId.isEmpty() || !current.kind.equals("Series")) return null;
        return items.stream()
                .filter(i -> !i.url.isEmpty() && i.parentSeriesId.equals(current.parentSeriesId)
                        && i.kind.equals("Series")
                        && (i.season > current.season || i.season == current.season && i.episode > current.episode))
                .min(Comparator.comparingInt((StreamItem i) -> i.season).thenComparingInt(i -> i.episode))
                .orElse(null);
    }

    /** Finds the channel to reopen: the exact previous channel, otherwise the most recently watched one. */
    public static StreamItem lastLive(List<StreamItem> items, String channelKey,
                                      ToLongFunction<StreamItem> lastWatched) {
        // An exact key match wins even if another channel was watched later. Otherwise the largest
        // time above zero wins, with the earliest in the list kept on ties, or null if none.
        StreamItem recent = null;
        long newest = 0L;
        for (StreamItem item : items) {
            // Only live channels that have a URL and an empty categoryId are considered.
            if (!item.kind.equals("Live") || item.url.isEmpty() || !item.categoryId.isEmpty()) continue;
            if (item.key().equals(channelKey)) return item;
            long watched = lastWatched.applyAsLong(item);
            if (watched > newest) { recent = item; newest = watched; }
        }
        return recent;
    }

    /** Maps the screen-fill mode names to AspectRatioFrameLayout resize modes. */
    public static int resize(String mode) {
        // Null and unrecognised names map to RESIZE_MODE_FIT.
        return "zoom".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : "fill".equals(mode) ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT;
    }
}
