/*
 * Builds a hidden panel holding a Resume button beside a horizontally scrolling row of cards, one
 * per episode of the current item's series. show gathers the entries that share the item's series
 * id, sorts them by season then episode, and hands them to fill, which rebuilds the cards. show
 * then points Down and Up focus of the button and of every card at the ids the caller passes. Each
 * card reads its saved position from prefs under "position_" plus the episode key, and clicking it
 * passes its episode to select; the button runs resume.
 */
package com.lanleno.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The row of a series' episodes shown above the player controls while an episode is paused, with
 * a Resume button first.
 */
public final class EpisodePanel extends LinearLayout {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final PosterLoader posters;
    private final Consumer<StreamItem> select;
    private final Button resumeButton;
    private final HorizontalScrollView scroller;
    private final LinearLayout cards;

    public EpisodePanel(Activity activity, SharedPreferences prefs, PosterLoader posters,
            Consumer<StreamItem> select, Runnable resume) {
        super(activity);
        this.activity = activity;
        this.prefs = prefs;
        this.posters = posters;
        this.select = select;
        setOrientation(VERTICAL);
        setBackground(Ui.shape(0xE6110C20, Ui.BORDER, Ui.dp(activity, 14)));
        setPadding(dp(16), dp(10), dp(16), dp(12));
        // Stays hidden until show succeeds.
        setVisibility(GONE);

        TextView heading = Ui.text(activity, "Episodes", 14, Ui.MUTED, true);
        addView(heading);

        LinearLayout body = Ui.row(activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        Ui.add(this, body, 8);
        resumeButton = Ui.button(activity, "▶  Resume", true);
        // A generated id lets firstTarget return it and lets other views name it as a focus
        // target.
        resumeButton.setId(View.generateViewId());
        resumeButton.setContentDescription("Resume playback");
        resumeButton.setOnClickListener(view -> resume.run());
        body.addView(resumeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        // Only the cards take focus, never the scroller around them.
        scroller.setFocusable(false);
        scroller.setPadding(dp(2), dp(2), dp(2), dp(2));
        scroller.setClipToPadding(false);
        cards = Ui.row(activity);
        cards.setGravity(Gravity.TOP);
        scroller.addView(cards);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        scrollParams.leftMargin = dp(14);
        body.addView(scroller, scrollParams);
    }

    /**
     * Fills the row with the other episodes of item's series and shows the panel. Returns false,
     * leaving the panel hidden, when item is not an episode or its series has no other episode in
     * items. Down from the panel goes to downId and Up to upId.
     */
    public boolean show(StreamItem item, List<StreamItem> items, int downId, int upId,
            boolean allowHttp) {
        // An empty series id means the item is not an episode; the panel keeps whatever state it
        // had.
        if (item.parentSeriesId.isEmpty()) return false;
        String current = item.key();
        List<StreamItem> episodes = new ArrayList<>();
        boolean others = false;
        for (StreamItem candidate : items) {
            if (!item.parentSeriesId.equals(candidate.parentSeriesId)) continue;
            episodes.add(candidate);
            // The current item also matches its own series, so it is added too. For example, items
            // holding only the current episode gives one entry, others stays false and show
            // returns false.
            if (!candidate.key().equals(current)) others = true;
        }
        if (!others) return false;
        // List.sort is stable, so two entries with the same season and episode keep their order
        // from items.
        episodes.sort(Comparator.comparingInt((StreamItem e) -> e.season)
                .thenComparingInt(e -> e.episode));
        fill(item, episodes, allowHttp);
        resumeButton.setContentDescription("Resume " + item.name);
        link(resumeButton, downId, upId);
        // Linking runs after fill because fill creates the cards. Left and Right are not set here,
        // so the default focus search moves along the row.
        for (int i = 0; i < cards.getChildCount(); i++) link(cards.getChildAt(i), downId, upId);
        setVisibility(VISIBLE);
        return true;
    }

    /** The id of the view focus enters the panel on: the Resume button. */
    public int firstTarget() {
        return resumeButton.getId();
    }

    private void fill(StreamItem item, List<StreamItem> episodes, boolean allowHttp) {
        // Clearing first stops repeated show calls from stacking cards.
        cards.removeAllViews();
        View currentCard = null;
        for (StreamItem episode : episodes) {
            boolean playing = episode.key().equals(item.key());
            // An episode with no saved entry reads as 0.
            long saved = prefs.getLong("position_" + episode.key(), 0);
            // The episode already playing never shows a watched time.
            boolean resumable = !playing && HomeStatus.resumable(episode, saved);
            String number = "S" + episode.season + " E" + episode.episode;

            LinearLayout card = Ui.column(activity);
            card.setId(View.generateViewId());
            card.setPadding(dp(5), dp(5), dp(5), dp(8));
            card.setBackground(playing ? current() : Ui.states(activity, Ui.PANEL));
            card.setClipToOutline(true);
            card.setFocusable(true);
            card.setClickable(true);
            // The card is the only focus stop; its artwork and labels never take focus.
            card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            card.setContentDescription("Season " + episode.season + " episode " + episode.episode
                    + ", " + episode.name + (playing ? ", now playing"
                    : resumable ? ", watched to " + TitleDetails.time(saved) : ""));
            card.setOnClickListener(view -> select.accept(episode));

            card.addView(TitleDetails.artwork(activity, episode, posters, allowHttp),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(86)));

            TextView numberText = Ui.text(activity, number, 12, Ui.MINT, true);
            Ui.add(card, numberText, 6);
            TextView name = Ui.text(activity, episode.name, 12, Ui.TEXT, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            Ui.add(card, name, 2);
            String state = playing ? "▶ Now playing" : resumable ? TitleDetails.time(saved) + " watched" : "";
            if (!state.isEmpty())
                Ui.add(card, Ui.text(activity, state, 11, playing ? Ui.MINT : Ui.MUTED, false), 2);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(168),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only cards after the first get a gap, so the row starts flush.
            if (cards.getChildCount() > 0) params.leftMargin = dp(10);
            cards.addView(card, params);
            if (playing) currentCard = card;
        }
        // Right from Resume enters the row at the episode that is playing, and the row opens
        // scrolled to it.
        if (currentCard != null) {
            View target = currentCard;
            resumeButton.setNextFocusRightId(target.getId());
            // The scroll is posted so it runs later on the UI thread rather than while the new
            // card still reports a left edge of 0. It stops 10dp short of the card, and max keeps
            // a card near the start from giving a negative scroll: a card at 0 gives max(0, -10dp)
            // = 0.
            scroller.post(() -> scroller.scrollTo(Math.max(0, target.getLeft() - dp(10)), 0));
        } else {
            // NO_ID clears the target a previous show set, so the default search picks the next
            // view.
            resumeButton.setNextFocusRightId(View.NO_ID);
            // With no playing card, the row opens at its start.
            scroller.post(() -> scroller.scrollTo(0, 0));
        }
    }

    private static void link(View view, int downId, int upId) {
        view.setNextFocusDownId(downId);
        view.setNextFocusUpId(upId);
    }

    /** The playing episode keeps a mint border until it is focused. */
    private Drawable current() {
        // StateListDrawable uses the first state set that matches, so focused is checked before
        // pressed. The empty set matches every state, so it must be added last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_focused},
                Ui.shape(Ui.PANEL, Ui.FOCUS, dp(14)));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                Ui.shape(Ui.PURPLE, Ui.FOCUS, dp(14)));
        drawable.addState(new int[] {}, Ui.shape(Ui.PANEL, Ui.MINT, dp(14)));
        return drawable;
    }

    private int dp(int value) {
        return Ui.dp(activity, value);
    }
}
