// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

// prepare() only opens the URI and reads its first bytes on a background thread, then reports
// READY (or an error and IDLE) on the looper the player was built on. Positions move only by seeks.
public class ExoPlayer implements Player {
    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {}

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new ExoPlayer(new Handler(looper), mediaSourceFactory != null ? mediaSourceFactory
                    : new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory()));
        }
    }

    private final Handler handler;
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource source;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private PlaybackException error;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean seekable;
    private boolean released;
    private long positionMs;
    // Bumped by prepare, stop and release so a load that finishes later is dropped.
    private int loadTicket;

    private ExoPlayer(Handler handler, DefaultMediaSourceFactory mediaSourceFactory) {
        this.handler = handler;
        this.mediaSourceFactory = mediaSourceFactory;
    }

    @Override public void addListener(Listener listener) { if (!released) listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    // Both take effect at the next prepare().
    @Override public void setMediaItem(MediaItem mediaItem) { source = mediaSourceFactory.createMediaSource(mediaItem); }
    public void setMediaSource(MediaSource mediaSource) { source = mediaSource; }

    // Nothing is played out, so there is no audio focus or noisy-audio handling.
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}
    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {}

    // Nothing is decoded, so there is never a video format.
    public Format getVideoFormat() { return null; }

    @Override public void prepare() {
        if (released || state != STATE_IDLE) return;
        error = null;
        if (source == null) { update(STATE_ENDED, playWhenReady, null); return; }
        MediaSource loading = source;
        int ticket = ++loadTicket;
        update(STATE_BUFFERING, playWhenReady, null);
        Thread thread = new Thread(() -> {
            PlaybackException failure = null;
            try {
                loading.load();
            } catch (Exception e) {
                failure = new PlaybackException(e.getMessage(), e, errorCode(e));
            }
            PlaybackException result = failure;
            handler.post(() -> loaded(ticket, result));
        }, "ExoPlayer stand-in load");
        thread.setDaemon(true);
        thread.start();
    }

    private void loaded(int ticket, PlaybackException failure) {
        if (released || ticket != loadTicket) return;
        seekable = failure == null;
        update(failure == null ? STATE_READY : STATE_IDLE, playWhenReady, failure);
    }

    private static int errorCode(Exception e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (e instanceof SocketTimeoutException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
        if (e instanceof SocketException || e instanceof UnknownHostException) return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    @Override public int getPlaybackState() { return state; }
    @Override public PlaybackException getPlayerError() { return error; }
    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { if (!released) update(state, playWhenReady, null); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playing; }
    @Override public boolean isCurrentMediaItemSeekable() { return seekable; }
    @Override public void seekTo(long positionMs) { this.positionMs = Math.max(0, positionMs); }
    @Override public void seekBack() { seekTo(positionMs - 5_000); }
    @Override public void seekForward() { seekTo(positionMs + 15_000); }
    @Override public long getCurrentPosition() { return positionMs; }
    @Override public Tracks getCurrentTracks() { return Tracks.EMPTY; }
    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    // Keeps the media item and play-when-ready, so prepare() can start again.
    @Override public void stop() {
        if (released) return;
        loadTicket++;
        seekable = false;
        error = null;
        update(STATE_IDLE, playWhenReady, null);
    }

    // Listeners hear nothing more, not even this.
    @Override public void release() {
        released = true;
        loadTicket++;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
        playing = false;
    }

    // All fields change before any listener is told: the error first, then state, play-when-ready
    // and is-playing. An error stays until prepare() or stop().
    private void update(int newState, boolean newPlayWhenReady, PlaybackException newError) {
        int oldState = state;
        boolean oldPlayWhenReady = playWhenReady;
        boolean oldPlaying = playing;
        state = newState;
        playWhenReady = newPlayWhenReady;
        playing = newPlayWhenReady && newState == STATE_READY;
        boolean nowPlaying = playing;
        if (newError != null) error = newError;
        if (newError != null) notifyListeners(listener -> listener.onPlayerError(newError));
        if (newState != oldState) notifyListeners(listener -> listener.onPlaybackStateChanged(newState));
        // Reason 1 is a user request.
        if (newPlayWhenReady != oldPlayWhenReady) notifyListeners(listener -> listener.onPlayWhenReadyChanged(newPlayWhenReady, 1));
        if (nowPlaying != oldPlaying) notifyListeners(listener -> listener.onIsPlayingChanged(nowPlaying));
    }

    // A listener removed, or a player released, by an earlier callback is not called.
    private void notifyListeners(Consumer<Listener> event) {
        for (Listener listener : listeners) if (!released && listeners.contains(listener)) event.accept(listener);
    }
}
