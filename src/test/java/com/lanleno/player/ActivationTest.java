/*
 * Unit tests for the activation rules that need no running app: when setup is ready and when it
 * polls, which status text wins, whether playback is allowed, the home status lines, and which
 * saved positions count as resumable. Each test feeds rows of inputs and expected results straight
 * into the static helpers, several as pipe-separated strings split into columns.
 */
package com.lanleno.player;

import static com.lanleno.player.ActivationAccess.canPlay;
import static com.lanleno.player.ActivationSetup.message;
import static com.lanleno.player.ActivationSetup.simpleMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

/** The pure activation rules: setup texts and polling, the playback gate, and the home status lines. */
public class ActivationTest {
    @Test public void setupReadinessAndPollingFollowTheirRules() {
        LibraryStore.Playlist playlist = new LibraryStore.Playlist("p1", "One");
        assertFalse(ActivationSetup.ready(null) || ActivationSetup.ready(playlist));
        playlist.items.add(new StreamItem("Radio", "https://radio.test/a.mp3", "Radio", "Live", ""));
        assertTrue(ActivationSetup.ready(playlist));
        // With these six flags and a current value of 5, polling is due; the loop then flips each
        // flag in turn to show that every one of the six must have exactly this value.
        boolean[] due = {true, true, false, false, false, true};
        assertTrue(shouldCheck(due, 5));
        assertFalse(shouldCheck(due, 4));
        for (int i = 0; i < due.length; i++) {
            boolean[] flags = due.clone();
            flags[i] = !flags[i];
            assertFalse("flag " + i, shouldCheck(flags, 5));
        }
    }

    private static boolean shouldCheck(boolean[] f, long now) {
        // The flags are passed in order, with 5 fixed as the last argument, so the current value 5
        // passes while 4 does not.
        return ActivationSetup.shouldCheck(f[0], f[1], f[2], f[3], f[4], f[5], now, 5);
    }

    @Test public void setupMessagesPreferServerTextThenPlaylistThenActivationThenAssignment() {
        // Non-empty server text wins outright; with empty server text and the final flag true, the
        // ready-playlist text comes next, before any status-based text.
        assertEquals("From server", simpleMessage("expired", "disabled", "From server", true));
        assertTrue(simpleMessage("expired", "disabled", "", true).startsWith("Your playlist is ready."));
        for (String row : new String[] {"expired|disabled|Your activation has expired.",
            "revoked|disabled|Access is paused.", "linked|disabled|Your playlist is paused.",
            "linked|active|No playlist yet."}) {
            String[] c = row.split("\\|");
            assertTrue(row, simpleMessage(c[0], c[1], null, false).startsWith(c[2]));
        }
        // For an active device the server text follows an activation prefix; for a linked one it
        // is returned alone.
        assertEquals("Your app is activated. From server", message("active", "", "", "From server"));
        assertEquals("From server", message("linked", "", "", "From server"));
        for (String row : new String[] {"active|active|disabled|Opening your playlist.",
            "active|disabled|disabled|Your assigned playlist is disabled.",
            "active||unavailable|Your playlist assignment needs attention.", "active|||Add a playlist at",
            "linked|active||Your device is linked.", "suspended|active||Access is paused.",
            "expired|active||Your app activation has expired.", "pending|active||Use your App MAC"}) {
            String[] c = row.split("\\|");
            // Each row gives three status columns and the expected text's opening; an empty column
            // stands for an empty status.
            assertTrue(row, message(c[0], c[1], c[2], null).startsWith(c[3]));
        }
    }

    @Test public void playbackNeedsAnActiveDeviceAndWithProofAnActiveAssignmentAndItsKey() {
        // A device that is not active can never play; with the proof flag off the assignment and
        // keys are ignored, and with it on the assignment must be active and both keys non-empty
        // and equal.
        assertFalse(canPlay("expired", "active", false, "k", "k"));
        assertTrue(canPlay("active", "disabled", false, null, null));
        assertFalse(canPlay("active", "disabled", true, "k", "k"));
        assertFalse(canPlay("active", "active", true, null, null));
        assertFalse(canPlay("active", "active", true, "", ""));
        assertFalse(canPlay("active", "active", true, "k", "j"));
        assertTrue(canPlay("active", "active", true, "k", "k"));
    }

    @Test public void homeLinesNameThePlanStateAndPlaylistExpiry() {
        // Dates show in the device's time zone: UTC for this test.
        TimeZone device = TimeZone.getDefault();
        // The default zone is process-wide, so it is put back in finally to keep other tests
        // unaffected even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            homeLines();
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private static void homeLines() {
        for (String row : new String[] {"active|lifetime|2030-02-01|App activation · Lifetime",
            "active|trial|2030-02-01T10:00:00Z|App trial · Until 1 Feb 2030",
            "active|monthly|soon|App activation · Active", "linked|||App activation · Setup in progress",
            "pairing_expired|||App activation · Awaiting setup", "expired|||App activation · Expired",
            "blocked|||App activation · Blocked", "revoked|||App activation · Revoked",
            "playlist_unavailable|||App activation · Playlist unavailable", "|||App activation · Not connected"}) {
            String[] c = row.split("\\|");
            assertEquals(c[3], HomeStatus.activation(c[0], c[1], c[2]));
        }
        // Blank, null, "00" and free text all count as not supplied, "0" means no expiry, and a
        // seconds value, its milliseconds form and a plain date all map to the same day.
        String[][] expiry = {{null, "Not supplied"}, {" ", "Not supplied"}, {"0", "No expiry"},
            {"1893499200", "1 Jan 2030"}, {"1893499200000", "1 Jan 2030"}, {"00", "Not supplied"},
            {"2030-01-01", "1 Jan 2030"}, {"next month", "Not supplied"}};
        for (String[] c : expiry) assertEquals(c[0], "Playlist expiry · " + c[1], HomeStatus.playlistExpiry(c[0]));
    }

    @Test public void onlyAPartlyWatchedFilmOrEpisodeEntryCanResume() {
        StreamItem film = new StreamItem("Film", "https://cdn.test/f.mp4", "Drama", "Movies", "");
        // One millisecond more than 30000 resumes while 30000 itself does not, so the threshold is
        // strict; a live kind, a category id or a series id each blocks resuming.
        assertTrue(HomeStatus.resumable(film, 30001));
        assertFalse(HomeStatus.resumable(film, 30000));
        film.kind = "Live";
        assertFalse(HomeStatus.resumable(film, 60000));
        film.kind = "Movies";
        film.categoryId = "5";
        assertFalse(HomeStatus.resumable(film, 60000));
        film.categoryId = "";
        film.seriesId = "30";
        assertFalse(HomeStatus.resumable(film, 60000));
    }
}
