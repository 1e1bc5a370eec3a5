/*
 * Loads a playlist either through XtreamClient's catalogue or by a plain fetch. It falls back from
 * the fetch to the catalogue only when the server answers status 884 and the link parses as an
 * account.
 */
package com.lanleno.player;

import java.io.IOException;
import java.net.URI;

/** Chooses between direct playlist URLs and the standard Xtream APIs for accounts that reject plain downloads. */
public final class PlaylistImporter {
    private PlaylistImporter() {}

    public static PlaylistParser.Result load(String location, boolean allowLarge, XtreamClient.Progress progress) throws IOException {
        XtreamClient.Account account = XtreamClient.fromLink(location);
        // Links that already point at player_api.php go straight to the catalogue. Other account
        // links still try the plain download first.
        if (account != null && URI.create(location).getPath().endsWith("/player_api.php")) {
            return new XtreamClient(account, allowLarge, progress).catalogue();
        }
        try {
            return Network.fetch(location, allowLarge).playlist();
        } catch (Network.HttpError e) {
            // Any other HTTP error is rethrown unchanged. A 884 response with no parsable account
            // produces a message suggesting the account form.
            if (e.status != 884) throw e;
            if (account == null) throw new IOException("Your provider returned HTTP 884 for this playlist. "
                    + "Try Add playlist → Xtream account with the server, username and password supplied by your provider.");
            progress.update("Connecting through your provider’s Xtream API…");
            return new XtreamClient(account, allowLarge, progress).catalogue();
        }
    }
}
