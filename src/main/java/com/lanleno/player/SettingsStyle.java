/*
 * Builds the shared Settings look. focus() supplies the rounded state background, and row() builds
 * a focusable title/summary row whose value label is tagged "value", which value() later finds and
 * rewrites. present() shows a dialog in a transparent, immersive window. choose() combines these
 * into a single-choice picker whose rows pass their index to the callback, dismiss the dialog, and
 * start with the current option focused.
 */
package com.lanleno.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Shared Settings visual rules for rows and picker dialogs. */
final class SettingsStyle {
    static Drawable focus(Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                Ui.shape(Ui.PURPLE, Ui.FOCUS, Ui.dp(context, 12)));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                Ui.shape(Ui.PURPLE, Ui.FOCUS, Ui.dp(context, 12)));
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything, so this fallback must stay last.
        drawable.addState(new int[0],
                Ui.shape(0xb51e1731, 0x554c3b68, Ui.dp(context, 12)));
        return drawable;
    }

    static LinearLayout row(Context context, String title, String summary, String value) {
        LinearLayout row = Ui.row(context);
        row.setId(View.generateViewId());
        row.setFocusable(true);
        row.setClickable(true);
        // Blocking descendants makes the row itself the D-pad focus target, so its own focus
        // background reacts rather than the inner labels.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.setBackground(focus(context));
        row.setMinimumHeight(Ui.dp(context, 62));
        row.setPadding(Ui.dp(context, 18), Ui.dp(context, 12),
                Ui.dp(context, 16), Ui.dp(context, 12));

        LinearLayout labels = Ui.column(context);
        labels.addView(Ui.text(context, title, 15, Ui.TEXT, true));
        if (!summary.isEmpty())
            Ui.add(labels, Ui.text(context, summary, 11, Ui.MUTED, false), 4);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView current = Ui.text(context, value, 12, Ui.MINT, true);
        current.setTag("value");
        current.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        current.setMaxLines(3);
        // Below 600dp of screen width the value column shrinks from 148dp to 88dp, leaving more
        // room for the weighted label column.
        boolean compact = context.getResources().getConfiguration().screenWidthDp < 600;
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                Ui.dp(context, compact ? 88 : 148),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.leftMargin = Ui.dp(context, 12);
        row.addView(current, valueParams);
        return row;
    }

    /**
     * Expects a row built by row(); without a child tagged "value" the lookup returns null and
     * setText throws.
     */
    static void value(View row, String value) {
        ((TextView) row.findViewWithTag("value")).setText(value);
    }

    static void present(Dialog dialog, View content, boolean immersive) {
        dialog.setContentView(content);
        dialog.show();
        Window window = dialog.getWindow();
        // A transparent window background lets the panel's own rounded shape form the visible
        // edge.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Non-immersive dialogs are 620dp wide, or the full screen width if that is narrower, and
        // as tall as their content; immersive ones fill the screen.
        window.setLayout(immersive ? ViewGroup.LayoutParams.MATCH_PARENT
                : Math.min(Ui.dp(content.getContext(), 620),
                content.getResources().getDisplayMetrics().widthPixels),
                immersive ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    static void choose(Context context, String title, String[] options, int currentIndex,
                               IntConsumer onSelected) {
        Dialog dialog = new Dialog(context);
        LinearLayout panel = Ui.column(context);
        int padding = Ui.dp(context, 22);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(Ui.shape(Ui.BG, Ui.BORDER, Ui.dp(context, 18)));
        panel.addView(Ui.text(context, title, 22, Ui.TEXT, true));

        ScrollView scroll = new ScrollView(context);
        LinearLayout choices = Ui.column(context);
        scroll.addView(choices);
        View focus = null;
        for (int index = 0; index < options.length; index++) {
            String option = options[index];
            boolean current = index == currentIndex;
            LinearLayout row = row(context, option, "", current ? "✓" : "");
            row.setContentDescription(option + (current ? ", selected" : ""));
            // Copied into an effectively final local so the click lambda can capture it.
            int selected = index;
            row.setOnClickListener(view -> {
                onSelected.accept(selected);
                dialog.dismiss();
            });
            Ui.add(choices, row, 6);
            if (current) focus = row;
        }
        int listLimit = context.getResources().getDisplayMetrics().heightPixels
                - Ui.dp(context, 160);
        // Height is 70dp per option, capped at screen height minus 160dp and never below 70dp. For
        // example, 3 options give 210dp, while 20 options on a 720dp-tall screen give 560dp and
        // scroll.
        int listHeight = Math.min(Ui.dp(context, options.length * 70), listLimit);
        Ui.add(panel, scroll, 14);
        scroll.getLayoutParams().height = Math.max(Ui.dp(context, 70), listHeight);

        Button cancel = Ui.button(context, "Cancel", false);
        cancel.setBackground(focus(context));
        cancel.setOnClickListener(view -> dialog.dismiss());
        Ui.add(panel, cancel, 12);
        present(dialog, panel, false);
        // Requested after show so the current option, not the first row, starts focused; a
        // currentIndex matching no option leaves the default focus.
        if (focus != null) focus.requestFocus();
    }
}
