/*
 * Schedules reconnect attempts for a live stream on the owner's handler, with delays of 1, 2, 4
 * and 8 seconds, and reports back through Target. After start(), the owner reports buffering,
 * ready, playing and errors. A 30 s buffering stall or a retryable error calls retry(), which
 * calls waiting() at once and reconnect() after the delay, or failed() once every attempt is used.
 * Thirty seconds of uninterrupted playing resets the attempt count. A private generation counter
 * bumped by stop() makes any stale timer do nothing.
 */
package com.lanleno.player;

import android.os.Handler;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import javax.net.ssl.SSLException;

final class LiveRecovery {
    static final long[] DELAYS_MS = {1_000, 2_000, 4_000, 8_000};
    static final long BUFFER_TIMEOUT_MS = 30_000;
    static final long STABLE_PLAYBACK_MS = 30_000;

    interface Target {
        void waiting(int attempt);
        void reconnect();
        void failed(String message);
    }

    private final Handler handler;
    private final Target target;
    private int attempts;
    private int generation;
    private boolean active;
    /**
     * True between retry() and its timer firing; while set, buffering, playing, error and retry
     * calls are ignored.
     */
    private boolean pending;
    private Runnable retry;
    private Runnable bufferTimeout;
    private Runnable stable;

    LiveRecovery(Handler handler, Target target) {
        this.handler = handler;
        this.target = target;
    }

    /**
     * stop() cancels any earlier timers and pending state before the count resets.
     */
    void start() { stop(); attempts = 0; active = true; }
    int attempts() { return attempts; }
    boolean pending() { return pending; }

    void stop() {
        active = false;
        pending = false;
        generation++;
        clearTimers();
    }

    private void clearTimers() {
        if (retry != null) handler.removeCallbacks(retry);
        if (bufferTimeout != null) handler.removeCallbacks(bufferTimeout);
        if (stable != null) handler.removeCallbacks(stable);
        retry = null;
        bufferTimeout = null;
        stable = null;
    }

    /**
     * Arms a single timeout, and repeated calls do not extend it. playing(false) cancels the
     * stable timer, because buffering interrupts stable playback.
     */
    void buffering() {
        if (!active || pending || bufferTimeout != null) return;
        playing(false);
        int playbackGeneration = generation;
        bufferTimeout = () -> {
            bufferTimeout = null;
            if (active && playbackGeneration == generation) retry("This channel is not responding.");
        };
        handler.postDelayed(bufferTimeout, BUFFER_TIMEOUT_MS);
    }

    void ready() {
        if (bufferTimeout != null) handler.removeCallbacks(bufferTimeout);
        bufferTimeout = null;
    }

    /**
     * The stable timer restarts on every call, so only 30 s of unbroken playing resets attempts to
     * 0. It is not armed while a retry is pending.
     */
    void playing(boolean isPlaying) {
        if (stable != null) handler.removeCallbacks(stable);
        stable = null;
        if (!active || pending || !isPlaying) return;
        ready();
        int playbackGeneration = generation;
        stable = () -> {
            stable = null;
            if (active && playbackGeneration == generation) attempts = 0;
        };
        handler.postDelayed(stable, STABLE_PLAYBACK_MS);
    }

    /**
     * Worked example: with attempts at 0, attempt 1 waits DELAYS_MS[0] = 1000 ms; with attempts at
     * 3, attempt 4 waits 8000 ms; with attempts at 4, recovery stops and failed() is called.
     */
    void retry(String failureMessage) {
        if (!active || pending) return;
        clearTimers();
        if (attempts >= DELAYS_MS.length) {
            stop();
            target.failed(failureMessage);
            return;
        }
        int attempt = ++attempts;
        long delay = DELAYS_MS[attempt - 1];
        pending = true;
        int scheduledGeneration = generation;
        target.waiting(attempt);
        // waiting() may stop recovery by itself, for example through a pause; a changed generation
        // then means no timer is scheduled.
        if (!active || scheduledGeneration != generation) return;
        Runnable attemptTask = () -> {
            retry = null;
            if (active && scheduledGeneration == generation) {
                pending = false;
                target.reconnect();
            }
        };
        retry = attemptTask;
        handler.postDelayed(attemptTask, delay);
    }

    void error(PlaybackException error) {
        if (!active || pending) return;
        if (retryable(error)) {
            retry("Could not reconnect to this channel.");
        } else {
            stop();
            target.failed(failureMessage(error));
        }
    }

    /**
     * Walks the cause chain. An SSLException is never retried. The first HTTP status exception
     * decides: 404, 408, 410, 429 and 5xx are retried, and any other status is not. Without
     * either, only the listed live-window, timeout and IO error codes are retried.
     */
    static boolean retryable(PlaybackException error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof SSLException) return false;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                return code == 404 || code == 408 || code == 410 || code == 429
                        || code >= 500 && code <= 599;
            }
            cause = cause.getCause();
        }
        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }

    /**
     * Uses the same cause walk: SSL failures and 401/403 responses get specific messages. Error
     * codes from 4000 up to 5999 get the format message, and anything else shows its raw
     * errorCode.
     */
    static String failureMessage(PlaybackException error) {
        Throwable cause = error;
        while (cause != null) {
            if (cause instanceof SSLException)
                return "The provider’s secure connection could not be verified.";
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int code = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                if (code == 401 || code == 403)
                    return "The provider refused access to this channel. Check your subscription or connection limit.";
            }
            cause = cause.getCause();
        }
        if (error.errorCode >= 4000 && error.errorCode < 6000)
            return "This channel’s audio or video format could not be played on this device.";
        return "This channel could not be played (" + error.errorCode + ").";
    }
}
