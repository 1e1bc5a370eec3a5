/*
 * Builds the app's dark-themed widgets in code from a shared palette, a dp-to-pixel conversion and
 * rounded backgrounds that change with focus and press state. The text, button, icon-button and
 * input builders take their sizes from dp, and most of them get their backgrounds from states,
 * which is built on shape. Changing those two helpers therefore restyles every control at once.
 * add and gap append children to a LinearLayout with dp-based spacing, and insets pads a root view
 * by the system bar insets.
 */
package com.lanleno.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view helpers shared by the Activities. */
public final class Ui {
    /**
     * Opaque ARGB palette: FOCUS outlines focused controls, PURPLE fills primary and pressed
     * controls, BORDER outlines controls at rest.
     */
    public static final int BG = Color.rgb(17, 12, 32);
    public static final int PANEL = Color.rgb(30, 23, 49);
    public static final int BORDER = Color.rgb(65, 52, 87);
    public static final int FOCUS = Color.rgb(220, 201, 255);
    public static final int PURPLE = Color.rgb(102, 51, 213);
    public static final int TEXT = Color.rgb(248, 245, 255);
    public static final int MUTED = Color.rgb(184, 174, 204);
    public static final int MINT = Color.rgb(132, 219, 180);

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 14 dp at density 2.75 gives
     * 38.5 + 0.5, which truncates to 39 px.
     */
    public static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The radius is in pixels, not dp. A stroke of 0 means no outline, so fully transparent black
     * can't be used as an outline color.
     */
    public static GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(2, stroke);
        return drawable;
    }

    /**
     * A StateListDrawable uses the first state set that matches, so the focused entry wins over
     * pressed, and the empty set must stay last as the fallback. A view that is both focused and
     * pressed keeps its own fill with the focus outline instead of turning PURPLE.
     */
    public static Drawable states(Context context, int fill) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_focused},
                shape(fill, FOCUS, dp(context, 14)));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                shape(PURPLE, FOCUS, dp(context, 14)));
        drawable.addState(new int[] {},
                shape(fill, BORDER, dp(context, 14)));
        return drawable;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Bold means the medium sans-serif face, not a synthesized bold style.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setLineSpacing(dp(context, 3), 1f);
        return view;
    }

    /**
     * primary picks the PURPLE fill, otherwise PANEL.
     */
    public static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(TEXT);
        button.setBackground(states(context, primary ? PURPLE : PANEL));
        // TextView's min height and View's minimum height are separate constraints, so both are
        // set to 48 dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        button.setFocusable(true);
        return button;
    }

    /** An icon button whose tooltip and TalkBack label describe its purpose. */
    public static ImageButton iconButton(Context context, String icon, String description,
            Runnable action) {
        ImageButton button = new ImageButton(context);
        // Gives each icon button its own generated view id.
        button.setId(View.generateViewId());
        button.setImageDrawable(new HomeIcon(icon));
        button.setContentDescription(description);
        // Tooltips exist only from API 26; older devices get just the content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(description);
        button.setBackground(states(context, PANEL));
        button.setPadding(dp(context, 11), dp(context, 11), dp(context, 11), dp(context, 11));
        button.setFocusable(true);
        // The clicked view is ignored, and each click runs the supplied action.
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    public static EditText input(Context context, String hint) {
        EditText input = new EditText(context);
        input.setTextSize(16);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        input.setBackground(states(context, BG));
        input.setMinimumHeight(dp(context, 52));
        return input;
    }

    /**
     * The child fills the parent's width and wraps its height, with topDp converted to pixels
     * above it.
     */
    public static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    /**
     * Adds an empty spacer 1 px wide and heightDp tall, which is useful in a vertical column.
     */
    public static void gap(LinearLayout parent, int heightDp) {
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(
                1, dp(parent.getContext(), heightDp)));
    }

    /** Keep content clear of the system bars by padding the view with the window insets. */
    public static void insets(Activity activity, View view) {
        // Each inset dispatch overwrites any padding set earlier on this view. Consuming the
        // insets keeps descendants from padding a second time.
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Asks for a fresh inset pass, so the listener runs even if insets were dispatched before
        // it was attached.
        view.requestApplyInsets();
    }
}
