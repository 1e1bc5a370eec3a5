/*
 * Runs the in-app update flow on the main thread. A repeating tick on the main looper, started by
 * onResume and stopped by onPause or close, runs hourly silent checks and replays work held back
 * while backgrounded. Checks and downloads run on a single worker thread and post their results
 * back through the main handler. There an operation token discards results from cancelled or
 * superseded work. A verified download is handed to the system installer through a FileProvider
 * URI, with a detour through the unknown-sources settings screen that resumes via
 * onActivityResult. One tracked dialog field keeps at most one tracked dialog at a time.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The host must call onResume and onPause from its lifecycle for the tick to run, and must forward
 * activity results and call close when done.
 */
final class AppUpdates implements AutoCloseable {
    /**
     * One hour is 60 × 60 × 1000 = 3,600,000 ms between automatic checks.
     */
    static final long CHECK_INTERVAL = 60L * 60L * 1000L;
    /**
     * 24 hours is 86,400,000 ms. It is used both for the stored snooze and for the in-memory limit
     * on re-prompting the same version.
     */
    static final long LATER_INTERVAL = 24L * 60L * 60L * 1000L;
    static final int INSTALL_REQUEST = 71;
    static final int PERMISSION_REQUEST = 72;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final BooleanSupplier canPrompt;
    private final UpdateClient client;
    private final ExecutorService worker;
    /**
     * All fields below are read and written only from callbacks posted to this handler, so none of
     * them are synchronized.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean foreground;
    private boolean closed;
    private boolean checking;
    private boolean downloading;
    private boolean manualCheck;
    private long lastCheck;
    /**
     * Incremented by every check, download and cancel. Posted results compare the token they
     * captured, so only the newest operation may change state.
     */
    private int operation;
    private UpdateRelease pending;
    private UpdateRelease ready;
    private File readyFile;
    private Future<?> task;
    /**
     * The single tracked dialog. Most paths that show something first require this to be null or
     * dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Together with shownAt, this records the last automatic prompt, so the same version is not
     * re-offered for LATER_INTERVAL even if the user never pressed Later.
     */
    private long shownVersion;
    private long shownAt;
    private boolean pendingManual;
    private boolean readyToShow;
    private boolean resumeInstall;
    private String deferredMessage = "";
    /**
     * Not final, because each download installs a fresh flag here. cancelOperation then stops only
     * the current download, while older downloads keep their own flag.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Handles at most one item per run, in priority order: a resumed install, the ready dialog, a
     * deferred message, and then the periodic check. It reschedules itself every 2 seconds, and
     * the early return stops the loop while paused or closed.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || !foreground) return;
            if (resumeInstall && ready != null) {
                resumeInstall = false;
                requestInstall();
            } else if (readyToShow && ready != null && dialog == null) {
                readyToShow = false;
                showReady();
            } else if (!deferredMessage.isEmpty() && dialog == null) {
                String text = deferredMessage;
                deferredMessage = "";
                message("App updates", text);
            } else if (!checking && !downloading && dialog == null) {
                long now = System.currentTimeMillis();
                // A lastCheck of zero means no check has run yet, and now < lastCheck covers a
                // clock set backwards. For example, a check at 10:00 is repeated on the first tick
                // at or after 11:00.
                if (lastCheck == 0L || now < lastCheck
                        || now - lastCheck >= CHECK_INTERVAL) check(false);
                // Called on every idle tick so that an update blocked by canPrompt or a snooze is
                // offered as soon as it is allowed.
                maybePrompt();
            }
            ui.postDelayed(this, 2_000L);
        }
    };

    AppUpdates(Activity activity, SharedPreferences prefs, BooleanSupplier canPrompt) {
        // A single-thread executor runs worker tasks one after another, never in parallel.
        this(activity, prefs, canPrompt, new UpdateClient(), Executors.newSingleThreadExecutor());
    }

    AppUpdates(Activity activity, SharedPreferences prefs, BooleanSupplier canPrompt,
               UpdateClient client, ExecutorService worker) {
        this.activity = activity;
        this.prefs = prefs;
        this.canPrompt = canPrompt;
        this.client = client;
        this.worker = worker;
    }

    void onResume() {
        foreground = true;
        // Removing the callback first keeps repeated resumes from stacking several tick loops. A
        // delay of 0 lets a pending install continue at once after returning from settings.
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, resumeInstall ? 0 : 5_000);
    }

    void onPause() { foreground = false; ui.removeCallbacks(tick); }

    /**
     * Automatic checks stay silent unless they find an update, while manual checks show progress
     * and every outcome.
     */
    void check(boolean manual) {
        if (closed) return;
        if (downloading) {
            if (manual) Toast.makeText(activity, "An update is already downloading",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (checking) {
            // A manual request during a running check upgrades that check to manual instead of
            // starting a second one.
            if (manual) { manualCheck = true; showChecking(); }
            return;
        }
        // lastCheck is set when the check starts, so a failed automatic check still waits a full
        // interval before the next attempt.
        checking = true; manualCheck = manual; lastCheck = System.currentTimeMillis();
        int token = ++operation;
        if (manual) showChecking();
        task = worker.submit(() -> {
            try {
                // Runs on the worker thread, and every field change is posted back to the main
                // thread.
                UpdateRelease.Check result = client.check(activity.getPackageName());
                ui.post(() -> {
                    // Results of a cancelled or superseded check are ignored.
                    if (closed || token != operation) return;
                    checking = false;
                    boolean asked = manualCheck;
                    manualCheck = false;
                    if (asked) dismissDialog();
                    // Only a release newer than the installed VERSION_CODE becomes pending. For
                    // example, release code 14 against installed 14 gives null.
                    pending = result.release != null && result.release.newerThan(BuildConfig.VERSION_CODE)
                            ? result.release : null;
                    // pendingManual lets an update found by a manual check skip the canPrompt and
                    // snooze gates in maybePrompt.
                    if (pending != null) { pendingManual = asked; maybePrompt(); }
                    else if (asked) message("App updates", result.paused
                            ? "Updates are temporarily paused by Norvale. Please try again later."
                            : "You’re up to date.\nInstalled version: "
                            + BuildConfig.VERSION_NAME);
                });
            } catch (Exception error) {
                // Failures of automatic checks are dropped silently, and only a manual check
                // reports them.
                ui.post(() -> {
                    if (closed || token != operation) return;
                    checking = false;
                    boolean asked = manualCheck;
                    manualCheck = false;
                    if (asked) {
                        dismissDialog();
                        message("Could not check for updates",
                                "Check your internet connection and try again. "
                                        + "Your current app is unchanged.");
                    }
                });
            }
        });
    }

    private void showChecking() {
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Checking for updates…")
                .setMessage("Installed version: " + BuildConfig.VERSION_NAME)
                .setNegativeButton("Cancel", (d, which) -> cancelOperation())
                .create();
        // Back or an outside tap cancels the check exactly like the Cancel button.
        dialog.setOnCancelListener(d -> cancelOperation());
        showDialog();
    }

    private void maybePrompt() {
        // A prompt never covers another dialog and never appears during a check or download or
        // while in the background.
        if (pending == null || dialog != null || !foreground || downloading || checking) return;
        long now = System.currentTimeMillis();
        // Automatic prompts wait while canPrompt is false, while the same version was shown less
        // than 24 hours ago, or while it is snoozed in preferences. For example, a version shown
        // at t is suppressed on the tick at t + 1 h.
        if (!pendingManual && (!canPrompt.getAsBoolean()
                || pending.versionCode == shownVersion && now - shownAt < LATER_INTERVAL
                || snoozed(prefs, pending, now))) return;
        // Captured locally so the buttons act on the release that was shown, even if pending
        // changes later.
        UpdateRelease update = pending;
        pendingManual = false;
        shownVersion = update.versionCode;
        shownAt = now;
        String notes = update.notes.isEmpty()
                ? "Get the latest improvements for your player."
                : update.notes;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Update available")
                .setMessage("Norvale Player " + update.version + " is available.\n"
                        + "You have " + BuildConfig.VERSION_NAME + ".\n\n" + notes
                        + "\n\nYour activation, playlists and favourites will stay saved.")
                .setPositiveButton("Update now", (d, which) -> {
                    dismissDialog();
                    download(update);
                })
                .setNegativeButton("Later", (d, which) -> later(update))
                .create();
        // Dismissing with back counts as Later and stores the snooze.
        dialog.setOnCancelListener(d -> later(update));
        showDialog();
    }

    /**
     * The snooze is keyed by version code, so a newer release is offered even while an older one
     * is still snoozed.
     */
    static boolean snoozed(SharedPreferences prefs, UpdateRelease update, long now) {
        return prefs.getLong("update_later_version", 0L) == update.versionCode
                && prefs.getLong("update_later_until", 0L) > now;
    }

    private void later(UpdateRelease update) {
        // Persisted, so the snooze outlives this instance and app restarts. apply writes
        // asynchronously.
        prefs.edit()
                .putLong("update_later_version", update.versionCode)
                .putLong("update_later_until", System.currentTimeMillis() + LATER_INTERVAL)
                .apply();
        dismissDialog();
    }

    private void download(UpdateRelease update) {
        if (closed || downloading) return;
        downloading = true;
        ready = null;
        readyFile = null;
        readyToShow = false;
        // Assigning to both stop and the shared field lets cancelOperation reach this download,
        // while the worker keeps its own reference.
        AtomicBoolean stop = cancelled = new AtomicBoolean();
        int token = ++operation;
        LinearLayout panel = Ui.column(activity);
        int pad = Ui.dp(activity, 24);
        panel.setPadding(pad, pad, pad, pad);
        TextView status = Ui.text(activity, "Preparing your update…", 14, Ui.TEXT, false);
        panel.addView(status);
        ProgressBar progress = new ProgressBar(
                activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        Ui.add(panel, progress, 14);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Downloading " + update.version)
                .setView(panel)
                .setNegativeButton("Cancel", (d, which) -> cancelOperation())
                .create();
        dialog.setOnCancelListener(d -> cancelOperation());
        showDialog();
        task = worker.submit(() -> {
            try {
                File file = client.download(update,
                        new File(activity.getFilesDir(), "updates"), stop::get,
                        read -> ui.post(() -> {
                            if (token != operation || closed) return;
                            progress.setProgress(read);
                            status.setText(read < 100
                                    ? "Downloading update… " + read + "%"
                                    : "Verifying update…");
                        }));
                // After a cancel, the worker returns without posting, because cancelOperation has
                // already reset the flags and the dialog.
                if (stop.get()) return;
                // A verification failure throws into the catch below. IOException messages are
                // shown as they are, and any other error gets the generic text.
                UpdateClient.verifyPackage(activity, file, update);
                ui.post(() -> {
                    if (closed || token != operation) return;
                    downloading = false;
                    dismissDialog();
                    ready = update;
                    readyFile = file;
                    // In the background the install is deferred, and the tick shows the Update
                    // ready dialog after resume.
                    if (foreground) requestInstall();
                    else readyToShow = true;
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (closed || token != operation) return;
                    downloading = false;
                    dismissDialog();
                    // A cancelled download that ends in an exception closes quietly without a
                    // message.
                    if (stop.get()) return;
                    message("Update not installed", error instanceof IOException
                            ? error.getMessage()
                            : "The download could not be verified. Please try again.");
                });
            }
        });
    }

    /**
     * Offers the verified download again after a deferral. Later only dismisses it and stores no
     * snooze.
     */
    private void showReady() {
        if (ready == null) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Update ready")
                .setMessage("Norvale Player " + ready.version
                        + " is ready to install. Android will ask you to confirm.")
                .setPositiveButton("Install update", (d, which) -> {
                    dismissDialog();
                    requestInstall();
                })
                .setNegativeButton("Later", (d, which) -> dismissDialog())
                .create();
        showDialog();
    }

    /**
     * Before Android 8.0 (API 26) there is no per-app install permission to check.
     */
    private boolean allowedToInstall() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Requires a verified download. While backgrounded, it only marks the ready dialog to be shown
     * on the next foreground tick.
     */
    private void requestInstall() {
        if (closed || ready == null || readyFile == null) return;
        if (!foreground) { readyToShow = true; return; }
        readyToShow = false;
        // The file may have been deleted since it was verified, and a new check is then needed to
        // download it again.
        if (!readyFile.isFile()) {
            message("Update not installed", "The downloaded update is no longer available. "
                    + "Check for updates to download it again.");
            return;
        }
        // Sends the user to the per-app unknown-sources screen. The outcome returns through
        // onActivityResult with PERMISSION_REQUEST.
        if (!allowedToInstall()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Allow Norvale updates")
                    .setMessage("Enable app installations for Norvale Player in the "
                            + "next Android settings screen, then return here to continue.")
                    .setPositiveButton("Open settings", (d, which) -> {
                        dismissDialog();
                        try {
                            activity.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())),
                                    PERMISSION_REQUEST);
                        } catch (ActivityNotFoundException error) {
                            message("Installation settings",
                                    "Open your device settings and allow app installations "
                                            + "for Norvale Player. Then use Check for "
                                            + "updates again.");
                        }
                    })
                    .setNegativeButton("Later", (d, which) -> dismissDialog())
                    .create();
            showDialog();
            return;
        }
        try {
            // FileProvider.getUriForFile throws IllegalArgumentException for an authority or path
            // it is not configured for, which ends in the generic catch below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName()
                    + ".updates", readyFile);
            activity.startActivityForResult(installIntent(uri), INSTALL_REQUEST);
        } catch (ActivityNotFoundException error) {
            message("Installer unavailable",
                    "This device could not open the Android installer. You can download "
                            + "the update using norvale.example/go and install it with "
                            + "your usual installer.");
        } catch (Exception error) {
            message("Update not installed",
                    "The update could not be opened safely. Check for updates and try again.");
        }
    }

    static Intent installIntent(Uri uri) {
        // The read grant lets the installer open the content URI, and EXTRA_RETURN_RESULT asks the
        // installer to report back under INSTALL_REQUEST.
        return new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
    }

    /**
     * Returns true when the request code belongs to this class. The install result itself is not
     * inspected.
     */
    boolean onActivityResult(int request) {
        if (request == PERMISSION_REQUEST) {
            if (ready != null && allowedToInstall()) {
                resumeInstall = true;
                // If the activity is still in the background, resumeInstall makes onResume post
                // the tick with no delay.
                if (foreground) { resumeInstall = false; requestInstall(); }
            } else message("Update not installed",
                    "Installation permission was not granted. Your current app is unchanged. "
                            + "Use Check for updates whenever you’re ready.");
            return true;
        }
        return request == INSTALL_REQUEST;
    }

    private void cancelOperation() {
        // Bumping the operation first makes any result already queued from the worker stale before
        // the flags are reset.
        operation++;
        cancelled.set(true);
        if (task != null) task.cancel(true);
        client.cancel();
        checking = false;
        downloading = false;
        manualCheck = false;
        dismissDialog();
    }

    private void message(String title, String text) {
        if (closed) return;
        // While backgrounded, only the latest text is kept and its title is dropped. The tick
        // later shows it under "App updates".
        if (!foreground) { deferredMessage = text; return; }
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton("OK", (d, which) -> dismissDialog())
                .create();
        showDialog();
    }

    private void showDialog() {
        AlertDialog current = dialog;
        // The field is cleared only if it still holds this dialog, so a late dismiss of an older
        // dialog cannot drop a newer one.
        current.setOnDismissListener(d -> {
            if (dialog == current) dialog = null;
        });
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        current.show();
    }

    private void dismissDialog() {
        AlertDialog current = dialog;
        // The field is cleared before dismiss, so the dismiss listener sees a different value and
        // leaves the field alone.
        dialog = null;
        if (current != null) current.dismiss();
    }

    private void openPlayStore() {
        // Falls back to a plain message when no app can handle the market URI.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException error) {
            message("App updates",
                    "Open Google Play and check for Norvale Player updates.");
        }
    }

    @Override public void close() {
        // closed is set first so queued results and the tick exit early.
        // removeCallbacksAndMessages(null) drops every pending post, and shutdownNow interrupts
        // the worker.
        closed = true;
        foreground = false;
        ui.removeCallbacksAndMessages(null);
        cancelOperation();
        worker.shutdownNow();
    }
}
