/*
 * Keeps per-scope catalogue flags (hidden, pinned) and per-section id orderings in
 * SharedPreferences, with every key prefixed "catalogue_<scope>_". Items are identified by
 * category id when they have one and by item key otherwise. Group ids come from kind and group
 * value and are cached in memory per instance. sorted combines the saved order with the current
 * pin flags through CatalogueOrder. move and saveOrder write the order as newline-joined ids, and
 * sortItems applies the result to a StreamItem list in place.
 */
package com.lanleno.player;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CataloguePreferences {
    private final SharedPreferences prefs;
    private final String prefix;
    private final Map<String, String> groups = new HashMap<>();

    CataloguePreferences(SharedPreferences prefs, String scope) {
        this.prefs = prefs;
        prefix = "catalogue_" + scope + "_";
    }

    static String id(StreamItem item) {
        // For example, kind "Live" with categoryId "5" gives "c_Live:5". An item with an empty
        // categoryId gets "t_" plus its own key.
        return item.categoryId.isEmpty() ? "t_" + item.key() : "c_" + item.kind + ":" + item.categoryId;
    }

    static String group(String kind, String value) {
        // Builds a throwaway StreamItem whose second field is "kind|value" and prefixes its key
        // with "g_".
        return "g_" + new StreamItem("", kind + "|" + value, "", "", "").key();
    }

    String groupId(String kind, String value) {
        // The cache is keyed by "kind|value" and is never cleared, so each pair is computed once
        // per instance.
        return groups.computeIfAbsent(kind + "|" + value, key -> group(kind, value));
    }

    boolean hidden(String id) {
        return prefs.getBoolean(prefix + "hide_" + id, false);
    }

    boolean pinned(String id) {
        return prefs.getBoolean(prefix + "pin_" + id, false);
    }

    void hide(String id) {
        // Writes the negation of the stored flag, so this toggles: two calls restore the original
        // state. pin below behaves the same way.
        prefs.edit().putBoolean(prefix + "hide_" + id, !hidden(id)).apply();
    }

    void pin(String id) {
        prefs.edit().putBoolean(prefix + "pin_" + id, !pinned(id)).apply();
    }

    void setHidden(List<String> ids, boolean hidden) {
        SharedPreferences.Editor edit = prefs.edit();
        // All ids are written with the same explicit value in one editor and applied once.
        for (String id : ids) edit.putBoolean(prefix + "hide_" + id, hidden);
        edit.apply();
    }

    boolean hidden(StreamItem item) {
        // An item counts as hidden if its own id, its parent category ("c_" plus parentCategoryId,
        // without the kind) or its group id is hidden.
        return hidden(id(item))
                || (!item.parentCategoryId.isEmpty() && hidden("c_" + item.parentCategoryId))
                || hidden(groupId(item.kind, item.group));
    }

    String label(String text, String id) {
        // For example, a pinned and hidden "News" becomes "↑ [Hidden] News".
        return (pinned(id) ? "↑ " : "") + (hidden(id) ? "[Hidden] " : "") + text;
    }

    List<String> sorted(String section, List<String> ids) {
        String saved = prefs.getString(prefix + "order_" + section, "");
        Set<String> pinned = new HashSet<>();
        for (String id : ids) if (pinned(id)) pinned.add(id);
        // With no saved order, split yields a single empty string rather than an empty list.
        return CatalogueOrder.merge(ids, Arrays.asList(saved.split("\n")), pinned);
    }

    void move(String section, List<String> ids, String id, int direction) {
        // Replaces the whole saved order for the section with CatalogueOrder.move's result over
        // the given ids.
        prefs.edit().putString(prefix + "order_" + section, String.join("\n", CatalogueOrder.move(ids, id, direction))).apply();
    }

    boolean hasOrder(String section) {
        return !prefs.getString(prefix + "order_" + section, "").isEmpty();
    }

    void saveOrder(String section, List<String> ids) {
        SharedPreferences.Editor edit = prefs.edit();
        List<String> merged = new ArrayList<>(ids);
        Set<String> known = new HashSet<>(ids);
        // The given ids go first. Previously saved ids not in the list follow in their old order,
        // so ordering for absent ids survives. Empty fragments and duplicates are skipped.
        for (String id : prefs.getString(prefix + "order_" + section, "").split("\n")) {
            if (!id.isEmpty() && known.add(id)) merged.add(id);
        }
        // Pin flags for every id in the list are removed in the same batch, so after saving none
        // of them counts as pinned in sorted.
        for (String id : ids) edit.remove(prefix + "pin_" + id);
        edit.putString(prefix + "order_" + section, String.join("\n", merged)).apply();
    }

    void sortItems(List<StreamItem> items, String section) {
        List<String> ids = new ArrayList<>();
        Map<String, StreamItem> byId = new HashMap<>();
        for (StreamItem item : items) {
            String id = id(item);
            ids.add(id);
            // If two items share an id, the map keeps the last one, and both list positions
            // resolve to it.
            byId.put(id, item);
        }
        ids = sorted(section, ids);
        // The caller's list is cleared and refilled, so the caller sees the new order through its
        // own reference.
        items.clear();
        for (String id : ids) items.add(byId.get(id));
    }
}
