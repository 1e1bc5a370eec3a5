/*
 * Plays one item from a saved library playlist full screen, but only after a remote
 * device-activation check allows it. The item is looked up on a single background thread, then
 * onStart or that lookup calls begin, which runs authorize on the thread. On success,
 * detectAndPrepare detects a MIME type in the background and prepare builds an ExoPlayer whose
 * HTTP reads pass through GuardedSource. Every abandoned attempt bumps the shared generation
 * counter, and each background task or player callback carries the value it started with as a
 * ticket and does nothing once it differs. Live items are also driven by LiveRecovery and torn
 * down on pause, while on-demand items save their position to preferences on each release.
 */
package com.lanleno.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONObject;

public final class PlayerActivity extends Activity {
    private PlayerView playerView;
    private ExoPlayer player;
    private EpisodePanel episodes;
    private StartupScreen loading;
    private final PosterLoader episodePosters = new PosterLoader();
    private TextView notice;
    private StreamItem item;
    private LibraryStore.Playlist playlist;
    private LibraryStore library;
    private SharedPreferences prefs;
    /**
     * A single thread runs the library load, the activation requests and the stream detection one
     * after another, so these never overlap each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The transport and the player construction are held in fields rather than called directly, so
     * they can be swapped by assigning these fields; by default the player gets a media source
     * factory built on the guarded data source passed in.
     */
    private DeviceClient.Transport deviceTransport = DeviceClient::request;
    private Function<DataSource.Factory, ExoPlayer> playerFactory = source ->
            new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(source))
                    .build();
    /**
     * foreground is set by onResume and onPause, started by onStart and onStop; most async results
     * are dropped unless started is still true.
     */
    private boolean foreground;
    private boolean started;
    /**
     * True while an authorize task is in flight, so a heartbeat cannot start a second request on
     * top of it.
     */
    private boolean authRunning;
    /**
     * Set only by a successful activation check, and prepare refuses to build a player without it.
     */
    private boolean remoteAllowed;
    private boolean wantedPlay = true;
    /**
     * Elapsed-realtime deadline, 300000 ms (five minutes) after the last successful check, before
     * which a failed background check is tolerated.
     */
    private long leaseUntil;
    /**
     * Playback position in milliseconds to seek to on the next prepare; release refreshes it from
     * the outgoing player.
     */
    private long position;
    /**
     * MIME type from the last detection; empty means the media item is built without one.
     */
    private String detectedMime = "";
    private int resize;

    private TextView title; private ImageButton star; private LinearLayout overlay;
    private Player.Listener playerListener;
    private LiveRecovery liveRecovery;
    /**
     * Volatile because the background thread compares its ticket against this counter.
     */
    private volatile int generation;
    /**
     * Means a successful authorization must go on to build the player; heartbeats leave it false
     * so they only re-check access.
     */
    private boolean prepareRequested;
    private int backControlId;
    private View playPauseControl;
    private boolean trackDialogOpen;
    private boolean touching;
    /**
     * Key whose press revealed the controls; its matching key-up is swallowed so the same press
     * does not also activate the newly focused control.
     */
    private int revealKey = -1;
    private static final int CONTROLS_IDLE_MS = 3000;
    /**
     * Hides the controller and the top bar only if canHideControls still holds when the timer
     * fires, then returns focus to the player view.
     */
    private final Runnable hideControls = () -> { if (canHideControls()) { playerView.hideController(); overlay.setVisibility(View.GONE); playerView.requestFocus(); } };
    /**
     * Reschedules itself every 60000 ms while started and only re-authorizes once a playlist has
     * loaded; onStop also removes it.
     */
    private final Runnable heartbeat = new Runnable() { @Override public void run() { if (!started) return; if (playlist != null) authorize(false); handler.postDelayed(this, 60000); } };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK); setContentView(root);
        // Initial resize mode comes from the saved screen_fit preference, defaulting to "fit".
        resize = PlaybackOptions.resize(prefs.getString("screen_fit",
                "fit")); playerView = new PlayerView(this);
        playerView.setResizeMode(resize); playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        // A timeout of 0 turns off the controller's own auto-hide; hiding is done by this
        // activity's hideControls timer instead.
        playerView.setControllerShowTimeoutMs(0); playerView.setControllerAutoShow(false);
        playerView.setShowSubtitleButton(true);
        root.addView(playerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        overlay = Ui.column(this); overlay.setPadding(Ui.dp(this,16),Ui.dp(this,8),Ui.dp(this,16),Ui.dp(this,8));
        overlay.setBackgroundColor(0xD9110C20);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        LinearLayout top = Ui.row(this); overlay.addView(top);
        title = Ui.text(this, "Opening stream…", 15, Ui.TEXT, true);
        title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); HorizontalScrollView actions = new HorizontalScrollView(this);
        actions.setHorizontalScrollBarEnabled(false); LinearLayout actionRow = Ui.row(this);
        // Clamps the action strip to screen width minus 180 dp, kept within 220 to 368 dp: a 960
        // dp screen gives 780, capped at 368; a 320 dp screen gives 140, raised to 220.
        actions.addView(actionRow); int actionsWidth = Math.min(368,
                Math.max(220, getResources().getConfiguration().screenWidthDp - 180));
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                Ui.dp(this, actionsWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.leftMargin = Ui.dp(this,12); top.addView(actions, actionsParams);
        ImageButton backButton = action(actionRow,"back","Back to library",() -> finish());
        action(actionRow,"previous","Previous channel or title",() -> next(-1));
        action(actionRow,"next","Next channel or title",() -> next(1));
        star = action(actionRow,"star","Add to favourites",() -> {
            if (item == null) return; prefs.edit().putBoolean("fav_"+item.key(), !prefs.getBoolean("fav_"+item.key(),false)).apply(); paintStar();
        });
        action(actionRow,"audio","Audio tracks",() -> tracks(C.TRACK_TYPE_AUDIO));
        action(actionRow,"subtitles","Subtitles",() -> tracks(C.TRACK_TYPE_TEXT));
        action(actionRow,"fit","Screen fit",() -> {
            // Cycles fit to zoom to fill and back to fit; any other mode, such as one loaded from
            // preferences, goes to fit.
            resize = resize == AspectRatioFrameLayout.RESIZE_MODE_FIT ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : resize == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT; playerView.setResizeMode(resize);
            Toast.makeText(this, resize == AspectRatioFrameLayout.RESIZE_MODE_FIT ? "Fit" : resize == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? "Zoom" : "Fill", Toast.LENGTH_SHORT).show();
        });
        // Retry forces playback on and restarts the whole chain through begin, including the
        // activation check.
        action(actionRow,"refresh","Retry stream",() -> { if (item!=null){ wantedPlay=true; begin(); } });
        // Links D-pad focus between the top action buttons and the controller's play/pause button
        // when that button exists in the controller layout.
        backControlId = backButton.getId(); playPauseControl = playerView.findViewById(
                androidx.media3.ui.R.id.exo_play_pause); if (playPauseControl != null) {
            playPauseControl.setNextFocusUpId(backButton.getId());
            for (int i=0;i<actionRow.getChildCount();i++) actionRow.getChildAt(i)
                    .setNextFocusDownId(playPauseControl.getId());
        }
        notice = Ui.text(this, "", 14, Ui.MUTED, false); notice.setGravity(Gravity.CENTER);
        notice.setPadding(24,20,24,20); notice.setBackgroundColor(0xDA110C20);
        root.addView(notice, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); notice.setVisibility(View.GONE);
        // The top bar follows the controller's visibility, and the hide timer runs only while both
        // are shown.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            overlay.setVisibility(visibility);
            if (visibility == View.VISIBLE) armControls();
            else handler.removeCallbacks(hideControls);
        }); View bottomBar = playerView.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
        if (bottomBar != null) { bottomBar.getLayoutParams().height = Ui.dp(this, 48); bottomBar.setBackgroundColor(Ui.BG); }
        // Restyles the progress bar only when its parent uses FrameLayout params, since the height
        // and margin are set through that type.
        View progress = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
        if (progress != null && progress.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progress.getLayoutParams();
            progressParams.height = Ui.dp(this, 24); progressParams.bottomMargin = Ui.dp(this, 44);
            progress.setLayoutParams(progressParams); progress.setBackgroundColor(Ui.BG);
        }
        // The panel reports a chosen episode through selectEpisode; its second callback resumes
        // playback, hides the panel and refocuses play/pause.
        episodes = new EpisodePanel(this, prefs, episodePosters, this::selectEpisode, () -> {
            if (player != null) { player.play(); episodes.setVisibility(View.GONE);
                    showControls(); if (playPauseControl != null) playPauseControl.requestFocus(); }
        });
        FrameLayout.LayoutParams episodeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        episodeParams.bottomMargin = Ui.dp(this, 68); root.addView(episodes, episodeParams);
        // The startup screen covers everything until the player reaches READY or an error is
        // shown.
        loading = new StartupScreen(this); loading.show("", true);
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // waiting invalidates all pending work and drops the live player, resetting position to 0
        // and forcing play for the later reconnect; failed also invalidates work but leaves an
        // error with the controls shown.
        liveRecovery = new LiveRecovery(handler, new LiveRecovery.Target() {
            @Override public void waiting(int delay) { generation++; authRunning = false; prepareRequested = false;
                    release(); position = 0; wantedPlay = true; showLoading(); }
            // A reconnect is attempted only while started, in the foreground and still on a live
            // item; otherwise recovery is stopped.
            @Override public void reconnect() { if (started && foreground && isLive()) authorize(true);
                    else liveRecovery.stop(); }
            @Override public void failed(String message) { generation++; authRunning = false;
                    prepareRequested = false; release(); showError(message
                            + " Use Retry or choose another channel."); playerView.showController(); }
        });
        library = new LibraryStore(this);
        // Loading and identity setup run on the background thread; the item is matched by key
        // against the playlist's playable entries, so an unknown playlist or key leaves item null.
        io.execute(() -> { try { library.load(); library.ensureIdentity();
            playlist = library.byId(getIntent().getStringExtra("playlist"));
            // A recreation restores the item that was playing, which Next or the episode panel may have changed.
            String key = saved == null ? getIntent().getStringExtra("item") : saved.getString("item", getIntent().getStringExtra("item"));
            if (playlist != null) for (StreamItem candidate : playlist.playable())
                if (candidate.key().equals(key)) { item = candidate; break; }
            runOnUiThread(() -> { if (isDestroyed()) return; if (item == null) { showError(
                    "This item is no longer in your library. Go back and refresh the playlist."); return; }
                // Saved instance state wins; otherwise a restart extra gives 0, and a stored
                // position is used if the resume_playback preference (default true) or the resume
                // extra is set, else 0.
                position = saved == null ? getIntent().getBooleanExtra("restart", false) ? 0 :
                        prefs.getBoolean("resume_playback", true)
                        || getIntent().getBooleanExtra("resume", false)
                        ? prefs.getLong("position_"+item.key(),0) : 0 : saved.getLong("position",0);
                // begin runs here only if onStart already happened; if not, onStart calls it once
                // item is set.
                title.setText(item.name); paintStar(); if (started) begin(); });
        } catch (Exception ignored) { runOnUiThread(() -> showError(
                "The saved playlist could not be opened. Return to your library and refresh it.")); } });
    }

    /**
     * Each action button re-arms the hide timer after running, so pressing a button keeps the
     * controls up for another 3000 ms.
     */
    private ImageButton action(LinearLayout row,String icon,String description,Runnable run) { ImageButton button=Ui.iconButton(this,icon,description,() -> { run.run(); armControls(); }); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40)); params.rightMargin=Ui.dp(this,6); row.addView(button,params); return button; }
    /**
     * Assumes item is set; the favourite flag is stored per item key under "fav_".
     */
    private void paintStar() { boolean favourite = prefs.getBoolean("fav_"+item.key(),false); star.setImageDrawable(new HomeIcon(favourite ? "star_saved" : "star")); star.setContentDescription(favourite ? "Remove from favourites" : "Add to favourites"); }
    /**
     * Controls may hide only while started, with no track dialog open, no finger down, and the
     * player actually playing in READY.
     */
    private boolean canHideControls() { return started && !trackDialogOpen && !touching && player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY; }
    /**
     * Any earlier timer is cancelled first so there is at most one pending hide; nothing is
     * scheduled while the overlay is hidden or hiding is not allowed.
     */
    private void armControls() { handler.removeCallbacks(hideControls); if (playerView != null && overlay.getVisibility() == View.VISIBLE && canHideControls()) handler.postDelayed(hideControls, CONTROLS_IDLE_MS); }
    private void showControls() { playerView.showController(); overlay.setVisibility(View.VISIBLE); armControls(); }
    /**
     * Plain http is allowed by the user preference or for any managed playlist.
     */
    private boolean allowHttp() { return prefs.getBoolean("allow_http",
            false) || playlist != null && playlist.managed; }
    private void keepAwake() { if (player != null && player.isPlaying() && started) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    private boolean isLive() { return item != null && "Live".equals(item.kind); }
    /**
     * Bumping generation abandons any in-flight authorize or detect, and authRunning is cleared so
     * a new check can start at once while the stale task's result is discarded by its ticket. A
     * live item in the background does not start. A transport refused by the scheme check shows
     * its message without contacting the service.
     */
    private void begin() { if (item == null || !started || isLive() && !foreground) return; generation++; authRunning = false; prepareRequested = false; if (isLive()) liveRecovery.start(); else liveRecovery.stop(); showLoading(); try { Network.checkTransport(item.url, allowHttp()); } catch (IOException error) { showError(error.getMessage()); playerView.showController(); return; } authorize(true); }

    private void detectAndPrepare() {
        // Captures the ticket, item and http flag on the UI thread; the result is applied only if
        // all three still match when detection finishes.
        StreamItem selected = item; int ticket = generation; boolean http = allowHttp();
        showLoading(); io.execute(() -> { if (ticket != generation) return; String detected = Network.detect(selected, http); runOnUiThread(() -> { if (!started || ticket != generation || item != selected) return; detectedMime = detected; prepare(); }); });
    }

    /**
     * reveal means a user-visible start: it shows loading and requests a player build. For live
     * items nothing runs in the background or while recovery has a pending wait.
     */
    private void authorize(boolean reveal) {
        // OR-ing in reveal lets an authorization already running for a heartbeat also build the
        // player when it finishes, because that task reads prepareRequested on completion.
        if (isLive() && (!foreground || liveRecovery.pending())) return; prepareRequested |= reveal;
        if (authRunning || !started) return; authRunning = true; if (reveal) showLoading();
        int ticket = generation; StreamItem selected = item; LibraryStore.Playlist selectedPlaylist = playlist;
        io.execute(() -> {
            // On failure nothing changes while the lease is still valid and no build was
            // requested. For example, a heartbeat 60 s after a success that hits a network error
            // is ignored, and only once leaseUntil has passed does a failed check revoke access. A
            // blocking live start with a plain IOException that is not a ServiceError is handed to
            // liveRecovery.retry; any other blocking or post-lease failure stops playback and
            // shows the error.
            try {
                if (ticket != generation) return;
                // Registration runs only when the stored pairing has no token; any recovery_token
                // placed on the request is copied into the new pairing, which is saved only if
                // this attempt is still current.
                if (library.pairing.optString("token").isEmpty()) {
                    library.ensureIdentity();
                    JSONObject request = new JSONObject(); request.put("action", "register"); request.put("key_format", 6); request.put("label", Build.MANUFACTURER + " " + Build.MODEL); request.put("app_mac", library.pairing.optString("app_mac")); request.put("device_key", library.pairing.optString("device_key"));
                    DeviceClient.recovery(library.pairing, request);
                    JSONObject paired = deviceTransport.request("https://halvex.example", request); paired.put("server", "https://halvex.example");
                    if (request.has("recovery_token")) paired.put("recovery_token", request.getString("recovery_token"));
                    if (ticket != generation) return; library.pairing = paired; library.save();
                }
                JSONObject state = DeviceClient.status(library.pairing, deviceTransport);
                if (ticket != generation) return;
                // The stored device key is replaced only by a value of exactly six digits that
                // differs from the current one.
                if (state.optString("device_key").matches("[0-9]{6}") && !state.optString("device_key").equals(library.pairing.optString("device_key"))) library.pairing.put("device_key", state.getString("device_key"));
                // activation_status is preferred, falling back to status; the three expiry fields
                // are copied as strings, empty when absent, and the pairing is saved before
                // deciding.
                String device = state.optString("activation_status", state.optString("status")); library.pairing.put("status", device); for (String field : new String[]{"activation_period", "expires", "expires_at"}) library.pairing.put(field, state.optString(field)); library.save();
                boolean active = device.equals("active");
                // Playback needs both an active device and the playlist-access decision, which
                // takes the statuses, the managed flag and the server and local revisions.
                boolean playlistCurrent = ActivationAccess.canPlay(device,
                        state.optString("status"), selectedPlaylist.managed,
                        state.optString("revision"), selectedPlaylist.revision);
                // Success grants a five-minute lease and builds the player only if one was
                // requested. Denial revokes access, stops recovery and releases the player; an
                // active device that fails the playlist check gets the sync message, otherwise the
                // status is shown with underscores turned into spaces.
                runOnUiThread(() -> { if (ticket != generation || !started || item != selected) return; authRunning = false; if (active && playlistCurrent) { remoteAllowed = true; leaseUntil = SystemClock.elapsedRealtime()+300000; if (prepareRequested) { prepareRequested = false; detectAndPrepare(); } } else { remoteAllowed = false; prepareRequested = false; liveRecovery.stop(); release(); showError(active ? "Your playlist has changed. Return to the library and check activation to sync it." : "This device is " + device.replace('_',' ') + ". Press Back, open Device details and contact Halvex to activate your app."); playerView.showController(); } });
            } catch (Exception error) { runOnUiThread(() -> { if (ticket == generation && started && item == selected) { authRunning = false; if (prepareRequested || SystemClock.elapsedRealtime() > leaseUntil) { remoteAllowed = false; boolean wasBlocking = prepareRequested; prepareRequested = false; if (isLive() && wasBlocking && error instanceof IOException && !(error instanceof DeviceClient.ServiceError)) liveRecovery.retry("Could not verify device access. Check your connection and activation."); else { liveRecovery.stop(); release(); showError(error instanceof DeviceClient.ServiceError ? error.getMessage() : "Cannot verify activation. Check your internet connection, then press Retry."); playerView.showController(); } } } }); }
        });
    }

    private void prepare() {
        // The same guards as begin are rechecked here, because the state may have changed during
        // detection.
        if (!started || item == null || !remoteAllowed || isLive() && !foreground) return;
        release(); title.setText(item.name); paintStar(); notice.setText(""); notice.setVisibility(View.GONE); boolean http = allowHttp();
        // Connect and read timeouts are 15 s and 20 s, and cross-protocol redirects are refused,
        // so an https request cannot be redirected to http; the item's user agent is used when
        // non-empty.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setConnectTimeoutMs(15000).setReadTimeoutMs(20000).setAllowCrossProtocolRedirects(false).setUserAgent(item.userAgent.isEmpty()?"HalvexPlayer/1.0":item.userAgent);
        // Referer, Origin and Cookie headers are added only for non-empty item values.
        Map<String,String> headers = new HashMap<>(); if (!item.referer.isEmpty()) headers.put("Referer", item.referer); if (!item.origin.isEmpty()) headers.put("Origin", item.origin); if (!item.cookie.isEmpty()) headers.put("Cookie", item.cookie);
        // Each data source created for the player is wrapped, so the scheme check applies to every
        // URI opened, not just the item URL.
        httpFactory.setDefaultRequestProperties(headers); DataSource.Factory source = () -> new GuardedSource(httpFactory.createDataSource(), http);
        player = playerFactory.apply(source);
        // Passing true lets the player manage audio focus, and a becoming-noisy event such as
        // unplugging headphones pauses it.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true); player.setHandleAudioBecomingNoisy(true); playerView.setPlayer(player);
        MediaItem.Builder media = new MediaItem.Builder().setUri(item.url).setMediaMetadata(new MediaMetadata.Builder().setTitle(item.name).build()); if (!detectedMime.isEmpty()) media.setMimeType(detectedMime); player.setMediaItem(media.build());
        // A subtitle preference of "off" disables the text track type; any other value becomes the
        // preferred text language, and an empty audio preference leaves audio on automatic.
        String audio=prefs.getString("audio_language",""), subtitle=prefs.getString("subtitle_language","off"); TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitle.equals("off")); if (!audio.isEmpty()) selection.setPreferredAudioLanguage(audio); if (!subtitle.equals("off")) selection.setPreferredTextLanguage(subtitle); player.setTrackSelectionParameters(selection.build());
        // Live items always start at the live position; others seek only when a positive position
        // was carried over.
        if (!item.kind.equals("Live") && position > 0) player.seekTo(position);
        // Callbacks from a replaced player or item are ignored through this ticket.
        ExoPlayer openedPlayer = player; StreamItem openedItem = item; int ticket = generation;
        playerListener = new Player.Listener() { boolean current() { return started && ticket == generation && player == openedPlayer && item == openedItem; }
            // Pausing in READY brings the controls back, and updateEpisodes may then show the
            // episode panel.
            @Override public void onIsPlayingChanged(boolean playing) { if (!current()) return; if (isLive()) liveRecovery.playing(playing); keepAwake(); if (playing) armControls(); else if (player.getPlaybackState() == Player.STATE_READY) showControls(); updateEpisodes(); }
            @Override public void onPlayWhenReadyChanged(boolean ready, int reason) { if (!current()) return; if (isLive()) { if (!ready) liveRecovery.ready(); else if (player.getPlaybackState() == Player.STATE_BUFFERING) liveRecovery.buffering(); } updateEpisodes(); }
            // Live errors go to recovery; other errors show the player error code and stay on
            // screen.
            @Override public void onPlayerError(PlaybackException error) { if (!current()) return; if (isLive()) liveRecovery.error(error); else { showError("Could not play this stream ("+error.errorCode+"). Check your provider link and connection. Some formats need a supported device decoder."); playerView.showController(); } }
            // On READY the item's last-played time is stored under "recent_", and for live items
            // also the last channel per playlist id.
            @Override public void onPlaybackStateChanged(int state) { if (!current()) return; if (state == Player.STATE_BUFFERING) { showLoading(); if (isLive() && player.getPlayWhenReady()) liveRecovery.buffering(); } if (state == Player.STATE_READY) { if (isLive()) liveRecovery.ready(); loading.setVisibility(View.GONE); notice.setVisibility(View.GONE); updateEpisodes(); SharedPreferences.Editor editor = prefs.edit().putLong("recent_"+item.key(), System.currentTimeMillis()); if (isLive()) editor.putString("last_live_"+playlist.id, item.key()); editor.apply(); armControls(); }
                // A live stream that ends is treated as a failure to recover from. An on-demand
                // item that ends clears its saved position, and with autoplay_next on, moves to
                // the next episode.
                if (state == Player.STATE_ENDED) { if (isLive()) { liveRecovery.retry("This live channel keeps ending."); } else { loading.setVisibility(View.GONE); episodes.setVisibility(View.GONE); position = 0; prefs.edit().remove("position_"+item.key()).apply(); if (prefs.getBoolean("autoplay_next",
                        false)) {
                            StreamItem finished = item;
                            StreamItem next = PlaybackOptions.nextEpisode(item, playlist.playable());
                            // Posted so the release and restart run outside this player callback;
                            // the ticket and finished item are checked again because the user may
                            // have switched in the meantime.
                            if (next != null) handler.post(() -> {
                                if (started && ticket == generation && item == finished) {
                                    release(); item = next; position = 0; wantedPlay = true;
                                    begin();
                                }
                            });
                        }
                } } } };
        // wantedPlay carries the play/pause state across a rebuild, so a paused item reopened
        // after a reconnect or rotation stays paused.
        player.addListener(playerListener); if (isLive()) liveRecovery.buffering(); player.prepare(); player.setPlayWhenReady(wantedPlay); playerView.requestFocus(); showControls();
    }

    /**
     * The listener is removed before anything else so the outgoing player sends no callbacks. The
     * position is saved as 0 if the item had ended, and it is persisted only for non-live items.
     * This does nothing but hide views when there is no player.
     */
    private void release() { if (episodes != null) episodes.setVisibility(View.GONE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (player != null) { if (playerListener != null) player.removeListener(playerListener); playerListener = null; position = player.getPlaybackState() == Player.STATE_ENDED ? 0 : player.getCurrentPosition(); wantedPlay = player.getPlayWhenReady(); if (item != null && !item.kind.equals("Live")) prefs.edit().putLong("position_"+item.key(), position).apply(); playerView.setPlayer(null); player.release(); player = null; } }
    /**
     * Candidates are the playable entries of the same kind and series, and the index wraps around:
     * with 5 candidates at index 0, delta -1 gives (0-1+5)%5 = 4. Fewer than two candidates leaves
     * playback untouched.
     */
    private void next(int delta) { if (item == null) return; List<StreamItem> all = playlist.playable(); all.removeIf(candidate -> !candidate.kind.equals(item.kind) || !candidate.parentSeriesId.equals(item.parentSeriesId)); if (all.size()<2) return; int index=all.indexOf(item); release(); item=all.get((index+delta+all.size())%all.size()); position=prefs.getBoolean("resume_playback",
                true)?prefs.getLong("position_"+item.key(),0):0; wantedPlay=true; begin(); }
    /**
     * During live reconnects the screen shows the attempt count against the length of the delay
     * table, for example "(2/5)" if that table has five entries; otherwise it shows no text.
     */
    private void showLoading() { if (loading != null) loading.show(isLive() && liveRecovery != null
            && liveRecovery.attempts() > 0 ? "Reconnecting your channel… ("
            + liveRecovery.attempts() + "/" + LiveRecovery.DELAYS_MS.length + ")" : "", true);
            if (episodes != null) episodes.setVisibility(View.GONE); if (notice != null) notice.setVisibility(View.GONE); }
    /**
     * Errors hide the loading screen and episode panel but leave any player state as it is;
     * callers release or show controls as needed.
     */
    private void showError(String message) { if (loading != null) loading.setVisibility(View.GONE);
            if (episodes != null) episodes.setVisibility(View.GONE);
            notice.setText(message); notice.setVisibility(View.VISIBLE); }

    private void updateEpisodes() {
        if (episodes == null) return;
        // The panel appears only while paused in READY with no player error, and only if the panel
        // itself reports it has something to show. Down-focus from play/pause then leads into the
        // panel, and otherwise leads nowhere.
        if (!started || player == null || player.getPlayWhenReady() || player.getPlaybackState() != Player.STATE_READY || player.getPlayerError() != null || playlist == null || !episodes.show(item, playlist.playable(), androidx.media3.ui.R.id.exo_progress,
                playPauseControl == null ? backControlId : playPauseControl.getId(),
                allowHttp())) { episodes.setVisibility(View.GONE); if (playPauseControl != null) playPauseControl.setNextFocusDownId(View.NO_ID); } else if
                (playPauseControl != null) playPauseControl.setNextFocusDownId(episodes.firstTarget());
        if (playPauseControl != null) playPauseControl.setNextFocusUpId(backControlId);
        // Up-focus from the progress bar, subtitle and settings buttons goes to the panel when it
        // is visible, else to play/pause, or to Back if there is no play/pause button.
        int[] buttons = {androidx.media3.ui.R.id.exo_progress, androidx.media3.ui.R.id.exo_subtitle,
                androidx.media3.ui.R.id.exo_settings};
        for (int buttonResource : buttons) { View button = playerView.findViewById(buttonResource);
                if (button != null) button.setNextFocusUpId(episodes.getVisibility() == View.VISIBLE
                        ? episodes.firstTarget() : playPauseControl == null ? backControlId : playPauseControl.getId()); }
    }

    /**
     * Only an episode of the same non-empty series as the current item is accepted; anything else
     * is ignored.
     */
    private void selectEpisode(StreamItem selected) {
        if (item == null || selected == null || selected.parentSeriesId.isEmpty()
                || !selected.parentSeriesId.equals(item.parentSeriesId)) return;
        release(); item = selected; position = prefs.getBoolean("resume_playback",
                true) ? prefs.getLong("position_"+item.key(), 0) : 0;
        wantedPlay = true; begin();
    }

    private void tracks(int type) {
        if (player == null) return; List<String> labels = new ArrayList<>(); List<TrackSelectionOverride> overrides = new ArrayList<>();
        // Index 0 is always the null choice, "Subtitles off" or "Automatic", so each later index
        // lines up with its override in the parallel list.
        labels.add(type == C.TRACK_TYPE_TEXT ? "Subtitles off" : "Automatic"); overrides.add(null);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == type) for (int i=0;i<group.length;i++) if (group.isTrackSupported(i)) {
            // The label falls back from the format label to the language, then to a 1-based track
            // number within its group.
            Format format = group.getTrackFormat(i); String label = format.label != null ? format.label : format.language != null ? format.language : "Track " + (i+1);
            labels.add(label + (group.isTrackSelected(i) ? " ✓" : "")); overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
        }
        // Audio with only the automatic entry gets a toast instead of a dialog; subtitles always
        // offer at least "off".
        if (labels.size()==1 && type==C.TRACK_TYPE_AUDIO) { Toast.makeText(this,"No alternative audio tracks are available",Toast.LENGTH_LONG).show(); return; }
        // The hide timer is stopped while the dialog is open. Choosing an entry clears earlier
        // overrides for the type, disables text only for "Subtitles off", and pins the chosen
        // track for any index above 0.
        trackDialogOpen = true; handler.removeCallbacks(hideControls); AlertDialog dialog = new AlertDialog.Builder(this).setTitle(type == C.TRACK_TYPE_TEXT ? "Subtitles" : "Audio track").setItems(labels.toArray(new String[0]),(d,index) -> { if (player == null) return; TrackSelectionParameters.Builder selection = player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, type==C.TRACK_TYPE_TEXT && index==0); if (index > 0) selection.setOverrideForType(overrides.get(index)); player.setTrackSelectionParameters(selection.build()); }).create();
        dialog.setOnDismissListener(x -> { trackDialogOpen = false; showControls(); }); dialog.show();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows the key-up of the press that revealed the controls so it does not click
        // whatever gained focus.
        int key=event.getKeyCode(); if (event.getAction()==KeyEvent.ACTION_UP && key==revealKey) { revealKey=-1; return true; }
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            // Channel keys switch items whether or not a player exists.
            if (key==KeyEvent.KEYCODE_CHANNEL_UP) { next(1); return true; } if (key==KeyEvent.KEYCODE_CHANNEL_DOWN) { next(-1); return true; }
            // Media keys and the reveal shortcuts below apply only to on-demand items with a
            // player and no open track dialog.
            if (item != null && !item.kind.equals("Live") && player != null && !trackDialogOpen) {
                if (key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.isPlaying()) player.pause(); else player.play(); showControls(); return true; }
                if (key==KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); showControls(); return true; }
                if (key==KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); showControls(); return true; }
                // With the controls hidden, center/enter toggles play and left/right seek when the
                // item is seekable; each also reveals the controls.
                if (overlay.getVisibility() != View.VISIBLE) {
                    if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                        revealKey = key; if (player.isPlaying()) player.pause(); else player.play();
                        showControls(); return true; }
                    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        revealKey = key; if (player.isCurrentMediaItemSeekable()) { if (key ==
                                KeyEvent.KEYCODE_DPAD_LEFT) player.seekBack(); else player.seekForward(); }
                        showControls(); return true; }
                }
            }
            boolean navigation = key==KeyEvent.KEYCODE_DPAD_UP || key==KeyEvent.KEYCODE_DPAD_DOWN || key==KeyEvent.KEYCODE_DPAD_LEFT || key==KeyEvent.KEYCODE_DPAD_RIGHT || key==KeyEvent.KEYCODE_DPAD_CENTER || key==KeyEvent.KEYCODE_ENTER;
            // With the controls hidden, the first navigation press only reveals them; while shown,
            // navigation keeps them up by re-arming the timer.
            if (navigation && overlay.getVisibility() != View.VISIBLE) { revealKey=key; showControls(); return true; }
            if (navigation) armControls();
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * The hide timer is paused for the whole touch, from down until up or cancel, so controls do
     * not vanish under a finger.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { if (event.getActionMasked()==MotionEvent.ACTION_DOWN) { touching=true; handler.removeCallbacks(hideControls); } boolean handled=super.dispatchTouchEvent(event); if (event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL) { touching=false; armControls(); } return handled; }
    /**
     * Back first leaves from the loading screen, then closes the episode panel, then hides visible
     * controls, and only then finishes normally.
     */
    @Override public void onBackPressed() { if (loading != null && loading.getVisibility() == View.VISIBLE) { finish(); return; } if (episodes != null && episodes.getVisibility() == View.VISIBLE) { episodes.setVisibility(View.GONE); if (playPauseControl != null) playPauseControl.requestFocus(); return; } if (playerView != null && overlay.getVisibility() == View.VISIBLE && player != null) { playerView.hideController(); overlay.setVisibility(View.GONE); playerView.requestFocus(); } else super.onBackPressed(); }
    /**
     * The heartbeat starts here; the activation check itself runs through begin.
     */
    @Override protected void onStart() { super.onStart(); started=true; if (item != null) begin(); handler.postDelayed(heartbeat,60000); }
    /**
     * A live item with no player is restarted unless a check or build is already pending; with a
     * player, recovery is re-armed to match its playing or buffering state.
     */
    @Override protected void onResume() { super.onResume(); foreground=true; if (isLive() && liveRecovery != null) { if (player == null) { if (!authRunning && !prepareRequested) begin(); } else { liveRecovery.start(); if (player.isPlaying()) liveRecovery.playing(true); else if (player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_BUFFERING) liveRecovery.buffering(); } } }
    /**
     * Live playback is always torn down when leaving the foreground, with all pending work
     * invalidated; on-demand playback continues until onStop.
     */
    @Override protected void onPause() { foreground=false; if (liveRecovery != null) liveRecovery.stop(); if (isLive()) { generation++; authRunning=false; prepareRequested=false; release(); } getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onPause(); }
    /**
     * Stopping invalidates every ticket and timer, and release stores the position for a later
     * onStart.
     */
    @Override protected void onStop() { started=false; generation++; authRunning=false; prepareRequested=false; if (liveRecovery != null) liveRecovery.stop(); handler.removeCallbacks(heartbeat); handler.removeCallbacks(hideControls); release(); super.onStop(); }
    /**
     * The live position is read from the player when one exists, otherwise the last value stored
     * by release.
     */
    @Override protected void onSaveInstanceState(Bundle bundle) { bundle.putLong("position",player==null?position:player.getCurrentPosition()); if (item != null) bundle.putString("item",item.key()); super.onSaveInstanceState(bundle); }
    /**
     * shutdownNow interrupts any running background task; its later UI posts are also dropped by
     * the destroyed and ticket checks.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); episodePosters.close(); super.onDestroy(); }

    // Refuses any request whose scheme is not https, or http when it is allowed.
    static final class GuardedSource implements DataSource { final DataSource source; final boolean allowHttp;
        GuardedSource(DataSource source,boolean allowHttp){this.source=source;this.allowHttp=allowHttp;}
        @Override public void addTransferListener(TransferListener listener){source.addTransferListener(listener);}
        /**
         * The scheme is compared case-insensitively on each open; a URI with no scheme is refused,
         * and the other methods pass straight through to the wrapped source.
         */
        @Override public long open(DataSpec spec) throws IOException { String scheme=spec.uri.getScheme(); if(!"https".equalsIgnoreCase(scheme)&&!(allowHttp&&"http".equalsIgnoreCase(scheme))) throw new IOException("Unsupported or disabled transport."); return source.open(spec);}
        @Override public int read(byte[] target,int offset,int length) throws IOException {return source.read(target,offset,length);} @Override public void close() throws IOException {source.close();} @Override public Map<String,List<String>> getResponseHeaders(){return source.getResponseHeaders();} @Override public Uri getUri(){return source.getUri();}
    }
}
