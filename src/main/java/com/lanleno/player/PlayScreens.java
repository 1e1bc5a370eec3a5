/*
 * Builds the app's modal screens for access and privacy. signIn shows a dialog that checks and
 * normalises an App MAC and Device Key, then passes them to the caller's action. privacy, help and
 * deletion open full-window text panels through info, which lays out a title row with a Back
 * button, a scrolling body and an optional button that opens a web link. The sign-in dialog's
 * Privacy policy button opens the same panel as privacy. Every method creates and shows views, so
 * it must run on the Activity's UI thread.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class PlayScreens {
    private PlayScreens() {}

    /**
     * The action runs only after all three checks pass, and it receives the normalised values.
     * Cancelling or dismissing the dialog never calls it.
     */
    static void signIn(Activity a, String defaultMac, String defaultKey, java.util.function.BiConsumer<String, String> action) {
        LinearLayout root = Ui.column(a); int p = Ui.dp(a, 20); root.setPadding(p,p,p,p);
        Ui.add(root, Ui.text(a, PlayerPrivacy.DISCLOSURE, 14, Ui.MUTED, false), 0);
        EditText mac = Ui.input(a, "Existing App MAC"); EditText key = Ui.input(a, "Existing Device Key");
        // The default values are placed as given and are only normalised on submit. The password
        // input type masks the key on screen.
        mac.setText(defaultMac); key.setText(defaultKey); key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.add(root, mac, 16); Ui.add(root, key, 12);
        CheckBox acknowledgement = new CheckBox(a);
        acknowledgement.setText("I understand and agree to connect my existing access using this data.");
        acknowledgement.setTextColor(Ui.TEXT); acknowledgement.setTextSize(14f); acknowledgement.setMinHeight(Ui.dp(a,52));
        Ui.add(root, acknowledgement, 14);
        ScrollView scroll=new ScrollView(a); scroll.addView(root);
        // The positive and neutral buttons get null listeners here and are wired in the show
        // listener below. The real buttons exist only once the dialog is shown. A listener set
        // directly on a button also skips the automatic dismiss, so a failed check leaves the
        // dialog open with its error.
        AlertDialog d = new AlertDialog.Builder(a).setTitle("Sign in with existing access").setView(scroll)
                .setPositiveButton("Sign in", null).setNeutralButton("Privacy policy", null).setNegativeButton("Cancel", null).create();
        d.setOnShowListener(i -> {
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> privacy(a));
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Example: "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Spaces are removed
                // rather than turned into colons, so "aa bb cc dd ee ff" becomes "AABBCCDDEEFF"
                // and fails the check below.
                String macValue = mac.getText().toString().trim().replace('-',':').replace(" ","").toUpperCase(Locale.ROOT);
                // Dashes and spaces are both dropped, so "1234 5678 9abc def0" becomes
                // "123456789ABCDEF0".
                String keyValue = key.getText().toString().trim().replace("-","").replace(" ","").toUpperCase(Locale.ROOT);
                if(!macValue.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) { mac.setError("Enter your existing App MAC"); return; }
                // Accepts exactly six digits or sixteen hex characters. "123456" and
                // "123456789ABCDEF0" pass, while a twelve-character key fails.
                if(!keyValue.matches("(?:[0-9]{6}|[0-9A-F]{16})")) { key.setError("Enter your existing Device Key"); return; }
                if(!acknowledgement.isChecked()) { acknowledgement.setError("Please read the disclosure and choose whether to connect"); return; }
                // The checks run in order and stop at the first failure, so at most one error
                // shows at a time. The dialog is closed before the callback runs.
                d.dismiss(); action.accept(macValue,keyValue);
            });
        });
        d.show();
    }

    static void privacy(Activity a) {
        info(a, "Privacy policy", PlayerPrivacy.POLICY, null, null);
    }

    static void help(Activity a, String mac) {
        info(a, "Arvola Player support", "This player is for existing access and your own authorised playlists. It includes no channels and offers no purchases.\n\nFor help, open mediadesk.example/support/contact. Describe the issue and include your app version and App MAC if useful. Keep your Device Key and provider password private.\n\nApp version: 1.0.0-beta.14\nApp MAC: "+mac, "Open support", "https://mediadesk.example/support/contact");
    }

    static void deletion(Activity a, String mac) {
        info(a, "Request server data deletion", "To request deletion of your Arvola app/device data or linked account, open mediadesk.example/support/contact. Include your App MAC and state what you want deleted. Do not include a Device Key or provider password. Arvola verifies ownership before processing the request.\n\nRemoving or resetting this app clears local data only. Necessary financial/security records may have to be retained, with the reason explained to you. Contact your provider separately for its account records.\n\nExternal request instructions: "+PlayerPrivacy.DELETE_URL+"\n\nApp MAC: "+mac, "Request deletion", PlayerPrivacy.DELETE_URL);
    }

    /**
     * actionLabel and url go together. With a null label no action button is added and url is
     * never read.
     */
    private static void info(Activity a, String title, String body, String actionLabel, String url) {
        android.app.Dialog d=new android.app.Dialog(a); LinearLayout root=Ui.column(a); root.setBackgroundColor(Ui.BG); int p=Ui.dp(a,24); root.setPadding(p,p,p,p);
        LinearLayout head=Ui.row(a); head.addView(Ui.text(a,title,23,Ui.TEXT,true), new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        Button close=Ui.button(a,"Back",false); close.setOnClickListener(v->d.dismiss()); head.addView(close); root.addView(head);
        ScrollView sc=new ScrollView(a); sc.setFocusable(true); TextView text=Ui.text(a,body,15,Ui.MUTED,false); text.setPadding(0,p,0,p); sc.addView(text); root.addView(sc,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
        // If no app can open the link, or opening it is refused, a long toast names a place to
        // visit on another device instead of letting the exception escape.
        if(actionLabel!=null) { Button b=Ui.button(a,actionLabel,true); b.setOnClickListener(v->{try{a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));}catch(android.content.ActivityNotFoundException|SecurityException ex){Toast.makeText(a,"Open mediadesk.example/support on your phone or computer.",Toast.LENGTH_LONG).show();}}); Ui.add(root,b,12);}
        // The window is sized after show. Screens 700dp wide or more get an 850dp-wide panel,
        // narrower ones fill the width, and the height always fills the screen. Focus starts on
        // Back so a single key press can close the panel.
        d.setContentView(root); d.show(); d.getWindow().setLayout(a.getResources().getConfiguration().screenWidthDp >= 700 ? Ui.dp(a, 850) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); Ui.insets(a, root); close.requestFocus();
    }
}
