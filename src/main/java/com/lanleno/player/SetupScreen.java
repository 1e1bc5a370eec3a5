/*
 * Lays out the first-run screen as a scrolling page with two parts: a brand column (logo, Proceed
 * button, instruction text) and a card showing the MAC address and device key. The two sit side by
 * side on wide landscape screens and are stacked otherwise. Proceed runs the given callback on
 * every click, and callers use state() to show progress or errors in the message and to disable
 * the button while work runs.
 */
package com.lanleno.player;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Compact, centered first-run screen. */
final class SetupScreen extends FrameLayout {
    final Button proceed;
    final TextView mac;
    final TextView key;
    final TextView message;

    SetupScreen(Context context, String macAddress, String activationKey, Runnable onProceed) {
        super(context);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff351263, 0xff1d1039, 0xff100c21});
        setBackground(background);
        setContentDescription("Lumo device setup");
        // Side by side only when the screen is at least 600dp wide and wider than tall: 960x540dp
        // qualifies, while 600x960dp stacks.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600
                && getResources().getConfiguration().screenWidthDp > getResources().getConfiguration().screenHeightDp;
        ScrollView scroll = new ScrollView(context);
        // Filling the viewport stretches root to full height, so short content can be centred
        // vertically.
        scroll.setFillViewport(true);
        // With clipping off, content scrolled into the padding stays visible instead of being cut
        // at the padded edge.
        scroll.setClipToPadding(false);
        scroll.setPadding(Ui.dp(context, wide ? 40 : 24), Ui.dp(context, 28),
                Ui.dp(context, wide ? 40 : 24), Ui.dp(context, 28));
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout root = wide ? Ui.row(context) : Ui.column(context);
        root.setGravity(Gravity.CENTER);
        scroll.addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout brand = Ui.column(context);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(Ui.dp(context, 16), Ui.dp(context, 24), Ui.dp(context, 16), Ui.dp(context, 24));
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.lanleno_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Lumo");
        brand.addView(logo, new LinearLayout.LayoutParams(Ui.dp(context, wide ? 260 : 228),
                Ui.dp(context, 80)));

        proceed = Ui.button(context, "Proceed", true);
        proceed.setId(View.generateViewId());
        proceed.setTextSize(17);
        proceed.setOnClickListener(view -> onProceed.run());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                Ui.dp(context, 200), Ui.dp(context, 54));
        buttonParams.topMargin = Ui.dp(context, 38);
        brand.addView(proceed, buttonParams);
        message = Ui.text(context, "Add your playlist at lumo.example/device/login\n"
                + "using these details. Then press Proceed.", 14, Ui.MUTED, false);
        message.setGravity(Gravity.CENTER);
        message.setMinLines(2);
        message.setMaxWidth(Ui.dp(context, 390));
        // A polite live region makes screen readers announce text set later through state().
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = Ui.dp(context, 18);
        brand.addView(message, messageParams);
        // In the wide layout the brand column takes weight 1, filling whatever width is left
        // beside the fixed 300dp card and its 28dp margin.
        root.addView(brand, new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f));

        LinearLayout details = Ui.column(context);
        details.setPadding(Ui.dp(context, 26), Ui.dp(context, 30), Ui.dp(context, 26), Ui.dp(context, 30));
        details.setBackground(Ui.shape(0x88281a42, 0xff4d3868, Ui.dp(context, 20)));
        Ui.add(details, Ui.text(context, "MAC ADDRESS", 11, Ui.MUTED, true), 0);
        mac = Ui.text(context, macAddress, wide ? 20 : 19, Ui.TEXT, true);
        mac.setTypeface(Typeface.MONOSPACE);
        mac.setSingleLine(true);   // keep the MAC on one line
        Ui.add(details, mac, 10);
        Ui.add(details, Ui.text(context, "DEVICE KEY", 11, Ui.MUTED, true), 30);
        key = Ui.text(context, activationKey, 30, Ui.TEXT, true);
        key.setTypeface(Typeface.MONOSPACE);
        Ui.add(details, key, 8);
        // The card is 300dp wide beside the brand column, or full width below it with a 12dp gap.
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                wide ? Ui.dp(context, 300) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (wide) detailParams.leftMargin = Ui.dp(context, 28);
        else detailParams.topMargin = Ui.dp(context, 12);
        root.addView(details, detailParams);
        // Focus starts on Proceed, so a remote's OK activates it at once.
        proceed.requestFocus();
    }

    void state(String text, boolean working) {
        message.setText(text);
        proceed.setEnabled(!working);
        // Dimming marks the disabled state, and disabling stops repeated callbacks while work is
        // running.
        proceed.setAlpha(working ? 0.65f : 1f);
    }
}
