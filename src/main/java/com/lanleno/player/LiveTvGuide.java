/*
 * Builds a remote-friendly Live TV screen with three parts: a category list, a channel list and a
 * preview area with full screen and favourite buttons. The layout is chosen once, from the screen
 * size in dp: wide landscape screens get the guide beside the preview, and other screens get the
 * preview stacked above the guide. Clicks, long presses and keys call into GuideActions: a
 * category pick asks the owner for new channels, which come back through update, and a channel
 * pick fills the preview panel and asks the owner to start playback. Two RemoteReorder helpers and
 * a RemoteOkPress share the key stream in dispatchKeyEvent, and cancelMove stops all three before
 * any content change. setFullscreen hides everything but the preview and later restores the saved
 * layout, visibility and padding.
 */
package com.lanleno.player;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/** Live TV catalogue with a channel preview. */
final class LiveTvGuide extends CatalogueView {
    /**
     * Adds the preview, favourite and preview-readiness callbacks that this guide needs to the
     * base catalogue actions.
     */
    interface GuideActions extends Actions {
        boolean canPreview();
        boolean previewReady(StreamItem item);
        void preview(StreamItem item);
        void stopPreview();
        boolean isFavourite(StreamItem item);
        void toggleFavourite(StreamItem item);
    }

    private final Activity activity;
    private final GuideActions actions;
    private final PosterLoader posters;
    private final boolean allowHttp;
    private final List<StreamItem> items = new ArrayList<>();
    private final List<String> categoryNames = new ArrayList<>();
    /**
     * Display order of categories: each entry is an index into categoryNames, so reordering moves
     * indices and never the names themselves.
     */
    private final List<Integer> categoryOrder = new ArrayList<>();
    /**
     * Index into categoryNames (not a list position) of the category whose channels are shown;
     * update sets it.
     */
    private int selectedCategory;
    /**
     * Records which pane the user last touched or focused, so the Menu key and the options button
     * act on a category or on a channel.
     */
    private boolean lastPaneCategories = true;

    private final LinearLayout main;
    private final LinearLayout browse;
    private final ListView categories;
    /**
     * Package-visible so the owning code can show loading text and play into the preview surface.
     */
    final StartupScreen previewLoading;
    final TextView previewMessage;
    private final ListView channels;
    private final TextView results;
    private final TextView empty;
    private final BaseAdapter categoryAdapter;
    private final BaseAdapter channelAdapter;
    private final LinearLayout watch;
    private final FrameLayout preview;
    final PlayerView previewView;
    private final TextView nowTitle;
    private final TextView nowGroup;
    private final Button fullscreen;
    private final Button favourite;
    private RemoteReorder<Integer> categoryMove;
    private RemoteReorder<StreamItem> channelMove;
    private RemoteOkPress okPress;
    /**
     * Channel currently shown in the preview panel, or null; rows compare against it by key() to
     * mark "Now playing".
     */
    private StreamItem tuned;
    private boolean fullScreen;
    private ViewGroup.LayoutParams normalMain;
    private ViewGroup.LayoutParams normalWatch;
    private ViewGroup.LayoutParams normalPreview;
    /**
     * Left, top, right and bottom padding saved on entering full screen and put back on leaving
     * it.
     */
    private int[] normalPadding;
    /**
     * Key code whose remaining events are swallowed until its ACTION_UP; -1 when no key is held
     * back.
     */
    private int handledKey = -1;
    /**
     * Keyed by view identity, so each hidden view gets back exactly the visibility it had before
     * full screen.
     */
    private final java.util.Map<View, Integer> savedVisibility =
            new java.util.IdentityHashMap<>();

