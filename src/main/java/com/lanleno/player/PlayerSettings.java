/*
 * Builds a full-screen settings dialog with a row of section buttons (a sidebar on wide screens)
 * and a detail pane that is rebuilt each time a section is chosen. The rows in each section read
 * and write SharedPreferences directly. Work that needs another screen goes through the caller's
 * Actions callbacks. Screen holds all shared state: the current section index, whether the
 * category subpage is showing, and `first`, the view that receives focus when the user moves into
 * the detail pane or returns to it. The Categories section can open a per-kind subpage in place of
 * the scrolling content, with CategoryVisibility as its data source, and every dismissal of the
 * dialog reports back through changed().
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: tabs across the top on small screens, a sidebar on wide displays.
 */
public final class PlayerSettings {
    /**
     * Callbacks supplied by the host for work outside this dialog. checkForUpdates defaults to
     * doing nothing, so a host that omits it gets a row whose click has no effect.
     */
    public interface Actions {
        void changed();
        void appearance();
        void activation();
        void licences();
        void cache();
        void support();
        void reset();
        void playlists();
        void privacy();
        void deletion();
        default void checkForUpdates() {}
    }

    /**
     * Construction builds every view and fills section 0. open() then shows the dialog and focuses
     * the first section button, which only exists once the constructor has filled `sections`.
     */
    public static void show(Activity activity, SharedPreferences prefs,
            LibraryStore.Playlist playlist, Actions actions) {
        new Screen(activity, prefs, playlist, actions).open();
    }

    static final class Screen {
        final Activity activity;
        final SharedPreferences prefs;
        final LibraryStore.Playlist playlist;
        final Actions actions;
        /**
         * Created once per screen and shared by the category summary rows and the category
         * subpage, so counts shown in both come from the same object.
         */
        final CategoryVisibility visibility;
        /**
         * Width threshold that chooses the layout: a screenWidthDp of 960 gives a sidebar with a
         * detail pane to its right, while 411 gives a horizontal tab strip above the detail pane.
         */
        final boolean wide;
        final Dialog dialog;
        final LinearLayout page;
        final LinearLayout nav;
        final FrameLayout detail;
        final ScrollView scroll;
        final LinearLayout content;
        /**
         * Section buttons in the same order as `names`. Each index is both the section number
         * passed to section() and the left-focus target for that section's rows.
         */
        final List<Button> sections = new ArrayList<>();
        /**
         * Array order is the section number used in section()'s switch: 0 through 5 have their own
         * cases, and index 6 falls to the default branch.
         */
        final String[] names = {
            "Appearance", "Categories", "Playback", "Playlists & device",
            "Storage & privacy", "App updates", "Help & about"};
        /**
         * Index of the section currently drawn; the focus listeners below compare against it to
         * avoid rebuilding the same section.
         */
        int selected;
        /**
         * True only while the category subpage replaces the scroll pane; back press and the
         * subpage's back button both use it to return to section 1.
         */
        boolean categoryPage;
        /**
         * Focus target for the current detail content: the first row added, or the category list.
         * It stays null when nothing focusable was added.
         */
        View first;

