/*
 * Connects to an Xtream Codes provider, checks the account and loads its catalogue in stages.
 * catalogue() authenticates and turns each provider category into a placeholder item. category()
 * later streams that category's titles, and episodes() and movieDetails() fetch per-title detail
 * on demand. Every HTTP call goes through request, which refuses redirects, caps the decoded body
 * size and the total time through LimitedInput, and turns failures into ProviderError messages for
 * the user. authenticate fills liveFormat and accountExpiry, which catalogue and
 * subscriptionExpiry read straight afterwards.
 */
package com.lanleno.player;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/** Memory-bounded Xtream Codes client (player_api.php + movie/series/live URLs). */
public final class XtreamClient {
    /**
     * Whitelist used by row(): any other key is skipped without being stored, so each catalogue
     * row holds at most these fifteen short strings however large the provider's objects are.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "category_id", "category_name", "stream_id", "series_id", "name",
            "stream_icon", "cover", "epg_channel_id", "container_extension", "plot",
            "genre", "year", "rating", "releaseDate", "release_date"));
    private final Account account;
    private final boolean allowHttp;
    private final Progress progress;
    /**
     * Computed once, when the client is built, and shared by every request this instance makes, so
     * all calls together get 180 seconds; after that, every read fails with the "took too long"
     * error.
     */
    private final long deadline = System.currentTimeMillis() + 180_000L;
    /**
     * Stays "ts" unless authenticate finds that the account allows m3u8 but not ts.
     */
    private String liveFormat = "ts";
    /**
     * Raw exp_date text from the most recent authenticate call; it is empty when the provider sent
     * none.
     */
    private String accountExpiry = "";

    public interface Progress { void update(String message); }
    /**
     * status holds the HTTP code for rejected, redirected or failed responses, 401 for an inactive
     * or expired account, and 0 for parse, size, time and transport errors; categories() checks it
     * for 404 and 405.
     */
    public static final class ProviderError extends IOException {
        public final int status;
        ProviderError(String message,int status) { super(message); this.status=status; }
    }

    public XtreamClient(Account account, boolean allowHttp, Progress progress) {
        this.account = account; this.allowHttp = allowHttp; this.progress = progress;
    }

