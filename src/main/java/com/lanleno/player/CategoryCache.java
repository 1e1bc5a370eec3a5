package com.lanleno.player;

import java.util.LinkedHashMap;

/**
 * Remembers when each section/category was last loaded, keeping at most 64 entries
 * and evicting the least recently used one.
 */
final class CategoryCache {
    private static final long FRESH_MS = 15 * 60 * 1000L;
    /**
     * Access order is on, so get() moves an entry to the end. The iterator's first key is then the
     * least recently used one.
     */
    private final LinkedHashMap<String, Long> loaded = new LinkedHashMap<>(64, 0.75f, true);

    synchronized boolean fresh(String section, String categoryId, long now) {
        Long at = loaded.get(section + "|" + categoryId);
        // A timestamp later than now counts as stale. Otherwise an entry stays fresh for under 15
        // minutes: marked at 0, it is fresh until 899999 ms.
        return at != null && now >= at && now - at < FRESH_MS;
    }

    /**
     * Evicts least recently used keys until at most 64 remain.
     */
    synchronized void mark(String section, String categoryId, long now) {
        loaded.put(section + "|" + categoryId, now);
        while (loaded.size() > 64) loaded.remove(loaded.keySet().iterator().next());
    }

    synchronized void clear() { loaded.clear(); }
}