        Screen(Activity activity, SharedPreferences prefs,
                LibraryStore.Playlist playlist, Actions actions) {
            this.activity = activity;
            this.prefs = prefs;
            this.playlist = playlist;
            this.actions = actions;
            visibility = new CategoryVisibility(prefs, playlist);
            wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
            // Back from the category subpage rebuilds the Categories section and focuses its first
            // row instead of closing; from any other section it closes the dialog.
            dialog = new Dialog(activity) {
                @Override public void onBackPressed() {
                    if (categoryPage) {
                        section(1);
                        if (first != null) first.requestFocus();
                    } else dismiss();
                }
            };

            page = Ui.column(activity);
            page.setBackground(new HomeBackdrop(activity, WallpaperPicker.selected(prefs)));
            int pad = Ui.dp(activity, wide ? 28 : 16);
            page.setPadding(pad, Ui.dp(activity, 20), pad, Ui.dp(activity, 18));

            LinearLayout title = Ui.row(activity);
            ImageView logo = new ImageView(activity);
            logo.setImageResource(R.drawable.lanleno_logo);
            logo.setContentDescription("Orvane Player");
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            title.addView(logo, new LinearLayout.LayoutParams(
                    Ui.dp(activity, wide ? 146 : 100), Ui.dp(activity, 42)));
            TextView heading = Ui.text(activity, "Settings", wide ? 27 : 22, Ui.TEXT, true);
            LinearLayout.LayoutParams headingLp =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            headingLp.leftMargin = Ui.dp(activity, wide ? 22 : 12);
            title.addView(heading, headingLp);
            Button done = Ui.button(activity, "Done", false);
            done.setBackground(SettingsStyle.focus(activity));
            done.setOnClickListener(view -> dialog.dismiss());
            title.addView(done, new LinearLayout.LayoutParams(
                    Ui.dp(activity, 86), Ui.dp(activity, 48)));
            page.addView(title);

            // Orientation follows the layout mode: in wide mode the nav sits left of the detail
            // pane, otherwise above it. Zero height with weight 1 lets the body take all space
            // under the title row.
            LinearLayout body = wide ? Ui.row(activity) : Ui.column(activity);
            body.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            bodyLp.topMargin = Ui.dp(activity, 20);
            page.addView(body, bodyLp);

            nav = wide ? Ui.column(activity) : Ui.row(activity);
            nav.setId(View.generateViewId());
            for (int index = 0; index < names.length; index++) {
                Button item = Ui.button(activity, names[index], false);
                item.setId(View.generateViewId());
                item.setTextSize(14);
                item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                item.setBackground(SettingsStyle.focus(activity));
                // Copy of the loop index, needed because the lambdas below can only capture an
                // effectively final local.
                final int sectionIndex = index;
                item.setOnClickListener(view -> {
                    section(sectionIndex);
                    if (first != null) first.requestFocus();
                });
                // Moving focus onto a section button shows that section at once, so stepping
                // through the nav with the D-pad previews each one. The guard skips a rebuild when
                // focus comes back to the current button, for example after pressing left from one
                // of its rows.
                item.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus && selected != sectionIndex) section(sectionIndex);
                });
                item.setOnKeyListener((view, keyCode, event) -> {
                    // Only wide mode intercepts right; in the narrow tab strip right must keep
                    // moving between tabs. Returning false lets every other key take its default
                    // handling.
                    if (wide && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Right from the sidebar jumps straight into the section's controls.
                        if (first != null) first.requestFocus();
                        return true;
                    }
                    return false;
                });
                sections.add(item);
                LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(
                        wide ? ViewGroup.LayoutParams.MATCH_PARENT
                                : ViewGroup.LayoutParams.WRAP_CONTENT,
                        Ui.dp(activity, 50));
                if (wide) navLp.bottomMargin = Ui.dp(activity, 5);
                else navLp.rightMargin = Ui.dp(activity, 6);
                nav.addView(item, navLp);
            }
            // The nav is wrapped in a scroll view matching its orientation, so all seven buttons
            // stay reachable when they do not fit.
            if (wide) {
                ScrollView navScroll = new ScrollView(activity);
                navScroll.setVerticalScrollBarEnabled(false);
                navScroll.addView(nav);
                body.addView(navScroll, new LinearLayout.LayoutParams(Ui.dp(activity, 212),
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                HorizontalScrollView navScroll = new HorizontalScrollView(activity);
                navScroll.setHorizontalScrollBarEnabled(false);
                navScroll.addView(nav);
                body.addView(navScroll, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 54)));
            }

            // Child 0 of this frame is always `scroll`. Subpages are stacked on top at index 1 and
            // above, which is why section() and categories() remove only from index 1 onward.
            detail = new FrameLayout(activity);
            detail.setBackground(Ui.shape(0xC2110C20, 0x77554076, Ui.dp(activity, 18)));
            // Weight 1 applies to width in wide mode and to height otherwise, filling the space
            // left beside or below the nav.
            LinearLayout.LayoutParams detailLp = new LinearLayout.LayoutParams(
                    wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    wide ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1);
            if (wide) detailLp.leftMargin = Ui.dp(activity, 20);
            else detailLp.topMargin = Ui.dp(activity, 12);
            body.addView(detail, detailLp);

            scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            content = Ui.column(activity);
            int detailPad = Ui.dp(activity, wide ? 24 : 16);
            content.setPadding(detailPad, detailPad, detailPad, detailPad);
            scroll.addView(content);
            detail.addView(scroll, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Fires on every dismissal, whether from Done, back, or leave(), so the host always
            // gets one changed() call per close.
            dialog.setOnDismissListener(dialog -> actions.changed());
            // Fills the detail pane before open() shows the dialog, so the first frame already has
            // content.
            section(0);
        }

        void open() {
            SettingsStyle.present(dialog, page, true);
            sections.get(0).requestFocus();
        }

        void title(String title, String subtitle) {
            content.addView(Ui.text(activity, title, 24, Ui.TEXT, true));
            // An empty subtitle adds no text view; the 14dp gap below the heading is added either
            // way.
            if (!subtitle.isEmpty()) Ui.add(content, Ui.text(activity, subtitle, 12, Ui.MUTED, false), 6);
            Ui.gap(content, 14);
        }

        /**
         * Resets shared state and removes any subpage, leaving only the scroll view. With just
         * that one child, the removal is removeViews(1, 0), which removes nothing. It then clears
         * the content, scrolls to the top, marks the chosen nav button with text colour and an
         * accessibility suffix, and adds that section's rows. The first row added through add()
         * becomes `first`.
         */
        void section(int next) {
            selected = next;
            categoryPage = false;
            first = null;
            detail.removeViews(1, Math.max(0, detail.getChildCount() - 1));
            scroll.setVisibility(View.VISIBLE);
            content.removeAllViews();
            scroll.scrollTo(0, 0);
            for (int index = 0; index < sections.size(); index++) {
                sections.get(index).setTextColor(index == next ? Ui.TEXT : Ui.MUTED);
                sections.get(index).setContentDescription(names[index]
                        + (index == next ? ", current section" : ""));
            }
            switch (next) {
                case 0:
                    title("Make it yours", "Picture and style, made for your screen.");
                    // Rows routed through leave() close this dialog before calling the host
                    // action, so the host's next screen replaces settings rather than opening
                    // beneath it.
                    action("Wallpaper", Wallpapers.label(WallpaperPicker.selected(prefs)),
                            () -> leave(actions::appearance));
                    // Labels and stored values are parallel arrays. The last argument is the value
                    // assumed when the key has never been written.
                    choice("Live TV layout", LiveTvTheme.KEY,
                            new String[]{"Classic channel grid", "TV guide with live preview"},
                            new String[]{LiveTvTheme.CLASSIC, LiveTvTheme.GUIDE}, LiveTvTheme.CLASSIC);
                    choice("Picture size", "screen_fit", new String[]{"Fit", "Zoom", "Stretch"},
                            new String[]{"fit", "zoom", "fill"}, "fit");
                    break;
                case 1:
                    title("Show or hide categories", playlist == null
                            ? "Add a playlist to choose its categories."
                            : "Choose what appears in " + playlist.name + ". Changes save automatically.");
                    // One summary row per kind, each showing shown/total. A kind with no entries
                    // reads "0 / 0 shown" and is disabled and drawn at half alpha, so its subpage
                    // can't be opened.
                    String[] kinds = {"Live", "Movies", "Series"};
                    for (String kind : kinds) {
                        List<CategoryVisibility.Entry> entries = visibility.entries(kind);
                        String label = visibility.shownCount(kind) + " / " + entries.size() + " shown";
                        View row = action(kind.equals("Live") ? "Live TV" : kind, label,
                                () -> categories(kind));
                        row.setEnabled(!entries.isEmpty());
                        row.setAlpha(entries.isEmpty() ? 0.5f : 1);
                    }
                    // Only the preference is flipped here; the help text says other code turns it
                    // off when a category changes.
                    toggle("Show hidden content temporarily", "show_hidden", false,
                            "Browse hidden titles to restore them from Menu. Changing a category turns this off.");
                    break;
                case 2:
                    title("Playback", "Set it once. Settle in and watch.");
                    toggle("Open last live channel", "start_last_channel", true,
                            "Return to your last channel when Orvane opens.");
                    toggle("Resume films & episodes", "resume_playback", true,
                            "Continue from your saved position.");
                    toggle("Play next episode", "autoplay_next", false,
                            "Continue automatically within the same series.");
                    // The stored value is the entry at the same index in the second array. A
                    // stored value that matches none of them displays as the first label, because
                    // index() returns 0.
                    choice("Preferred audio", "audio_language",
                            new String[]{"Provider default", "English", "Arabic", "French", "Italian", "Spanish", "Portuguese"},
                            new String[]{"", "en", "ar", "fr", "it", "es", "pt"}, "");
                    choice("Subtitles", "subtitle_language",
                            new String[]{"Off", "English", "Arabic", "French", "Italian", "Spanish", "Portuguese"},
                            new String[]{"off", "en", "ar", "fr", "it", "es", "pt"}, "off");
                    note("Language options depend on the tracks supplied with each stream.");
                    break;
                case 3:
                    title("Playlists & device", playlist == null ? "Connect your screen." : playlist.name);
                    action("Manage playlists", "›", () -> leave(actions::playlists));
                    action("Device codes & activation", "›", () -> leave(actions::activation));
                    toggle("HTTP for personal playlists", "allow_http", false,
                            "Enable only for a provider you trust. Panel playlists use their assigned connection.");
                    break;
                case 4:
                    title("Storage & privacy", "Your preferences stay on this device.");
                    // Runs immediately with the dialog left open; the toast is shown after the
                    // host's cache() call returns.
                    action("Clear artwork cache", "›", () -> {
                        actions.cache();
                        Toast.makeText(activity, "Artwork cache cleared", Toast.LENGTH_SHORT).show();
                    });
                    // Asks first through a separate dialog. All matching keys are removed through
                    // one editor that is applied once after the loop, so the key set being
                    // iterated is not changed mid-loop.
                    action("Clear watch history", "›", () -> confirm(
                            "Clear watch history?",
                            "Remove recent titles and saved positions? Playlists and favourites stay saved.",
                            "Clear", () -> {
                                SharedPreferences.Editor removed = prefs.edit();
                                for (String key : prefs.getAll().keySet()) {
                                    if (key.startsWith("position_") || key.startsWith("recent_")
                                            || key.startsWith("last_live_")) removed.remove(key);
                                }
                                removed.apply();
                                Toast.makeText(activity, "Watch history cleared", Toast.LENGTH_SHORT).show();
                            }));
                    action("Reset local data", "›", () -> leave(actions::reset));
                    action("Privacy policy", "›", () -> leave(actions::privacy));
                    action("Request server data deletion", "›", () -> leave(actions::deletion));
                    break;
                case 5:
                    title("App updates", "Installed version 1.0.0-beta.14");
                    // Unlike the leave() rows, this and the licences row call the host with
                    // settings still open.
                    action("Check for updates", "›", actions::checkForUpdates);
                    note("Orvane checks automatically. You choose when to download and install.");
                    break;
                default:
                    title("Orvane Player", "Your screen. Your playlist.");
                    action("Contact Orvane", "›", () -> leave(actions::support));
                    action("Open-source licences", "›", actions::licences);
                    note("Version 1.0.0-beta.14\n\nYour provider supplies "
                            + "channels and programme information. Playback support depends on your device.");
                    break;
            }
        }

        /**
         * Replaces the section content with a list of one kind's categories. The scroll pane is
         * hidden rather than removed because section() relies on it staying at child index 0; any
         * earlier subpage is removed before the new panel is added.
         */
        void categories(String kind) {
            categoryPage = true;
            scroll.setVisibility(View.GONE);
            detail.removeViews(1, Math.max(0, detail.getChildCount() - 1));
            LinearLayout panel = Ui.column(activity);
            int pad = Ui.dp(activity, wide ? 22 : 14);
            panel.setPadding(pad, pad, pad, pad);
            detail.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout header = Ui.row(activity);
            Button back = Ui.button(activity, "‹ Categories", false);
            back.setBackground(SettingsStyle.focus(activity));
            back.setOnClickListener(view -> {
                section(1);
                if (first != null) first.requestFocus();
            });
            header.addView(back);
            TextView count = Ui.text(activity, "", 12, Ui.MINT, true);
            count.setGravity(Gravity.END);
            header.addView(count, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            panel.addView(header);
            Ui.add(panel, Ui.text(activity, kind.equals("Live") ? "Live TV" : kind,
                    24, Ui.TEXT, true), 14);
            Ui.add(panel, Ui.text(activity, "Press OK to show or hide a category.",
                    12, Ui.MUTED, false), 4);

            // The entry list is fetched once for the page; the adapter, the click handler and the
            // count label all index into this same list, and the count is refreshed after every
            // change.
            List<CategoryVisibility.Entry> entries = visibility.entries(kind);
            Runnable updateCount = () -> count.setText(visibility.shownCount(kind)
                    + " / " + entries.size() + " shown");
            updateCount.run();

            CategoryList list = new CategoryList(activity);
            list.setId(View.generateViewId());
            list.setDivider(null);
            list.setDividerHeight(Ui.dp(activity, 5));
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setSelector(android.R.color.transparent);
            list.setVerticalScrollBarEnabled(false);
            list.setItemsCanFocus(false);
            // Rows come from SettingsStyle.row and are reused when the recycled view is a
            // LinearLayout. The label lookup expects that row's first child to be a layout whose
            // first child is the title TextView.
            BaseAdapter adapter = new BaseAdapter() {
                @Override public int getCount() { return entries.size(); }
                @Override public Object getItem(int position) { return entries.get(position); }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View reused, ViewGroup parent) {
                    CategoryVisibility.Entry entry = entries.get(position);
                    LinearLayout row = reused instanceof LinearLayout
                            ? (LinearLayout) reused
                            : SettingsStyle.row(activity, "", "", "");
                    // The list owns focus; rows are only drawn.
                    row.setFocusable(false);
                    row.setClickable(false);
                    row.setBackgroundColor(Color.TRANSPARENT);
                    TextView label = ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0));
                    label.setText(entry.name);
                    // Both the value text and the spoken description come from visibility.shown(),
                    // so they stay in step after each toggle and notifyDataSetChanged().
                    SettingsStyle.value(row, visibility.shown(entry) ? "✓  Shown" : "Hidden");
                    row.setContentDescription(entry.name + (visibility.shown(entry)
                            ? ", shown. Press OK to hide." : ", hidden. Press OK to show."));
                    return row;
                }
            };
            list.setAdapter(adapter);
            // OK on a row flips that one category, then redraws all rows and the count, e.g. 12 /
            // 20 becomes 11 / 20 after hiding one shown entry.
            list.setOnItemClickListener((parent, view, position, id) -> {
                CategoryVisibility.Entry entry = entries.get(position);
                visibility.set(entry, !visibility.shown(entry));
                adapter.notifyDataSetChanged();
                updateCount.run();
            });
            LinearLayout actionsRow = Ui.row(activity);
            Button showAll = Ui.button(activity, "Show all", false);
            Button hideAll = Ui.button(activity, "Hide all", false);
            // Down from either bulk button goes straight to the list.
            for (Button button : new Button[]{showAll, hideAll}) {
                button.setBackground(SettingsStyle.focus(activity));
                button.setNextFocusDownId(list.getId());
            }
            showAll.setOnClickListener(view -> {
                visibility.setAll(kind, true);
                adapter.notifyDataSetChanged();
                updateCount.run();
            });
            hideAll.setOnClickListener(view -> {
                visibility.setAll(kind, false);
                adapter.notifyDataSetChanged();
                updateCount.run();
            });
            actionsRow.addView(showAll, new LinearLayout.LayoutParams(0,
                    Ui.dp(activity, 48), 1));
            LinearLayout.LayoutParams hideLp = new LinearLayout.LayoutParams(0,
                    Ui.dp(activity, 48), 1);
            hideLp.leftMargin = Ui.dp(activity, 8);
            actionsRow.addView(hideAll, hideLp);
            Ui.add(panel, actionsRow, 14);
            LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            listLp.topMargin = Ui.dp(activity, 12);
            panel.addView(list, listLp);
            // Left from the list returns to the Categories nav button. The list becomes `first`,
            // takes focus, and selects row 0 so the custom highlight has a row to draw.
            list.setNextFocusLeftId(sections.get(1).getId());
            first = list;
            list.requestFocus();
            list.setSelection(0);
        }

        /**
         * Returns the row so callers can change it afterwards, as the category summary rows do
         * when disabling an empty kind.
         */
        View action(String title, String value, Runnable click) {
            LinearLayout row = SettingsStyle.row(activity, title, "", value);
            row.setOnClickListener(view -> click.run());
            add(row);
            return row;
        }

        void toggle(String title, String key, boolean fallback, String help) {
            // A one-element holder lets the update lambda refer to the row, which is only created
            // after the lambda. update reads the preference with the same fallback as the click
            // handler: with fallback true and no stored key, the row shows On, and the first press
            // writes false.
            final LinearLayout[] row = new LinearLayout[1];
            Runnable update = () -> {
                boolean on = prefs.getBoolean(key, fallback);
                SettingsStyle.value(row[0], on ? "On  ●" : "Off  ○");
                row[0].setContentDescription(title + ", " + (on ? "on" : "off") + ". Press OK to change.");
            };
            row[0] = SettingsStyle.row(activity, title, help, "");
            update.run();
            row[0].setOnClickListener(view -> {
                prefs.edit().putBoolean(key, !prefs.getBoolean(key, fallback)).apply();
                update.run();
            });
            add(row[0]);
        }

        /**
         * The row shows the label whose value matches the stored string, e.g. stored "zoom" gives
         * index 1 and "Zoom  ›". The picker opens on the current index, writes the chosen value,
         * and redraws the row. labels and values must be the same length.
         */
        void choice(String title, String key, String[] labels, String[] values, String fallback) {
            final LinearLayout[] row = new LinearLayout[1];
            Runnable update = () -> {
                int selectedIndex = index(values, prefs.getString(key, fallback));
                SettingsStyle.value(row[0], labels[selectedIndex] + "  ›");
                row[0].setContentDescription(title + ", " + labels[selectedIndex]);
            };
            row[0] = SettingsStyle.row(activity, title, "", "");
            update.run();
            row[0].setOnClickListener(view -> SettingsStyle.choose(activity, title, labels,
                    index(values, prefs.getString(key, fallback)), selectedIndex -> {
                        prefs.edit().putString(key, values[selectedIndex]).apply();
                        update.run();
                    }));
            add(row[0]);
        }

        /**
         * Each row gets a 6dp gap, and left from the row goes back to the nav button of the
         * section being built. Only the first row added becomes `first`.
         */
        void add(View row) {
            Ui.add(content, row, 6);
            row.setNextFocusLeftId(sections.get(selected).getId());
            if (first == null) first = row;
        }

        void note(String text) { Ui.add(content, Ui.text(activity, text, 12, Ui.MUTED, false), 16); }

        /**
         * Dismissing first triggers changed() through the dismiss listener before the follow-up
         * runs.
         */
        void leave(Runnable followUp) {
            dialog.dismiss();
            followUp.run();
        }

        /**
         * Cancel takes focus, so an immediate OK press dismisses without acting. Confirm closes
         * the box before running the action.
         */
        void confirm(String title, String message, String confirmText, Runnable confirmed) {
            Dialog confirmation = new Dialog(activity);
            LinearLayout box = Ui.column(activity);
            int pad = Ui.dp(activity, 24);
            box.setPadding(pad, pad, pad, pad);
            box.setBackground(Ui.shape(Ui.BG, Ui.BORDER, Ui.dp(activity, 18)));
            box.addView(Ui.text(activity, title, 22, Ui.TEXT, true));
            Ui.add(box, Ui.text(activity, message, 14, Ui.MUTED, false), 12);
            Button cancel = Ui.button(activity, "Cancel", false);
            Button confirm = Ui.button(activity, confirmText, false);
            cancel.setBackground(SettingsStyle.focus(activity));
            confirm.setBackground(SettingsStyle.focus(activity));
            cancel.setOnClickListener(view -> confirmation.dismiss());
            confirm.setOnClickListener(view -> {
                confirmation.dismiss();
                confirmed.run();
            });
            Ui.add(box, cancel, 18);
            Ui.add(box, confirm, 8);
            SettingsStyle.present(confirmation, box, false);
            cancel.requestFocus();
        }

        /**
         * Linear search over the stored values. Any value not in the array, including a null from
         * preferences, maps to 0, the first option.
         */
        int index(String[] values, String value) {
            for (int index = 0; index < values.length; index++) {
                if (values[index].equals(value)) return index;
            }
            return 0;
        }
    }

    /** Highlights the selected category row while the list has focus. */
    private static final class CategoryList extends ListView {
        /**
         * A ListView that draws its own highlight, since its selector is transparent. It repaints
         * when focus changes, when the selection moves, and after every layout.
         */
        CategoryList(Activity activity) {
            super(activity);
            setOnFocusChangeListener((view, hasFocus) -> paint());
            setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) { paint(); }
                @Override public void onNothingSelected(AdapterView<?> parent) { paint(); }
            });
        }

        /**
         * Layout can rebind or scroll children to other positions, so highlights are recomputed
         * for the views now on screen.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            paint();
        }

        /**
         * Child views map to adapter positions by offset, e.g. with first visible position 10,
         * child 2 is position 12. Only the selected position is highlighted, and only while the
         * list has focus; every other child is cleared so recycled rows don't keep an old
         * highlight.
         */
        private void paint() {
            for (int index = 0; index < getChildCount(); index++) {
                boolean selected = hasFocus()
                        && getFirstVisiblePosition() + index == getSelectedItemPosition();
                getChildAt(index).setBackground(selected
                        ? Ui.shape(Ui.PURPLE, Ui.FOCUS, Ui.dp(getContext(), 12)) : null);
            }
        }
    }
}
