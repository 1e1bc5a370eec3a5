/*
 * Plays one live channel as a preview, checking device access off the main thread before it builds
 * an ExoPlayer for the stream. start() stores the playlist and item, bumps a generation counter
 * and calls verify(). verify() runs a worker task that may register the device and then loads
 * status; it posts back to prepare(), which wires the player and starts playback. Async callbacks
 * and player listeners check current() against the generation they captured, so work left over
 * from an older request, a pause or a close is dropped. LiveRecovery times the retries, and its
 * Target callbacks release the player and run verify again. A 60-second heartbeat rechecks access
 * without reopening the stream.
 */
package com.lanleno.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class LivePreview {

    /**
     * Loads the access status for a pairing object; verify() calls it on the io executor, so it
     * may block on the network.
     */
    interface Status {
        JSONObject load(JSONObject pairing) throws Exception;
    }

    /**
     * Supplies a fresh ExoPlayer whenever prepare() finds none, which is the case after each
     * release().
     */
    interface Players {
        ExoPlayer create();
    }

    private final Activity activity;
    private final LibraryStore library;
    private final SharedPreferences prefs;
    private final ExecutorService io;
    private final PlayerView view;
    private final StartupScreen loading;
    private final Status status;
    private final Players players;
    /**
     * Everything that touches the player, view or state fields runs on this main-looper handler.
     * LiveRecovery is given the same handler, so removeCallbacksAndMessages(null) also cancels its
     * timers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    private Player.Listener listener;
    private StreamItem selected;
    private LibraryStore.Playlist playlist;
    /**
     * Volatile because the io worker reads it through current().
     */
    private volatile boolean closed;
    private boolean foreground = true;
    /**
     * Bumped whenever in-flight work must be abandoned: by start, pause, fail, stop and recovery's
     * waiting. Async tasks capture the value and give up through current() once it has moved on.
     */
    private volatile int generation;
    /**
     * True from the moment verify() begins until its result is posted back or it fails. It blocks
     * overlapping verifications and stops resume() from restarting during a check.
     */
    private boolean checking;
    private final LiveRecovery recovery;
    /**
     * Every 60 s, while in the foreground with a selection, rechecks access without opening the
     * stream, and skips the check while a retry is pending. It reschedules itself, so only
     * removing it from the handler ends it.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (closed || !foreground || selected == null) return;
            if (!recovery.pending()) verify(generation, false);
            handler.postDelayed(this, 60_000);
        }
    };

    LivePreview(Activity activity, LibraryStore library, SharedPreferences prefs, ExecutorService io,
                PlayerView view, StartupScreen loading) {
        this(activity, library, prefs, io, view, loading, DeviceClient::status,
                () -> new ExoPlayer.Builder(activity).build());
    }

    LivePreview(Activity activity, LibraryStore library, SharedPreferences prefs, ExecutorService io,
                PlayerView view, StartupScreen loading, Status status, Players players) {
        this.activity = activity;
        this.library = library;
        this.prefs = prefs;
        this.io = io;
        this.view = view;
        this.loading = loading;
        this.status = status;
        this.players = players;
        recovery = new LiveRecovery(handler, new LiveRecovery.Target() {
            // Before each delayed retry, abandons in-flight work, drops the heartbeat and releases
            // the player, then shows progress such as "(2/4)". The 4 there is DELAYS_MS.length.
            @Override public void waiting(int attempt) {
                generation++;
                checking = false;
                handler.removeCallbacks(heartbeat);
                release();
                show("Reconnecting your channel… (" + attempt + "/" + LiveRecovery.DELAYS_MS.length + ")");
            }
            // When the delay ends, opens the stream again through verify and restarts the
            // heartbeat 60 s out. If the preview was paused, closed or cleared in the meantime,
            // recovery is stopped instead.
            @Override public void reconnect() {
                if (closed || !foreground || selected == null) { recovery.stop(); return; }
                verify(generation, true);
                handler.removeCallbacks(heartbeat);
                handler.postDelayed(heartbeat, 60_000);
            }
            @Override public void failed(String message) {
                fail(generation, message + " Press OK or Back to choose a channel, then select it to retry.");
            }
        });
        // Hides on-screen controls and takes the resize mode from the "screen_fit" preference.
        // Keeping content across player resets leaves the last frame visible while a reconnect
        // releases the player.
        view.setUseController(false);
        view.setResizeMode(PlaybackOptions.resize(prefs.getString("screen_fit", "fit")));
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setKeepContentOnPlayerReset(true);
    }

    /**
     * Only Live items with an empty categoryId are previewed. Choosing the same playlist and item
     * again does nothing while a check or retry is pending or the player is ready or buffering, so
     * a working stream is not restarted.
     */
    void start(LibraryStore.Playlist nextPlaylist, StreamItem next) {
        if (closed || nextPlaylist == null || !"Live".equals(next.kind) || !next.categoryId.isEmpty()) return;
        if (matches(nextPlaylist, next)) {
            if (checking || recovery.pending()) return;
            if (player != null && (player.getPlaybackState() == Player.STATE_READY
                    || player.getPlaybackState() == Player.STATE_BUFFERING)) return;
        }
        // A new request invalidates every earlier result and timer. The old player is stopped but
        // kept for prepare() to reuse; only its listener is detached.
        generation++;
        checking = false;
        handler.removeCallbacksAndMessages(null);
        recovery.start();
        if (player != null) {
            if (listener != null) player.removeListener(listener);
            listener = null;
            player.pause();
            player.stop();
        }
        playlist = nextPlaylist;
        selected = next;
        // In the background the selection is remembered but not verified. pause() has already
        // released the player, so resume() will see player == null and call start().
        if (!foreground) {
            loading.show("Your channel will resume when you return.", false);
            return;
        }
        show("Opening your channel…");
        handler.postDelayed(heartbeat, 60_000);
        verify(generation, true);
    }

    /**
     * True only when the requested item, compared by key, is the selected one and the player has
     * reached STATE_READY.
     */
    boolean ready(StreamItem requested) {
        return selected != null && selected.key().equals(requested.key())
                && player != null && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Compares the playlist by identity and the item by key.
     */
    boolean matches(LibraryStore.Playlist requestedPlaylist, StreamItem requestedItem) {
        return requestedPlaylist != null && playlist == requestedPlaylist
                && selected != null && selected.key().equals(requestedItem.key());
    }

    StreamItem selected() { return selected; }

    /**
     * Abandons all work and releases the player but keeps selected and playlist, so resume() can
     * start the same channel again.
     */
    void pause() {
        foreground = false;
        generation++;
        checking = false;
        recovery.stop();
        handler.removeCallbacksAndMessages(null);
        release();
    }

    /**
     * Restarts only when a selection remains and there is no player and no check running. start()
     * then finds matches() true, but player is null, so it goes on.
     */
    void resume() {
        foreground = true;
        if (!closed && selected != null && playlist != null && player == null && !checking) {
            start(playlist, selected);
        }
    }

    /**
     * The shared guard for async work: valid only while open and in the foreground, and only while
     * generation still equals the value captured when the work was scheduled.
     */
    private boolean current(int requested) {
        return !closed && foreground && generation == requested;
    }

    /**
     * Plain HTTP is allowed either by the "allow_http" user preference or for every stream in a
     * managed playlist.
     */
    private boolean allowHttp() {
        return prefs.getBoolean("allow_http", false)
                || playlist != null && playlist.managed;
    }

    private void show(String message) {
        loading.show(message, true);
    }

    /**
     * Called on the main thread. It sets checking and checks the transport synchronously before
     * handing the network work to io. When openStream is false (the heartbeat path), access is
     * rechecked but no player is prepared.
     */
    private void verify(int requested, boolean openStream) {
        if (!current(requested) || checking || selected == null) return;
        checking = true;
        // The worker uses these values from call time even if start() or stop() later change the
        // fields.
        LibraryStore.Playlist currentPlaylist = playlist;
        StreamItem item = selected;
        boolean allowHttp = allowHttp();
        try {
            Network.checkTransport(item.url, allowHttp);
        } catch (IOException e) {
            fail(requested, e.getMessage());
            return;
        }
        io.execute(() -> {
            try {
                if (!current(requested)) return;
                // With no token stored yet, the device registers first. The response becomes the
                // new pairing, and any recovery_token that DeviceClient.recovery added to the
                // request is copied onto it.
                if (library.pairing.optString("token").isEmpty()) {
                    library.ensureIdentity();
                    JSONObject request = new JSONObject();
                    request.put("action", "register");
                    request.put("key_format", 6);
                    request.put("label", Build.MANUFACTURER + " " + Build.MODEL);
                    request.put("app_mac", library.pairing.optString("app_mac"));
                    request.put("device_key", library.pairing.optString("device_key"));
                    DeviceClient.recovery(library.pairing, request);
                    JSONObject response = DeviceClient.request("https://activation-service.example", request);
                    response.put("server", "https://activation-service.example");
                    if (request.has("recovery_token")) response.put("recovery_token", request.getString("recovery_token"));
                    // Checks again before saving, so an abandoned request cannot overwrite the
                    // pairing.
                    if (!current(requested)) return;
                    library.pairing = response;
                    library.save();
                }
                if (!current(requested)) return;
                JSONObject payload = status.load(library.pairing);
                if (!current(requested)) return;
                // Falls back to "status" when the payload has no "activation_status".
                String activation = payload.optString("activation_status", payload.optString("status"));
                if (!ActivationAccess.canPlay(activation, payload.optString("status"), currentPlaylist.managed,
                        payload.optString("revision"), currentPlaylist.revision)) {
                    // An active device that is still refused means the playlist revision no longer
                    // matches; any other state is reported as inactive access.
                    String message = "active".equals(activation)
                            ? "Your playlist changed. Check activation in Settings to refresh it."
                            : "Device access is not active. Check activation in Settings.";
                    handler.post(() -> fail(requested, message));
                    return;
                }
                String key = payload.optString("device_key");
                // Adopts the server's device key only when it is exactly six digits and differs
                // from the stored one.
                if (key.matches("[0-9]{6}") && !key.equals(library.pairing.optString("device_key"))) {
                    library.pairing.put("device_key", key);
                    library.save();
                }
                // MIME detection needs the network, so it runs here on io and only when the stream
                // will be opened. An empty string leaves the type for the player to infer.
                String mime = openStream ? Network.detect(item, allowHttp) : "";
                handler.post(() -> {
                    if (!current(requested)) return;
                    checking = false;
                    if (openStream) prepare(requested, item, currentPlaylist, mime, allowHttp);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (!current(requested)) return;
                    checking = false;
                    // A plain IOException while opening is handed to recovery for a timed retry. A
                    // ServiceError shows the service's own message. Any other failure, including
                    // every failure on the heartbeat path, ends the preview with the generic text.
                    if (openStream && e instanceof IOException && !(e instanceof DeviceClient.ServiceError)) {
                        recovery.retry("Could not verify device access. Check your connection and activation.");
                    } else {
                        fail(requested, e instanceof DeviceClient.ServiceError ? e.getMessage()
                                : "Could not verify device access. Check your connection and activation, then select the channel to retry.");
                    }
                });
            }
        });
    }

    /**
     * Runs on the main thread. It reuses the existing player or creates one, then sets headers,
     * tracks and the listener before starting playback.
     */
    private void prepare(int requested, StreamItem item, LibraryStore.Playlist currentPlaylist, String mime, boolean allowHttp) {
        if (!current(requested) || activity.isFinishing() || activity.isDestroyed()) return;
        show(recovery.attempts() > 0
                ? "Reconnecting your channel… (" + recovery.attempts() + "/" + LiveRecovery.DELAYS_MS.length + ")"
                : "Opening your channel…");
        // Connect and read timeouts are 15 s and 20 s, and redirects between HTTP and HTTPS are
        // refused. A default user agent is used when the item has none.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(false)
                .setUserAgent(item.userAgent.isEmpty() ? "LanlenoPlayer/1.0" : item.userAgent);
        // Only the item's non-empty Referer, Origin and Cookie values are sent, as default headers
        // on every request.
        Map<String, String> playlistHeaders = new HashMap<>();
        if (!item.referer.isEmpty()) playlistHeaders.put("Referer", item.referer);
        if (!item.origin.isEmpty()) playlistHeaders.put("Origin", item.origin);
        if (!item.cookie.isEmpty()) playlistHeaders.put("Cookie", item.cookie);
        http.setDefaultRequestProperties(playlistHeaders);
        // Every data source the player opens is wrapped in PlayerActivity.GuardedSource, with the
        // same allowHttp flag that verify() computed.
        DataSource.Factory data = () -> new PlayerActivity.GuardedSource(http.createDataSource(), allowHttp);
        if (player == null) player = players.create();
        if (listener != null) player.removeListener(listener);
        // The true argument hands audio focus to ExoPlayer, and becoming-noisy handling pauses
        // playback when the audio output disconnects.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        view.setPlayer(player);
        MediaItem.Builder media = new MediaItem.Builder().setUri(item.url)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(item.name).build());
        if (!mime.isEmpty()) media.setMimeType(mime);
        player.setMediaSource(new DefaultMediaSourceFactory(data).createMediaSource(media.build()));
        // An empty "audio_language" means no preference. A subtitle value of "off" disables text
        // tracks; any other value enables them and prefers that language.
        String audio = prefs.getString("audio_language", "");
        String subtitleLanguage = prefs.getString("subtitle_language", "off");
        TrackSelectionParameters.Builder tracks = player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, "off".equals(subtitleLanguage));
        if (!audio.isEmpty()) tracks.setPreferredAudioLanguage(audio);
        if (!"off".equals(subtitleLanguage)) tracks.setPreferredTextLanguage(subtitleLanguage);
        player.setTrackSelectionParameters(tracks.build());
        // Callbacks are ignored once the generation moves on. BUFFERING arms the recovery timeout
        // and READY clears it. An audio-only stream hides the loading screen on READY, because no
        // first frame will render. ENDED counts as a failure, since a live channel should not end.
        listener = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (!current(requested)) return;
                if (state == Player.STATE_BUFFERING) recovery.buffering();
                if (state == Player.STATE_READY) recovery.ready();
                if (state == Player.STATE_READY && player != null && player.getVideoFormat() == null) loading.setVisibility(android.view.View.GONE);
                if (state == Player.STATE_ENDED) recovery.retry("This live channel keeps ending.");
            }
            @Override public void onRenderedFirstFrame() {
                if (current(requested)) loading.setVisibility(android.view.View.GONE);
            }
            // While playing, keeps the screen on and records a recency timestamp for the item plus
            // the last live key for this playlist.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (!current(requested)) return;
                recovery.playing(isPlaying);
                if (isPlaying) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    prefs.edit().putLong("recent_" + item.key(), System.currentTimeMillis())
                            .putString("last_live_" + currentPlaylist.id, item.key()).apply();
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (current(requested)) recovery.error(error);
            }
        };
        player.addListener(listener);
        // Arms the 30 s buffer timeout before prepare(); a later BUFFERING callback cannot extend
        // it because LiveRecovery ignores repeat calls while armed.
        recovery.buffering();
        player.prepare();
        player.play();
    }

    /**
     * Drops stale failures through current(). Otherwise it ends the preview: it abandons work,
     * stops recovery and the heartbeat, releases the player and shows the message.
     */
    private void fail(int requested, String message) {
        if (!current(requested)) return;
        generation++;
        checking = false;
        recovery.stop();
        handler.removeCallbacks(heartbeat);
        release();
        loading.show(message, false);
    }

    /**
     * The listener and view are detached before release(), and nulling player makes the next
     * prepare() create a new one.
     */
    private void release() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) {
            if (listener != null) player.removeListener(listener);
            listener = null;
            view.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * Like pause() but clears the selection and stays in the foreground, so a later start() begins
     * from scratch.
     */
    void stop() {
        generation++;
        checking = false;
        handler.removeCallbacksAndMessages(null);
        recovery.stop();
        release();
        selected = null;
        playlist = null;
        loading.show("Select a channel to start the preview.", false);
    }

    /**
     * closed is set after stop(), so later start() calls return at once and pending io tasks fail
     * current().
     */
    void close() {
        stop();
        closed = true;
    }
}
