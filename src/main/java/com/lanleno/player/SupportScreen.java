/*
 * Shows a full-screen support dialog with a header, a QR code for the support page, instructions
 * that include the App MAC, and a button that opens the page in a browser. The QR matrix from
 * PairingQr.support() is painted one pixel per module into a bitmap, overlaid with a logo panel,
 * and scaled into a fixed-size view. Screens at least 700dp wide place the QR beside the text;
 * narrower ones stack them.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

public final class SupportScreen {
    public static final String URL = "https://helpdesk.example/support/contact";

    public static void show(Activity activity, String appMac) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = Ui.column(activity);
        root.setBackground(new HomeBackdrop(activity, "midnight"));
        int padding = Ui.dp(activity, 28);
        root.setPadding(padding, padding, padding, padding);
        LinearLayout header = Ui.row(activity);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.lanleno_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Nimbus");
        header.addView(logo, new LinearLayout.LayoutParams(Ui.dp(activity, 148), Ui.dp(activity, 48)));
        // A zero-width view with weight 1 takes the spare header width, pushing Back to the far
        // edge.
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        Button back = Ui.button(activity, "Back", false);
        back.setOnClickListener(view -> dialog.dismiss());
        header.addView(back);
        root.addView(header);
        ScrollView scrollView = new ScrollView(activity);
        LinearLayout content = Ui.column(activity);
        scrollView.addView(content);
        // Height 0 with weight 1 lets the scroll area fill whatever height the header leaves.
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Ui.add(content, Ui.text(activity, "We’re here to help.", 32, Ui.TEXT, true), 26);
        Ui.add(content, Ui.text(activity,
                "Scan the code with your phone camera to contact Player support.", 16, Ui.MUTED, false), 10);
        // Read once when the dialog is built; it picks both the body orientation and the column
        // and window widths below.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        LinearLayout body = wide ? Ui.row(activity) : Ui.column(activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout qrBox = Ui.column(activity);
        qrBox.setGravity(Gravity.CENTER);
        try {
            BitMatrix matrix = PairingQr.support();
            int modules = matrix.getWidth();
            // Pixels are row-major, index y * modules + x, matching the stride passed to
            // setPixels; set modules take Ui.BG, clear ones white.
            int[] pixels = new int[modules * modules];
            for (int y = 0; y < modules; y++) {
                int offset = y * modules;
                for (int x = 0; x < modules; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Ui.BG : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(modules, modules, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, modules, 0, 0, modules, modules);
            // Clear a panel in the middle of the code and draw the logo on it.
            Canvas canvas = new Canvas(bitmap);
            Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // These coordinates are bitmap pixels, which equal QR modules here; a white rectangle
            // is filled first, then an inset rounded rectangle, then the logo inside it.
            RectF logoPanel = new RectF(254, 289, 386, 351);
            logoPaint.setColor(Color.WHITE);
            canvas.drawRect(logoPanel, logoPaint);
            logoPaint.setColor(0xff211052);
            canvas.drawRoundRect(new RectF(260, 295, 380, 345), 7, 7, logoPaint);
            Bitmap centreLogo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.lanleno_logo);
            RectF logoTarget = new RectF(270, 307, 370, 333.5f);
            canvas.drawBitmap(centreLogo, null, logoTarget, logoPaint);
            // The decoded logo is released right after drawing, since its pixels already live in
            // the QR bitmap.
            centreLogo.recycle();
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setContentDescription("Support QR. Opens helpdesk.example/support/contact directly.");
            qrBox.addView(image, new LinearLayout.LayoutParams(Ui.dp(activity, 220), Ui.dp(activity, 220)));
        } catch (Exception exception) {
            Ui.add(qrBox, Ui.text(activity, "Open the support link below.", 16, Ui.TEXT, false), 0);
        }
        Ui.add(qrBox, Ui.text(activity, "helpdesk.example/support/contact", 13, Ui.TEXT, true), 12);
        body.addView(qrBox, new LinearLayout.LayoutParams(
                wide ? Ui.dp(activity, 280) : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout copy = Ui.column(activity);
        copy.setPadding(wide ? Ui.dp(activity, 26) : 0, wide ? 0 : Ui.dp(activity, 24), 0, 0);
        Ui.add(copy, Ui.text(activity, "A simple way to get support", 21, Ui.TEXT, true), 0);
        Ui.add(copy, Ui.text(activity, "1. Scan the QR code with your phone.\n"
                + "2. Tell us what happened and how to reach you.\n"
                + "3. Include your App MAC and app version if helpful.", 16, Ui.MUTED, false), 14);
        // An empty appMac shows a pointer to Device details instead of an address.
        String supportMac = appMac.isEmpty() ? "Find your App MAC in Device details." : "Your App MAC: " + appMac;
        Ui.add(copy, Ui.text(activity, supportMac, 13, Ui.MUTED, false), 12);
        Ui.add(copy, Ui.text(activity, "Keep your Device Key and playlist password private.", 12, Ui.MUTED, false), 8);
        Button openLink = Ui.button(activity, "Open support page", true);
        openLink.setOnClickListener(view -> open(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL)),
                "Scan the QR code using your phone."));
        Ui.add(copy, openLink, 20);
        // On wide screens the text column has width 0 and weight 1 to fill the space beside the
        // 280dp QR column; on narrow screens it spans the full width.
        body.addView(copy, new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
        Ui.add(content, body, 26);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // The window is sized after show(); wide screens get a fixed 950dp width, narrow ones the
        // full width, and both get the full height.
        dialog.getWindow().setLayout(wide ? Ui.dp(activity, 950) : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        back.requestFocus();
    }

    /**
     * If no activity handles the intent or starting it throws SecurityException, the fallback text
     * is shown as a long toast instead.
     */
    private static void open(Activity activity, Intent intent, String fallback) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(activity, fallback, Toast.LENGTH_LONG).show();
        }
    }
}
