/*
 * Shows the logo, a status message and an indeterminate progress bar centred over a gradient while
 * startup work runs. show() updates the text and progress and makes the whole view visible.
 * error() calls show without progress and rebuilds a row of Try again and Settings buttons wired
 * to the given callbacks. onSizeChanged rescales the logo and message to the view's current size,
 * replacing the logo's initial 200x62dp box.
 */
package com.lanleno.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Brand/status surface shown while startup work runs. */
final class StartupScreen extends FrameLayout {
    final TextView message;
    private final LinearLayout buttons;
    private final LinearLayout content;
    private final ImageView logo;
    private final ProgressBar progress;

    StartupScreen(Context context) {
        super(context);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff271047, Ui.BG, 0xff180d2e}));
        setContentDescription("Lumo loading screen");
        content = Ui.column(context);
        content.setGravity(Gravity.CENTER);
        content.setPadding(Ui.dp(context, 24), Ui.dp(context, 12),
                Ui.dp(context, 24), Ui.dp(context, 12));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        logo = new ImageView(context);
        logo.setImageResource(R.drawable.lanleno_logo);
        logo.setContentDescription("Lumo TV");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(logo, new LinearLayout.LayoutParams(Ui.dp(context, 200),
                Ui.dp(context, 62)));
        message = Ui.text(context, "Opening your library…", 14, Ui.MUTED, false);
        message.setGravity(Gravity.CENTER);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.add(content, message, 12);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xffac80ff));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                Ui.dp(context, 148), Ui.dp(context, 3));
        progressParams.topMargin = Ui.dp(context, 18);
        content.addView(progress, progressParams);
        buttons = Ui.row(context);
        buttons.setGravity(Gravity.CENTER);
        Ui.add(content, buttons, 18);
        // Hidden until error() fills it.
        buttons.setVisibility(GONE);
    }

    void show(String text, boolean working) {
        message.setText(text);
        // Empty text hides the message so no blank gap sits above the progress bar; the button row
        // is left as it is, and only error() changes it.
        message.setVisibility(text.isEmpty() ? GONE : VISIBLE);
        progress.setVisibility(working ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    void error(String text, Runnable retry, Runnable openSettings) {
        show(text, false);
        // Clearing first keeps repeated errors from stacking extra buttons.
        buttons.removeAllViews();
        buttons.setVisibility(VISIBLE);
        Button again = Ui.button(getContext(), "Try again", true);
        again.setOnClickListener(view -> retry.run());
        buttons.addView(again);
        Button settings = Ui.button(getContext(), "Settings", false);
        settings.setOnClickListener(view -> openSettings.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Ui.dp(getContext(), 12);
        buttons.addView(settings, params);
        // Focus lands on Try again, so OK retries.
        again.requestFocus();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fit the logo into a bounding box derived from the current view size.
        int maxWidth = Math.max(Ui.dp(getContext(), 90),
                Math.min(Ui.dp(getContext(), 260), width * 38 / 100));
        int maxHeight = Math.min(Ui.dp(getContext(), 76),
                Math.max(Ui.dp(getContext(), 28), height / 5));
        // Logo width is 38% of the view width clamped to 90–260dp, and height is a fifth of the
        // view height clamped to 28–76dp. At one pixel per dp, a 1280x720 view gets 260 by 76 and
        // a 300x200 view gets 114 by 40.
        logo.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, maxHeight));
        // Views shorter than 200dp switch the message from 14sp to 11sp.
        message.setTextSize(height < Ui.dp(getContext(), 200) ? 11 : 14);
    }
}
