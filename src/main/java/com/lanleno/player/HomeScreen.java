package com.lanleno.player;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Launcher shown on home: wallpaper, account lines, large browse tiles and tool buttons. */
public final class HomeScreen extends FrameLayout {
    /** Text shown on the home screen. expiry and activation arrive already formatted. */
    public static final class Info {
        public String mac = "";
        public String deviceKey = "";
        public String wallpaper = "midnight";
        public String expiry = "";
        public String activation = "";
    }

    public interface Actions {
        /** destination is a tab name: "Live", "Movies", "Series", "Recent" or "All". */
        void browse(String destination);
        void playlists();
        void appearance();
        void settings();
        void support();
        void refresh();
        void device();
    }

    /** Progress line that the caller writes into while a job runs. */
    public final TextView status;
    private final TextView expiry;
    private final List<View> tiles = new ArrayList<>();

    public HomeScreen(Context context, Info info, Actions actions) {
        super(context);
        setBackground(new HomeBackdrop(context, info.wallpaper));
        // Tile focus scales a little beyond its bounds, so parents must not clip it.
        setClipChildren(false);
        // Wide needs at least 700dp and landscape, as in TvCatalogue.
        int widthDp = getResources().getConfiguration().screenWidthDp;
        boolean wide = widthDp >= 700 && widthDp > getResources().getConfiguration().screenHeightDp;

        ScrollView scroll = new ScrollView(context);
        // Filling the viewport lets the spacer below push the device details to the bottom.
        scroll.setFillViewport(true);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout page = Ui.column(context);
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.setPadding(dp(wide ? 44 : 18), dp(wide ? 28 : 16), dp(wide ? 44 : 18), dp(wide ? 24 : 16));
        scroll.addView(page, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = Ui.row(context);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.lanleno_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        logo.setContentDescription("Lanleno Player");
        header.addView(logo, new LinearLayout.LayoutParams(0, dp(wide ? 52 : 40), 1));
        LinearLayout tools = Ui.row(context);
        tool(tools, "playlists", "Playlists", actions::playlists);
        tool(tools, "wallpaper", "Wallpaper", actions::appearance);
        tool(tools, "settings", "Settings", actions::settings);
        tool(tools, "support", "Support", actions::support);
        tool(tools, "refresh", "Refresh playlist", actions::refresh);
        tool(tools, "device", "Device details", actions::device);
        // Narrow screens give the tools their own row under the logo.
        if (wide) {
            header.addView(tools);
            page.addView(header);
        } else {
            page.addView(header);
            Ui.add(page, tools, 10);
        }

        TextView activation = Ui.text(context, info.activation, 15, Ui.TEXT, true);
        Ui.add(page, activation, wide ? 18 : 14);
        expiry = Ui.text(context, info.expiry, 13, Ui.MUTED, false);
        Ui.add(page, expiry, 4);
        status = Ui.text(context, "", 13, Ui.MINT, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The line keeps its height while empty, so progress text never shifts the tiles.
        status.setMinHeight(dp(20));
        Ui.add(page, status, 4);

        Ui.add(page, Ui.text(context, "What would you like to watch?", wide ? 24 : 20,
                Ui.TEXT, true), wide ? 14 : 10);
        String[][] entries = {
                {"Live", "Live", "Live TV", "Channels and guide"},
                {"Movies", "Movies", "Movies", "Films on demand"},
                {"Series", "Series", "Series", "Shows and episodes"},
                {"Recent", "Recent", "Continue watching", "Pick up where you left off"},
                {"All", "star", "All / For you", "Your whole library"}};
        // Wide screens show the five tiles in one row, narrow ones two per row.
        int perRow = wide ? entries.length : 2;
        LinearLayout rows = Ui.column(context);
        rows.setClipChildren(false);
        LinearLayout row = null;
        for (int i = 0; i < entries.length; i++) {
            if (i % perRow == 0) {
                row = Ui.row(context);
                row.setClipChildren(false);
                row.setGravity(Gravity.TOP);
                Ui.add(rows, row, i == 0 ? 0 : 12);
            }
            String[] entry = entries[i];
            View tile = tile(context, entry[1], entry[2], entry[3], wide,
                    () -> actions.browse(entry[0]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(wide ? 176 : 128), 1);
            if (i % perRow != 0) params.leftMargin = dp(12);
            row.addView(tile, params);
            tiles.add(tile);
        }
        // A short last row keeps its tiles at the same width as the rows above.
        int missing = (perRow - entries.length % perRow) % perRow;
        for (int i = 0; i < missing; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
            params.leftMargin = dp(12);
            row.addView(new View(context), params);
        }
        Ui.add(page, rows, wide ? 16 : 12);

        // Zero height with weight 1 takes the spare height, so the details sit at the bottom.
        page.addView(new View(context), new LinearLayout.LayoutParams(1, 0, 1));
        LinearLayout details = wide ? Ui.row(context) : Ui.column(context);
        details.setPadding(dp(18), dp(12), dp(18), dp(12));
        details.setBackground(Ui.shape(0x88281a42, 0xff4d3868, dp(14)));
        detail(details, "APP MAC", "App MAC", info.mac);
        detail(details, "DEVICE KEY", "Device Key", info.deviceKey);
        // Wide screens wrap the details to their content instead of spanning the page.
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                wide ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(18);
        page.addView(details, detailParams);
    }

    /**
     * Puts D-pad focus on the first tile, Live TV, once the screen is attached: before that the
     * view cannot tell whether the device is in touch mode.
     */
    public void focusTiles() {
        if (!tiles.isEmpty()) tiles.get(0).post(tiles.get(0)::requestFocus);
    }

    /** Replaces the expiry line, already formatted by HomeStatus.playlistExpiry. */
    public void setPlaylistExpiry(String text) {
        expiry.setText(text);
    }

    private View tile(Context context, String icon, String title, String summary, boolean wide,
            Runnable action) {
        LinearLayout tile = Ui.column(context);
        tile.setId(View.generateViewId());
        tile.setGravity(Gravity.CENTER);
        tile.setFocusable(true);
        tile.setClickable(true);
        // The tile is the single focus stop; its icon and labels never take focus.
        tile.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tile.setBackground(SettingsStyle.focus(context));
        tile.setPadding(dp(12), dp(12), dp(12), dp(12));
        tile.setContentDescription(title + ", " + summary);
        tile.setOnClickListener(view -> action.run());
        // Besides the fill and border change, the focused tile grows slightly; the system
        // animation scale applies to the duration.
        tile.setOnFocusChangeListener((view, focused) -> view.animate()
                .scaleX(focused ? 1.05f : 1f).scaleY(focused ? 1.05f : 1f)
                .setDuration(120).start());

        ImageView image = new ImageView(context);
        image.setImageDrawable(new HomeIcon(icon));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(image, new LinearLayout.LayoutParams(dp(wide ? 56 : 42), dp(wide ? 56 : 42)));
        TextView name = Ui.text(context, title, wide ? 17 : 15, Ui.TEXT, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(tile, name, wide ? 12 : 8);
        TextView caption = Ui.text(context, summary, 11, Ui.MUTED, false);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(2);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        Ui.add(tile, caption, 4);
        return tile;
    }

    private void tool(LinearLayout row, String icon, String label, Runnable action) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(48), dp(48));
        // Only buttons after the first get a gap, so the row starts flush.
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(Ui.iconButton(getContext(), icon, label, action), params);
    }

    private void detail(LinearLayout parent, String label, String spoken, String value) {
        Context context = parent.getContext();
        String shown = value == null || value.isEmpty() ? "—" : value;
        LinearLayout pair = Ui.row(context);
        pair.setContentDescription(spoken + " " + shown);
        pair.addView(Ui.text(context, label, 11, Ui.MUTED, true));
        TextView text = Ui.text(context, shown, 15, Ui.TEXT, true);
        text.setTypeface(Typeface.MONOSPACE);
        text.setSingleLine(true);
        text.setPadding(dp(10), 0, 0, 0);
        pair.addView(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The second pair sits to the right in a row and below in a column.
        if (parent.getChildCount() > 0) {
            if (parent.getOrientation() == LinearLayout.HORIZONTAL) params.leftMargin = dp(32);
            else params.topMargin = dp(6);
        }
        parent.addView(pair, params);
    }

    private int dp(int value) { return Ui.dp(getContext(), value); }
}
