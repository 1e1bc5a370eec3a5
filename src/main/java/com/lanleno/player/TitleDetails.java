/*
 * Builds a full-screen details dialog for one title and wires its buttons and cards back to the
 * host through the Actions callbacks. show() assembles the view tree top to bottom: an optional
 * dimmed backdrop, the artwork and facts block, an action row, then season shelves for a series
 * and a related-titles shelf. The helpers facts, action, card, shelf, scroller and artwork each
 * build one piece, and the saved playback positions in the "player" preferences decide whether
 * Resume appears. Every callback that leaves the screen dismisses the dialog before calling the
 * host, and focus is placed on the first action only after the dialog is presented.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Full-screen details of one title: artwork, facts, plot and cast, the play and favourite
 * actions, a series' episodes by season and related titles.
 */
public final class TitleDetails {
    private TitleDetails() {}

    /** What the details screen asks its host to do. */
    public interface Actions {
        void play(StreamItem item);
        void resume(StreamItem item);
        void restart(StreamItem item);
        void favourite(StreamItem item);
        boolean isFavourite(StreamItem item);
        void open(StreamItem item);
        List<StreamItem> similar(StreamItem item);
    }

    /**
     * episodes is null for a film or a single episode, and the series' episodes for a series.
     */
    public static void show(Activity activity, StreamItem item, List<StreamItem> episodes,
            PosterLoader posters, boolean allowHttp, Actions actions) {
        Dialog dialog = new Dialog(activity);
        SharedPreferences prefs =
                activity.getSharedPreferences("player", Context.MODE_PRIVATE);
        // Screens at least 700dp wide put the poster beside the info column (200x300dp poster,
        // 40dp side padding); narrower ones stack them (140x210dp, 20dp).
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Ui.BG);
        // The backdrop fills the screen behind a dark scrim so the text stays readable over it.
        if (!item.backdrop.isEmpty()) {
            ImageView backdrop = new ImageView(activity);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The backdrop is drawn at 45% opacity, under the scrim added next, so neither
            // competes with the text in the scroll view stacked on top of both.
            backdrop.setAlpha(0.45f);
            posters.load(backdrop, item.backdrop, allowHttp);
            root.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            View scrim = new View(activity);
            scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] {0xf2110c20, 0xcc110c20, 0x80110c20}));
            root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = Ui.column(activity);
        int padding = Ui.dp(activity, wide ? 40 : 20);
        content.setPadding(padding, Ui.dp(activity, 28), padding, Ui.dp(activity, 28));
        scroll.addView(content);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // In the wide row the info column gets width 0 and weight 1 below, so it takes whatever
        // width the poster leaves; in the narrow column it simply matches the parent.
        LinearLayout top = wide ? Ui.row(activity) : Ui.column(activity);
        top.setGravity(wide ? Gravity.TOP : Gravity.START);
        FrameLayout poster = artwork(activity, item, posters, allowHttp);
        top.addView(poster, new LinearLayout.LayoutParams(Ui.dp(activity, wide ? 200 : 140),
                Ui.dp(activity, wide ? 300 : 210)));

        LinearLayout info = Ui.column(activity);
        if (wide) info.setPadding(Ui.dp(activity, 28), 0, 0, 0);
        TextView name = Ui.text(activity, item.name, wide ? 30 : 24, Ui.TEXT, true);
        name.setMaxLines(3);
        name.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(info, name, wide ? 0 : 16);
        String facts = facts(item);
        if (!facts.isEmpty()) Ui.add(info, Ui.text(activity, facts, 14, Ui.MINT, true), 8);

        LinearLayout buttons = Ui.row(activity);
        // Collects the buttons in the order they are added so the first can take focus at the end;
        // favourite and Back are always added, so the list is never empty there.
        List<Button> row = new ArrayList<>();
        // Only a film or a single episode gets Play or Resume here; a series is played from its
        // episode cards further down.
        if (episodes == null) {
            // Positions are stored per item under "position_" plus the item key, in milliseconds,
            // with 0 when nothing is saved.
            long saved = prefs.getLong("position_" + item.key(), 0);
            if (HomeStatus.resumable(item, saved)) {
                // The label shows the position through time(), e.g. a saved 3725000 ms reads
                // "Resume from 1:02:05".
                row.add(action(activity, buttons, "▶  Resume from " + time(saved),
                        "Resume " + item.name + " from " + time(saved), true, () -> {
                            dialog.dismiss();
                            actions.resume(item);
                        }));
                row.add(action(activity, buttons, "↺  Start over",
                        "Play " + item.name + " from the beginning", false, () -> {
                            dialog.dismiss();
                            actions.restart(item);
                        }));
            } else {
                row.add(action(activity, buttons, "▶  Play", "Play " + item.name, true, () -> {
                    dialog.dismiss();
                    actions.play(item);
                }));
            }
        }
        // Created without a click action because its listener has to repaint this same button
        // after toggling.
        Button favourite = action(activity, buttons, "", "", false, null);
        paintFavourite(favourite, item, actions.isFavourite(item));
        // The host toggles the favourite, and the button then asks isFavourite again rather than
        // flipping its own state, so it shows whatever the host actually stored.
        favourite.setOnClickListener(view -> {
            actions.favourite(item);
            paintFavourite(favourite, item, actions.isFavourite(item));
        });
        row.add(favourite);
        row.add(action(activity, buttons, "Back", "Close details", false, dialog::dismiss));
        // Wraps the buttons so a long row, such as Resume, Start over, favourite and Back on a
        // narrow screen, scrolls sideways instead of being squeezed.
        HorizontalScrollView buttonScroll = new HorizontalScrollView(activity);
        buttonScroll.setHorizontalScrollBarEnabled(false);
        buttonScroll.setClipToPadding(false);
        buttonScroll.addView(buttons);
        Ui.add(info, buttonScroll, 20);

        if (!item.plot.isEmpty()) Ui.add(info, Ui.text(activity, item.plot, 15, Ui.TEXT, false), 20);
        if (!item.cast.isEmpty())
            Ui.add(info, Ui.text(activity, "Cast: " + item.cast, 13, Ui.MUTED, false), 12);
        top.addView(info, new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
        content.addView(top);

        // The season shelves are added only for a series; an empty episode list still gets its
        // heading and a notice inside seasons().
        if (episodes != null) seasons(activity, content, episodes, posters, allowHttp, prefs,
                selected -> {
                    dialog.dismiss();
                    actions.play(selected);
                });

        // A null or empty result from the host skips the whole "More like this" section.
        List<StreamItem> similar = actions.similar(item);
        if (similar != null && !similar.isEmpty()) {
            Ui.add(content, Ui.text(activity, "More like this", 20, Ui.TEXT, true), 30);
            LinearLayout shelf = Ui.row(activity);
            shelf.setGravity(Gravity.TOP);
            for (StreamItem related : similar) {
                // The card's spoken description joins name, kind and year, dropping the year when
                // empty, e.g. "Harbour, Series, 2020" or "Harbour, Series".
                LinearLayout card = card(activity, related.name + ", " + related.kind
                        + (related.year.isEmpty() ? "" : ", " + related.year), () -> {
                    dialog.dismiss();
                    // Opening a related title goes through the host rather than reopening details
                    // here, after this dialog has closed.
                    actions.open(related);
                });
                card.addView(artwork(activity, related, posters, allowHttp),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 180)));
                TextView label = Ui.text(activity, related.name, 13, Ui.TEXT, true);
                label.setMaxLines(2);
                // Fixing labels at exactly two lines keeps every card the same height, so a
                // one-line title does not shorten its card on the shelf.
                label.setMinLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                Ui.add(card, label, 6);
                shelf(activity, shelf, card, 130);
            }
            Ui.add(content, scroller(activity, shelf), 10);
        }

        // The tree is fully built before it is presented; focus is requested afterwards because
        // the views only join a window once the dialog shows.
        SettingsStyle.present(dialog, root, true);
        // Focus starts on the first action, which is Play or Resume for something playable.
        row.get(0).requestFocus();
    }

    /** Year, genre, rating and duration, each only when the item has it. */
    private static String facts(StreamItem item) {
        // Each field is trimmed both for the emptiness test and for the shown text, so a value of
        // spaces counts as missing.
        List<String> parts = new ArrayList<>();
        if (!item.year.trim().isEmpty()) parts.add(item.year.trim());
        if (!item.genre.trim().isEmpty()) parts.add(item.genre.trim());
        String rating = item.rating.trim();
        // Providers send "0" or "0.0" for titles nobody has rated.
        if (!rating.isEmpty() && !rating.matches("0+([.,]0+)?")) parts.add("★ " + rating);
        if (!item.duration.trim().isEmpty()) parts.add(item.duration.trim());
        // Present parts are joined with a spaced dot, e.g. year "2019", genre "Drama", rating
        // "0.0" and no duration give "2019  ·  Drama".
        return TextUtils.join("  ·  ", parts);
    }

    /**
     * Sets both the visible text and the spoken description for the current favourite state, so
     * screen readers hear the action a click would perform.
     */
    private static void paintFavourite(Button button, StreamItem item, boolean favourite) {
        button.setText(favourite ? "♥  Favourite" : "♡  Add to favourites");
        button.setContentDescription(favourite
                ? item.name + " is a favourite. Select to remove it from favourites"
                : "Add " + item.name + " to favourites");
    }

    /**
     * Creates a button, gives it a fresh view id and adds it to the row; run may be null when the
     * caller attaches its own listener.
     */
    private static Button action(Activity activity, LinearLayout row, String label,
            String description, boolean primary, Runnable run) {
        Button button = Ui.button(activity, label, primary);
        button.setId(View.generateViewId());
        button.setContentDescription(description);
        if (run != null) button.setOnClickListener(view -> run.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first get the 10dp left gap, so the row starts flush with the
        // info column.
        if (row.getChildCount() > 0) params.leftMargin = Ui.dp(activity, 10);
        row.addView(button, params);
        return button;
    }

    /**
     * Episodes grouped by season, one horizontal shelf per season. Season 0 holds specials.
     */
    private static void seasons(Activity activity, LinearLayout content, List<StreamItem> episodes,
            PosterLoader posters, boolean allowHttp, SharedPreferences prefs,
            Consumer<StreamItem> play) {
        // The heading is added even when there are no episodes, so the section reads as a series
        // with nothing yet rather than vanishing.
        Ui.add(content, Ui.text(activity, "Episodes", 20, Ui.TEXT, true), 30);
        if (episodes.isEmpty()) {
            Ui.add(content, Ui.text(activity, "No episodes are available for this series yet.",
                    14, Ui.MUTED, false), 8);
            return;
        }
        // The episodes arrive in season and episode order, which each season keeps.
        Map<Integer, List<StreamItem>> bySeason = new TreeMap<>();
        for (StreamItem episode : episodes)
            bySeason.computeIfAbsent(episode.season, ignored -> new ArrayList<>()).add(episode);
        for (Map.Entry<Integer, List<StreamItem>> season : bySeason.entrySet()) {
            String heading = season.getKey() > 0 ? "Season " + season.getKey() : "Specials";
            // The count is pluralised by hand, e.g. "Season 1  ·  2 episodes" or "Specials  ·  1
            // episode".
            Ui.add(content, Ui.text(activity, heading + "  ·  " + season.getValue().size()
                    + (season.getValue().size() == 1 ? " episode" : " episodes"),
                    15, Ui.MUTED, true), 16);
            LinearLayout shelf = Ui.row(activity);
            shelf.setGravity(Gravity.TOP);
            for (StreamItem episode : season.getValue()) {
                long saved = prefs.getLong("position_" + episode.key(), 0);
                // Each episode has its own saved position, so an episode card can show progress
                // even when others in the season have none.
                boolean resumable = HomeStatus.resumable(episode, saved);
                String number = "S" + episode.season + " E" + episode.episode;
                LinearLayout card = card(activity, "Play season " + episode.season + " episode "
                        + episode.episode + ", " + episode.name
                        + (resumable ? ", watched to " + time(saved) : ""),
                        () -> play.accept(episode));
                card.addView(artwork(activity, episode, posters, allowHttp),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 100)));
                Ui.add(card, Ui.text(activity, number, 12, Ui.MINT, true), 6);
                TextView label = Ui.text(activity, episode.name, 13, Ui.TEXT, true);
                label.setMaxLines(2);
                label.setMinLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                Ui.add(card, label, 2);
                if (resumable)
                    Ui.add(card, Ui.text(activity, "▶ " + time(saved) + " watched", 11,
                            Ui.MUTED, false), 4);
                shelf(activity, shelf, card, 178);
            }
            Ui.add(content, scroller(activity, shelf), 8);
        }
    }

    /** A focusable card whose labels never take focus of their own. */
    private static LinearLayout card(Activity activity, String description, Runnable run) {
        // Each card gets its own generated view id, with padding of 5dp around and 8dp at the
        // bottom under the label.
        LinearLayout card = Ui.column(activity);
        card.setId(View.generateViewId());
        card.setPadding(Ui.dp(activity, 5), Ui.dp(activity, 5), Ui.dp(activity, 5),
                Ui.dp(activity, 8));
        card.setBackground(Ui.states(activity, Ui.PANEL));
        card.setClipToOutline(true);
        card.setFocusable(true);
        card.setClickable(true);
        // Blocking descendant focus keeps directional navigation moving card to card, and the
        // card's own description stands in for its labels.
        card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        card.setContentDescription(description);
        card.setOnClickListener(view -> run.run());
        return card;
    }

    /**
     * Every card on a shelf gets the same fixed width (130dp for related titles, 178dp for
     * episodes), with a 12dp gap before each card but the first.
     */
    private static void shelf(Activity activity, LinearLayout shelf, View card, int widthDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Ui.dp(activity, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        if (shelf.getChildCount() > 0) params.leftMargin = Ui.dp(activity, 12);
        shelf.addView(card, params);
    }

    private static HorizontalScrollView scroller(Activity activity, LinearLayout shelf) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        // Only the cards take focus, never the scroller around them.
        scroller.setFocusable(false);
        // The padding leaves room for the focus border of the first and last cards.
        scroller.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2),
                Ui.dp(activity, 2));
        // Without disabling clipping, focus borders drawn into the 2dp padding would be cut off at
        // the scroller's edges.
        scroller.setClipToPadding(false);
        scroller.addView(shelf);
        return scroller;
    }

    /** Artwork over a placeholder that shows while it loads or when there is none. */
    static FrameLayout artwork(Activity activity, StreamItem item, PosterLoader posters,
            boolean allowHttp) {
        // The rounded gradient background and the centred play glyph sit beneath the image, so
        // they show wherever the image draws nothing.
        FrameLayout frame = new FrameLayout(activity);
        GradientDrawable placeholder = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xff33204f, 0xff201631});
        placeholder.setCornerRadius(Ui.dp(activity, 10));
        frame.setBackground(placeholder);
        // Clipping to the outline rounds the image's corners to match the 10dp placeholder radius.
        frame.setClipToOutline(true);
        TextView fallback = Ui.text(activity, "▶", 23, 0xff8062b5, true);
        fallback.setGravity(Gravity.CENTER);
        frame.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Only this image carries a description, since the fallback glyph is decoration.
        image.setContentDescription("Artwork for " + item.name);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        posters.load(image, item.artwork, allowHttp);
        return frame;
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour. */
    static String time(long millis) {
        // Division comes first and then the clamp to zero, e.g. -1500 ms gives -1 second and is
        // shown as "0:00"; 65000 ms gives "1:05".
        long seconds = Math.max(0, millis / 1000);
        // For 3725000 ms: 3725 seconds, hours 1, minutes 62 % 60 = 2, rest 5, giving "1:02:05".
        long hours = seconds / 3600, minutes = seconds / 60 % 60, rest = seconds % 60;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%d:%02d", minutes, rest);
    }
}
