/*
 * Checks the catalogue rules without the UI: per-playlist pins, hiding and saved order in
 * CataloguePreferences, CatalogueOrder.move, CatalogueContent.matches, RelatedTitles.select and
 * CategoryCache. Robolectric supplies real SharedPreferences, which every test shares through the
 * "player" file, so stored keys such as "catalogue_p1_order_live" can be read back directly to
 * check their stored form. The item helper builds titles from a name, group and kind.
 */
package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue's stored pins, hiding and order, its search filter, similar titles and load cache. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    /**
     * The app's own "player" preferences file, shared by every test in the class.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("player", 0);

    private static StreamItem item(String name, String group, String kind) {
        // The address is built from the name with spaces turned into underscores, so distinct
        // names give distinct addresses.
        return new StreamItem(name, "https://cdn.test/" + name.replace(' ', '_'), group, kind, "");
    }

    @Test public void pinsAndHidingAreStoredPerPlaylistToggleAndReachAnItemThroughItsCategoryOrGroup() {
        CataloguePreferences p1 = new CataloguePreferences(prefs, "p1");
        // hide and pin toggle: the label gains "↑ " while pinned and "[Hidden] " while hidden, and
        // a second hide clears the flag.
        p1.hide("c_Live:5");
        p1.pin("c_Live:5");
        assertEquals("↑ [Hidden] News", p1.label("News", "c_Live:5"));
        // Flags are kept per playlist id, so "p2" sees none of p1's.
        assertFalse(new CataloguePreferences(prefs, "p2").hidden("c_Live:5"));
        p1.hide("c_Live:5");
        assertEquals("↑ News", p1.label("News", "c_Live:5"));

        StreamItem film = item("Night Train", "Drama", "Movies");
        film.parentCategoryId = "Movies:5";
        StreamItem category = item("Drama", "Drama", "Movies");
        category.categoryId = "5";
        // A category's id is "c_", its kind, a colon and its categoryId, here "c_Movies:5".
        assertEquals("c_Movies:5", CataloguePreferences.id(category));
        // The film's parentCategoryId "Movies:5" ties it to that category, so hiding "c_Movies:5"
        // hides the film too.
        assertFalse(p1.hidden(film));
        p1.setHidden(List.of("c_Movies:5"), true);
        assertTrue(p1.hidden(film));
        p1.setHidden(List.of("c_Movies:5"), false);
        // Hiding the film's group hides it as well; after that is toggled off, hiding the film's
        // own id still leaves it hidden.
        p1.hide(p1.groupId("Movies", "Drama"));
        assertTrue(p1.hidden(film));
        p1.hide(p1.groupId("Movies", "Drama"));
        p1.hide(CataloguePreferences.id(film));
        assertTrue(p1.hidden(film));
    }

    @Test public void savedOrderLeadsNewEntriesFollowUnknownOnesDropAndPinsComeFirst() {
        // The offset is clamped to the list: b moved by -5 ends at index 0, and moving an unknown
        // entry changes nothing.
        assertEquals(List.of("b", "a", "c"), CatalogueOrder.move(List.of("a", "b", "c"), "b", -5));
        assertEquals(List.of("a", "b"), CatalogueOrder.move(List.of("a", "b"), "x", 1));
        CataloguePreferences p = new CataloguePreferences(prefs, "p1");
        assertFalse(p.hasOrder("live"));
        // Moving c up one place stores the order joined by newlines, "a\nc\nb".
        p.move("live", List.of("a", "b", "c"), "c", -1);
        assertEquals("a\nc\nb", prefs.getString("catalogue_p1_order_live", ""));
        // sorted follows the saved order, drops saved entries that are absent (b) and appends new
        // ones (d) after them.
        assertEquals(List.of("a", "c", "d"), p.sorted("live", List.of("d", "c", "a")));
        p.pin("d");
        // A pinned entry goes first whatever the saved order says.
        assertEquals(List.of("d", "a", "c"), p.sorted("live", List.of("a", "c", "d")));
        // The given entries lead and the earlier order follows, giving c, d, a, b; saving this
        // order also leaves d unpinned.
        p.saveOrder("live", List.of("c", "d"));
        assertEquals("c\nd\na\nb", prefs.getString("catalogue_p1_order_live", ""));
        assertFalse(p.pinned("d"));
        StreamItem a = item("A", "", "Live");
        StreamItem c = item("C", "", "Live");
        a.categoryId = "a";
        c.categoryId = "c";
        List<StreamItem> items = new ArrayList<>(List.of(a, c));
        // sortItems matches items through their category ids, so saving "c_Live:c" first moves c
        // ahead of a.
        p.saveOrder("other", List.of("c_Live:c"));
        p.sortItems(items, "other");
        assertEquals(List.of(c, a), items);
    }

    @Test public void searchAndFilterRulesPickWhatAScreenShows() {
        StreamItem live = item("World News", "Info", "Live");
        StreamItem film = item("Night Train", "Drama", "Movies");
        film.parentCategoryId = "Movies:5";
        StreamItem episode = item("Arrival", "Crime", "Series");
        episode.parentSeriesId = "30";
        StreamItem category = item("News", "News", "Live");
        category.categoryId = "1";
        // A category entry does not match the All tab even when the last argument is true.
        assertFalse(CatalogueContent.matches(category, "All", "All categories", "", "", true));
        // A film matches Movies only when its parent category equals the chosen one, "Movies:5"
        // and not "Movies:6".
        assertFalse(CatalogueContent.matches(live, "Movies", "All categories", "", "", false));
        assertTrue(CatalogueContent.matches(film, "Movies", "All categories", "Movies:5", "", false));
        assertFalse(CatalogueContent.matches(film, "Movies", "All categories", "Movies:6", "", false));
        // On the All tab the film appears only when a search ("night", any case) matches it, while
        // Recent lets it through unsearched.
        assertFalse(CatalogueContent.matches(film, "All", "All categories", "", "", false));
        assertTrue(CatalogueContent.matches(film, "All", "All categories", "", "night", false));
        assertTrue(CatalogueContent.matches(film, "Recent", "All categories", "", "", false));
        // An episode, marked by parentSeriesId, is kept off the Series tab but shows under
        // Favourites.
        assertFalse(CatalogueContent.matches(episode, "Series", "All categories", "", "", false));
        assertTrue(CatalogueContent.matches(episode, "Favourites", "All categories", "", "", false));
        // A chosen group must equal the item's group, and the search text also matches the group,
        // so "INFO" finds an item in Info.
        assertFalse(CatalogueContent.matches(live, "All", "Sport", "", "", false));
        assertTrue(CatalogueContent.matches(live, "Live", "Info", "", "INFO", false));
        assertFalse(CatalogueContent.matches(live, "Live", "Info", "", "sport", false));
    }

    @Test public void similarTitlesAreTopLevelTitlesOfTheSameKindRankedBySharedGroupAndGenres() {
        StreamItem current = item("Current", "Drama", "Movies");
        current.genre = "Drama, Comedy";
        StreamItem both = item("Both", "Other", "Movies");
        both.genre = "comedy/drama";
        StreamItem near = item("Near", "Drama", "Movies");
        near.genre = "Drama";
        StreamItem group = item("Group", "Drama", "Movies");
        StreamItem copy = item("Group", "Drama", "Movies");
        copy.genre = "Drama";
        StreamItem episode = item("Episode", "Drama", "Movies");
        episode.parentSeriesId = "30";
        StreamItem category = item("Category", "Drama", "Movies");
        category.categoryId = "5";
        // The pool mixes candidates with titles that are not listed: a same-named Current, a
        // Series title, an episode, a category and a second "Group".
        List<StreamItem> pool = List.of(item("Current", "Drama", "Movies"), group, item("Other", "Kids", "Movies"),
                item("Show", "Drama", "Series"), episode, category, copy, near, both);
        // Both shares two genres once "comedy/drama" is split and case ignored, Near shares the
        // group and one genre, Group only the group; a limit of 1 keeps the top one and -1 gives
        // none.
        assertEquals(List.of(both, near, group), RelatedTitles.select(current, pool, 8));
        assertEquals(List.of(both), RelatedTitles.select(current, pool, 1));
        assertEquals(List.of(), RelatedTitles.select(current, pool, -1));
        StreamItem blank = item("Blank", "", "Movies");
        // With no group and no genres nothing is shared, so nothing counts as similar.
        assertEquals(List.of(), RelatedTitles.select(blank, List.of(item("Other", "", "Movies")), 8));
    }

    @Test public void loadedCategoriesStayFreshForFifteenMinutesAndTheLeastRecentlyUsedIsEvicted() {
        CategoryCache cache = new CategoryCache();
        // An entry is fresh for 900000 ms (15 minutes) after its mark: 900999 is fresh, 901000 is
        // not, and a time before the mark is not either.
        cache.mark("live", "1", 1_000);
        assertTrue(cache.fresh("live", "1", 900_999));
        assertFalse(cache.fresh("live", "1", 901_000));
        assertFalse(cache.fresh("live", "1", 999));
        // The kind is part of the key, so "vod" does not see live's "1".
        assertFalse(cache.fresh("vod", "1", 1_000));
        // This fills the cache to 64 entries; reading "1" afterwards makes "2" the least recently
        // used, which the 65th mark evicts.
        for (int i = 2; i <= 64; i++) cache.mark("live", String.valueOf(i), 1_000);
        assertTrue(cache.fresh("live", "1", 1_000));
        cache.mark("live", "65", 1_000);
        assertTrue(cache.fresh("live", "1", 1_000));
        assertFalse(cache.fresh("live", "2", 1_000));
    }
}
