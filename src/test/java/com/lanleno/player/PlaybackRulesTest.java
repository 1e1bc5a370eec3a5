/*
 * Runs under Robolectric so timed work on the main Looper advances only when a test calls idle.
 * One part checks PlaybackOptions' pure choices: the next episode, the last live channel and the
 * mapping of fill-mode names. The other drives LiveRecovery through start, retry, playing,
 * buffering, ready, error and stop calls. Its Target records every callback as a string in events,
 * and the tests compare that list after moving the clock forward.
 */
package com.lanleno.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback's choice of the next episode and last channel, its fill modes, and live stream recovery. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Recovery schedules its delays on a main-Looper Handler, so nothing it posts runs until idle
     * advances the clock.
     */
    private final LiveRecovery recovery = new LiveRecovery(new Handler(Looper.getMainLooper()),
            new LiveRecovery.Target() {
                @Override public void waiting(int attempt) { events.add("waiting " + attempt); }

                @Override public void reconnect() { events.add("reconnect"); }

                @Override public void failed(String message) { events.add("failed " + message); }
            });

    /**
     * The address is built from the name, so each item has its own url, and only series items get
     * parent series "30".
     */
    private static StreamItem item(String name, String kind, int season, int episode) {
        StreamItem item = new StreamItem(name, "https://cdn.test/" + name, "", kind, "");
        item.parentSeriesId = kind.equals("Series") ? "30" : "";
        item.season = season;
        item.episode = episode;
        return item;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static PlaybackException failure(Throwable cause, int code) {
        return new PlaybackException("failed", cause, code);
    }

    /**
     * An HTTP failure with only a status code, as a PlaybackException cause, with no headers or
     * body.
     */
    private static Throwable http(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, "", null);
    }

    @Test public void nextEpisodeIsTheNearestPlayableOneAfterTheCurrentInTheSameSeries() {
        StreamItem current = item("s1e3", "Series", 1, 3);
        StreamItem noUrl = item("s1e4", "Series", 1, 4);
        noUrl.url = "";
        StreamItem other = item("x1e4", "Series", 1, 4);
        other.parentSeriesId = "31";
        StreamItem s1e5 = item("s1e5", "Series", 1, 5);
        StreamItem s2e1 = item("s2e1", "Series", 2, 1);
        List<StreamItem> items = List.of(item("s1e2", "Series", 1, 2), current, noUrl, other, s2e1, s1e5);
        // s1e4 is skipped for having no address and x1e4 for belonging to series 31, and s1e5
        // beats s2e1 although listed after it, so the choice follows season and episode order
        // rather than list order.
        assertSame(s1e5, PlaybackOptions.nextEpisode(current, items));
        // From the last episode of season 1 the next one is the first of season 2.
        assertSame(s2e1, PlaybackOptions.nextEpisode(s1e5, items));
        assertNull(PlaybackOptions.nextEpisode(s2e1, items));
        // A film has no next episode even when another film has a higher number.
        assertNull(PlaybackOptions.nextEpisode(item("film", "Movies", 1, 1), List.of(item("f2", "Movies", 1, 2))));
    }

    @Test public void lastChannelIsThePreviousOneElseTheMostRecentlyWatchedPlayableChannel() {
        StreamItem early = item("early", "Live", 0, 0);
        StreamItem late = item("late", "Live", 0, 0);
        StreamItem tie = item("tie", "Live", 0, 0);
        StreamItem noUrl = item("nourl", "Live", 0, 0);
        noUrl.url = "";
        StreamItem category = item("category", "Live", 0, 0);
        category.categoryId = "1";
        StreamItem film = item("film", "Movies", 0, 0);
        List<StreamItem> items = List.of(late, tie, noUrl, category, film, early);
        Map<StreamItem, Long> watched = Map.of(early, 50L, late, 90L, tie, 90L, noUrl, 900L, category, 900L,
                film, 900L);
        // A previous key that matches a playable channel wins even though that channel was watched
        // least recently.
        assertSame(early, PlaybackOptions.lastLive(items, early.key(), watched::get));
        // With no previous key, the latest watch time among playable live items wins: noUrl, the
        // item with a categoryId, and the film are passed over despite 900, and late is chosen
        // over tie although both have 90.
        assertSame(late, PlaybackOptions.lastLive(items, "", watched::get));
        // With every watch time at 0, no channel qualifies.
        assertNull(PlaybackOptions.lastLive(items, "", item -> 0L));
        assertEquals(4, PlaybackOptions.resize("zoom"));
        assertEquals(3, PlaybackOptions.resize("fill"));
        assertEquals(0, PlaybackOptions.resize(null));
    }

    @Test public void aFailingChannelIsRetriedAfterOneTwoFourAndEightSecondsThenGivenUp() {
        recovery.start();
        long[] delays = {1_000, 2_000, 4_000, 8_000};
        for (int attempt = 1; attempt <= 4; attempt++) {
            // A second retry while one is pending is ignored, so each round records one "waiting"
            // event.
            recovery.retry("Gone");
            recovery.retry("Gone");
            assertEquals(List.of("waiting " + attempt), events);
            // The delay doubles from 1 s: the reconnect is still pending one millisecond before it
            // is due and fires exactly on time.
            idle(delays[attempt - 1] - 1);
            assertTrue(recovery.pending());
            idle(1);
            assertEquals(List.of("waiting " + attempt, "reconnect"), events);
            events.clear();
        }
        // After four attempts the next retry reports failure with the given message instead of
        // waiting.
        recovery.retry("Gone");
        recovery.retry("Gone");
        assertEquals(List.of("failed Gone"), events);

        events.clear();
        recovery.start();
        recovery.retry("Gone");
        // stop cancels the pending reconnect, so a full second later only "waiting 1" has been
        // recorded.
        recovery.stop();
        idle(1_000);
        assertEquals(List.of("waiting 1"), events);
    }

    @Test public void steadyPlayResetsTheCountAndStalledBufferingRetries() {
        recovery.start();
        recovery.retry("Gone");
        idle(1_000);
        // Playing starts a count of steady time, but the buffering call below breaks it: 50 s
        // later the attempt count is still 1.
        recovery.playing(true);
        idle(20_000);
        recovery.buffering();
        recovery.ready();
        idle(30_000);
        assertEquals(1, recovery.attempts());
        // A fresh playing(true) followed by 30 s of steady play resets the count to 0.
        recovery.playing(true);
        idle(30_000);
        assertEquals(0, recovery.attempts());
        events.clear();
        // Buffering with no ready call becomes a retry after exactly 30 s; it is attempt 1 because
        // the count was reset.
        recovery.buffering();
        idle(29_999);
        assertEquals(List.of(), events);
        idle(1);
        assertEquals(List.of("waiting 1"), events);
    }

    @Test public void errorsAreRetriedOrEndWithAMessageByTheirCause() {
        recovery.start();
        // A timeout with no cause is retried.
        recovery.error(failure(null, PlaybackException.ERROR_CODE_TIMEOUT));
        assertEquals(List.of("waiting 1"), events);
        idle(1_000);
        events.clear();
        // An HTTP 403 ends recovery at once with a message about access, with no waiting.
        recovery.error(failure(http(403), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS));
        assertEquals(List.of("failed The provider refused access to this channel. "
                + "Check your subscription or connection limit."), events);

        // A TLS cause is never retried, even under a timeout code.
        assertFalse(LiveRecovery.retryable(failure(new SSLException("bad"), PlaybackException.ERROR_CODE_TIMEOUT)));
        assertTrue(LiveRecovery.retryable(failure(http(503), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        assertFalse(LiveRecovery.retryable(failure(http(400), PlaybackException.ERROR_CODE_IO_UNSPECIFIED)));
        // A bad-status code is retried only when an HTTP cause with a retryable status is present.
        assertFalse(LiveRecovery.retryable(failure(null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)));
        // The TLS cause is found even when wrapped inside another exception.
        assertEquals("The provider’s secure connection could not be verified.",
                LiveRecovery.failureMessage(failure(new IllegalStateException(new SSLException("bad")), 2000)));
        assertEquals("This channel’s audio or video format could not be played on this device.",
                LiveRecovery.failureMessage(failure(null, 4003)));
        // A code without its own message is shown in parentheses in a general sentence.
        assertEquals("This channel could not be played (6001).", LiveRecovery.failureMessage(failure(null, 6001)));
    }
}
