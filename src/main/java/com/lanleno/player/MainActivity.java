/*
 * Hosts the player's main screen: it opens the saved library, keeps device activation in step with
 * a remote service, and then shows a setup screen, a home launcher, a TV catalogue or live guide,
 * or a phone-style list, as chosen by render(). Slow work goes through run(), which sets the busy
 * flag, runs the job on the single io thread and calls back on the UI thread. Provider category
 * fetches use a separate two-thread pool guarded by categoryGeneration. Browsing state (tab,
 * group, openedCategory, query, resumeOnly) is shared by every view, and filter() rebuilds the
 * visible list from it and from preference keys such as fav_, recent_ and position_. A two-second
 * poll in the foreground re-checks or re-registers activation, and library changes are saved with
 * the in-memory copy rolled back when saving fails.
 */
package com.lanleno.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Screens are built in code and swapped wholesale with setContentView, so any view reference held
 * in a field is only valid until the next render.
 */
public final class MainActivity extends android.app.Activity {

    private SharedPreferences prefs;
    private LibraryStore library;
    private GridView grid;
    private TextView status, count, noMatches;
    private Button category;
    private ScrollView homeView;
    private LinearLayout body, root, tabRow;
    /**
     * Single worker thread for run() jobs, provider expiry lookups and the merge-and-save step of
     * category loads, so library writes from these paths happen one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Category fetch pool with two threads and a one-slot queue: when both threads are busy and a
     * task is already queued, DiscardOldestPolicy drops the queued task to admit the new one, so
     * rapid switching keeps only the newest pending request. A dropped or stale task needs no
     * cleanup because each one checks categoryGeneration.
     */
    private final ExecutorService categoryIo = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Token that invalidates category loads in flight: render, chooseCategory, a settings change
     * and onDestroy all increment it, and a task continues only while its captured value still
     * matches. Volatile because category workers compare it off the UI thread.
     */
    private volatile int categoryGeneration;
    /**
     * loadingCategory holds the kind:categoryId key being fetched, empty when none; categoryError
     * holds the text to show after a failed fetch. filter() reads both to choose the catalogue's
     * empty-state message.
     */
    private String loadingCategory = "", categoryError = "";

    /**
     * Loader used for the managed playlist in checkPairing; the default is PlaylistImporter.load,
     * the same loader importUrl uses for links the user types.
     */
    interface PlaylistLoader {
        PlaylistParser.Result load(String link, boolean allowHttp, XtreamClient.Progress progress)
                throws IOException;
    }

    /**
     * Device-service transport for status and register calls, held in a field rather than called
     * statically; playSignIn calls DeviceClient.request directly instead.
     */
    private DeviceClient.Transport deviceService = DeviceClient::request;
    private PlaylistLoader managedLoader = PlaylistImporter::load;

    /**
     * Items currently shown, in display order. The adapter and the click listeners index into it
     * by position, so it has to stay in step with the last notifyDataSetChanged from filter().
     */
    private final List<StreamItem> visible = new ArrayList<>();
    /**
     * openedCategory is the kind:categoryId key of the provider category being browsed, empty when
     * browsing a group or everything. selectedLiveCollection remembers which fixed Live entry was
     * picked and only matters while liveCollection() finds no category or group open.
     */
    private String openedCategory = "", selectedLiveCollection = LIVE_FAVOURITES;
    /**
     * Ids of the two fixed Live rail entries; buildCategoryList puts them at indices 0 and 1 with
     * no provider item, so they are never fetched.
     */
    private static final String LIVE_FAVOURITES = "live:favourites", LIVE_RECENT = "live:recent";
    /**
     * Browsing state shared by all views: tab is one of TABS, group is a category name or All
     * categories, query is the search text. pendingFileName carries the name typed in the link
     * dialog across the file picker round trip to onActivityResult.
     */
    private String tab = "All", group = "All categories", query = "", pendingFileName = "My playlist";
    private final PosterLoader posters = new PosterLoader();
    private final CategoryCache categoryCache = new CategoryCache();
    /**
     * busy mirrors an outstanding run() job; broken marks a library that failed to open;
     * returningFromConnect asks the next onResume for a manual check; showingHome selects the
     * launcher; resumeOnly limits lists to resumable titles; forceLiveGuide makes the Live tab use
     * the guide whatever the theme preference says.
     */
    private boolean busy = false, broken = false, returningFromConnect = false,
            showingHome = true, resumeOnly = false, forceLiveGuide;
    private CatalogueView catalogue;
    private HomeScreen launcher;
    private LivePreview livePreview;
    /**
     * Three parallel lists filled by buildCategoryList and indexed together: display names, stable
     * ids used for ordering and hiding, and the provider StreamItem for entries that must be
     * fetched, null for fixed entries and plain groups.
     */
    private List<String> categoryNames = new ArrayList<>(), categoryIds = new ArrayList<>();
    private List<StreamItem> categoryItems = new ArrayList<>();
    private final Handler welcomeTimer = new Handler(Looper.getMainLooper());
    /**
     * activationTimer carries only the activationPoll chain; onPause removes it and onResume
     * starts it again. render and onDestroy clear every pending message on welcomeTimer.
     */
    private final Handler activationTimer = new Handler(Looper.getMainLooper());
    /**
     * foreground is true between onResume and onPause; libraryReady once the library has loaded;
     * proceedRequested records a Proceed press so the next successful check can leave setup;
     * setupPending keeps render on the setup screen; recoveryTried allows one re-register after a
     * 401 until a check succeeds.
     */
    private boolean foreground, libraryReady, proceedRequested, setupPending, recoveryTried;
    /**
     * Earliest wall-clock time for the next automatic check or registration: 15 s after a check
     * starts or succeeds, 30 s after a failed check, 60 s after a rate-limited check (status 429)
     * or a failed registration.
     */
    private long nextActivationCheck;
    /**
     * The activation dialog currently open, tracked so a successful check or a return from the
     * browser can dismiss it; its own dismiss listener clears this field.
     */
    private AlertDialog pairingDialog;
    private SetupScreen setupScreen;
    private StartupScreen startup;
    private AppUpdates appUpdates;
    /**
     * Error from the last sign-in, registration or check, shown on setup screens; cleared when a
     * new attempt starts or succeeds.
     */
    private String setupError = "";
    /**
     * Self-rescheduling poll every 2000 ms that stops once paused or destroyed, since it returns
     * before reposting. When ActivationSetup.shouldCheck allows it, it checks activation;
     * otherwise, if the library is loaded and idle, not broken, has no ready playlist and no
     * device token, and the backoff time has passed, it registers in the background without
     * opening a dialog.
     */
    private final Runnable activationPoll = new Runnable() {
        @Override public void run() {
            if (!foreground || isDestroyed()) return;
            if (ActivationSetup.shouldCheck(foreground, libraryReady, busy, broken,
                    ActivationSetup.ready(library.active()),
                    !library.pairing.optString("token").isEmpty(), System.currentTimeMillis(),
                    nextActivationCheck)) {
                checkPairing(false);
            } else if (libraryReady && !busy && !broken && !ActivationSetup.ready(library.active())
                    && library.pairing.optString("token").isEmpty()
                    && System.currentTimeMillis() >= nextActivationCheck) {
                registerPairing("https://lumora.example", false);
            }
            // Reposting at the end keeps one chain alive; onResume removes any pending copy before
            // posting, so resuming does not start a second chain.
            activationTimer.postDelayed(this, 2000);
        }
    };
    /**
     * Playlist ids whose provider expiry was already fetched this session, so the launcher queries
     * each at most once until refreshActive, manageCurrent or a reset removes the entry.
     */
    private final Set<String> expiryChecked = new HashSet<>();

    /**
     * Tab keys in button order; paintTabs relies on tabRow's children matching this order by
     * index.
     */
    private static final String[] TABS = {"All", "Live", "Movies", "Series", "Favourites", "Recent"};

    /**
     * Order matters: prefs and library must exist before AppUpdates, whose readiness check reads
     * them, and loadLibrary then shows the startup screen. The lambda lets AppUpdates act only
     * once setup is done, nothing is running, the window has focus and the live guide is not full
     * screen.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTheme(R.style.AppTheme);
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        library = new LibraryStore(this);
        appUpdates = new AppUpdates(this, prefs, () -> libraryReady && !setupPending
                && ActivationSetup.ready(library.active()) && !busy && hasWindowFocus()
                && !(catalogue instanceof LiveTvGuide && ((LiveTvGuide) catalogue).isFullscreen()));
        loadLibrary(saved);
    }

    /** The library always opens before activation, setup, playlist management or playback. */
    private void loadLibrary(Bundle saved) {
        // Both flags are reset so a retry from the error screen starts clean; the poll and the
        // playlist actions test them.
        libraryReady = false;
        broken = false;
        showStartup();
        // Loading, identity creation and per-playlist preparation run on the io thread; nothing
        // else can start meanwhile because run() sets busy.
        run("Opening your library…", () -> {
            library.load();
            library.ensureIdentity();
            for (LibraryStore.Playlist playlist : library.lists)
                CatalogueContent.prepare(playlist.allItems());
        }, () -> {
            libraryReady = true;
            // Setup stays pending until the active playlist counts as ready by ActivationSetup's
            // rules.
            setupPending = !ActivationSetup.ready(library.active());
            // A fresh launch (no saved bundle) or a recreation that was showing a live channel
            // goes straight back to the last channel; resumeLastChannel returns false when it
            // cannot, and the normal path continues.
            if ((saved == null || saved.getBoolean("live_session", false))
                    && resumeLastChannel()) return;
            // With neither a playlist nor a device token, registration comes first and its
            // callback renders; otherwise the screen is drawn now and an existing token is
            // checked.
            if (library.active() == null && library.pairing.optString("token").isEmpty())
                registerPairing("https://lumora.example", false);
            else {
                render();
                if (!library.pairing.optString("token").isEmpty()) checkPairing(false);
                else if (library.active() == null) registerPairing("https://lumora.example", false);
            }
        }, error -> {
            broken = true;
            showStartup();
            startup.error("Your saved library could not be opened. It has been kept on this device.",
                    () -> loadLibrary(saved), this::settings);
        });
    }