    LiveTvGuide(Activity activity, List<String> names, PosterLoader posters,
            boolean allowHttp, GuideActions actions) {
        super(activity);
        this.activity = activity;
        this.actions = actions;
        this.posters = posters;
        this.allowHttp = allowHttp;
        this.categoryNames.addAll(names);
        for (int i = 0; i < names.size(); i++) categoryOrder.add(i);
        int width = getResources().getConfiguration().screenWidthDp;
        int height = getResources().getConfiguration().screenHeightDp;
        // Two panes only on a landscape screen at least 600dp wide; for example 960x540 is
        // two-pane, while 800x1280 and 540x960 are not.
        boolean twoPane = width >= 600 && width > height;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Ui.BG);
        // Side padding is 20dp in two-pane mode and 12dp otherwise.
        setPadding(dp(twoPane ? 20 : 12), dp(12), dp(twoPane ? 20 : 12), dp(8));

        LinearLayout top = Ui.row(activity);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.lanleno_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Lanleno Player");
        top.addView(logo, new LinearLayout.LayoutParams(dp(twoPane ? 104 : 80), dp(34)));
        TextView title = Ui.text(activity, "Live TV", twoPane ? 20 : 16, Ui.TEXT, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(12);
        top.addView(title, titleParams);
        LinearLayout tools = Ui.row(activity);
        tool(tools, "home", "Home", actions::home);
        tool(tools, "search", "Search channels", actions::search);
        tool(tools, "sort", "Sort channels", actions::sort);
        tool(tools, "more", "Channel or category options", this::showOptions);
        tool(tools, "settings", "Settings", actions::settings);
        // Narrow single-pane screens (under 560dp) put the tool buttons on their own row below the
        // title; wider ones keep them at the end of the title row.
        if (!twoPane && width < 560) {
            addView(top);
            Ui.add(this, tools, 6);
        } else {
            top.addView(tools);
            addView(top);
        }

        // status is inherited rather than declared here; the watcher below hides it whenever its
        // text is empty and shows it otherwise.
        status = Ui.text(activity, "", 12, Ui.MINT, false);
        status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                status.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
            public void afterTextChanged(Editable s) {}
        });
        Ui.add(this, status, 6);

        main = twoPane ? Ui.row(activity) : Ui.column(activity);
        main.setGravity(Gravity.TOP);
        // Fixes the left-to-right order of the panes, so in right-to-left locales DPAD_LEFT still
        // leads to the categories and DPAD_RIGHT to the preview, as the key listeners below
        // expect.
        main.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        mainParams.topMargin = dp(8);
        addView(main, mainParams);

        browse = Ui.row(activity);
        browse.setGravity(Gravity.TOP);
        LinearLayout categoryColumn = panel();
        // Guide width is 49% of the screen, capped at 590dp; for example a 960dp screen gives
        // 470dp.
        int guideDp = Math.min(width * 49 / 100, 590);
        // Category column width is width/6 kept within 138..200dp in two-pane mode (960dp gives
        // 160), or width/3 kept within 106..142dp otherwise (400dp gives 133).
        int categoryWidth = dp(twoPane
                ? Math.max(138, Math.min(200, width / 6))
                : Math.min(142, Math.max(106, width / 3)));
        browse.addView(categoryColumn, new LinearLayout.LayoutParams(categoryWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));
        Ui.add(categoryColumn, heading("Categories"), 0);
        categories = list("Category list");
        categoryAdapter = new BaseAdapter() {
            @Override public int getCount() { return categoryOrder.size(); }
            @Override public Object getItem(int position) {
                return categoryNames.get(categoryOrder.get(position));
            }
            @Override public long getItemId(int position) { return position; }
            // Category rows are single TextViews, so any recycled view is reused directly; a
            // lifted row gets an arrow prefix, purple fill and mint border.
            @Override public View getView(int position, View reused, ViewGroup parent) {
                TextView row = reused instanceof TextView
                        ? (TextView) reused
                        : Ui.text(activity, "", twoPane ? 13 : 12, Ui.TEXT, true);
                int category = categoryOrder.get(position);
                String name = categoryNames.get(category);
                boolean moving = categoryMove != null && categoryMove.lifted(position);
                row.setText((moving ? "↕  " : "") + name);
                row.setMaxLines(2);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), dp(10), dp(10), dp(10));
                row.setMinHeight(dp(52));
                row.setBackground(Ui.shape(moving ? Ui.PURPLE : Color.TRANSPARENT,
                        moving ? Ui.MINT : Color.TRANSPARENT, dp(10)));
                RemoteReorder.paint(row, moving);
                row.setContentDescription(name + (moving ? ", moving"
                        : category == selectedCategory ? ", selected" : ""));
                return row;
            }
        };
        categories.setAdapter(categoryAdapter);
        // While a category is lifted, a click drops it in place instead of opening the category.
        categories.setOnItemClickListener((p, view, pos, id) -> {
            lastPaneCategories = true;
            if (categoryMove.active()) categoryMove.finish(true);
            else actions.category(categoryOrder.get(pos));
        });
        // Rows before fixedCategoryCount are fixed shortcuts and only show a toast; later rows
        // start a reorder bounded by that count.
        categories.setOnItemLongClickListener((p, view, pos, id) -> {
            lastPaneCategories = true;
            if (pos >= actions.fixedCategoryCount()) {
                categoryMove.begin(pos, actions.fixedCategoryCount());
            } else Toast.makeText(activity, "These shortcuts stay at the top",
                    Toast.LENGTH_SHORT).show();
            return true;
        });
        categories.setOnFocusChangeListener((v, focused) -> {
            if (focused) lastPaneCategories = true;
            paintFocus();
        });
        categoryColumn.addView(categories, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout channelColumn = panel();
        LinearLayout.LayoutParams channelParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        channelParams.leftMargin = dp(8);
        browse.addView(channelColumn, channelParams);
        results = heading("Channels");
        results.setSingleLine(true);
        results.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(channelColumn, results, 0);
        FrameLayout channelFrame = new FrameLayout(activity);
        channelColumn.addView(channelFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        channels = list("Channel list");
        channelAdapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Uses the holder pattern: a new row builds its logo and two labels once and stores
            // them in its tag, and recycled rows read them back.
            @Override public View getView(int position, View reused, ViewGroup parent) {
                ChannelHolder holder;
                if (reused == null) {
                    holder = new ChannelHolder();
                    holder.row = Ui.row(activity);
                    holder.row.setPadding(dp(8), dp(7), dp(8), dp(7));
                    holder.row.setMinimumHeight(dp(58));
                    holder.logo = new ImageView(activity);
                    holder.logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.row.addView(holder.logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
                    LinearLayout labels = Ui.column(activity);
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    labelParams.leftMargin = dp(10);
                    holder.row.addView(labels, labelParams);
                    holder.name = Ui.text(activity, "", twoPane ? 13 : 12, Ui.TEXT, true);
                    holder.name.setMaxLines(2);
                    holder.name.setEllipsize(TextUtils.TruncateAt.END);
                    holder.name.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                    labels.addView(holder.name);
                    holder.meta = Ui.text(activity, "", 10, Ui.MUTED, false);
                    holder.meta.setMaxLines(1);
                    labels.addView(holder.meta);
                    holder.row.setTag(holder);
                    reused = holder.row;
                } else holder = (ChannelHolder) reused.getTag();
                StreamItem item = items.get(position);
                // A row counts as playing when its key() matches the tuned channel, so the mark
                // survives list refreshes that replace the StreamItem objects.
                boolean playing = tuned != null && tuned.key().equals(item.key());
                boolean moving = channelMove != null && channelMove.lifted(position);
                holder.name.setText((moving ? "↕  " : "") + actions.label(item));
                // Meta line priority: a lifted row shows the move hint, then the playing mark,
                // then the plain label; a star is added for favourites in every case.
                holder.meta.setText((moving ? "Moving · OK to save" : playing ? "▶  Now playing" : "Live channel")
                        + (actions.isFavourite(item) ? "  ★" : ""));
                holder.meta.setTextColor(playing ? Ui.MINT : Ui.MUTED);
                holder.row.setBackground(Ui.shape(moving ? Ui.PURPLE : Color.TRANSPARENT,
                        moving ? Ui.MINT : Color.TRANSPARENT, dp(10)));
                RemoteReorder.paint(holder.row, moving);
                holder.row.setContentDescription(item.name
                        + (moving ? ", moving" : playing ? ", preview selected" : "")
                        + (actions.isFavourite(item) ? ", favourite" : ""));
                posters.load(holder.logo, item.artwork, allowHttp);
                return reused;
            }
        };
        channels.setAdapter(channelAdapter);
        // A click while a channel is lifted drops it; otherwise it previews the channel, or opens
        // it if it is already previewing (see select).
        channels.setOnItemClickListener((p, view, pos, id) -> {
            if (channelMove.active()) channelMove.finish(true);
            else select(pos);
        });
        channels.setOnItemLongClickListener((p, view, pos, id) -> {
            lastPaneCategories = false;
            // Channel reordering starts only when the owner allows it, but the long press is
            // always consumed so it never falls through to a click.
            if (actions.canReorderItems()) channelMove.begin(pos, 0);
            return true;
        });
        categories.setNextFocusRightId(channels.getId());
        channels.setNextFocusLeftId(categories.getId());
        channels.setOnFocusChangeListener((v, focused) -> {
            if (focused) lastPaneCategories = false;
            paintFocus();
        });
        channelFrame.addView(channels, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        empty = Ui.text(activity, "Choose a category.", 14, Ui.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(8), dp(12), dp(8), dp(12));
        channelFrame.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The list hides itself and shows this text whenever the channel adapter is empty.
        channels.setEmptyView(empty);

        watch = Ui.column(activity);
        preview = new FrameLayout(activity);
        preview.setBackgroundColor(Color.BLACK);
        previewView = new PlayerView(activity);
        previewView.setUseController(false);
        previewView.setFocusable(false);
        preview.addView(previewView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        previewLoading = new StartupScreen(activity);
        previewLoading.show("Select a channel to start the preview.", false);
        previewMessage = previewLoading.message;
        preview.addView(previewLoading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Keeps the last frame on screen when the player is reset, so changing channels does not
        // flash black.
        previewView.setKeepContentOnPlayerReset(true);
        // In full screen a tap on the video leaves full screen.
        previewView.setOnClickListener(v -> { if (fullScreen) setFullscreen(false); });
        // Two-pane preview height is 16:9 of the space beside the guide, capped at height minus
        // 264dp (at least 120dp): 960x540 with a 470dp guide gives min(438*9/16=246, 276)=246dp.
        // Single-pane height is height/4 kept within 106..186dp, so an 800dp-tall screen gives
        // 186dp.
        int previewDp = twoPane
                ? Math.min((width - guideDp - 52) * 9 / 16,
                        Math.max(120, height - 264))
                : Math.min(186, Math.max(106, height / 4));
        watch.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(previewDp)));
        ScrollView nowScroll = new ScrollView(activity);
        nowScroll.setFillViewport(false);
        LinearLayout nowPanel = Ui.column(activity);
        nowPanel.setPadding(dp(4), dp(10), dp(4), dp(8));
        nowScroll.addView(nowPanel);
        nowTitle = Ui.text(activity, "Your live preview", twoPane ? 21 : 16, Ui.TEXT, true);
        nowTitle.setMaxLines(2);
        nowTitle.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(nowPanel, nowTitle, 0);
        nowGroup = Ui.text(activity, "Choose a channel, then press OK again for full screen.",
                12, Ui.MUTED, false);
        nowGroup.setMaxLines(2);
        Ui.add(nowPanel, nowGroup, 6);
        if (twoPane) {
            Ui.add(nowPanel, Ui.text(activity, "Programme schedule unavailable",
                    14, Ui.TEXT, true), 20);
            Ui.add(nowPanel, Ui.text(activity, "This version does not load programme listings yet.",
                    12, Ui.MUTED, false), 6);
        }
        watch.addView(nowScroll, twoPane
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout watchActions = Ui.row(activity);
        fullscreen = Ui.button(activity, "Full screen", true);
        fullscreen.setId(View.generateViewId());
        // Full screen and favourite stay disabled and dimmed until a channel is selected (see
        // setActionsEnabled).
        fullscreen.setEnabled(false);
        fullscreen.setAlpha(.45f);
        // Opens the tuned channel through the owner; this is separate from setFullscreen, which
        // only enlarges the in-guide preview.
        fullscreen.setOnClickListener(v -> { if (tuned != null) actions.open(tuned); });
        watchActions.addView(fullscreen, new LinearLayout.LayoutParams(0, dp(48), 1));
        favourite = Ui.button(activity, "Favourite", false);
        favourite.setId(View.generateViewId());
        favourite.setEnabled(false);
        favourite.setAlpha(.45f);
        favourite.setOnClickListener(v -> {
            if (tuned != null) {
                actions.toggleFavourite(tuned);
                paintFavourite();
            }
        });
        LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        favParams.leftMargin = dp(8);
        watchActions.addView(favourite, favParams);
        Ui.add(watch, watchActions, 8);

        // Two-pane puts the guide left at a fixed width and the preview on the right taking the
        // rest; single-pane puts the preview on top and lets the guide fill the remaining height.
        if (twoPane) {
            main.addView(browse, new LinearLayout.LayoutParams(dp(guideDp),
                    LinearLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams watchParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            watchParams.leftMargin = dp(14);
            main.addView(watch, watchParams);
        } else {
            main.addView(watch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams browseParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            browseParams.topMargin = dp(12);
            main.addView(browse, browseParams);
        }

        TextView hint = Ui.text(activity, twoPane
                ? "← →  Move between panes     OK  Preview / full screen     Hold OK  Move     Menu  Options     Back  Categories / Home"
                : "Hold OK to move · Menu / ⋯ for options", 10,
                Ui.MUTED, false);
        Ui.add(this, hint, 8);
        // Both reorder helpers must be created after the adapters and the hint view; until then
        // the adapters and paintFocusRows see null helpers and draw nothing as lifted.
        categoryMove = new RemoteReorder<>(categories, categoryOrder, categoryAdapter, hint,
                actions::reorderCategories);
        channelMove = new RemoteReorder<>(channels, items, channelAdapter, hint,
                actions::reorderItems);
        // The first callback names the list whose OK presses are tracked (none in full screen or
        // when neither list has focus); the second reports whether a reorder is under way.
        okPress = new RemoteOkPress(() -> {
            if (fullScreen) return null;
            if (categories.hasFocus()) return categories;
            if (channels.hasFocus()) return channels;
            return null;
        }, () -> categoryMove.active() || channelMove.active());
        // Replaces no earlier link: DPAD_RIGHT from the channels goes to the full screen button,
        // which links back left to the channels and right to favourite.
        channels.setNextFocusRightId(fullscreen.getId());
        fullscreen.setNextFocusLeftId(channels.getId());
        favourite.setNextFocusLeftId(fullscreen.getId());
        fullscreen.setNextFocusRightId(favourite.getId());
        categories.setOnKeyListener((view, code, event) -> {
            // DPAD_RIGHT from the categories always stays consumed; when there are no channels
            // focusGrid does nothing and focus stays on the categories.
            if (event.getAction() == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusGrid();
                return true;
            }
            return false;
        });
        channels.setOnKeyListener((view, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                focusCategories();
                return true;
            }
            // Moves right only while the full screen button is enabled, that is while a channel is
            // tuned; otherwise the key goes on to default handling.
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && fullscreen.isEnabled()) {
                fullscreen.requestFocus();
                return true;
            }
            return false;
        });
        focusCategories();
    }

    /**
     * Does nothing when previewing is not allowed or the position is outside the channel list.
     */
    private void select(int position) {
        lastPaneCategories = false;
        if (!actions.canPreview() || position < 0 || position >= items.size()) return;
        StreamItem item = items.get(position);
        // A second press on the channel already tuned opens it, but only once its preview is
        // ready; earlier presses just restart the preview flow.
        if (tuned != null && tuned.key().equals(item.key()) && actions.previewReady(item)) {
            actions.open(item);
            return;
        }
        // The panel is updated before the preview is requested, so the title and enabled buttons
        // are in place even if starting the preview takes time.
        showSelection(item);
        actions.preview(item);
    }

    private void showOptions() {
        // Any lift in progress is cancelled first so the menu never opens in the middle of a move.
        cancelMove();
        if (lastPaneCategories) {
            int selected = categories.getSelectedItemPosition();
            // With no selected row, falls back to the row showing the selected category; indexOf
            // gives -1 if it is absent, which the bound check below rejects, as it does the fixed
            // shortcut rows.
            if (selected < 0) selected = categoryOrder.indexOf(selectedCategory);
            if (selected >= actions.fixedCategoryCount() && selected < categoryOrder.size())
                actions.categoryMenu(categoryOrder.get(selected));
        } else {
            // With no selected channel the first one is used; an empty list gives 0, which fails
            // the size check, so nothing happens.
            int selected = Math.max(0, channels.getSelectedItemPosition());
            if (selected < items.size()) actions.favourite(items.get(selected));
        }
    }

    private void paintFavourite() {
        favourite.setText(tuned != null && actions.isFavourite(tuned)
                ? "★ Saved" : "☆ Favourite");
    }

    private void setActionsEnabled(boolean enabled) {
        fullscreen.setEnabled(enabled);
        favourite.setEnabled(enabled);
        fullscreen.setAlpha(enabled ? 1f : .45f);
        favourite.setAlpha(enabled ? 1f : .45f);
    }

    /**
     * Makes the item the tuned channel, shows its name and group, enables both buttons and redraws
     * rows so the "Now playing" mark moves to it.
     */
    void showSelection(StreamItem item) {
        tuned = item;
        nowTitle.setText(item.name);
        nowGroup.setText(item.group);
        setActionsEnabled(true);
        paintFavourite();
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Also redraws the channel rows so no row still shows the playing mark.
     */
    void clearSelection() {
        tuned = null;
        nowTitle.setText("Your live preview");
        nowGroup.setText("Select a channel to watch.");
        setActionsEnabled(false);
        channelAdapter.notifyDataSetChanged();
    }

    void paused() { previewLoading.show("Your channel will resume when you return.", false); }
    boolean isFullscreen() { return fullScreen; }

    void setFullscreen(boolean enabled) {
        // Repeated calls with the current state return at once, which also guarantees the saved
        // layout fields are filled before any exit restores them.
        if (enabled == fullScreen) return;
        fullScreen = enabled;
        if (enabled) {
            normalMain = main.getLayoutParams();
            normalWatch = watch.getLayoutParams();
            normalPreview = preview.getLayoutParams();
            normalPadding = new int[] {
                    getPaddingLeft(), getPaddingTop(),
                    getPaddingRight(), getPaddingBottom()
            };
            // Hide everything except the preview, remembering each view's
            // visibility so it can be restored afterwards.
            savedVisibility.clear();
            // Hides the title, tools, status and hint rows, keeping only the main pane container.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == main) continue;
                savedVisibility.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
            // Inside the watch column only the video frame stays; the details and buttons are
            // hidden.
            for (int i = 0; i < watch.getChildCount(); i++) {
                View child = watch.getChildAt(i);
                if (child == preview) continue;
                savedVisibility.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
            browse.setVisibility(View.GONE);
            setPadding(0, 0, 0, 0);
            // The preview frame's parent is the watch column, a LinearLayout, so all three get
            // LinearLayout parameters that fill the screen.
            main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            watch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The preview takes focus while full screen; Centre/Enter/Back
            // leave this mode (see dispatchKeyEvent).
            previewView.setFocusable(true);
            previewView.setFocusableInTouchMode(true);
            previewView.requestFocus();
        } else {
            // Restores each hidden view's saved visibility before the layout parameters are put
            // back.
            for (java.util.Map.Entry<View, Integer> e : savedVisibility.entrySet())
                e.getKey().setVisibility(e.getValue());
            // Status visibility is worked out again from its current text, because the saved value
            // may no longer match if the text changed in full screen.
            status.setVisibility(status.getText().length() == 0
                    ? View.GONE : View.VISIBLE);
            browse.setVisibility(View.VISIBLE);
            setPadding(normalPadding[0], normalPadding[1],
                    normalPadding[2], normalPadding[3]);
            main.setLayoutParams(normalMain);
            watch.setLayoutParams(normalWatch);
            preview.setLayoutParams(normalPreview);
            previewView.setFocusable(false);
            previewView.setFocusableInTouchMode(false);
            // Focus goes back to the tuned channel's row so the remote resumes where the preview
            // was chosen.
            focusCurrentChannel();
        }
        requestLayout();
    }

    void focusCurrentChannel() {
        // With no channels there is nothing to focus in the list, so focus moves to the
        // categories.
        if (items.isEmpty()) {
            focusCategories();
            return;
        }
        lastPaneCategories = false;
        // Defaults to the selected row (or 0), then looks for the tuned channel by key; the clamp
        // keeps the index within the list.
        int target = Math.max(0, channels.getSelectedItemPosition());
        if (tuned != null) {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).key().equals(tuned.key())) {
                    target = i;
                    break;
                }
        }
        channels.requestFocus();
        channels.setSelection(Math.min(target, items.size() - 1));
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Order matters: the OK-press tracker and both reorder helpers see each key first, and a
        // key one of them consumes never reaches the checks below.
        if (okPress != null && okPress.dispatch(event)) return true;
        if (categoryMove != null && categoryMove.dispatch(event)) return true;
        if (channelMove != null && channelMove.dispatch(event)) return true;
        int code = event.getKeyCode();
        // Swallows the repeats and the release of a key whose press was already handled, so
        // releasing OK after leaving full screen does not reach the newly focused list as a fresh
        // press.
        if (handledKey == code) {
            if (event.getAction() == KeyEvent.ACTION_UP) handledKey = -1;
            return true;
        }
        if (fullScreen && (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_BACK)) {
            // Only the press acts; the release and repeats are consumed here and through
            // handledKey.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handledKey = code;
                setFullscreen(false);
            }
            return true;
        }
        // Menu opens the options only outside full screen.
        if (!fullScreen && code == KeyEvent.KEYCODE_MENU) {
            // Repeated Menu events do not reopen the options, because the first press sets
            // handledKey and the repeats are swallowed above.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                handledKey = code;
                showOptions();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void update(List<StreamItem> values, String resultsText, String emptyText,
            int category) {
        // Reads the selected channel's key before the item list is replaced, so it can be found
        // again in the new list.
        cancelMove();
        int selectedItem = channels.getSelectedItemPosition();
        String selectedKey = selectedItem >= 0 && selectedItem < items.size()
                ? items.get(selectedItem).key() : "";
        // Compares category indices, not list positions, so a reordered category list still counts
        // as the same category.
        boolean categoryChanged = category != selectedCategory;
        selectedCategory = category;
        categories.setItemChecked(categoryOrder.indexOf(category), true);
        categoryAdapter.notifyDataSetChanged();
        items.clear();
        items.addAll(values);
        results.setText(resultsText);
        empty.setText(emptyText);
        channelAdapter.notifyDataSetChanged();
        paintFavourite();
        // Restores the previous selection only for a refresh of the same category; a new category
        // keeps the list's default position.
        if (!categoryChanged && !selectedKey.isEmpty()) {
            for (int i = 0; i < items.size(); i++)
                if (selectedKey.equals(items.get(i).key())) {
                    channels.setSelection(i);
                    break;
                }
        }
    }

    /**
     * Redraws channel rows without changing the list, for example after favourite or playing state
     * changes elsewhere.
     */
    @Override public void invalidateContent() { channelAdapter.notifyDataSetChanged(); }
    @Override public void focusGrid() {
        // Always starts at the first channel; with no channels focus stays where it is.
        if (!items.isEmpty()) {
            lastPaneCategories = false;
            channels.requestFocus();
            channels.setSelection(0);
        }
    }
    /**
     * Moves the cursor to the row of the selected category, using its display position in
     * categoryOrder.
     */
    @Override public void focusCategories() {
        lastPaneCategories = true;
        categories.requestFocus();
        categories.setSelection(categoryOrder.indexOf(selectedCategory));
    }
    @Override public boolean categoriesFocused() { return categories.hasFocus(); }
    /**
     * Cancels the OK-press tracker and both reorders; both cancel calls always run, and the result
     * is true if either reorder was in progress.
     */
    @Override public boolean cancelMove() {
        if (okPress != null) okPress.cancel();
        boolean cancelled = categoryMove != null && categoryMove.cancel();
        return channelMove != null && channelMove.cancel() || cancelled;
    }
    /**
     * Resets the display order to the given order, so any unsaved local reordering is dropped.
     */
    @Override public void updateCategories(List<String> names) {
        cancelMove();
        categoryNames.clear();
        categoryNames.addAll(names);
        categoryOrder.clear();
        for (int i = 0; i < names.size(); i++) categoryOrder.add(i);
        categoryAdapter.notifyDataSetChanged();
    }

    private int dp(int value) { return Ui.dp(activity, value); }
    private TextView heading(String text) {
        TextView view = Ui.text(activity, text, 12, Ui.MUTED, true);
        view.setPadding(dp(8), dp(2), dp(8), dp(10));
        return view;
    }
    private LinearLayout panel() {
        LinearLayout panel = Ui.column(activity);
        panel.setBackground(Ui.shape(Ui.PANEL, Ui.BORDER, dp(12)));
        panel.setPadding(dp(4), dp(8), dp(4), dp(4));
        return panel;
    }
    private ListView list(String description) {
        // Repaints row backgrounds after every layout, because recycled and newly attached rows
        // come out of getView without the focus outline.
        ListView list = new ListView(activity) {
            @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                paintFocusRows();
            }
        };
        list.setId(View.generateViewId());
        list.setContentDescription(description);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDivider(null);
        list.setDividerHeight(dp(4));
        // A transparent selector, so the focus look comes only from the backgrounds drawn in
        // paintFocusRows.
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setDrawSelectorOnTop(false);
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View selectedView,
                    int position, long id) {
                paintFocusRows();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {
                paintFocusRows();
            }
        });
        list.setPadding(dp(3), dp(3), dp(3), dp(6));
        list.setClipToPadding(false);
        return list;
    }
    private void tool(LinearLayout parent, String icon, String description, Runnable action) {
        ImageButton button = Ui.iconButton(activity, icon, description, action);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(dp(42), dp(42));
        parameters.leftMargin = dp(6);
        parent.addView(button, parameters);
    }
    private void paintFocus() { paintFocusRows(); }

    /**
     * Child index i maps to adapter position getFirstVisiblePosition()+i; the focused row gets a
     * purple fill with a FOCUS border, and a lifted row gets purple with a mint border, which wins
     * over focus.
     */
    private void paintFocusRows() {
        for (ListView list : new ListView[] {categories, channels}) {
            // Skips a list that is not assigned yet: categories is created and can call here
            // before channels exists.
            if (list == null) continue;
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getFirstVisiblePosition() + i;
                boolean focused = list.hasFocus()
                        && position == list.getSelectedItemPosition();
                boolean moving = list == categories
                        ? categoryMove != null && categoryMove.lifted(position)
                        : channelMove != null && channelMove.lifted(position);
                list.getChildAt(i).setBackground(Ui.shape(focused || moving ? Ui.PURPLE
                        : Color.TRANSPARENT, moving ? Ui.MINT
                        : focused ? Ui.FOCUS : Color.TRANSPARENT, dp(10)));
            }
        }
    }

    /**
     * Views of one channel row, cached in the row's tag by the channel adapter.
     */
    private static final class ChannelHolder {
        LinearLayout row;
        ImageView logo;
        TextView name;
        TextView meta;
    }
}