    /**
     * URLEncoder form-encodes a space as '+', which would mean a literal plus inside a path
     * segment, so it becomes %20. A real '+' is already %2B, so the two cannot clash: "a b+c"
     * becomes "a%20b%2Bc".
     */
    static String encode(String s) {
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); }
    }

    /**
     * A usable credential is not blank, has at most 512 characters and contains no control
     * character; (?s) lets the pattern scan across line breaks, so an embedded newline is also
     * caught.
     */
    private static boolean credential(String value) {
        return !value.trim().isEmpty()&&value.length()<=512&&!value.matches("(?s).*[\\p{Cntrl}].*");
    }

    /** Recognise a provider get.php or player_api.php link and extract its account. */
    public static Account fromLink(String raw) {
        // Any link that is unusable or does not parse gives null rather than an exception,
        // including errors caught by the broad catch below.
        String safe = PlaylistParser.safeHttp(raw);
        if (safe.isEmpty()) return null;
        try {
            URI uri = URI.create(safe); String path = uri.getRawPath();
            // Only the two Xtream script paths count as provider links; any other path, even with
            // credentials in the query, is not one.
            if (!path.endsWith("/get.php") && !path.endsWith("/player_api.php")) return null;
            Map<String, String> values = new HashMap<>(); String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            for (String part : query.split("&")) {
                String[] pair = part.split("=", 2); if (pair.length != 2) continue;
                String key = URLDecoder.decode(pair[0], "UTF-8").toLowerCase(Locale.ROOT);
                if (!key.equals("username") && !key.equals("password")) continue;
                // A repeated username or password parameter makes the link ambiguous, so the whole
                // link is rejected instead of picking one value.
                if (values.containsKey(key)) return null;
                values.put(key, URLDecoder.decode(pair[1], "UTF-8"));
            }
            String username = values.getOrDefault("username", ""), password = values.getOrDefault("password", "");
            if (!credential(username) || !credential(password)) return null;
            return new Account(uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.lastIndexOf('/') + 1), username, password);
        } catch (Exception ignored) { return null; }
    }

    /** Build the exact Xtream login-test endpoint from a complete HTTP(S) server URL. */
    public static String loginUrl(String serverUrl, String username, String password) {
        // Unlike fromLink, this throws IllegalArgumentException with text meant for the user,
        // because it validates what the user typed.
        String server = PlaylistParser.safeHttp(serverUrl.trim());
        if (server.isEmpty()||!credential(username)||!credential(password)) throw new IllegalArgumentException("Enter the complete server URL, username and password supplied by your provider.");
        URI uri = URI.create(server);
        // A query string means the user pasted a full playlist link, which belongs in the other
        // entry flow.
        if (uri.getRawQuery()!=null) throw new IllegalArgumentException("Enter the server address here. Use Add playlist for a complete M3U link.");
        String path = uri.getRawPath();
        if (path.endsWith("/get.php")||path.endsWith("/player_api.php")) path=path.substring(0,path.lastIndexOf('/')+1); else if(!path.endsWith("/")) path+="/";
        // The username is trimmed but the password is used exactly as typed. An empty action gives
        // the bare player_api.php login URL.
        return new Account(uri.getScheme()+"://"+uri.getRawAuthority()+path, username.trim(), password).api("");
    }

    /** Performs one size- and time-limited API request and parses the JSON body with the given reader. */
    private <T> T request(String action, String query, int maxBytes, Read<T> parser) throws IOException {
        // query is appended raw, so callers pass a ready "&key=value" suffix; the ids they use are
        // checked as 1 to 20 digits first.
        String url = account.api(action) + query;
        Network.checkTransport(url, allowHttp);
        HttpURLConnection connection = null;
        // A ProviderError raised inside passes through unchanged. SSL failures, socket timeouts
        // and any other IO or runtime error become a ProviderError with status 0, and the finally
        // block disconnects the connection on every path.
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx becomes the redirect error below; these
            // timeouts bound each connect and each read, while LimitedInput bounds the whole
            // request.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(25_000);
            connection.setRequestProperty("User-Agent", "LanlenoPlayer/1.0"); connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) throw new ProviderError("Your provider rejected the account. Check your username, password and subscription status.", status);
            if (status >= 300 && status < 400) throw new ProviderError("Your provider redirected the account request. Ask for its current server URL, then connect again.", status);
            if (status < 200 || status >= 300) throw new ProviderError("The Xtream server returned HTTP " + status + ". Check the server address or try again later.", status);
            // LimitedInput wraps the stream after gzip decoding, so maxBytes limits the
            // decompressed JSON, not the bytes sent over the wire.
            try (InputStream raw = connection.getInputStream();
                 InputStream body = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(raw) : raw;
                 JsonReader reader = new JsonReader(new InputStreamReader(new LimitedInput(body, maxBytes, deadline), StandardCharsets.UTF_8))) {
                // Strict parsing refuses the lenient JSON forms, such as unquoted names, comments
                // or single quotes.
                reader.setStrictness(Strictness.STRICT);
                T value = parser.read(reader);
                // Anything left after the first JSON value makes the whole response invalid, even
                // if the parser already read a value.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new ProviderError("The provider sent an invalid API response.", 0);
                return value;
            }
        } catch (ProviderError e) { throw e; }
        catch (SSLException sec) { throw new ProviderError("The provider’s secure connection could not be verified. Check its HTTPS server address.", 0); }
        catch (SocketTimeoutException timeout) { throw new ProviderError("The provider took too long to respond. Please try again.", 0); }
        catch (IOException | RuntimeException error) { throw new ProviderError("Could not read the provider’s Xtream API. Check the server address and connection, then try again.", 0); }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Lets request parse the body as it streams, either as a whole tree with object() or row by
     * row with rows().
     */
    private interface Read<T> { T read(JsonReader reader) throws IOException; }
    private static JsonObject object(JsonReader reader) throws IOException {
        JsonElement element;
        // Gson wraps the stream's own errors (size cap, deadline, timeout); they reach the user as thrown.
        try { element = JsonParser.parseReader(reader); }
        catch (JsonIOException wrapped) { if (wrapped.getCause() instanceof IOException) throw (IOException) wrapped.getCause(); throw wrapped; }
        // A top-level array, primitive or JSON null is refused, because every caller of object()
        // reads named fields.
        if (!element.isJsonObject()) throw new ProviderError("The provider sent an invalid API response.", 0);
        return element.getAsJsonObject();
    }
    /**
     * Missing keys and array or object values give ""; numbers come back as their text, for
     * example 1 as "1"; the string "null" in any case also gives "".
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key); String s = value != null && value.isJsonPrimitive() ? value.getAsString() : "";
        return s.equalsIgnoreCase("null") ? "" : s;
    }

    /**
     * Needs one round trip and refreshes accountExpiry and liveFormat from the reply; it fails if
     * user_info is missing, not an object, inactive or expired.
     */
    private void authenticate() throws IOException {
        progress.update("Checking your provider account…");
        JsonObject response = request("", "", 512 * 1024, XtreamClient::object);
        if (!response.has("user_info") || !response.get("user_info").isJsonObject()) throw new ProviderError("This server did not return an Xtream account. Check the server URL with your provider.", 0);
        JsonObject account = response.getAsJsonObject("user_info"); String auth=text(account,"auth"), status=text(account,"status");
        // auth must be "1" or "true" and status must be "Active", ignoring case. Status 401 makes
        // this look the same as a login the server refused.
        if (!(auth.equals("1") || auth.equalsIgnoreCase("true")) || !status.equalsIgnoreCase("Active")) throw new ProviderError("Your provider account is not active or its login details were rejected. Contact your provider or check the details.", 401);
        String expiry=text(account,"exp_date"); accountExpiry=expiry;
        // Values above 1e11 are read as milliseconds: 1700000000000 becomes 1700000000 seconds
        // before the comparison. Empty or "0" means no expiry, and text that is not a number is
        // ignored. The expiry ProviderError is not a NumberFormatException, so it still
        // propagates.
        if(!expiry.isEmpty()&&!expiry.equals("0")) try{ long exp=Long.parseLong(expiry); if((exp>100_000_000_000L?exp/1000:exp)<=System.currentTimeMillis()/1000) throw new ProviderError("Your provider subscription has expired. Renew it with your provider before connecting.", 401); }catch(NumberFormatException ignored){}
        JsonElement formats = account.get("allowed_output_formats");
        // Only an array naming m3u8 and not ts switches live playback to m3u8; an empty, missing
        // or ts-only list keeps "ts".
        if (formats != null && formats.isJsonArray()) { boolean ts=false,m3u8=false; for (JsonElement item : formats.getAsJsonArray()) if(item.isJsonPrimitive()){ ts|=item.getAsString().equalsIgnoreCase("ts"); m3u8|=item.getAsString().equalsIgnoreCase("m3u8"); }
            if(m3u8&&!ts) liveFormat="m3u8"; }
    }

    /** Revalidates the configured login and exposes the provider-reported expiry without retaining a full account response. */
    public String subscriptionExpiry() throws IOException {
        // Each call makes a fresh network login, so the value reflects the provider's current
        // answer and not a cached one.
        authenticate(); return accountExpiry;
    }

    /** Reads one catalogue entry, keeping only known string or number fields of at most 2048 characters. */
    private static Map<String,String> row(JsonReader reader) throws IOException {
        Map<String,String> values=new HashMap<>(); reader.beginObject();
        while(reader.hasNext()){ String key=reader.nextName(); JsonToken type=reader.peek();
            // skipValue consumes nested objects and arrays without building them, so unknown or
            // structured fields cost no memory.
            if(!FIELDS.contains(key)||(type!=JsonToken.STRING&&type!=JsonToken.NUMBER)){ reader.skipValue(); continue; }
            // nextString also returns number tokens as text. Values longer than 2048 characters,
            // or the string "null", are dropped rather than cut short.
            String value=reader.nextString(); if(value.length()<=2048&&!value.equalsIgnoreCase("null")) values.put(key,value); }
        reader.endObject(); return values;
    }
    private interface Row { void accept(Map<String,String> row) throws IOException; }
    /**
     * Streams a catalogue response into apply one row at a time under a 64 MiB decoded-size cap,
     * so the full list is never held as a JSON tree.
     */
    private void rows(String action, Row apply) throws IOException { rows(action,"",apply); }
    private void rows(String action, String query, Row apply) throws IOException {
        request(action, query, 64 * 1024 * 1024, reader -> {
            // A top-level null is taken as an empty catalogue and returns without calling apply.
            JsonToken first=reader.peek(); if(first==JsonToken.NULL){ reader.nextNull(); return null; }
            // Providers send either an array of rows or an object keyed by id; in the object form
            // the keys are read and discarded.
            boolean array=first==JsonToken.BEGIN_ARRAY; if(!array&&first!=JsonToken.BEGIN_OBJECT) throw new ProviderError("The provider sent an invalid catalogue.",0);
            if(array) reader.beginArray(); else reader.beginObject(); int rows=0;
            // The count is checked before each entry is parsed, so 100,000 entries pass and the
            // next one aborts; an entry that is not an object stops the whole response.
            while(reader.hasNext()){ if(!array) reader.nextName(); if(++rows>100_000) throw new ProviderError("The provider catalogue is too large. Ask for a smaller channel package.",0); if(reader.peek()!=JsonToken.BEGIN_OBJECT) throw new ProviderError("The provider sent an invalid catalogue entry.",0); apply.accept(row(reader)); }
            if(array) reader.endArray(); else reader.endObject(); return null; });
    }

    /**
     * LinkedHashMap keeps the provider's order. A repeated id keeps its first position but takes
     * the later name, and a missing name falls back to "Uncategorised" before cleaning.
     */
    private Map<String,String> categories(String action) throws IOException {
        Map<String,String> result=new LinkedHashMap<>();
        try {
            rows(action,row->{ String id=row.getOrDefault("category_id",""); if(!id.isEmpty()) result.put(id, PlaylistParser.clean(row.getOrDefault("category_name","Uncategorised"))); });
        } catch (ProviderError error) {
            // 404 or 405 is taken to mean this section does not exist, so the section is empty;
            // any other error still fails the whole catalogue.
            if(error.status==404||error.status==405) return result;
            throw error;
        }
        return result;
    }

    /**
     * Case is ignored on the way in: "MKV" gives "mkv", while "exe" or "" gives the fallback.
     */
    private static String extension(String value, String fallback) {
        String ext = value.toLowerCase(Locale.ROOT); return ext.matches("mp4|mkv|avi|mov|webm|m4v|mpg|mpeg|ts|m3u8") ? ext : fallback;
    }

    public PlaylistParser.Result catalogue() throws IOException {
        // Builds one placeholder item per category instead of loading streams. Its URL is the
        // category's stream-list API call, and every item carries liveFormat in mimeType, though
        // category() only reads it for Live.
        authenticate(); PlaylistParser.Result result = new PlaylistParser.Result(); result.expiry=accountExpiry;
        String[][] sections = {{"Live","get_live_categories","get_live_streams"},{"Movies","get_vod_categories","get_vod_streams"},{"Series","get_series_categories","get_series"}};
        for (String[] section : sections) {
            progress.update("Loading " + section[0].toLowerCase(Locale.ROOT) + " categories…");
            Map<String,String> categories=categories(section[1]);
            for (Map.Entry<String,String> category : categories.entrySet()) {
                // Ids that are not numeric are skipped here because category() refuses any id that
                // is not 1 to 20 digits.
                if (!category.getKey().matches("[0-9]{1,20}")) continue;
                // The category name is used as both the title and the group, and the kind is the
                // section label, "Live", "Movies" or "Series".
                StreamItem item = new StreamItem(category.getValue(), account.api(section[2]) + "&category_id=" + category.getKey(), category.getValue(), section[0], "");
                item.categoryId=category.getKey(); item.mimeType=liveFormat; result.items.add(item);
            }
        }
        // Empty sections alone do not fail, but an account with no usable category in any section
        // does.
        if (result.items.isEmpty()) throw new ProviderError("The account connected, but no categories were returned. Ask your provider to enable its Live, Movies or Series categories.", 0);
        return result;
    }

    /**
     * Takes a placeholder made by catalogue(), reads its kind and categoryId, and returns playable
     * items, or series items that episodes() opens.
     */
    public List<StreamItem> category(StreamItem category) throws IOException {
        if(!category.categoryId.matches("[0-9]{1,20}")) throw new ProviderError("Refresh the playlist to load this category.",0);
        List<StreamItem> result = new ArrayList<>(); Set<String> seen=new HashSet<>();
        boolean series=category.kind.equals("Series"), live=category.kind.equals("Live");
        String action=live?"get_live_streams":(series?"get_series":"get_vod_streams"); String mediaKind=live?"live":"movie"; progress.update("Loading your selected category…");
        rows(action,"&category_id="+category.categoryId,values->{
            // Rows tagged with another category are dropped in case the server ignores the filter;
            // rows with no category_id are kept.
            String linkedCategory=values.getOrDefault("category_id",""); if(!linkedCategory.isEmpty()&&!linkedCategory.equals(category.categoryId)) return;
            String id=values.getOrDefault(series?"series_id":"stream_id","");
            // Invalid or repeated ids are skipped before the cap is checked, so exactly 20,000
            // unique titles pass and the next unique one throws.
            if(!id.matches("[0-9]{1,20}")||!seen.add(id)) return; if(result.size()>=20_000) throw new ProviderError("This category contains over 20,000 titles. Ask your provider to split it into smaller categories.",0);
            String title=PlaylistParser.clean(values.getOrDefault("name",category.kind+" "+id)); if(title.isEmpty()) title=category.kind+" "+id;
            // Live extensions come from the mimeType stored on the category when the catalogue was
            // loaded; other kinds use a whitelisted container_extension, or mp4.
            String extension=live?(category.mimeType.equals("m3u8")?"m3u8":"ts"):extension(values.getOrDefault("container_extension",""),"mp4");
            // A series item points at its get_series_info call rather than a media file, and keeps
            // its id in seriesId for episodes().
            String url=series?account.api("get_series_info")+"&series_id="+id:account.media(mediaKind,id,extension);
            StreamItem item=new StreamItem(title,url,category.name,category.kind,values.getOrDefault("epg_channel_id",""));
            // The year falls back in order through year, releaseDate and release_date, and ends as
            // "" if none is set.
            item.streamId=series?"":id; item.plot=values.getOrDefault("plot",""); item.genre=values.getOrDefault("genre",""); item.year=values.getOrDefault("year",values.getOrDefault("releaseDate",values.getOrDefault("release_date",""))); item.rating=values.getOrDefault("rating","");
            item.artwork=PlaylistParser.safeHttp(values.getOrDefault(series?"cover":"stream_icon",""));
            // parentCategoryId joins kind and id, for example "Live:12", so each title records
            // where it came from.
            item.mimeType=series?"":StreamFormat.detect(url,"",""); item.seriesId=series?id:""; item.parentCategoryId=category.kind+":"+category.categoryId; result.add(item);
        });
        if(result.isEmpty()) throw new ProviderError("This category has no available titles right now. Choose another category.",0);
        return result;
    }

    public List<StreamItem> episodes(StreamItem series) throws IOException {
        if(!series.seriesId.matches("[0-9]{1,20}")) throw new ProviderError("This series cannot be opened. Refresh the playlist.",0);
        progress.update("Loading seasons and episodes…");
        // The series argument itself gets the provider's series info, while the episodes come back
        // as new items.
        JsonObject response=request("get_series_info","&series_id="+series.seriesId,4*1024*1024,XtreamClient::object);
        if(response.has("info")&&response.get("info").isJsonObject()) metadata(series,response.getAsJsonObject("info"));
        JsonElement episodes=response.get("episodes"); List<StreamItem> result=new ArrayList<>(); Set<String> seen=new HashSet<>();
        if(episodes!=null&&episodes.isJsonObject()) {
            // Episodes are grouped by season key; a season whose value is not an array is skipped
            // without an error.
            for(Map.Entry<String,JsonElement> season:episodes.getAsJsonObject().entrySet()) {
                if(!season.getValue().isJsonArray()) continue;
                for(JsonElement element:season.getValue().getAsJsonArray()) {
                    if(!element.isJsonObject()) continue; JsonObject episode=element.getAsJsonObject(); String id=text(episode,"id");
                    if(!id.matches("[0-9]{1,20}")||!seen.add(id)) continue;
                    if(result.size()>=5_000) throw new ProviderError("The series contains too many episodes for this device.",0);
                    // The season comes from the episode's own field, then the group key, then 0;
                    // the episode number falls back to its position among accepted episodes. With
                    // key "2", no season field and episode_num "x" on the third kept episode, the
                    // result is S2 E3.
                    int seasonNumber=number(text(episode,"season"),number(season.getKey(),0)), episodeNumber=number(text(episode,"episode_num"),result.size()+1);
                    String named=PlaylistParser.clean(text(episode,"title")); if(named.isEmpty()) named="Episode "+episodeNumber;
                    StreamItem item=new StreamItem(series.name+" · S"+seasonNumber+" E"+episodeNumber+" · "+named,account.media("series",id,extension(text(episode,"container_extension"),"mp4")),series.group,"Series","");
                    if(episode.has("info")&&episode.get("info").isJsonObject()) metadata(item,episode.getAsJsonObject("info"));
                    item.parentSeriesId=series.seriesId; item.parentCategoryId=series.parentCategoryId; item.season=seasonNumber; item.episode=episodeNumber;
                    // Episodes without their own image inherit the series artwork.
                    if(item.artwork.isEmpty()) item.artwork=series.artwork; item.mimeType=StreamFormat.detect(item.url,"","");
                    result.add(item);
                }
            }
        }
        // List.sort is stable, so episodes with the same season and number keep the provider's
        // order.
        result.sort(Comparator.comparingInt((StreamItem item)->item.season).thenComparingInt(item->item.episode));
        if(result.isEmpty()) throw new ProviderError("Your provider has not supplied episodes for this series yet.",0); return result;
    }

    public void movieDetails(StreamItem movie) throws IOException {
        // Ids that are not numeric return quietly instead of failing, leaving the movie unchanged.
        if(!movie.streamId.matches("[0-9]{1,20}")) return;
        JsonObject response=request("get_vod_info","&vod_id="+movie.streamId,1024*1024,XtreamClient::object);
        if(response.has("info")&&response.get("info").isJsonObject()) metadata(movie,response.getAsJsonObject("info"));
    }

    /**
     * Cleans first and then truncates by characters, so the length limit applies to the cleaned
     * text.
     */
    private static String bounded(JsonObject object, String key, int max) { String v=PlaylistParser.clean(text(object,key)); return v.length()>max?v.substring(0,max):v; }
    /**
     * Each field changes the item only when the provider sent a non-empty value, so earlier data
     * from the catalogue row survives gaps in the detail reply.
     */
    static void metadata(StreamItem item, JsonObject info) {
        String value=bounded(info,"plot",3_000); if(!value.isEmpty()) item.plot=value;
        value=bounded(info,"genre",200); if(!value.isEmpty()) item.genre=value;
        value=bounded(info,"cast",800); if(!value.isEmpty()) item.cast=value;
        value=bounded(info,"rating",12); if(!value.isEmpty()) item.rating=value;
        // Tries releasedate, then releaseDate, then release_date, and stores the first non-empty
        // one in year.
        value=bounded(info,"releasedate",40); if(value.isEmpty()) value=bounded(info,"releaseDate",40); if(value.isEmpty()) value=bounded(info,"release_date",40); if(!value.isEmpty()) item.year=value;
        value=bounded(info,"duration",40); if(!value.isEmpty()) item.duration=value;
        // The first value that passes safeHttp wins, in this priority order, and the rest are
        // ignored.
        for(String field:new String[]{"movie_image","cover_big","cover"}){ String url=PlaylistParser.safeHttp(text(info,field)); if(!url.isEmpty()){ item.artwork=url; break; }}
        // A non-empty array uses its first entry. Any primitive is assigned through safeHttp, so a
        // present but unusable value sets backdrop to whatever safeHttp returns.
        JsonElement backdrop=info.get("backdrop_path"); if(backdrop!=null){ if(backdrop.isJsonArray()&&backdrop.getAsJsonArray().size()>0) backdrop=backdrop.getAsJsonArray().get(0); if(backdrop.isJsonPrimitive()) item.backdrop=PlaylistParser.safeHttp(backdrop.getAsString()); }
    }
    /**
     * Negative numbers clamp to 0; any text that is not an integer, including "" and overflowing
     * values, gives the fallback.
     */
    private static int number(String value,int fallback){ try{ return Math.max(0,Integer.parseInt(value)); }catch(NumberFormatException ignored){ return fallback; }}

    /**
     * Counts bytes as the parser pulls them and checks the size limit, the thread's interrupt flag
     * and the shared deadline after every read; a read that blocks is bounded only by the
     * connection's read timeout.
     */
    private static final class LimitedInput extends FilterInputStream {
        private final int limit; private final long deadline; private int total;
        LimitedInput(InputStream input,int limit,long deadline){super(input);this.limit=limit;this.deadline=deadline;}
        private void count(int bytes) throws IOException {
            // The -1 end-of-stream result is not added, so reaching the end never trips the limit
            // by itself.
            if(bytes>0) total+=bytes; if(total>limit) throw new ProviderError("The provider response is too large for this device. Ask your provider for a smaller catalogue.",0);
            if(Thread.currentThread().isInterrupted()||System.currentTimeMillis()>deadline) throw new ProviderError("The provider took too long to load. Please try again.",0);
        }
        /**
         * The single-byte read counts 1 per byte and 0 at end of stream, so both read paths feed
         * the same total.
         */
        @Override public int read() throws IOException { int b=in.read(); count(b<0?0:1); return b; }
        @Override public int read(byte[] buffer,int offset,int length) throws IOException { int read=in.read(buffer,offset,length); count(read); return read; }
    }

    /** Account descriptor; toString() hides the credentials. */
    public static final class Account {
        /**
         * Package-private so the client can build URLs, while toString hides the values.
         */
        final String base, username, password;
        Account(String base, String username, String password) { this.base=base; this.username=username; this.password=password; }
        String api(String action) { return base + "player_api.php?username=" + encode(username) + "&password=" + encode(password) + (action.isEmpty()?"":"&action=" + encode(action)); }
        String media(String kind,String id,String extension) { return base + kind + "/" + encode(username) + "/" + encode(password) + "/" + encode(id) + "." + extension; }
        /**
         * A fixed label, so logging an account never shows its base URL or credentials.
         */
        @Override public String toString() { return "Xtream account [private]"; }
    }
}
