/*
 * Shows a full-screen dialog with a grid of wallpaper previews and saves the tapped one to
 * SharedPreferences under "home_wallpaper". selected reads that key with "midnight" as the default
 * and passes it through Wallpapers.resolve. The grid adapter calls it for every cell to outline
 * and check-mark the current choice. A tap writes the choice, closes the dialog and then runs the
 * applied callback.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Presents and persists the built-in wallpapers. */
public final class WallpaperPicker {
    private WallpaperPicker() {}

    /**
     * The default applies only when the key is absent; any stored value still goes through
     * Wallpapers.resolve.
     */
    public static String selected(SharedPreferences preferences) {
        return Wallpapers.resolve(preferences.getString("home_wallpaper", "midnight"));
    }

    public static void show(Activity activity, SharedPreferences preferences, Runnable applied) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = Ui.column(activity);
        root.setBackgroundColor(Ui.BG);
        int pad = Ui.dp(activity, 24);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout top = Ui.row(activity);
        top.addView(Ui.text(activity, "Choose your wallpaper", 24, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(Ui.iconButton(activity, "back", "Close wallpapers", dialog::dismiss),
                new LinearLayout.LayoutParams(Ui.dp(activity, 48), Ui.dp(activity, 48)));
        root.addView(top);
        Ui.add(root, Ui.text(activity,
                "Norvale Midnight is the standard. Your choice stays saved on this device.",
                13, Ui.MUTED, false), 12);

        // At 700 dp or more of width the grid uses three columns, taller previews and an 850 dp
        // dialog, otherwise two columns and full width.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        GridView grid = new GridView(activity);
        grid.setNumColumns(wide ? 3 : 2);
        grid.setHorizontalSpacing(Ui.dp(activity, 12));
        grid.setVerticalSpacing(Ui.dp(activity, 12));
        grid.setSelector(Ui.shape(0x155C3695, Ui.FOCUS, Ui.dp(activity, 14)));
        // Drawing the selector on top keeps its FOCUS outline visible over the card backgrounds
        // while moving with keys.
        grid.setDrawSelectorOnTop(true);
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Wallpapers.IDS.length; }
            @Override public Object getItem(int position) { return Wallpapers.IDS[position]; }
            @Override public long getItemId(int position) { return position; }

            // The recycled view is ignored and a fresh card is built each time, reading the
            // current preference, so the marks always reflect the saved choice.
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                LinearLayout card = Ui.column(activity);
                card.setPadding(Ui.dp(activity, 5), Ui.dp(activity, 5),
                        Ui.dp(activity, 5), Ui.dp(activity, 10));
                boolean current = selected(preferences).equals(Wallpapers.IDS[position]);
                card.setBackground(Ui.shape(Ui.PANEL, current ? Ui.FOCUS : Ui.BORDER, Ui.dp(activity, 14)));
                View preview = new View(activity);
                preview.setBackground(new HomeBackdrop(activity, Wallpapers.IDS[position]));
                card.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Ui.dp(activity, wide ? 104 : 84)));
                TextView title = Ui.text(activity,
                        (current ? "✓  " : "") + Wallpapers.LABELS[position], 13, Ui.TEXT, true);
                title.setMaxLines(2);
                Ui.add(card, title, 8);
                // TalkBack hears the label plus ", selected" for the current wallpaper.
                card.setContentDescription(Wallpapers.LABELS[position] + (current ? ", selected" : ""));
                return card;
            }
        });
        grid.setOnItemClickListener((ignored, cell, position, id) -> {
            // apply updates the in-memory preferences at once, so selected already returns the new
            // id when applied runs.
            preferences.edit()
                    .putString("home_wallpaper", Wallpapers.IDS[position])
                    // Legacy flag: set for every wallpaper except "living".
                    .putBoolean("home_midnight", !Wallpapers.IDS[position].equals("living"))
                    .apply();
            dialog.dismiss();
            applied.run();
        });
        // Zero height with weight 1 gives the grid whatever height is left below the header.
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f);
        gridParams.topMargin = Ui.dp(activity, 20);
        root.addView(grid, gridParams);

        dialog.setContentView(root);
        // A transparent window background leaves root's BG color as the only visible fill.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Sized after show(), once the dialog window is laid out.
        dialog.getWindow().setLayout(wide ? Ui.dp(activity, 850) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Hides the status and navigation bars while the dialog is open; they reappear briefly
        // after an edge swipe.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        grid.requestFocus();
        // Moves the grid's selection to the current wallpaper's index.
        grid.setSelection(Wallpapers.index(selected(preferences)));
    }
}
