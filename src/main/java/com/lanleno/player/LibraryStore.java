/*
 * Keeps the player's playlists, the active playlist id and a pairing JSON object in one AES-GCM
 * encrypted JSON file in app storage, written through AtomicFile. load() decrypts the file and
 * rebuilds Playlist and StreamItem objects from it, and save() serializes them back. The
 * encryption key is either passed to the constructor or created once under a fixed Android
 * Keystore alias. load and save are synchronized on the instance, while the other methods are not
 * and the lists field is public and mutable.
 */
package com.lanleno.player;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibraryStore {
    private final Context context;
    private final SecretKey providedKey;
    public final List<Playlist> lists = new ArrayList<>();
    public JSONObject pairing = new JSONObject();
    public String activeId = "";

    /**
     * A null key makes key() fall back to the Android Keystore, which is what the public
     * constructor does. The application context is stored instead of the one passed in.
     */
    LibraryStore(Context c, SecretKey key) { context = c.getApplicationContext(); providedKey = key; }
    public LibraryStore(Context c) { this(c, null); }

    /**
     * pairing is deep-copied through a string round trip. On any exception, including one from
     * save(), that copy is restored before rethrowing, so the in-memory pairing goes back to what
     * it was. migrate runs on every call because it comes first in the ||, and a save happens if
     * either step reports a change.
     */
    public void ensureIdentity() throws Exception {
        JSONObject original = new JSONObject(pairing.toString());
        try {
            boolean changed = DeviceIdentity.ensure(pairing, DeviceIdentity.recoveryToken(context));
            if (ServiceOrigin.migrate(pairing) || changed) save();
        } catch (Exception e) { pairing = original; throw e; }
    }

    /**
     * The first call without a provided key generates an AES key for GCM with no padding under the
     * alias. Later calls find the alias and return the stored key.
     */
    private SecretKey key() throws Exception {
        if (providedKey != null) return providedKey;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("lanleno-player-v1")) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder("lanleno-player-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey("lanleno-player-v1", null);
    }

    public synchronized void load() throws Exception {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "library.enc"));
        // Nothing is changed when neither the file nor AtomicFile's .bak backup exists, because
        // readFully can restore from that backup.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return;
        byte[] data = file.readFully();
        // File layout: 12-byte GCM IV followed by the ciphertext and tag.
        if (data.length < 29 || data.length > 64 * 1024 * 1024) throw new IOException("Saved library cannot be read.");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches the 16 bytes counted above. With a wrong key or altered bytes,
        // doFinal throws instead of returning data.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(data, 0, 12)));
        JSONObject root = new JSONObject(new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        List<Playlist> loaded = new ArrayList<>();
        JSONArray arr = root.optJSONArray("playlists");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Playlist p = new Playlist(o.getString("id"), o.getString("name"));
            p.source = o.optString("source"); p.updated = o.optLong("updated"); p.managed = o.optBoolean("managed");
            p.revision = o.optString("revision"); p.expiry = o.optString("expiry");
            // active marks where the original items end before the cache entries are appended. For
            // example, with 3 items and 2 cache entries, indexes 0 to 2 go to items and 3 to 4 go
            // to cachedItems.
            JSONArray items = o.getJSONArray("items"); JSONArray cache = o.optJSONArray("cache"); int active = items.length();
            if (cache != null) for (int j = 0; j < cache.length(); j++) items.put(cache.get(j));
            for (int j = 0; j < items.length(); j++) {
                JSONObject it = items.getJSONObject(j);
                StreamItem item = new StreamItem(it.getString("name"), it.getString("url"), it.getString("group"),
                        it.getString("kind"), it.optString("tvgId"));
                item.streamId = it.optString("streamId"); item.plot = it.optString("plot"); item.genre = it.optString("genre");
                item.year = it.optString("year"); item.rating = it.optString("rating"); item.duration = it.optString("duration");
                item.cast = it.optString("cast"); item.backdrop = it.optString("backdrop");
                item.userAgent = it.optString("ua"); item.referer = it.optString("ref");
                item.origin = it.optString("origin"); item.cookie = it.optString("cookie");
                item.mimeType = it.optString("mime"); item.artwork = it.optString("art"); item.categoryId = it.optString("category");
                item.parentCategoryId = it.optString("parentCategory");
                item.seriesId = it.optString("series"); item.parentSeriesId = it.optString("parentSeries");
                item.season = it.optInt("season"); item.episode = it.optInt("episode");
                (j < active ? p.items : p.cachedItems).add(item);
            }
            // Cached entries that name a parent series but lack a parent category take the
            // category from any item with that seriesId. An episode with parentSeries "s1" gets
            // "c9" from an item with series "s1" and parentCategory "c9". If no such item exists,
            // the category stays empty.
            Map<String, String> parents = new HashMap<>();
            for (StreamItem item : p.allItems())
                if (!item.seriesId.isEmpty() && !item.parentCategoryId.isEmpty()) parents.put(item.seriesId, item.parentCategoryId);
            for (StreamItem inactive : p.cachedItems) if (!inactive.parentSeriesId.isEmpty() && inactive.parentCategoryId.isEmpty())
                inactive.parentCategoryId = parents.getOrDefault(inactive.parentSeriesId, "");
            loaded.add(p);
        }
        // The fields are replaced only after every playlist has parsed, so an exception earlier
        // leaves the previous state intact. optJSONObject gives null when pairing is absent, so it
        // is reset to an empty object.
        lists.clear(); lists.addAll(loaded); activeId = root.optString("active"); pairing = root.optJSONObject("pairing");
        if (pairing == null) pairing = new JSONObject();
    }

    public synchronized void save() throws Exception {
        JSONObject root = new JSONObject(); JSONArray arr = new JSONArray();
        for (Playlist p : lists) {
            JSONObject o = new JSONObject();
            o.put("id", p.id); o.put("name", p.name); o.put("source", p.source); o.put("updated", p.updated);
            o.put("managed", p.managed); o.put("revision", p.revision); o.put("expiry", p.expiry);
            JSONArray items = new JSONArray(), cache = new JSONArray();
            for (StreamItem item : p.allItems()) {
                JSONObject entry = new JSONObject();
                entry.put("streamId", item.streamId); entry.put("plot", item.plot); entry.put("genre", item.genre);
                entry.put("year", item.year); entry.put("rating", item.rating); entry.put("duration", item.duration);
                entry.put("cast", item.cast); entry.put("backdrop", item.backdrop);
                entry.put("name", item.name); entry.put("url", item.url); entry.put("group", item.group);
                entry.put("kind", item.kind); entry.put("tvgId", item.tvgId); entry.put("ua", item.userAgent);
                entry.put("ref", item.referer); entry.put("origin", item.origin); entry.put("cookie", item.cookie);
                entry.put("mime", item.mimeType); entry.put("art", item.artwork); entry.put("category", item.categoryId);
                entry.put("parentCategory", item.parentCategoryId);
                entry.put("series", item.seriesId); entry.put("parentSeries", item.parentSeriesId);
                entry.put("season", item.season); entry.put("episode", item.episode);
                // The array an entry lands in depends only on its parent fields, not on whether it
                // came from items or cachedItems. After a reload, an item with a parent series or
                // category therefore comes back in cachedItems.
                if (item.parentSeriesId.isEmpty() && item.parentCategoryId.isEmpty()) items.put(entry);
                else cache.put(entry);
            }
            o.put("items", items); o.put("cache", cache);
            arr.put(o);
        }
        root.put("playlists", arr); root.put("active", activeId); root.put("pairing", pairing);
        // No IV is supplied, so the cipher creates a fresh one on each save. Writing getIV()
        // before the ciphertext gives the layout that load() expects.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key());
        byte[] enc = c.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "library.enc"));
        FileOutputStream out = null;
        try {
            // finishWrite swaps in the new file. On failure, failWrite discards the partial write
            // and the previous file stays as it was.
            out = file.startWrite();
            out.write(c.getIV()); out.write(enc);
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out); throw e;
        }
    }

    /**
     * Falls back to the first playlist when activeId matches none of them, and returns null only
     * when lists is empty.
     */
    public Playlist active() {
        for (Playlist p : lists) if (p.id.equals(activeId)) return p;
        return lists.isEmpty() ? null : lists.get(0);
    }
    public Playlist byId(String id) {
        for (Playlist p : lists) if (p.id.equals(id)) return p;
        return null;
    }
    /**
     * The keystore key is kept. The preferences are cleared with apply(), so that write finishes
     * asynchronously.
     */
    public void reset() {
        new AtomicFile(new File(context.getFilesDir(), "library.enc")).delete();
        lists.clear(); pairing = new JSONObject(); activeId = "";
        context.getSharedPreferences("player", Context.MODE_PRIVATE).edit().clear().apply();
    }
    public static final class Playlist {
        public String id, name, source = "", revision = "", expiry = ""; public long updated; public boolean managed;
        public List<StreamItem> items = new ArrayList<>(), cachedItems = new ArrayList<>();
        public Playlist(String id, String name) { this.id = id; this.name = name; }
        /**
         * Returns a new list with items first and then cachedItems, so changing the returned list
         * leaves the playlist unchanged.
         */
        public List<StreamItem> allItems() { List<StreamItem> all = new ArrayList<>(items); all.addAll(cachedItems); return all; }
        /**
         * Drops every item with a seriesId or categoryId, keeping only entries that have neither.
         */
        public List<StreamItem> playable() { List<StreamItem> out = allItems(); out.removeIf(item -> !item.seriesId.isEmpty() || !item.categoryId.isEmpty()); return out; }
    }
}