    /**
     * Immersive flags hide the system bars while the startup screen shows, and status is pointed
     * at its message view so run() progress text lands there.
     */
    private void showStartup() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(startup = new StartupScreen(this));
        status = startup.message;
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Records whether a live channel was selected, so that after recreation loadLibrary
        // resumes playback only in that case.
        out.putBoolean("live_session", livePreview != null && livePreview.selected() != null);
        super.onSaveInstanceState(out);
    }

    /**
     * Plays the channel last watched in the active playlist. The start_last_channel setting
     * defaults to on. It returns false when there is nothing to resume or setup is pending, so the
     * caller renders normally.
     */
    private boolean resumeLastChannel() {
        // Resuming needs an active playlist, completed setup and the start_last_channel
        // preference. PlaybackOptions.lastLive picks from the playlist's playable items using the
        // stored last_live_ key for this playlist id and each item's recent_ timestamp.
        LibraryStore.Playlist playlist = library.active();
        if (playlist == null || setupPending || !prefs.getBoolean("start_last_channel", true)) return false;
        StreamItem last = PlaybackOptions.lastLive(playlist.playable(),
                prefs.getString("last_live_" + playlist.id, ""),
                item -> prefs.getLong("recent_" + item.key(), 0));
        if (last == null) return false;
        play(last);
        return true;
    }

    /**
     * Background job that may throw; run() sends any exception to its error path.
     */
    private interface Work { void run() throws Exception; }

    /**
     * Overload with no error handler, so failures show an alert with the text from userError.
     */
    private void run(String message, Work work, Runnable done) {
        run(message, work, done, null);
    }

    /**
     * While busy is set a new call returns without running anything or calling back, so callers
     * that must act check busy themselves. Work runs on the single io thread; done or onError then
     * runs on the UI thread after busy is cleared, and is skipped if the activity was destroyed
     * meanwhile.
     */
    private void run(String message, Work work, Runnable done, Consumer<Exception> onError) {
        if (busy) return;
        busy = true;
        // The setup screen shows its own checking text instead of the message passed in.
        if (setupScreen != null) setupScreen.state("Checking your playlist…", true);
        else if (status != null) status.setText(message);
        io.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // busy is cleared before done runs, so done may start another run() at once.
                    busy = false;
                    if (status != null) status.setText("");
                    done.run();
                    // refreshSetup comes after done so the setup screen reflects the final busy
                    // state and any new error.
                    refreshSetup();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Cleared before onError as well, so handlers such as checkPairing's 401 path
                    // can start another run() straight away.
                    busy = false;
                    if (status != null) status.setText("");
                    // A failure while opening the library marks it as broken.
                    if (message.startsWith("Opening")) broken = true;
                    // A custom handler replaces the default alert entirely.
                    if (onError != null) onError.accept(e);
                    else alert("Could not complete", userError(e));
                    refreshSetup();
                });
            }
        });
    }

    /** Only IOException messages are shown; other failures get a generic message. */
    private String userError(Exception error) {
        // An IOException's own message is shown as is, while any other exception, for example a
        // JSON or storage failure, gets the fixed text below.
        return error instanceof IOException ? error.getMessage()
                : "Could not read or save this data. Your previous saved library has been kept. "
                        + "Try again, or reset local data in Settings if storage cannot be opened.";
    }

    private void alert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * && binds tighter than ||, so HTTP is allowed when the user preference is on, or when an
     * active playlist exists and is the managed one.
     */
    private boolean allowHttp() {
        return prefs.getBoolean("allow_http", false)
                || library.active() != null && library.active().managed;
    }

    private String setupMessage(String activation, String sync, String playlist, String kept) {
        return ActivationSetup.message(activation, sync, playlist, kept);
    }

    /**
     * Choice order: startup while the library loads, setup while pending or not ready, the
     * launcher when showingHome, the catalogue for any tab other than All, and otherwise the
     * phone-style list built below.
     */
    private void render() {
        if (!libraryReady) { showStartup(); return; }
        // Invalidates any category fetch in flight because the views it would update are about to
        // be replaced; the loading and error markers go with it.
        categoryGeneration++;
        loadingCategory = "";
        categoryError = "";
        // The live preview belongs to the guide being torn down; renderCatalogue creates a new one
        // only when it builds a guide.
        closeLivePreview();
        grid = null;
        launcher = null;
        catalogue = null;
        welcomeTimer.removeCallbacksAndMessages(null);
        // Immersive on TV-type UI mode, or on landscape screens at least 700 dp wide; && binds
        // tighter than ||, so width and orientation are tested together. A 720 dp landscape tablet
        // goes immersive, a 720 dp portrait one does not.
        boolean immersive = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || getResources().getConfiguration().screenWidthDp >= 700
                && getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        getWindow().getDecorView().setSystemUiVisibility(immersive
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : 0);
        // Setup takes priority over every other screen, including the launcher.
        if (setupPending || !ActivationSetup.ready(library.active())) {
            renderSetup();
            return;
        }
        // Dropping the reference makes refreshSetup a no-op on non-setup screens.
        setupScreen = null;
        if (showingHome && library.active() != null) { renderLauncher(); return; }
        // Only the All tab reaches the list layout below; other tabs use the TV catalogue.
        if (library.active() != null && !tab.equals("All")) { renderCatalogue(); return; }
        root = Ui.column(this); root.setBackgroundColor(Ui.BG); setContentView(root);
        Ui.insets(this, root);
        // Honour the system animation scale.
        if (android.provider.Settings.Global.getFloat(getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0) {
            // Starts fully transparent and fades in over 180 ms.
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(180).start();
        }
        body = Ui.column(this);
        body.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 10));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout top = Ui.row(this);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.lanleno_logo);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("Lumora Player");
        top.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 136), Ui.dp(this, 42)));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // The Home button appears only when there is a playlist for the launcher to show.
        if (library.active() != null) {
            Button home = Ui.button(this, "⌂ Home", false);
            home.setOnClickListener(v -> goHome());
            LinearLayout.LayoutParams homeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            homeParams.rightMargin = Ui.dp(this, 8);
            top.addView(home, homeParams);
        }
        Button settings = Ui.button(this, "Settings", false);
        settings.setOnClickListener(v -> { if (!busy) settings(); });
        top.addView(settings); body.addView(top); Ui.gap(body, 12);

        // status is repointed at this screen's label, so run() and importProgress write to the
        // screen now showing.
        status = Ui.text(this, busy ? "Working…" : "", 13, Ui.MINT, false);
        status.setMinHeight(Ui.dp(this, 20)); body.addView(status);
        LibraryStore.Playlist active = library.active();
        // With no playlist the setup screen replaces what was built so far.
        if (active == null) { empty(); return; }

        LinearLayout playlist = Ui.row(this);
        Button manage = Ui.button(this, active.name + " ▾", false);
        manage.setMaxLines(1); manage.setEllipsize(android.text.TextUtils.TruncateAt.END);
        manage.setOnClickListener(v -> { if (!busy) manage(); });
        playlist.addView(manage, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        Button add = Ui.button(this, "+ Add", true);
        add.setOnClickListener(v -> { if (!busy) addPlaylist(); });
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 50));
        addParams.leftMargin = Ui.dp(this, 10); playlist.addView(add, addParams);
        body.addView(playlist);

        HorizontalScrollView tabs = new HorizontalScrollView(this);
        tabs.setHorizontalScrollBarEnabled(false); tabRow = Ui.row(this);
        // Labels differ from the keys: All shows as For you and Live as Live TV; the current tab
        // is highlighted.
        for (String value : TABS) {
            Button tab = Ui.button(this, value.equals("All") ? "For you"
                    : value.equals("Live") ? "Live TV" : value, value.equals(this.tab));
            // Switching tab clears resume mode and any open category or group, then repaints and
            // refilters in place without a full render.
            tab.setOnClickListener(click -> { resumeOnly = false; this.tab = value;
                openedCategory = ""; group = "All categories"; paintTabs(); filter(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    Ui.dp(this, 46));
            params.rightMargin = Ui.dp(this, 8); tabRow.addView(tab, params);
        }
        tabs.addView(tabRow); Ui.add(body, tabs, 16);

        LinearLayout search = Ui.row(this);
        EditText input = Ui.input(this, "Search your library");
        input.setContentDescription("Search channels, films and series"); input.setText(query);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke refilters immediately.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString(); filter(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        search.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        category = Ui.button(this, "Categories", false);
        // The same button closes an open provider category, returning to All categories, or opens
        // the category picker when none is open.
        category.setOnClickListener(v -> { if (!openedCategory.isEmpty()) {
            openedCategory = ""; group = "All categories"; filter(); } else categories(); });
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 50));
        categoryParams.leftMargin = Ui.dp(this, 8); search.addView(category, categoryParams);
        Ui.add(body, search, 12);

        count = Ui.text(this, "", 12, Ui.MUTED, false); Ui.add(body, count, 10);
        android.widget.FrameLayout content = new android.widget.FrameLayout(this);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1);
        contentParams.topMargin = Ui.dp(this, 8); body.addView(content, contentParams);
        grid = new GridView(this);
        // Column count by width: 3 at 900 dp or more, 2 at 600 dp or more, else 1; filter() sets
        // its own counts each time it runs.
        grid.setNumColumns(getResources().getConfiguration().screenWidthDp >= 900 ? 3
                : getResources().getConfiguration().screenWidthDp >= 600 ? 2 : 1);
        grid.setVerticalSpacing(Ui.dp(this, 10)); grid.setHorizontalSpacing(Ui.dp(this, 10));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setClipToPadding(false);
        grid.setPadding(0, 0, 0, Ui.dp(this, 12)); grid.setSelector(Ui.shape(0, Ui.FOCUS, Ui.dp(this, 14)));
        grid.setDrawSelectorOnTop(true); grid.setAdapter(new StreamsAdapter());
        // Both listeners look items up in visible by position, which matches the adapter as long
        // as filter() has notified it.
        grid.setOnItemClickListener((parent, view, position, id) -> open(visible.get(position)));
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            itemMenu(visible.get(position)); return true; });
        content.addView(grid, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        noMatches = Ui.text(this, "No matches yet\nTry another category or search.", 18, Ui.MUTED, false);
        noMatches.setGravity(Gravity.CENTER);
        // setEmptyView lets the grid show noMatches when visible is empty; filter() also toggles
        // both directly.
        content.addView(noMatches, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)); grid.setEmptyView(noMatches);
        // homeView hosts the For you page built by catalogueHome; filter() shows it in place of
        // the grid when nothing narrows the list.
        homeView = new ScrollView(this); homeView.setFillViewport(false);
        content.addView(homeView, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Fills visible and decides which of grid, noMatches and homeView is shown.
        filter();
    }

    private void renderCatalogue() {
        // The rail is built first because categoryLabels and the selectedCategoryIndex used by
        // filter() read the lists it fills.
        buildCategoryList();
        List<String> labels = categoryLabels();
        // Callbacks through which the catalogue view drives this activity; most delegate straight
        // to the methods below.
        LiveTvGuide.GuideActions guideActions = new LiveTvGuide.GuideActions() {
            @Override public void home() { goHome(); }
            @Override public void settings() { if (!busy) MainActivity.this.settings(); }
            @Override public void search() {
                EditText input = Ui.input(MainActivity.this, "Search loaded titles");
                input.setText(query);
                // The search applies only to titles already loaded, since provider categories are
                // fetched on demand.
                new AlertDialog.Builder(MainActivity.this).setTitle("Search this library")
                        .setMessage("Choose a category first to load its titles.").setView(input)
                        .setPositiveButton("Search", (d, w) -> {
                            query = input.getText().toString().trim();
                            filter(); catalogue.focusGrid(); })
                        .setNeutralButton("Clear", (d, w) -> { query = ""; filter(); })
                        .setNegativeButton("Cancel", null).show();
            }
            @Override public void sort() {
        new AlertDialog.Builder(MainActivity.this).setTitle("Sort titles").setItems(new String[]{
                        "Provider order", "Name A–Z", "Name Z–A"}, (d, which) -> {
                    // The stored key matches the dialog row: 0 provider, 1 az, 2 za; filter()
                    // reads it for every list except history lists.
                    prefs.edit().putString("sort", new String[]{"provider", "az", "za"}[which]).apply();
                    filter();
                }).show();
            }
            @Override public void category(int index) { chooseCategory(index); }
            @Override public void categoryMenu(int index) { MainActivity.this.categoryMenu(index); }
            @Override public String label(StreamItem item) {
                return display().label(item.name, CataloguePreferences.id(item));
            }
            @Override public void favourite(StreamItem item) { itemMenu(item); }
            @Override public void open(StreamItem item) { MainActivity.this.open(item); }
            // Preview is allowed only while idle and in the foreground with a LivePreview present,
            // which renderCatalogue creates only for the guide.
            @Override public boolean canPreview() {
                return !busy && foreground && livePreview != null;
            }
            @Override public void preview(StreamItem item) {
                if (canPreview()) livePreview.start(library.active(), item);
            }
            @Override public void stopPreview() { if (livePreview != null) livePreview.stop(); }
            @Override public boolean previewReady(StreamItem item) {
                return livePreview != null && livePreview.ready(item);
            }
            @Override public boolean isFavourite(StreamItem item) { return fav(item); }
            @Override public void toggleFavourite(StreamItem item) { toggleFavorite(item); }
            @Override public int fixedCategoryCount() { return MainActivity.this.fixedCategoryCount(); }
            // Reordering saves against the current scope, so it is refused while a search narrows
            // the list, while busy, or while a category is still loading.
            @Override public boolean canReorderItems() {
                if (!query.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Clear your search to rearrange channels",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                return !busy && loadingCategory.isEmpty();
            }
            @Override public void reorderCategories(List<Integer> ids) { saveCategoryOrder(ids); }
            @Override public void reorderItems(List<StreamItem> ordered) { saveItemOrder(ordered); }
        };
        // The guide is used on the Live tab outside resume mode when playLive forced it or the
        // stored theme selects it; otherwise a TvCatalogue titled Continue watching, Live TV or
        // the tab name.
        if (tab.equals("Live") && !resumeOnly && (forceLiveGuide
                || LiveTvTheme.isGuide(prefs.getString(LiveTvTheme.KEY, LiveTvTheme.CLASSIC)))) {
            LiveTvGuide guide = new LiveTvGuide(this, labels, posters, allowHttp(), guideActions);
            catalogue = guide;
            // The preview receives the io executor and the guide's preview view and loading
            // indicator, and starts paused when the activity is not in the foreground.
            livePreview = new LivePreview(this, library, prefs, io,
                    guide.previewView, guide.previewLoading);
            if (!foreground) livePreview.pause();
        } else {
            catalogue = new TvCatalogue(this, resumeOnly ? "Continue watching"
                    : tab.equals("Live") ? "Live TV" : tab, labels, posters, allowHttp(),
                    guideActions);
        }
        root = Ui.column(this);
        root.addView(catalogue, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root); Ui.insets(this, root);
        // status is redirected to the catalogue's label so progress from run() shows there.
        status = catalogue.status;
        status.setText(busy ? "Working…" : "");
        filter();
        // Kind tabs start on the category rail because nothing loads until a category is chosen;
        // other tabs start on the grid.
        if (tab.equals("Live") || tab.equals("Movies") || tab.equals("Series"))
            catalogue.focusCategories();
        else catalogue.focusGrid();
    }

    /**
     * render only calls this with an active playlist, so active is non-null here.
     */
    private void renderLauncher() {
        LibraryStore.Playlist active = library.active();
        HomeScreen.Info info = new HomeScreen.Info();
        // Device identity, wallpaper, playlist expiry and activation details come from the stored
        // pairing JSON and preferences; missing pairing fields read as empty strings through
        // optString.
        info.mac = library.pairing.optString("app_mac");
        info.deviceKey = library.pairing.optString("device_key");
        info.wallpaper = WallpaperPicker.selected(prefs);
        info.expiry = HomeStatus.playlistExpiry(active.expiry);
        info.activation = HomeStatus.activation(library.pairing.optString("status"),
                library.pairing.optString("activation_period"),
                library.pairing.optString("expires"));
        launcher = new HomeScreen(this, info, new HomeScreen.Actions() {
            // Picking a tile resets browsing to the destination tab; Recent is shown as the
            // resume-only Continue watching list.
            @Override public void browse(String destination) {
                tab = destination;
                resumeOnly = destination.equals("Recent");
                group = "All categories"; query = ""; openedCategory = "";
                showingHome = false; render();
            }
            @Override public void playlists() { if (!busy) manage(); }
            @Override public void appearance() {
                WallpaperPicker.show(MainActivity.this, prefs, () -> render());
            }
            @Override public void settings() { if (!busy) MainActivity.this.settings(); }
            @Override public void support() {
                SupportScreen.show(MainActivity.this,
                        library.pairing.optString("app_mac"));
            }
            @Override public void refresh() { if (!busy) refreshActive(); }
            @Override public void device() { if (!busy) pairing(); }
        });
        root = Ui.column(this);
        root.addView(launcher, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root); Ui.insets(this, root);
        status = launcher.status; status.setText(busy ? "Working…" : "");
        // Also starts the background provider expiry lookup, which happens at most once per
        // playlist per session.
        launcher.focusTiles(); refreshProviderExpiry();
    }

    /**
     * Works only for playlists whose source XtreamClient.fromLink accepts. The id is recorded
     * before the request so a failure is not retried automatically; refreshActive and
     * manageCurrent remove it to allow another try.
     */
    private void refreshProviderExpiry() {
        LibraryStore.Playlist active = library.active();
        if (active == null || busy || expiryChecked.contains(active.id)) return;
        XtreamClient.Account account = XtreamClient.fromLink(active.source);
        if (account == null) return;
        expiryChecked.add(active.id);
        // Read on the UI thread before handing off, so the worker uses a fixed value.
        boolean allowHttp = allowHttp();
        io.execute(() -> {
            try {
                String expiry = new XtreamClient(account, allowHttp, progress -> {})
                        .subscriptionExpiry();
                // Skips the write if the playlist was removed or replaced by a re-import while the
                // request ran, since byId then returns a different object.
                if (isDestroyed() || library.byId(active.id) != active) return;
                active.expiry = expiry;
                library.save();
                // The launcher is updated only if it still shows the same playlist and nothing is
                // running; otherwise the saved value appears on the next render.
                runOnUiThread(() -> {
                    if (isDestroyed() || !showingHome || library.active() != active || busy) return;
                    HomeScreen current = launcher;
                    if (current != null)
                        current.setPlaylistExpiry(HomeStatus.playlistExpiry(expiry));
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Clears the category cache so categories fetch again. Managed playlists reload through a
     * manual activation check; imported files and direct streams have no source to fetch; others
     * are re-imported under the same id, keeping the managed flag, revision and cached items.
     */
    private void refreshActive() {
        LibraryStore.Playlist active = library.active();
        if (active == null) return;
        categoryCache.clear();
        expiryChecked.remove(active.id);
        if (active.managed) checkPairing(true);
        else if (active.source.isEmpty()) alert("Refresh your playlist",
                "This playlist came from a file or a direct stream. Use Playlists → "
                        + "Manage current playlist to update it, or add the latest file.");
        else importUrl(active.source, active.name, active);
    }

    /**
     * Leaves forced guide mode and any browsing selection so the next visit to a tab starts from
     * its default view.
     */
    private void goHome() {
        forceLiveGuide = false;
        showingHome = true; resumeOnly = false; openedCategory = ""; group = "All categories";
        query = ""; render();
    }

    /**
     * Back is handled in priority order: cancel a move in progress, leave full-screen live TV,
     * exit from home or with no playlist, move focus from the grid to the rail, and finally return
     * home. In the list layout an open category closes first.
     */
    @Override public void onBackPressed() {
        if (catalogue != null && catalogue.cancelMove()) return;
        if (catalogue instanceof LiveTvGuide && ((LiveTvGuide) catalogue).isFullscreen()) {
            ((LiveTvGuide) catalogue).setFullscreen(false); return; }
        if (showingHome || library.active() == null) { super.onBackPressed(); return; }
        if (catalogue != null) {
            if (!catalogue.categoriesFocused()) catalogue.focusCategories();
            else goHome();
        } else if (!openedCategory.isEmpty()) {
            openedCategory = ""; group = "All categories"; query = ""; filter();
        } else goHome();
    }

    /**
     * Sign-in screen for existing device details; setupError and, once consent and a token exist,
     * a status summary appear above the buttons.
     */
    private void renderPlayWelcome() {
        root = Ui.column(this);
        root.setBackground(new HomeBackdrop(this, "midnight"));
        setContentView(root); Ui.insets(this, root);
        LinearLayout screen = Ui.column(this);
        int pad = Ui.dp(this, 26);
        screen.setPadding(pad, pad, pad, pad);
        root.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout header = Ui.row(this);
        TextView brand = Ui.text(this, "LUMORA PLAYER", 24, Ui.TEXT, true);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button settings = Ui.button(this, "Settings", false);
        settings.setOnClickListener(v -> { if (!busy) settings(); });
        header.addView(settings);
        screen.addView(header);
        status = Ui.text(this, busy ? "Opening your library…" : "", 13, Ui.MINT, false);
        Ui.add(screen, status, 12);

        ScrollView details = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        details.addView(content);
        screen.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        String activation = library.pairing.optString("status");
        Ui.add(content, Ui.text(this, activation.equals("active") ? "Your app is activated"
                : "Your screen. Your playlist.", 30, Ui.TEXT, true), 24);
        Ui.add(content, Ui.text(this, "Sign in with your existing Lumora access to use Live TV, "
                + "Movies and Series from your own authorised provider. This player includes no "
                + "channels and offers no purchases or account creation.", 16, Ui.MUTED, false), 16);
        if (!setupError.isEmpty())
            Ui.add(content, Ui.text(this, setupError, 14, Ui.MINT, false), 16);
        // The status summary needs both stored consent and an existing device token.
        if (prefs.getBoolean("access_consent", false)
                && !library.pairing.optString("token").isEmpty())
            Ui.add(content, Ui.text(this, setupMessage(activation,
                    library.pairing.optString("sync_status"),
                    library.pairing.optString("playlist_status"), ""), 14, Ui.MUTED, false), 16);

        Button signIn = Ui.button(this,
                !library.pairing.optString("token").isEmpty()
                && prefs.getBoolean("access_consent", false)
                ? "Check existing access" : "Sign in with existing access", true);
        // With token and consent the primary button only re-checks activation; otherwise it opens
        // the sign-in form, which the secondary button always does.
        signIn.setOnClickListener(v -> {
            if (busy) return;
            if (!library.pairing.optString("token").isEmpty()
                    && prefs.getBoolean("access_consent", false)) checkPairing(true);
            else playSignIn();
        });
        Ui.add(content, signIn, 24);
        Button manual = Ui.button(this, "Use existing device details", false);
        manual.setOnClickListener(v -> { if (!busy) playSignIn(); });
        Ui.add(content, manual, 10);
        Button privacy = Ui.button(this, "Privacy policy", false);
        privacy.setOnClickListener(v -> PlayScreens.privacy(this));
        Ui.add(content, privacy, 10);
        Button help = Ui.button(this, "Support", false);
        help.setOnClickListener(v -> PlayScreens.help(this,
                library.pairing.optString("app_mac")));
        Ui.add(content, help, 10);
        signIn.requestFocus();
    }

    /**
     * A fresh device with no token gets a blank form; otherwise the form is prefilled with the
     * stored App MAC and device key.
     */
    private void playSignIn() {
        if (busy || !libraryReady) return;
        boolean fresh = library.pairing.optString("token").isEmpty();
        PlayScreens.signIn(this, fresh ? "" : library.pairing.optString("app_mac"),
                fresh ? "" : library.pairing.optString("device_key"), (mac, key) -> {
            // Consent is stored as soon as details are submitted, before the login result is
            // known.
            prefs.edit().putBoolean("access_consent", true).apply();
            run("Verifying existing access…", () -> {
                JSONObject request = new JSONObject();
                request.put("action", "login");
                request.put("key_format", 6);
                request.put("app_mac", mac);
                request.put("device_key", key);
                request.put("label", Build.MANUFACTURER + " " + Build.MODEL);
                // The login response replaces the whole pairing record, with the server address
                // added so later checks know where to go.
                JSONObject result = DeviceClient.request("https://lumora.example", request);
                result.put("server", "https://lumora.example");
                JSONObject previous = library.pairing;
                library.pairing = result;
                // If saving fails the previous pairing is put back in memory and the error goes to
                // the handler below.
                try { library.save(); }
                catch (Exception error) { library.pairing = previous; throw error; }
            }, () -> { setupError = ""; render(); checkPairing(false); }, error -> {
                setupError = "Existing access could not be verified. Check your App MAC, "
                        + "Device Key and internet connection.";
                render();
            });
        });
    }

    /**
     * Without any playlist the list layout hands over to the setup screen.
     */
    private void empty() { renderSetup(); }

    /**
     * Reuses the setup screen while it is still attached, so repeated renders keep its focus and
     * input; onConfigurationChanged clears setupScreen to force a new one. Until a device token
     * exists the fields show placeholders.
     */
    private void renderSetup() {
        setupPending = true;
        if (setupScreen == null || setupScreen.getParent() == null) {
            setupScreen = new SetupScreen(this,
                    library.pairing.optString("app_mac"),
                    library.pairing.optString("device_key"),
                    this::proceedSetup);
            setContentView(setupScreen);
            Ui.insets(this, setupScreen);
        }
        boolean hasDevice = !library.pairing.optString("token").isEmpty();
        setupScreen.mac.setText(hasDevice ? library.pairing.optString("app_mac") : "Connecting…");
        setupScreen.key.setText(hasDevice ? library.pairing.optString("device_key") : "—");
        status = setupScreen.message;
        refreshSetup();
    }

    /**
     * No-op unless the setup screen is on screen. While busy it shows a checking message;
     * otherwise ActivationSetup.simpleMessage builds the text from activation and playlist status,
     * the last error and whether the playlist is ready.
     */
    private void refreshSetup() {
        if (setupScreen == null || setupScreen.getParent() == null) return;
        String text = busy ? "Checking your playlist…"
                : ActivationSetup.simpleMessage(library.pairing.optString("status"),
                library.pairing.optString("playlist_status"), setupError,
                ActivationSetup.ready(library.active()));
        setupScreen.state(text, busy);
    }

    /**
     * Records the Proceed press so the next successful check can leave setup once everything is
     * ready. Without a token the device registers first, and registerPairing's success path then
     * checks because proceedRequested is set.
     */
    private void proceedSetup() {
        if (busy || !libraryReady) return;
        proceedRequested = true;
        setupError = "";
        if (library.pairing.optString("token").isEmpty())
            registerPairing("https://lumora.example", false);
        else checkPairing(false);
    }

    /**
     * Only restyles existing buttons, assuming tabRow holds one button per TABS entry in the same
     * order.
     */
    private void paintTabs() {
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            Button tab = (Button) tabRow.getChildAt(i);
            tab.setBackground(Ui.states(this, TABS[i].equals(this.tab) ? Ui.PURPLE : Ui.PANEL));
            tab.setTextColor(Ui.TEXT);
        }
    }

    /**
     * Favourites are stored in preferences under fav_ plus the item key.
     */
    private boolean fav(StreamItem item) { return prefs.getBoolean("fav_" + item.key(), false); }
    private void toggleFavorite(StreamItem item) {
        // apply() updates the in-memory preferences at once, so filter() and the toast's fav(item)
        // already see the new value.
        prefs.edit().putBoolean("fav_" + item.key(), !fav(item)).apply(); filter();
        Toast.makeText(this, fav(item) ? "Added to favourites"
                : "Removed from favourites", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns early when neither the catalogue nor the list layout exists, for example on the
     * setup screen or the launcher.
     */
    private void filter() {
        if (catalogue == null && (grid == null || count == null)) return;
        LibraryStore.Playlist active = library.active();
        // Cleared before the playlist check so the adapter never keeps stale items when no
        // playlist is active.
        visible.clear();
        if (active == null) return;
        CataloguePreferences p = display();
        boolean showHidden = prefs.getBoolean("show_hidden", false);
        String liveCollection = liveCollection();
        // History lists are the Recent tab and the Live Recently watched entry; they are ordered
        // by time rather than by name or saved order.
        boolean orderedHistory = tab.equals("Recent") || liveCollection.equals(LIVE_RECENT);
        for (StreamItem item : active.allItems()) {
            // Each item must match tab, group, open category and query, and must not be hidden
            // unless hidden titles are shown; further gates follow for resume mode, favourites and
            // history.
            if (!CatalogueContent.matches(item, tab, group, openedCategory, query,
                    catalogue != null) || !showHidden && p.hidden(item)) continue;
            // Resume mode keeps only items HomeStatus considers resumable at their saved position.
            if (resumeOnly && !HomeStatus.resumable(item,
                    prefs.getLong("position_" + item.key(), 0))) continue;
            if ((tab.equals("Favourites") || liveCollection.equals(LIVE_FAVOURITES)) && !fav(item)) continue;
            // History needs a recorded recent_ time, except in resume mode where the position test
            // already applies.
            if (orderedHistory && !resumeOnly && prefs.getLong("recent_" + item.key(), 0) == 0)
                continue;
            visible.add(item);
        }
        // Newest first by recent_ timestamp, then trimmed to 30: with 45 watched items only the 30
        // latest remain.
        if (orderedHistory) {
            Collections.sort(visible, (a, b) -> Long.compare(prefs.getLong("recent_" + b.key(), 0),
                    prefs.getLong("recent_" + a.key(), 0)));
            if (visible.size() > 30) visible.subList(30, visible.size()).clear();
        } else {
            // Other lists use the stored sort: provider keeps playlist order, az and za compare
            // names ignoring case.
            String sort = prefs.getString("sort", "provider");
            if (!sort.equals("provider")) Collections.sort(visible, (a, b) -> sort.equals("za")
                    ? b.name.compareToIgnoreCase(a.name) : a.name.compareToIgnoreCase(b.name));
        }
        // Recent lists keep their chronological order unless a custom order was saved.
        if (!orderedHistory || p.hasOrder(itemOrderScope()))
            p.sortItems(visible, visible.stream().allMatch(item -> !item.categoryId.isEmpty())
                    ? "categories_" + tab : itemOrderScope());
        // The catalogue gets the list, a summary line, empty-state text and the rail index to
        // highlight, and the method returns; the rest updates the list layout.
        if (catalogue != null) {
            // Message priority: a fetch error, then blank while the opened category is still
            // loading, then texts for resume mode, empty favourites, empty history, nothing chosen
            // yet, and finally no results.
            String message;
            if (!categoryError.isEmpty()) message = categoryError;
            else if (loadingCategory.equals(openedCategory) && !loadingCategory.isEmpty()) message = "";
            else message = resumeOnly
                    ? "Nothing to resume yet. Start a film or episode first."
                    : query.isEmpty() && liveCollection.equals(LIVE_FAVOURITES)
                    ? "No favourite channels yet. Choose a channel and press Favourite, "
                    + "or use Menu for options."
                    : query.isEmpty() && liveCollection.equals(LIVE_RECENT)
                    ? "No recently watched channels yet. Play a live channel to add it here."
                    : openedCategory.isEmpty() && group.equals("All categories") && query.isEmpty()
                    ? "Select a category on the left to load its content."
                    : "No titles found. Choose another category or clear your search.";
            // Summary example: 12 matches on the Live tab with the favourites entry and no search
            // give 12 channels · Favourites; with a search the part after the dot becomes Search:
            // plus the query. While a category loads with nothing cached the count is left out.
            String channelGroupName = liveCollection.equals(LIVE_FAVOURITES) ? "Favourites"
                    : liveCollection.equals(LIVE_RECENT) ? "Recently watched" : group;
            catalogue.update(visible, (loadingCategory.isEmpty() || !visible.isEmpty()
                    ? visible.size() + " " + (tab.equals("Live") ? "channels" : "titles") + " · "
                    : "") + (query.isEmpty() ? channelGroupName : "Search: " + query),
                    message, selectedCategoryIndex());
            return;
        }
        noMatches.setText(resumeOnly
                ? "Nothing to resume yet\nStart a film or episode, then come back here."
                : "No matches yet\nTry another category or search.");
        // The arrow shows that pressing the button closes the open category.
        category.setText(openedCategory.isEmpty() ? "Categories" : "‹ Categories");
        count.setText(resumeOnly ? visible.size() + " titles · Continue watching"
                : visible.size() + " items · " + group + (active.managed
                ? " · Lumora connected" : ""));
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Column counts here go by width: 5 at 900 dp or more, 3 at 600 dp or more, else 2.
        grid.setNumColumns(getResources().getConfiguration().screenWidthDp >= 900 ? 5
                : getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2);
        // The For you page replaces the grid only on the All tab with no search and no group
        // chosen; otherwise the grid or noMatches shows, depending on whether anything matched.
        boolean showHome = tab.equals("All") && query.isEmpty() && group.equals("All categories");
        homeView.setVisibility(showHome ? View.VISIBLE : View.GONE);
        if (showHome) {
            catalogueHome(); grid.setVisibility(View.GONE); noMatches.setVisibility(View.GONE);
            count.setText(active.name + " · Your entertainment, together");
        } else {
            grid.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
            noMatches.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Preferences scoped to the active playlist id, or to none without one; a new wrapper is
     * created on each call.
     */
    private CataloguePreferences display() {
        LibraryStore.Playlist active = library.active();
        return new CataloguePreferences(prefs, active == null ? "none" : active.id);
    }

    /**
     * The fixed Live collections apply only on the Live tab with no category or group selected;
     * elsewhere this returns an empty string.
     */
    private String liveCollection() {
        return tab.equals("Live") && openedCategory.isEmpty() && group.equals("All categories")
                ? selectedLiveCollection : "";
    }

    /**
     * Key for a saved item order. The Movies tab with group Action gives titles_Movies_ followed
     * by CataloguePreferences.group for Movies and Action; Live favourites give
     * titles_Live_live:favourites.
     */
    private String itemOrderScope() {
        String collection = liveCollection();
        return "titles_" + tab + "_" + (collection.isEmpty()
                ? CataloguePreferences.group(tab, group) : collection);
    }

    /**
     * Number of leading rail entries that cannot be moved, hidden or relabelled: Favourites and
     * Recently watched on Live, All categories elsewhere.
     */
    private int fixedCategoryCount() { return tab.equals("Live") ? 2 : 1; }

    /**
     * Fixed entries keep their built-in names; other entries may carry a user label stored for
     * their id.
     */
    private List<String> categoryLabels() {
        List<String> labels = new ArrayList<>();
        CataloguePreferences p = display();
        for (int i = 0; i < categoryNames.size(); i++)
            labels.add(i < fixedCategoryCount() ? categoryNames.get(i)
                    : p.label(categoryNames.get(i), categoryIds.get(i)));
        return labels;
    }

    /**
     * Accepts only a full permutation of rail indices that leaves fixed entries in place, then
     * stores the ids of the movable ones. With five entries on Live, [0, 1, 3, 2, 4] swaps the
     * first two provider categories, while [1, 0, 2, 3, 4] is rejected because it moves a fixed
     * entry.
     */
    private void saveCategoryOrder(List<Integer> order) {
        if (order.size() != categoryIds.size() || new HashSet<>(order).size() != order.size()) return;
        for (int i = 0; i < order.size(); i++)
            if (order.get(i) < 0 || order.get(i) >= order.size()
                    || i < fixedCategoryCount() && order.get(i) != i) return;
        List<String> movable = new ArrayList<>();
        for (int id : order) if (id >= fixedCategoryCount()) movable.add(categoryIds.get(id));
        display().saveOrder("categories_" + tab, movable);
        // The rail is rebuilt so indices follow the new order before the catalogue relabels and
        // refilters.
        buildCategoryList(); catalogue.updateCategories(categoryLabels()); filter();
    }

    /**
     * The new order must hold exactly the visible items by id: a duplicate fails the remove and a
     * foreign item is not in the set, so either case returns without saving.
     */
    private void saveItemOrder(List<StreamItem> ordered) {
        if (ordered.size() != visible.size()) return;
        Set<String> original = new HashSet<>();
        for (StreamItem item : visible) original.add(CataloguePreferences.id(item));
        List<String> ids = new ArrayList<>();
        for (StreamItem item : ordered) {
            String id = CataloguePreferences.id(item);
            if (!original.remove(id)) return;
            ids.add(id);
        }
        display().saveOrder(itemOrderScope(), ids);
        catalogue.invalidateContent(); filter();
    }

    /** Groups are derived from this playlist's own provider data. */
    private void buildCategoryList() {
        // The three parallel lists are rebuilt from scratch, so their indices always line up.
        categoryNames = new ArrayList<>(); categoryItems = new ArrayList<>();
        categoryIds = new ArrayList<>();
        java.util.LinkedHashMap<String, String> names = new java.util.LinkedHashMap<>();
        java.util.Map<String, StreamItem> providers = new java.util.HashMap<>();
        LibraryStore.Playlist active = library.active();
        if (active == null) return;
        CataloguePreferences p = display();
        // Only active.items are scanned, not cachedItems, so items fetched later do not add rail
        // entries.
        for (StreamItem s : active.items) {
            // All, Favourites and Recent gather categories of every kind; the other tabs only
            // their own kind.
            if (!Arrays.asList("All", "Favourites", "Recent").contains(tab) && !s.kind.equals(tab)) continue;
            // Provider category entries are keyed by CataloguePreferences.id, plain groups by kind
            // and group name, giving hide and order settings a stable key.
            String id = !s.categoryId.isEmpty() ? CataloguePreferences.id(s)
                    : p.groupId(s.kind, s.group);
            if (!prefs.getBoolean("show_hidden", false) && p.hidden(id)) continue;
            // The first name seen for an id wins, and LinkedHashMap keeps first-seen order as the
            // base before any saved order is applied.
            names.putIfAbsent(id, s.categoryId.isEmpty() ? s.group : s.name);
            if (!s.categoryId.isEmpty()) providers.put(id, s);
        }
        // Fixed entries come first, which fixedCategoryCount and the index checks elsewhere rely
        // on.
        if (tab.equals("Live")) {
            categoryNames.add("Favourites"); categoryNames.add("Recently watched");
            categoryItems.add(null); categoryItems.add(null);
            categoryIds.add(LIVE_FAVOURITES); categoryIds.add(LIVE_RECENT);
        } else { categoryNames.add("All categories"); categoryItems.add(null); categoryIds.add(""); }
        // p.sorted applies any order saved for this tab to the collected ids.
        for (String key : p.sorted("categories_" + tab, new ArrayList<>(names.keySet()))) {
            categoryIds.add(key); categoryNames.add(names.get(key));
            categoryItems.add(providers.get(key));
        }
    }

    /**
     * Returns the fixed Live entry when a collection applies, otherwise the provider entry whose
     * kind:categoryId equals openedCategory, or the plain group whose name equals group. Falls
     * back to 0, the first fixed entry.
     */
    private int selectedCategoryIndex() {
        String collection = liveCollection();
        if (!collection.isEmpty()) return collection.equals(LIVE_RECENT) ? 1 : 0;
        for (int i = fixedCategoryCount(); i < categoryNames.size(); i++) {
            StreamItem item = categoryItems.get(i);
            if (!openedCategory.isEmpty()) {
                if (item != null && openedCategory.equals(item.kind + ":" + item.categoryId))
                    return i;
            } else if (item == null && group.equals(categoryNames.get(i))) return i;
        }
        return 0;
    }

    /**
     * Ignores out-of-range indices and anything while busy. Provider entries load through
     * openCategory; fixed Live entries switch collection; index 0 elsewhere means All categories;
     * any other plain group filters by its name.
     */
    private void chooseCategory(int index) {
        if (busy || index < 0 || index >= categoryNames.size()) return;
        // Any choice cancels a category load still running and clears the search.
        categoryGeneration++;
        loadingCategory = ""; categoryError = ""; query = "";
        StreamItem provider = categoryItems.get(index);
        if (provider != null) openCategory(provider);
        else {
            openedCategory = "";
            String selectedGroup = "All categories";
            if (tab.equals("Live") && index < 2) selectedLiveCollection = categoryIds.get(index);
            else if (index != 0) selectedGroup = categoryNames.get(index);
            group = selectedGroup;
            filter();
            if (catalogue != null) catalogue.focusGrid();
        }
    }

    /**
     * Fixed entries have no menu. Row 0 toggles pin, rows 1 and 2 move the category one place
     * among the movable ids, row 3 toggles hidden and drops the selection so a hidden category is
     * not left open; render() then rebuilds everything.
     */
    private void categoryMenu(int index) {
        if (index < fixedCategoryCount() || index >= categoryIds.size()) return;
        CataloguePreferences p = display(); String id = categoryIds.get(index);
        String name = categoryNames.get(index);
        String[] actions = {p.pinned(id) ? "Unpin from top" : "Pin to top", "Move up", "Move down",
                p.hidden(id) ? "Show category" : "Hide category"};
        new AlertDialog.Builder(this).setTitle(name).setItems(actions, (d, choice) -> {
            if (choice == 0) p.pin(id);
            else if (choice == 3) { p.hide(id); openedCategory = ""; group = "All categories"; }
            else p.move("categories_" + tab, new ArrayList<>(
                            categoryIds.subList(fixedCategoryCount(), categoryIds.size())), id,
                    choice == 1 ? -1 : 1);
            render(); Toast.makeText(this, "Category layout saved", Toast.LENGTH_SHORT).show();
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Provider category tiles get the category menu, found by rebuilding the rail and looking up
     * the tile's id; if the id is not on the rail, for example because it is hidden, nothing
     * opens.
     */
    private void itemMenu(StreamItem item) {
        if (!item.categoryId.isEmpty()) {
            buildCategoryList(); int index = categoryIds.indexOf(CataloguePreferences.id(item));
            if (index >= 0) categoryMenu(index); return;
        }
        CataloguePreferences p = display(); String id = CataloguePreferences.id(item);
        // Rows: 0 favourite, 1 pin, 2 up, 3 down, 4 hide; labels reflect the current state.
        String[] actions = {fav(item) ? "Remove from favourites" : "Add to favourites",
                p.pinned(id) ? "Unpin from top" : "Pin to top", "Move up", "Move down",
                p.hidden(id) ? "Show title / channel" : "Hide title / channel"};
        new AlertDialog.Builder(this).setTitle(item.name).setItems(actions, (d, choice) -> {
            // The favourite row returns early because toggleFavorite already refilters and shows
            // its own toast.
            if (choice == 0) { toggleFavorite(item); return; } else if (choice == 1) p.pin(id);
            else if (choice == 4) { p.hide(id); if (p.hidden(item)
                    && livePreview != null && livePreview.matches(library.active(), item)) {
                livePreview.stop();
                if (catalogue instanceof LiveTvGuide) ((LiveTvGuide) catalogue).clearSelection(); } }
            else { List<String> ids = new ArrayList<>();
                for (StreamItem s : visible) ids.add(CataloguePreferences.id(s));
                p.move(itemOrderScope(), ids, id, choice == 2 ? -1 : 1); }
            if (catalogue != null) catalogue.invalidateContent(); filter();
            Toast.makeText(this, "Your library layout is saved", Toast.LENGTH_SHORT).show();
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Dialog form of the rail for the list layout. Taps choose an entry; long presses open the
     * category menu, and on fixed entries are consumed without action.
     */
    private void categories() {
        buildCategoryList();
        String[] names = categoryLabels().toArray(new String[0]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Categories · hold to organise")
                .setView(list).setNegativeButton("Close", null).create();
        list.setOnItemClickListener((p, v, i, l) -> { dialog.dismiss(); chooseCategory(i); });
        list.setOnItemLongClickListener((p, v, i, l) -> {
            if (i < fixedCategoryCount()) return true; dialog.dismiss(); categoryMenu(i);
            return true; });
        dialog.show();
    }

    /**
     * A text badge (LIVE, SERIES, or a single letter for other kinds) sits beneath the image view
     * and is what shows where no artwork is drawn; logo mode uses a smaller badge and fit-centre
     * scaling.
     */
    private View poster(StreamItem item, int width, int height, boolean logo) {
        android.widget.FrameLayout holder = new android.widget.FrameLayout(this);
        holder.setClipToOutline(true);
        holder.setBackground(Ui.shape(0xFF302147, 0, Ui.dp(this, 12)));
        String letter = item.kind.equals("Live") ? "LIVE" : item.kind.equals("Series") ? "SERIES" : "K";
        TextView fallback = Ui.text(this, letter, logo ? 18 : 36, 0xFFBBA0ED, true);
        fallback.setGravity(Gravity.CENTER);
        holder.addView(fallback, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(this);
        image.setScaleType(logo ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(null);
        holder.addView(image, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        posters.load(image, item.artwork, allowHttp());
        holder.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return holder;
    }

    /**
     * Live items and category tiles are compact: a 90 dp fit-centred poster instead of 170 dp
     * cropped, and no continue-watching badge. Only shelf cards are selectable; grid cards get
     * clicks from the GridView listeners.
     */
    private LinearLayout titleCard(StreamItem item, int width, boolean selectable) {
        boolean compact = item.kind.equals("Live") || !item.categoryId.isEmpty();
        LinearLayout card = Ui.column(this); card.setPadding(Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 5), Ui.dp(this, 10));
        card.setBackground(Ui.states(this, Ui.PANEL)); card.setClipToOutline(true);
        card.addView(poster(item, -1, Ui.dp(this, compact ? 90 : 170), compact));
        TextView name = Ui.text(this, display().label(item.name, CataloguePreferences.id(item)), 14, Ui.TEXT, true);
        name.setMaxLines(2); name.setMinLines(2); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Ui.add(card, name, 9);
        TextView caption = Ui.text(this, (fav(item) ? "★  " : "") + item.group, 11, Ui.MUTED, false);
        caption.setSingleLine(true); caption.setEllipsize(android.text.TextUtils.TruncateAt.END); Ui.add(card, caption, 4);
        // The badge appears once the item's saved position exceeds 30000.
        if (!compact && prefs.getLong("position_" + item.key(), 0) > 30000)
            Ui.add(card, Ui.text(this, "▶ Continue watching", 11, Ui.MINT, true), 6);
        card.setContentDescription(item.name + ", " + item.kind + ", " + item.group
                + (fav(item) ? ", favourite" : ""));
        if (selectable) {
            card.setFocusable(true); card.setClickable(true); card.setOnClickListener(v -> open(item));
            card.setOnLongClickListener(v -> { itemMenu(item); return true; });
        }
        return card;
    }

    /**
     * Builds the For you page: a hero banner and up to five rails of at most 12 items each.
     * Continue watching draws from both the playlist and fetched cachedItems and is sorted newest
     * first before trimming.
     */
    private void catalogueHome() {
        homeView.removeAllViews(); LinearLayout page = Ui.column(this);
        page.setPadding(0, 0, 0, Ui.dp(this, 24)); homeView.addView(page);
        LibraryStore.Playlist active = library.active(); if (active == null || active.items.isEmpty()) return;
        List<StreamItem> continueWatching = new ArrayList<>(), live = new ArrayList<>(),
                movies = new ArrayList<>(), series = new ArrayList<>(), favourites = new ArrayList<>();
        for (StreamItem item : active.items) {
            // Hidden items are skipped unless show_hidden is on, the same rule filter() applies.
            if (!prefs.getBoolean("show_hidden", false) && display().hidden(item)) continue;
            if (!item.kind.equals("Live") && prefs.getLong("position_" + item.key(), 0) > 30000)
                continueWatching.add(item);
            if (fav(item) && favourites.size() < 12) favourites.add(item);
            // Anything not Live or Series counts as a movie here.
            List<StreamItem> target = item.kind.equals("Live") ? live : item.kind.equals("Series") ? series : movies;
            if (target.size() < 12) target.add(item);
        }
        for (StreamItem item : active.cachedItems) {
            if (!prefs.getBoolean("show_hidden", false) && display().hidden(item)) continue;
            // Cached items that carry a series id are left out of Continue watching.
            if (item.seriesId.isEmpty() && prefs.getLong("position_" + item.key(), 0) > 30000)
                continueWatching.add(item);
        }
        Collections.sort(continueWatching, (a, b) -> Long.compare(
                prefs.getLong("recent_" + b.key(), 0), prefs.getLong("recent_" + a.key(), 0)));
        if (continueWatching.size() > 12) continueWatching.subList(12, continueWatching.size()).clear();
        // Hero: the most recently watched title, else the first movie, else the first playlist
        // item, which exists because of the early return above.
        StreamItem hero = !continueWatching.isEmpty() ? continueWatching.get(0)
                : !movies.isEmpty() ? movies.get(0) : active.items.get(0);
        android.widget.FrameLayout banner = new android.widget.FrameLayout(this);
        banner.setBackground(Ui.shape(0xFF342064, 0, Ui.dp(this, 20))); banner.setClipToOutline(true);
        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(poster, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        posters.load(poster, hero.artwork, allowHttp());
        View shade = new View(this); shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF7110C20, 0xBB21113E, 0x6621113E}));
        banner.addView(shade, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout heroText = Ui.column(this);
        heroText.setPadding(Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22));
        heroText.setGravity(Gravity.CENTER_VERTICAL);
        banner.addView(heroText, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Ui.add(heroText, Ui.text(this, "LUMORA  /  " + hero.kind.toUpperCase(java.util.Locale.ROOT),
                11, 0xFFC7ACF8, true), 0);
        TextView heroName = Ui.text(this, hero.name, 26, Ui.TEXT, true);
        heroName.setMaxLines(2); heroName.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Ui.add(heroText, heroName, 9);
        TextView line = Ui.text(this, hero.group + " · From your playlist", 12, Ui.MUTED, false);
        line.setSingleLine(true); line.setEllipsize(android.text.TextUtils.TruncateAt.END);
        Ui.add(heroText, line, 7);
        // Category tiles open their category rather than playing, so the label says browse.
        Button play = Ui.button(this, !continueWatching.isEmpty() ? "▶ Continue watching"
                : hero.categoryId.isEmpty() ? "▶ Play now" : "Browse category →", true);
        play.setOnClickListener(v -> open(hero));
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Ui.dp(this, 48));
        playParams.topMargin = Ui.dp(this, 16); heroText.addView(play, playParams);
        page.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 238)));
        shelf(page, "Continue watching", continueWatching); shelf(page, "Your favourites", favourites);
        shelf(page, "Live TV", live); shelf(page, "Movie night", movies); shelf(page, "Series to explore", series);
        Ui.add(page, Ui.text(this, "Your provider supplies the catalogue. Hold a title to organise it or add it to favourites.", 12, Ui.MUTED, false), 20);
    }

    /**
     * Empty rails are skipped. Card width comes from the first item: 184 dp for Live rails, 146 dp
     * otherwise.
     */
    private void shelf(LinearLayout page, String title, List<StreamItem> rail) {
        if (rail.isEmpty()) return;
        LinearLayout header = Ui.row(this);
        header.addView(Ui.text(this, title, 20, Ui.TEXT, true), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // View all maps the rail title to a tab; an unmatched title, which here is Continue
            // watching, goes to Recent in resume mode.
            String destination = title.equals("Live TV") ? "Live" : title.equals("Movie night") ? "Movies"
                : title.equals("Series to explore") ? "Series" : title.equals("Your favourites") ? "Favourites" : "Recent";
        Button all = Ui.button(this, "View all", false); all.setTextSize(12);
        // Switches tab in place without render, so the list layout stays and only the tabs and
        // contents update.
        all.setOnClickListener(v -> { resumeOnly = destination.equals("Recent"); tab = destination; paintTabs(); filter(); });
        header.addView(all); Ui.add(page, header, 24);
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout items = Ui.row(this); items.setGravity(Gravity.TOP); scroll.addView(items);
        int width = Ui.dp(this, rail.get(0).kind.equals("Live") ? 184 : 146);
        for (StreamItem item : rail) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = Ui.dp(this, 12); items.addView(titleCard(item, width, true), params);
        }
        Ui.add(page, scroll, 12);
    }

    /**
     * Managed playlists don't count toward the limit of five personal playlists; a broken library
     * blocks adding.
     */
    private void addPlaylist() {
        if (broken) { alert("Saved data needs attention", "Reset local data first."); return; }
        int personal = 0; for (LibraryStore.Playlist p : library.lists) if (!p.managed) personal++;
        if (personal >= 5) { alert("Playlist limit", "Remove a personal playlist before adding another."); return; }
        new AlertDialog.Builder(this).setTitle("Bring your entertainment")
                .setItems(new String[]{"Playlist link or file · M3U / M3U8 / PLS",
                        "Xtream account · server, username & password",
                        "Direct stream · HLS, DASH, video or RTSP"}, (dialog, choice) -> {
                    if (choice == 0) addPlaylistLink(); else if (choice == 1) xtreamAccount();
                    else directStream(); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * The positive button is rewired in onShow so a validation failure keeps the dialog open;
     * AlertDialog would otherwise dismiss on any button press.
     */
    private void xtreamAccount() {
        LinearLayout form = Ui.column(this); form.setPadding(Ui.dp(this, 22), Ui.dp(this, 12),
                Ui.dp(this, 22), Ui.dp(this, 12));
        EditText name = Ui.input(this, "Playlist name"), server = Ui.input(this, "Server URL, including port");
        EditText username = Ui.input(this, "Username"), password = Ui.input(this, "Password");
        name.setText("My provider"); password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Ui.add(form, name, 0); Ui.add(form, server, 12); Ui.add(form, username, 12); Ui.add(form, password, 12);
        Ui.add(form, Ui.text(this, "Use the details supplied by your provider. This connects through the Xtream API for live TV, films and series. Credentials stay in encrypted storage on this device.", 12, Ui.MUTED, false), 12);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Connect your provider")
                .setView(scroll).setPositiveButton("Connect", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // loginUrl throws IllegalArgumentException for bad input, shown on the server
                // field; the name is checked only once the URL builds.
                String link = XtreamClient.loginUrl(server.getText().toString().trim(),
                        username.getText().toString(), password.getText().toString());
                String selectedName = name.getText().toString().trim();
                if (selectedName.isEmpty()) { name.setError("Name your playlist"); return; }
                // importUrl with no existing playlist creates a new one under a random id.
                dialog.dismiss(); importUrl(link, selectedName, null);
            } catch (IllegalArgumentException error) { server.setError(error.getMessage()); }
        }));
        dialog.show();
    }

    private void directStream() {
        LinearLayout form = Ui.column(this); form.setPadding(Ui.dp(this, 22), Ui.dp(this, 12),
                Ui.dp(this, 22), Ui.dp(this, 12));
        EditText name = Ui.input(this, "Stream name"), address = Ui.input(this, "Stream URL");
        name.setText("My stream"); Ui.add(form, name, 0); Ui.add(form, address, 12);
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Automatic format detection", "HLS / M3U8", "DASH / MPD", "SmoothStreaming"}));
        Ui.add(form, type, 12);
        Ui.add(form, Ui.text(this, "For links to a single channel, film or radio stream. Select a format "
                + "if your provider uses an address with no file extension.", 12, Ui.MUTED, false), 12);
        ScrollView scroll = new ScrollView(this); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add a stream").setView(scroll)
                .setPositiveButton("Add stream", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String link = address.getText().toString().trim(), selectedName = name.getText().toString().trim();
            if (PlaylistParser.stream(link, "", "", "", "", "") == null) {
                address.setError("Enter a valid HTTP, HTTPS or RTSP URL"); return; }
            if (selectedName.isEmpty()) { name.setError("Name your stream"); return; }
            // Indices line up with the spinner rows; row 0, automatic detection, passes an empty
            // MIME type.
            String[] mime = {"", StreamFormat.HLS, StreamFormat.DASH, StreamFormat.SS};
            String selectedMime = mime[type.getSelectedItemPosition()];
            dialog.dismiss(); run("Adding stream…", () -> {
                // Names are cut to 80 characters, and commit makes the new playlist active.
                LibraryStore.Playlist playlist = new LibraryStore.Playlist(java.util.UUID.randomUUID().toString(),
                        selectedName.substring(0, Math.min(80, selectedName.length())));
                playlist.items = PlaylistParser.direct(link, selectedName, selectedMime).items;
                playlist.updated = System.currentTimeMillis(); commit(playlist);
            }, () -> { group = "All categories"; query = ""; render(); });
        }));
        dialog.show();
    }

    /**
     * Same guards as addPlaylist. The neutral button saves the typed name in pendingFileName, then
     * opens the system document picker with request code 11, which onActivityResult matches.
     */
    private void addPlaylistLink() {
        if (broken) { alert("Saved data needs attention", "Reset local data in Settings before adding a new playlist."); return; }
        int personal = 0;
        for (LibraryStore.Playlist p : library.lists) if (!p.managed) personal++;
        if (personal >= 5) { alert("Playlist limit", "Remove a playlist before adding another. You can save five personal playlists and one managed playlist."); return; }
        LinearLayout form = Ui.column(this);
        form.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), 0);
        EditText nameInput = Ui.input(this, "Playlist name"); nameInput.setText("My playlist");
        Ui.add(form, nameInput, 0);
        EditText url = Ui.input(this, "https://provider.example/playlist.m3u");
        url.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI); Ui.add(form, url, 12);
        Ui.add(form, Ui.text(this, "Paste the complete M3U, M3U8 or PLS URL supplied by your provider. Your link is stored only on this device unless Lumora assigns it through activation.", 13, Ui.MUTED, false), 12);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add a playlist link or file").setView(form)
                .setPositiveButton("Import link", null)
                .setNeutralButton("Choose file", (d, w) -> {
                    pendingFileName = nameInput.getText().toString().trim();
                    try {
                        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(picker, 11);
                    } catch (ActivityNotFoundException error) { alert("File picker unavailable", "Use a playlist URL on this device."); }
                }).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String link = url.getText().toString().trim();
            // A link is accepted when PlaylistParser.stream can build an entry from it.
            if (PlaylistParser.stream(link, "", "", "", "", "") == null) {
                url.setError("Enter a complete playlist or stream address"); return; }
            String playlistName = nameInput.getText().toString().trim();
            if (playlistName.isEmpty()) { nameInput.setError("Name your playlist"); return; }
            dialog.dismiss(); importUrl(link, playlistName, null);
        }));
        dialog.show();
    }

    /**
     * Replaces any playlist with the same id and makes it active, then saves. On a failed save the
     * list and active id are put back and the error rethrown, so memory matches what was last
     * saved. Called from run() jobs on the io thread.
     */
    private void commit(LibraryStore.Playlist playlist) throws Exception {
        LibraryStore.Playlist previous = library.byId(playlist.id); String previousActive = library.activeId;
        if (previous != null) library.lists.remove(previous);
        library.lists.add(playlist); library.activeId = playlist.id;
        try { library.save(); }
        catch (Exception error) {
            library.lists.remove(playlist);
            if (previous != null) library.lists.add(previous);
            library.activeId = previousActive;
            throw error;
        }
    }

    /**
     * One-element arrays carry the skipped count and provider warning out of the background lambda
     * to the completion callback. On refresh the existing id, managed flag, revision and cached
     * items are kept, so per-playlist display settings keyed by id and fetched categories survive.
     */
    private void importUrl(String link, String playlistName, LibraryStore.Playlist existing) {
        int[] skipped = {0};
        String[] providerNotice = {""};
        run("Importing playlist…", () -> {
            PlaylistParser.Result result = PlaylistImporter.load(link, allowHttp(),
                    this::importProgress);
            CatalogueContent.prepare(result.items);
            LibraryStore.Playlist p = new LibraryStore.Playlist(existing == null
                    ? java.util.UUID.randomUUID().toString() : existing.id,
                    playlistName.substring(0, Math.min(80, playlistName.length())));
            p.source = link; p.items = result.items; p.expiry = result.expiry; p.updated = System.currentTimeMillis();
            if (existing != null) { p.managed = existing.managed; p.revision = existing.revision;
                p.cachedItems = existing.cachedItems; }
            commit(p);
            skipped[0] = result.skipped;
            providerNotice[0] = result.warning;
        }, () -> {
            // After an import the launcher shows with browsing state reset, followed by any
            // provider warning and a toast with the skipped count.
            showingHome = true;
            resumeOnly = false;
            group = "All categories";
            query = "";
            render();
            if (!providerNotice[0].isEmpty()) alert("Provider catalogue", providerNotice[0]);
            if (skipped[0] > 0) Toast.makeText(this,
                    skipped[0] + " duplicate or unsupported entries skipped", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * AppUpdates gets the first chance to consume a result. Request 11 is the playlist file
     * picker; the file is read and parsed on the io thread and added as a new active playlist.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (appUpdates != null && appUpdates.onActivityResult(request)) return;
        if (request == 11 && result == RESULT_OK && data != null && data.getData() != null) {
            android.net.Uri file = data.getData();
            run("Importing file…", () -> {
                String text;
                try (InputStream input = getContentResolver().openInputStream(file)) {
                    // Read with a 60 second deadline.
                    text = Network.read(input,
                            System.currentTimeMillis() + 60000L);
                }
                PlaylistParser.Result parsed = PlaylistParser.parse(text, ""); CatalogueContent.prepare(parsed.items);
                LibraryStore.Playlist imported = new LibraryStore.Playlist(
                        java.util.UUID.randomUUID().toString(), pendingFileName.isEmpty() ? "Imported playlist"
                        : pendingFileName.substring(0, Math.min(80, pendingFileName.length())));
                imported.items = parsed.items; imported.updated = System.currentTimeMillis(); commit(imported);
            }, () -> { group = "All categories"; query = ""; render(); });
        }
    }

    /**
     * Rows match library.lists by index, and the extra last row opens the current playlist's
     * actions. Choosing a playlist sets activeId and resets browsing before saving.
     */
    private void manage() {
        ArrayList<String> options = new ArrayList<>();
        for (LibraryStore.Playlist p : library.lists) options.add((library.active() == p ? "✓ " : "") + p.name + " · " + p.items.size());
        options.add("Manage current playlist");
        new AlertDialog.Builder(this).setTitle("Your playlists").setItems(options.toArray(new String[0]), (d, which) -> {
            if (which == library.lists.size()) { manageCurrent(); return; }
            library.activeId = library.lists.get(which).id; showingHome = true; resumeOnly = false; group = "All categories"; query = "";
            run("Switching playlist…", () -> library.save(), this::render);
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Refresh works like refreshActive but leaves the category cache in place; rename and remove
     * change memory first and undo it if saving fails.
     */
    private void manageCurrent() {
        LibraryStore.Playlist active = library.active(); if (active == null) return;
        new AlertDialog.Builder(this).setTitle(active.name).setItems(new String[]{"Refresh playlist", "Rename playlist", "Remove from this device"}, (d, which) -> {
            if (which == 0) {
                expiryChecked.remove(active.id);
                if (active.managed) checkPairing(true);
                else if (active.source.isEmpty()) alert("Imported file", "Add the updated M3U file as a new playlist, then remove this copy.");
                else importUrl(active.source, active.name, active);
            }
            if (which == 1) {
                EditText input = Ui.input(this, "Name"); input.setText(active.name);
                new AlertDialog.Builder(this).setTitle("Rename").setView(input).setPositiveButton("Save", (dialog, button) -> {
                    // An empty name is ignored; the old name is kept for rollback.
                    String newName = input.getText().toString().trim(); if (newName.isEmpty()) return; String previous = active.name;
                    active.name = newName.substring(0, Math.min(80, newName.length())); run("Saving…", () -> { try { library.save(); }
                        catch (Exception error) { active.name = previous; throw error; } }, this::render); }).setNegativeButton("Cancel", null).show();
            }
            if (which == 2) new AlertDialog.Builder(this).setTitle("Remove playlist?").setMessage("This removes the saved playlist from this device.")
                    .setPositiveButton("Remove", (dialog, button) -> run("Removing…", () -> { library.lists.remove(active); try { library.save(); }
                        catch (Exception error) { library.lists.add(active); throw error; } }, this::render)).setNegativeButton("Cancel", null).show();
        }).show();
    }

    /**
     * Routes by item type in a fixed order: category tile, series, live channel, then title
     * details. Movies with a stream id from a source XtreamClient accepts first fetch extra
     * details in the background; an IOException there is ignored so details still open with what
     * is known. Does nothing while busy.
     */
    private void open(StreamItem item) {
        if (busy) return;
        if (!item.categoryId.isEmpty()) { openCategory(item); return; }
        if (!item.seriesId.isEmpty()) { openSeries(item); return; }
        if (item.kind.equals("Live")) { play(item); return; }
        LibraryStore.Playlist active = library.active(); if (active == null) return;
        XtreamClient.Account account = XtreamClient.fromLink(active.source);
        if (item.kind.equals("Movies") && !item.streamId.isEmpty() && account != null)
            run("", () -> { try { new XtreamClient(account, allowHttp(), progress -> {}).movieDetails(item); library.save(); }
                catch (IOException ignored) { } }, () -> details(item, null));
        else details(item, null);
    }

    /**
     * similar() offers up to 8 related titles from all non-hidden items of the active playlist.
     */
    private void details(StreamItem item, List<StreamItem> episodes) {
        TitleDetails.show(this, item, episodes, posters, allowHttp(), new TitleDetails.Actions() {
            @Override public void play(StreamItem selected) { MainActivity.this.play(selected); }
            @Override public void resume(StreamItem selected) { MainActivity.this.play(selected, true, false); }
            @Override public void restart(StreamItem selected) { MainActivity.this.play(selected, false, true); }
            @Override public void favourite(StreamItem selected) { toggleFavorite(selected); }
            @Override public boolean isFavourite(StreamItem selected) { return fav(selected); }
            @Override public void open(StreamItem selected) { MainActivity.this.open(selected); }
            @Override public List<StreamItem> similar(StreamItem selected) {
                LibraryStore.Playlist source = library.active();
                if (source == null) return Collections.emptyList();
                List<StreamItem> candidates = new ArrayList<>();
                for (StreamItem item : source.allItems())
                    if (!display().hidden(item)) candidates.add(item);
                return RelatedTitles.select(selected, candidates, 8);
            }
        });
    }

    /**
     * Plain play resumes when the list is in Continue watching mode.
     */
    private void play(StreamItem item) { play(item, resumeOnly, false); }

    /**
     * Live items go to the in-app guide; everything else starts PlayerActivity with the playlist
     * id, item key and the resume and restart flags, after stopping any preview and closing the
     * keyboard.
     */
    private void play(StreamItem item, boolean resume, boolean restart) {
        LibraryStore.Playlist active = library.active();
        if (active == null) return;
        if (item.kind.equals("Live")) { playLive(item); return; }
        if (livePreview != null) livePreview.stop();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("playlist", active.id); player.putExtra("item", item.key());
        player.putExtra("resume", resume); player.putExtra("restart", restart);
        startActivity(player);
    }

    /**
     * If the guide is not showing, state is switched to the Live tab on the item's group and
     * category with forceLiveGuide set, and render() builds the guide and its preview
     * synchronously; the lines below depend on that to find a LiveTvGuide and LivePreview. The
     * channel is then selected, previewed and made full screen.
     */
    private void playLive(StreamItem item) {
        if (!(catalogue instanceof LiveTvGuide)) {
            showingHome = false; resumeOnly = false; tab = "Live"; query = "";
            group = item.group; openedCategory = item.parentCategoryId;
            forceLiveGuide = true; render();
        }
        LiveTvGuide liveGuide = (LiveTvGuide) catalogue;
        liveGuide.showSelection(item);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        livePreview.start(library.active(), item);
        liveGuide.setFullscreen(true);
    }

    /**
     * Called from worker threads; posts the stage text to whichever status label is current.
     */
    private void importProgress(String stage) {
        runOnUiThread(() -> { if (!isDestroyed() && status != null) status.setText(stage); });
    }

    /**
     * Cached items for the category show at once; when categoryCache still marks the key fresh for
     * this playlist revision, no fetch happens. Otherwise the fetch runs on categoryIo and the
     * merge and save on io, each step rechecking the generation, playlist and revision captured
     * here.
     */
    private void openCategory(StreamItem provider) {
        LibraryStore.Playlist playlist = library.active();
        if (playlist == null) return;
        XtreamClient.Account account = XtreamClient.fromLink(playlist.source);
        if (account == null) return;
        // The key combines kind and category id, for example Live:42; revision ties results to
        // this exact playlist state, so a refresh that changes revision or updated makes older
        // results stale.
        String categoryKey = provider.kind + ":" + provider.categoryId,
                revision = playlist.id + ":" + playlist.revision + ":" + playlist.updated;
        int generation = ++categoryGeneration;
        // Remembers the view that asked, so results are dropped if the screen was rebuilt
        // meanwhile.
        CatalogueView owner = catalogue;
        boolean allowHttp = allowHttp();
        openedCategory = categoryKey;
        group = provider.name;
        query = "";
        categoryError = "";
        boolean hasCached = playlist.cachedItems.stream()
                .anyMatch(item -> categoryKey.equals(item.parentCategoryId));
        if (categoryCache.fresh(revision, categoryKey, System.currentTimeMillis())) {
            loadingCategory = "";
            filter();
            if (catalogue != null) catalogue.focusGrid();
            return;
        }
        loadingCategory = categoryKey;
        filter();
        // Focus moves to the grid only when there is already something cached to show.
        if (hasCached && catalogue != null) catalogue.focusGrid();
        JSONObject identity;
        // A copy of the pairing JSON is made here because library.pairing can be replaced by other
        // flows while the worker runs.
        try { identity = new JSONObject(library.pairing.toString()); }
        catch (Exception ignored) {
            loadingCategory = "";
            categoryError = "Could not open this category. Select it to retry.";
            filter(); return;
        }
        categoryIo.execute(() -> {
            try {
                // A newer request may have been made while this task waited in the queue.
                if (generation != categoryGeneration) return;
                // Managed playlists are browsed only while the device is active and the playlist
                // revision matches the service's; otherwise the fetch fails with a prompt to check
                // activation.
                if (playlist.managed) {
                    JSONObject current = DeviceClient.status(identity, deviceService);
                    if (!current.optString("status").equals("active")
                            || !current.optString("revision").equals(playlist.revision))
                        throw new IOException("Check activation to refresh your Lumora playlist before browsing.");
                }
                if (generation != categoryGeneration) return;
                List<StreamItem> channels = new XtreamClient(account, allowHttp,
                        progress -> {}).category(provider);
                CatalogueContent.prepare(channels);
                if (generation != categoryGeneration || isDestroyed()) return;
                // The merge and save run on io so they are serialised with other library writes.
                io.execute(() -> {
                    try {
                        if (!currentCategory(generation, playlist, revision)) return;
                        List<StreamItem> previous = playlist.cachedItems;
                        ArrayList<StreamItem> updated = new ArrayList<>(previous);
                        // Replaces this category's earlier items, leaving other categories' cached
                        // items alone.
                        updated.removeIf(item -> categoryKey.equals(item.parentCategoryId));
                        // Caps the cache at 25000 items by discarding all other cached items when
                        // the merge would exceed it: 23500 others plus 1600 new make 25100, so
                        // only the 1600 are kept.
                        if (updated.size() + channels.size() > 25000) { updated.clear(); }
                        updated.addAll(channels);
                        playlist.cachedItems = updated;
                        try { library.save(); }
                        catch (Exception error) { playlist.cachedItems = previous; throw error; }
                        // Marked fresh only after a successful save, so a failed save leads to a
                        // fetch next time.
                        categoryCache.mark(revision, categoryKey, System.currentTimeMillis());
                        runOnUiThread(() -> {
                            if (!currentCategory(generation, playlist, revision) || catalogue != owner) return;
                            loadingCategory = "";
                            filter();
                            // Focus jumps to the grid only if it is still on the category rail.
                            if (catalogue != null && catalogue.categoriesFocused()) catalogue.focusGrid();
                        });
                    } catch (Exception ignored) {
                        categoryFailed(generation, playlist, revision, owner);
                    }
                });
            } catch (Exception ignored) {
                categoryFailed(generation, playlist, revision, owner);
            }
        });
    }

    /**
     * A result still applies only if the activity is alive, no newer request was made, the same
     * playlist is active and its id, revision and update time are unchanged.
     */
    private boolean currentCategory(int generation, LibraryStore.Playlist playlist, String revision) {
        return !isDestroyed() && generation == categoryGeneration && library.active() == playlist
                && revision.equals(playlist.id + ":" + playlist.revision + ":" + playlist.updated);
    }

    /**
     * Shows the retry message in the catalogue, plus a toast when saved items for the category are
     * still on screen.
     */
    private void categoryFailed(int generation, LibraryStore.Playlist playlist, String revision,
            CatalogueView owner) {
        runOnUiThread(() -> {
            if (!currentCategory(generation, playlist, revision) || catalogue != owner) return;
            loadingCategory = "";
            categoryError = "Could not refresh this category. Check your connection or "
                    + "activation and select it to retry.";
            filter();
            if (!visible.isEmpty())
                Toast.makeText(this, "Category refresh unavailable. Showing saved channels.",
                        Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Fetches episodes through run(), so the screen is busy meanwhile. Managed playlists first
     * need an active status with a matching revision. The show's earlier episodes are replaced in
     * cachedItems under the same 25000 cap as categories, and details open with the new episode
     * list.
     */
    private void openSeries(StreamItem show) {
        LibraryStore.Playlist active = library.active(); if (active == null) return;
        XtreamClient.Account account = XtreamClient.fromLink(active.source);
        if (account == null) { alert("Refresh your playlist", "Add this provider again using its Xtream account details."); return; }
        List<StreamItem> episodes = new ArrayList<>();
        run("", () -> {
            if (active.managed) {
                JSONObject current = DeviceClient.status(library.pairing, deviceService);
                if (!current.optString("status").equals("active")
                        || !current.optString("revision").equals(active.revision))
                    throw new IOException(
                            "Check activation to refresh your Lumora playlist before opening this series.");
            }
            episodes.addAll(new XtreamClient(account, allowHttp(), progress -> {}).episodes(show));
            CatalogueContent.prepare(episodes);
            List<StreamItem> previous = active.cachedItems;
            ArrayList<StreamItem> updated = new ArrayList<>(previous);
            // Earlier episodes are matched by parentSeriesId against the show's seriesId.
            updated.removeIf(item -> item.parentSeriesId.equals(show.seriesId));
            if (updated.size() + episodes.size() > 25000) { updated.clear(); }
            updated.addAll(episodes);
            active.cachedItems = updated;
            try { library.save(); }
            catch (Exception error) { active.cachedItems = previous; throw error; }
        }, () -> showSeasons(show, episodes));
    }

    private void showSeasons(StreamItem show, List<StreamItem> episodes) { details(show, episodes); }

    private void appearance() {
        WallpaperPicker.show(this, prefs, this::render);
    }

    /**
     * Stops any preview before the settings screen opens.
     */
    private void settings() {
        if (livePreview != null) livePreview.stop();
        PlayerSettings.show(this, prefs, library.active(), new PlayerSettings.Actions() {
            @Override public void checkForUpdates() { appUpdates.check(true); }
            @Override public void playlists() {
                if (library.active() == null) addPlaylist(); else manage(); }
            @Override public void activation() { pairing(); }
            @Override public void appearance() { MainActivity.this.appearance(); }
            // After a preference change, pending category loads are invalidated, and an open
            // category or group that has just become hidden is dropped before render.
            @Override public void changed() {
                categoryGeneration++;
                loadingCategory = ""; categoryError = "";
                if (!prefs.getBoolean("show_hidden", false) && ((!openedCategory.isEmpty()
                        && display().hidden("c_" + openedCategory))
                        || (!group.equals("All categories")
                        && display().hidden(categoryIds.get(selectedCategoryIndex()))))) {
                    openedCategory = ""; group = "All categories"; }
                render(); }
            @Override public void cache() { posters.clear(); }
            @Override public void support() {
                SupportScreen.show(MainActivity.this,
                        library.pairing.optString("app_mac"));
            }
            @Override public void deletion() {
                PlayScreens.deletion(MainActivity.this,
                        library.pairing.optString("app_mac"));
            }
            @Override public void privacy() { PlayScreens.privacy(MainActivity.this); }
            @Override public void licences() {
                // The notices asset is read with a 10 second deadline; if reading fails a short
                // message shows instead.
                try (InputStream input = getAssets().open("THIRD-PARTY-NOTICES.txt")) {
                    String notices = Network.read(input,
                            System.currentTimeMillis() + 10000L);
                    TextView text = Ui.text(MainActivity.this, notices, 12, Ui.MUTED, false);
                    text.setPadding(24, 16, 24, 16);
                    ScrollView scroll = new ScrollView(MainActivity.this);
                    scroll.addView(text);
                    new AlertDialog.Builder(MainActivity.this).setTitle("Open-source licences")
                            .setView(scroll).setPositiveButton("Close", null).show();
                } catch (IOException error) {
                    alert("Licences", "Licences are included in the developer source package.");
                }
            }
            // Reset wipes local data and browsing state at once, then recreates the device
            // identity on io before rendering; libraryReady is set there because render shows only
            // the startup screen without it.
            @Override public void reset() {
        new AlertDialog.Builder(MainActivity.this).setTitle("Reset this device?").setMessage("Remove local playlists, favourites and history? Your device activation and assigned playlist can be restored from Lumora. This cannot be undone. Server activations must be revoked separately in the dashboard.")
                        .setPositiveButton("Reset", (dialog, button) -> {
                            library.reset(); expiryChecked.clear(); broken = false; grid = null; catalogue = null; showingHome = true; resumeOnly = false; tab = "All"; group = "All categories"; query = "";
                            run("Creating device identity…", () -> library.ensureIdentity(),
                                    () -> { libraryReady = true; render(); }); }).setNegativeButton("Cancel", null).show();
            }
        });
    }

    /**
     * The one-argument form is the user-initiated one, which opens the activation dialog after
     * success and alerts on failure.
     */
    private void registerPairing(String server) {
        registerPairing(server, true);
    }

    /**
     * Sends the current App MAC and device key; DeviceClient.recovery may add recovery data to the
     * request, and a recovery_token found there is copied into the saved result. The response
     * replaces the pairing record, which is restored if saving fails.
     */
    private void registerPairing(String server, boolean userInitiated) {
        run("Preparing your connection…", () -> {
            JSONObject request = new JSONObject(); request.put("action", "register"); request.put("key_format", 6);
            request.put("label", Build.MANUFACTURER + " " + Build.MODEL);
            request.put("app_mac", library.pairing.optString("app_mac"));
            request.put("device_key", library.pairing.optString("device_key"));
            DeviceClient.recovery(library.pairing, request);
            JSONObject result = deviceService.request(server, request); result.put("server", server);
            if (request.has("recovery_token"))
                result.put("recovery_token", request.getString("recovery_token"));
            JSONObject previous = library.pairing; library.pairing = result;
            try { library.save(); }
            catch (Exception error) { library.pairing = previous; throw error; }
        }, () -> {
            setupError = "";
            render();
            if (userInitiated) pairing();
            // Checks straight away when the user pressed Proceed or the service already reports a
            // status other than pending.
            if (proceedRequested || !library.pairing.optString("status").equals("pending"))
                checkPairing(false);
        }, error -> {
            // A failed registration holds off automatic attempts for 60 s.
            nextActivationCheck = System.currentTimeMillis() + 60000L;
            setupError = userError(error); render();
            if (userInitiated) alert("Device activation", setupError);
        });
    }

    /**
     * live means a pairing code may be used, status pending or pairing_expired. The QR shows only
     * for an eight-digit code that has not expired; code_expires is in epoch seconds, compared
     * with currentTimeMillis() divided by 1000. Before a device id exists, the server field and
     * Get pairing code let the user register.
     */
    private void pairing() {
        if (broken) { alert("Saved data needs attention", "Reset local data first."); return; }
        LinearLayout layout = Ui.column(this); layout.setPadding(Ui.dp(this, 22), Ui.dp(this, 12), Ui.dp(this, 22), Ui.dp(this, 16));
        String code = library.pairing.optString("code"); String deviceId = library.pairing.optString("device_id");
        String mac = library.pairing.optString("app_mac"), key = library.pairing.optString("device_key");
        // Trailing slashes are stripped so paths such as /connect can be appended; a stored server
        // ending in two slashes loses both.
        String server = library.pairing.optString("server", "https://lumora.example").replaceAll("/+$", "");
        String linkStatus = library.pairing.optString("status", "pending");
        boolean live = linkStatus.equals("pending") || linkStatus.equals("pairing_expired");
        long expires = library.pairing.optLong("code_expires");

        Ui.add(layout, Ui.text(this, deviceId.isEmpty() ? "Connect your device"
                : live ? "Scan. Send. We’ll set you up." : linkStatus.equals("active")
                ? "Your device is activated" : "Your Lumora connection", 22, Ui.TEXT, true), 0);
        ImageView qrImage = new ImageView(this);
        qrImage.setContentDescription("Scan this QR code with your phone camera to send setup details to Lumora");
        qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (live && code.matches("[0-9]{8}") && expires > System.currentTimeMillis() / 1000) {
            try {
                qrImage.setImageBitmap(brandedQr(server, code));
                LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                        Ui.dp(this, 192), Ui.dp(this, 192)); size.gravity = Gravity.CENTER_HORIZONTAL; size.topMargin = Ui.dp(this, 16);
                layout.addView(qrImage, size);
            } catch (Exception ignored) {
                Ui.add(layout, Ui.text(this, "Use the pairing code below to connect.", 14, Ui.MUTED, false), 12);
            }
        }
        TextView codeView = Ui.text(this, code, 28, Ui.TEXT, true);
        codeView.setGravity(Gravity.CENTER); codeView.setTextIsSelectable(true);
        if (live && !code.isEmpty()) Ui.add(layout, codeView, 8);
        Ui.add(layout, Ui.text(this, deviceId.isEmpty() ? "Choose Get pairing code below. Then scan the QR with your phone, or connect directly on this device."
                : live ? "Use your phone’s camera, open the link and send your details to Lumora. You can also take a photo of the App MAC and Device Key below and upload it at lumora.example/connect."
                : linkStatus.equals("linked") ? "Your device is saved under your account. Lumora is preparing your playlist. Choose Check activation after setup is confirmed."
                : "Choose Check activation to refresh your playlist and status.", 14, Ui.MUTED, false), 12);
        TextView timer = Ui.text(this, "", 12, Ui.MINT, false);
        if (live && !code.isEmpty()) Ui.add(layout, timer, 8);

        if (!deviceId.isEmpty() && live) {
            Button dashboard = Ui.button(this, "Manage playlists on your phone ↗", false);
            Ui.add(layout, dashboard, 16); dashboard.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server + "/device/login")));
                } catch (android.content.ActivityNotFoundException error) {
                    alert("Device login", "On your phone, open " + server
                            + "/device/login and enter the App MAC and Device Key shown here.");
                }
            });
            Button send = Ui.button(this, "Send details to Lumora ↗", true);
            Ui.add(layout, send, 16); send.setOnClickListener(v -> {
                try {
                    // Set before leaving so the next onResume dismisses this dialog and runs a
                    // manual check; reset if no browser can open the link.
                    returningFromConnect = true;
                    // App MAC and device key are URL-encoded into the fragment of the connect page
                    // address.
                    startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                            server + "/connect#mac=" + android.net.Uri.encode(mac)
                            + "&key=" + android.net.Uri.encode(key))));
                } catch (android.content.ActivityNotFoundException error) {
                    returningFromConnect = false;
                    alert("Connect on your phone", "Scan the QR code, or open " + server
                            + "/connect and enter your App MAC and Device Key.");
                }
            });
        }

        Button reveal = Ui.button(this, "Hide device details ▴", false);
        Ui.add(layout, reveal, 16);
        // Device details start expanded; the button toggles them and its own label.
        LinearLayout manual = Ui.column(this); manual.setVisibility(View.VISIBLE); Ui.add(layout, manual, 8);
        TextView macValue = Ui.text(this, "App MAC: " + mac + "\nDevice Key: " + key, 16, Ui.MINT, true);
        macValue.setTextIsSelectable(true); Ui.add(manual, macValue, 0);
        Ui.add(manual, Ui.text(this, "Manage your playlist at " + server
                + "/device/login. For setup help use /connect. Keep your Device Key private. App MAC identifies this Lumora device. The same Android profile and signed app can recover it after reinstallation once recovery is linked online. Factory resets can change device identity.", 12, Ui.MUTED, false), 8);
        reveal.setOnClickListener(v -> {
            boolean hide = manual.getVisibility() != View.VISIBLE;
            manual.setVisibility(hide ? View.VISIBLE : View.GONE);
            reveal.setText(hide ? "Hide device details ▴" : "App MAC & Device Key ▾");
        });
        EditText server_field = Ui.input(this, "https://lumora.example"); server_field.setText(server);
        if (deviceId.isEmpty()) { Ui.add(layout, Ui.text(this, "Lumora website", 12, Ui.MUTED, false), 16);
            Ui.add(layout, server_field, 6); }

        android.widget.ScrollView scroll = new android.widget.ScrollView(this); scroll.addView(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Lumora activation")
                .setView(scroll).setPositiveButton(deviceId.isEmpty() ? "Get pairing code" : "Check activation", null)
                .setNegativeButton("Close", null);
        if (!deviceId.isEmpty()) builder.setNeutralButton(live ? "Refresh QR" : "Reconnect", null);
        AlertDialog dialog = builder.create();
        Handler countdown = new Handler(Looper.getMainLooper());
        // Ticks once a second while the dialog shows: 125 seconds left reads 2:05; at zero the QR
        // is hidden and the code replaced with an expiry note.
        Runnable update = new Runnable() { @Override public void run() {
            if (!dialog.isShowing()) return; long seconds = expires - System.currentTimeMillis() / 1000;
            if (live && !code.isEmpty()) {
                if (seconds <= 0) { qrImage.setVisibility(View.GONE); codeView.setText("Code expired"); timer.setText("Choose Refresh QR for a new code. Your App MAC and Device Key still work."); }
                else timer.setText(String.format(java.util.Locale.ROOT,
                        "Private pairing code · expires in %d:%02d", seconds / 60, seconds % 60));
            }
            countdown.postDelayed(this, 1000); } };
        pairingDialog = dialog;
        // Stops the countdown and clears pairingDialog only if no newer dialog has replaced it.
        dialog.setOnDismissListener(value -> {
            countdown.removeCallbacks(update);
            if (pairingDialog == dialog) pairingDialog = null;
        });
        dialog.setOnShowListener(d -> {
            countdown.post(update);
            // Get pairing code registers against the typed server and Check activation runs a
            // manual check; the neutral Refresh QR or Reconnect registers again with the stored
            // server.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                dialog.dismiss(); if (deviceId.isEmpty()) registerPairing(server_field.getText().toString().trim());
                else checkPairing(true); });
            if (!deviceId.isEmpty()) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                dialog.dismiss(); registerPairing(server); });
        });
        dialog.show();
    }

    /**
     * Returns at once while busy. libraryChanged starts true when an error is showing, so a
     * successful check redraws without it; it is also set when any of the three status fields
     * change or the managed playlist is removed or replaced.
     */
    private void checkPairing(boolean manual) {
        if (busy) return;
        // Pushes the next automatic check 15 s out from now.
        nextActivationCheck = System.currentTimeMillis() + 15000L;
        String[] message = {""}; boolean[] libraryChanged = {!setupError.isEmpty()};
        String beforeActivation = library.pairing.optString("status") + "|"
                + library.pairing.optString("sync_status") + "|" + library.pairing.optString("playlist_status");
        setupError = "";
        run("Checking device activation…", () -> {
            JSONObject status = DeviceClient.status(library.pairing, deviceService); String activation = status.optString("status");
            // Deep copy for rollback, because the fields below are written into library.pairing
            // itself.
            JSONObject previousPairing = new JSONObject(library.pairing.toString());
            // A new device key is taken only in six-digit form.
            if (status.optString("device_key").matches("[0-9]{6}"))
                library.pairing.put("device_key", status.getString("device_key"));
            // status prefers activation_status when sent; sync_status keeps the raw status;
            // playlist_status defaults to ready when active, not_assigned otherwise.
            library.pairing.put("status", status.optString("activation_status", activation));
            library.pairing.put("sync_status", activation);
            library.pairing.put("playlist_status", status.optString("playlist_status",
                    activation.equals("active") ? "ready" : "not_assigned"));
            for (String field : new String[]{"activation_period", "expires", "expires_at"})
                library.pairing.put(field, status.optString(field));
            library.pairing.put("last_checked", System.currentTimeMillis());
            // Outside the pairing states the code is no longer usable, so it and its expiry are
            // cleared.
            if (!activation.equals("pending") && !activation.equals("pairing_expired")) {
                library.pairing.put("code", ""); library.pairing.put("code_expires", 0); }
            libraryChanged[0] |= !beforeActivation.equals(library.pairing.optString("status") + "|"
                    + library.pairing.optString("sync_status") + "|"
                    + library.pairing.optString("playlist_status"));
            try { library.save(); }
            catch (Exception error) { library.pairing = previousPairing; throw error; }
            // When not active, the message summarises the new state and no playlist is loaded.
            if (!activation.equals("active")) {
                // An inactive device loses its managed playlist.
                LibraryStore.Playlist managed = library.byId("managed");
                if (managed != null) {
                    library.lists.remove(managed);
                    try { library.save(); libraryChanged[0] = true; }
                    catch (Exception error) { library.lists.add(managed); throw error; }
                }
                message[0] = setupMessage(library.pairing.optString("status"), activation,
                        library.pairing.optString("playlist_status"), "");
                return;
            }
            JSONObject playlist = status.getJSONObject("playlist");
            String playlistUrl = playlist.getString("url"), newRevision = status.getString("revision");
            LibraryStore.Playlist current = library.byId("managed");
            // Reloads when asked manually, when the stored managed playlist isn't ready, or when
            // the service's revision differs; otherwise the stored copy stays.
            if (manual || !ActivationSetup.ready(current)
                    || !current.revision.equals(newRevision)) {
                PlaylistParser.Result managed = managedLoader.load(playlistUrl,
                        true, this::importProgress);
                // An empty managed playlist is treated as an error, so setup does not finish with
                // nothing to show.
                if (managed.items.isEmpty()) throw new IOException(
                        "Your playlist is empty. Ask Lumora to check it, then press Proceed.");
                CatalogueContent.prepare(managed.items);
                // The managed playlist always uses the id managed, so commit replaces the previous
                // copy and makes it active.
                LibraryStore.Playlist item = new LibraryStore.Playlist("managed", playlist.getString("name"));
                item.source = playlistUrl; item.managed = true; item.revision = newRevision;
                item.updated = System.currentTimeMillis(); item.items = managed.items;
                item.expiry = managed.expiry;
                // Keep cached categories when the managed playlist source is unchanged.
                if (current != null && current.source.equals(playlistUrl))
                    item.cachedItems = current.cachedItems;
                commit(item); libraryChanged[0] = true;
            }
            message[0] = "Device activated. Your Lumora playlist is ready.";
        }, () -> {
            recoveryTried = false;
            nextActivationCheck = System.currentTimeMillis() + 15000L;
            // A pending Proceed press leaves setup only when the active playlist is ready and the
            // service reports active.
            if (proceedRequested) {
                proceedRequested = false;
                if (ActivationSetup.ready(library.active())
                        && library.pairing.optString("sync_status").equals("active")) {
                    setupPending = false; showingHome = true; libraryChanged[0] = true;
                }
            }
            // Redraws only on a change or a manual check, dismissing the activation dialog once a
            // playlist exists.
            if (libraryChanged[0] || manual) {
                if (library.active() != null && pairingDialog != null) pairingDialog.dismiss();
                grid = null; render();
            }
            if (manual && library.active() == null) alert("Device activation", message[0]);
        }, error -> {
            long now = System.currentTimeMillis();
            // Backoff: 60 s after a 429 response, otherwise 30 s.
            nextActivationCheck = now + (error instanceof DeviceClient.ServiceError
                    && ((DeviceClient.ServiceError) error).status == 429 ? 60000 : 30000);
            // The first 401 since launch or the last successful check re-registers with the stored
            // server instead of reporting; recoveryTried stops a loop. This works because run()
            // clears busy before calling this handler.
            if (error instanceof DeviceClient.ServiceError
                    && ((DeviceClient.ServiceError) error).status == 401 && !recoveryTried) {
                recoveryTried = true;
                registerPairing(library.pairing.optString("server", "https://lumora.example"), false);
                return;
            }
            proceedRequested = false;
            setupError = userError(error);
            // Setup screens are redrawn to show the error; a working catalogue is left as it is.
            if (!ActivationSetup.ready(library.active()) || setupPending) render();
            if (manual) alert("Device activation", setupError);
        });
    }

    /**
     * Restarts the activation poll, refilters so preference changes made while away appear,
     * resumes the preview, and after a return from the connect page dismisses the dialog and
     * checks manually.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        if (appUpdates != null) appUpdates.onResume();
        activationTimer.removeCallbacks(activationPoll);
        activationTimer.post(activationPoll);
        if (grid != null || catalogue != null) filter();
        if (livePreview != null) livePreview.resume();
        if (returningFromConnect && !busy) {
            returningFromConnect = false;
            if (pairingDialog != null) pairingDialog.dismiss();
            checkPairing(true);
        }
    }

    /**
     * Cancels any move in progress and pauses the preview, telling the guide when a channel was
     * selected; the poll stops until onResume.
     */
    @Override protected void onPause() {
        if (appUpdates != null) appUpdates.onPause();
        if (catalogue != null) catalogue.cancelMove();
        if (livePreview != null) {
            livePreview.pause();
            if (catalogue instanceof LiveTvGuide && livePreview.selected() != null) ((LiveTvGuide) catalogue).paused();
        }
        foreground = false;
        activationTimer.removeCallbacks(activationPoll);
        super.onPause();
    }

    /**
     * Clearing setupScreen makes renderSetup construct a new screen instead of reusing the
     * attached one.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuild the layout for the new configuration.
        grid = null;
        setupScreen = null;
        render();
    }

    private void closeLivePreview() {
        if (livePreview != null) {
            livePreview.close();
            livePreview = null;
        }
    }

    /**
     * The generation bump makes category work in flight drop its results; both executors are shut
     * down with interruption, and timers and the activation dialog are cleared.
     */
    @Override protected void onDestroy() {
        if (appUpdates != null) appUpdates.close();
        categoryGeneration++;
        categoryIo.shutdownNow();
        closeLivePreview();
        activationTimer.removeCallbacksAndMessages(null);
        welcomeTimer.removeCallbacksAndMessages(null);
        if (pairingDialog != null) pairingDialog.dismiss();
        posters.close(); io.shutdownNow(); super.onDestroy();
    }

    /** Renders the pairing QR code with the logo drawn over its centre. */
    private Bitmap brandedQr(String server, String code) throws Exception {
        // Each set module becomes the Ui.BG colour and each clear one white, stored row by row at
        // index y * size + x.
        BitMatrix matrix = PairingQr.encode(server, code); int size = matrix.getWidth();
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++)
            pixels[y * size + x] = matrix.get(x, y) ? Ui.BG : 0xFFFFFFFF;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The white plate, rounded panel and logo use fixed pixel coordinates that do not depend
        // on the matrix size.
        paint.setColor(0xFFFFFFFF); canvas.drawRect(254, 289, 386, 351, paint);
        paint.setColor(0xFF211052); canvas.drawRoundRect(260, 295, 380, 345, 7, 7, paint);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.lanleno_logo);
        canvas.drawBitmap(logo, null, new RectF(270, 307, 370, 333.5f), paint);
        logo.recycle(); return bitmap;
    }

    /**
     * Adapter over visible: item ids are positions, and each call builds a new non-selectable
     * card, ignoring the recycled view.
     */
    private final class StreamsAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View old, ViewGroup parent) {
            return titleCard(visible.get(position), -1, false); }
    }

}
