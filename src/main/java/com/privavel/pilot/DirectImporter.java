/*
 * Imports a provider's catalogue into DirectStore under one generation id, either from the
 * Xtream-style player_api.php endpoints or from an M3U playlist read from a URL or an uploaded
 * file, while keeping a per-section status report and timing metrics. load is the entry point: it
 * prepares or restores the generation's state, runs xc or playlist, and then publishes the result
 * as complete only if no section failed. Rows pass through add, which groups store writes into
 * transactions of up to 400 rows and calls emit after each commit. retry reruns only chosen
 * sections, and details and series fetch per-title data on demand.
 */
package com.privavel.pilot;

import android.database.SQLException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectImporter {
  /**
   * EPISODE splits a title into its prefix, season and episode, so "Show - S01E02" gives "Show", 1
   * and 2. ATTR reads key=value pairs whose value is double-quoted, single-quoted or a bare token
   * ending at whitespace or a comma.
   */
  static final Pattern EPISODE = Pattern.compile("^(.*?)\\s*[-:|]?\\s*S(\\d{1,3})[\\s._-]*E(\\d{1,4})\\b", Pattern.CASE_INSENSITIVE), ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s,]+))");
  /**
   * Row receives each streamed JSON element, Fetch opens a URL as a Resource, and Progress
   * receives the committed row count.
   */
  interface Row { void accept(JSONObject object) throws Exception; }
  interface Fetch { Resource open(String url) throws Exception; }
  interface Progress { void update(int progress) throws Exception; }
  /**
   * Pairs the body stream with the URL of the request that produced it and its content type;
   * closing the Resource closes the stream.
   */
  static final class Resource implements AutoCloseable {
    final InputStream input; final String url, type;
    Resource(InputStream input, String url, String type) { this.input = input; this.url = url; this.type = type; }
    @Override public void close() throws IOException { input.close(); }
  }
  static Fetch transport(ProviderHttp http) { return source -> {
    // The body is capped at ProviderHttp.LIST_LIMIT. Closing closes the whole response, and a
    // missing Content-Type becomes "".
    Response response = http.open(source, 0L, -1L); return new Resource(new FilterInputStream(ProviderHttp.bounded(response.body().byteStream(), ProviderHttp.LIST_LIMIT)) { @Override public void close() { response.close(); } }, response.request().url().toString(), response.header("Content-Type", "")); }; }
  /**
   * count mirrors the store's row count for gen, and batch counts rows since the last commit. A
   * null retry means a fresh load. report and sections are handed to the store on each emit, and
   * firstUsableMs stays -1 until validated content exists.
   */
  final DirectStore store; final Progress progress; final long initialSeal, initialWrite, initialEncrypted, initialUnchanged; final Fetch fetch; int count = 0, batch = 0; boolean transaction = false; String gen; Long providerExpires = null; String stage = "auth"; JSONObject report = new JSONObject(), sections = new JSONObject(); final long started = System.nanoTime(); boolean validated = false; Set<String> retry = null; long fetchNanos = 0, readNanos = 0, bytesRead = 0, callbackNanos = 0, firstUsableMs = -1; boolean sourceIsXc = false;
  /**
   * The store's counters are captured here so that metrics reports only the work done by this
   * importer.
   */
  DirectImporter(DirectStore store, Fetch fetch, Progress progress) { this.store = store; this.progress = progress; initialSeal = store.sealNanos; initialWrite = store.writeNanos; initialEncrypted = store.encryptedRows; initialUnchanged = store.unchangedRows;
    // Every fetch is wrapped so that the time spent opening counts as provider wait. Read time and
    // the bytes actually delivered are counted separately, and close still reaches the inner
    // resource's own close logic.
    this.fetch = source -> { long t = System.nanoTime(); Resource inner; try { inner = fetch.open(source); } finally { fetchNanos += System.nanoTime() - t; }
      return new Resource(new FilterInputStream(inner.input) { @Override public int read() throws IOException { long r = System.nanoTime(); try { int b = in.read(); if (b >= 0) bytesRead++; return b; } finally { readNanos += System.nanoTime() - r; } } @Override public int read(byte[] bytes, int offset, int amount) throws IOException { long r = System.nanoTime(); try { int n = in.read(bytes, offset, amount); if (n > 0) bytesRead += n; return n; } finally { readNanos += System.nanoTime() - r; } } @Override public void close() throws IOException { inner.close(); } }, inner.url, inner.type); }; }
  /**
   * Converts nanosecond totals to milliseconds. first_content_ms stays -1 when no committed,
   * validated content was ever seen.
   */
  JSONObject metrics() throws Exception { return new JSONObject().put("elapsed_ms", (System.nanoTime() - started) / 1_000_000).put("provider_wait_ms", fetchNanos / 1_000_000).put("provider_read_ms", readNanos / 1_000_000).put("bytes", bytesRead).put("seal_ms", (store.sealNanos - initialSeal) / 1_000_000).put("storage_ms", (store.writeNanos - initialWrite) / 1_000_000).put("publication_ack_ms", callbackNanos / 1_000_000).put("encrypted_rows", store.encryptedRows - initialEncrypted).put("unchanged_rows", store.unchangedRows - initialUnchanged).put("first_content_ms", firstUsableMs); }
  /**
   * Reloads count from the store so the report reflects committed rows. It records
   * first_content_ms once, passes the report to store.loadState with gen, and times the progress
   * callback as publication_ack_ms.
   */
  void emit() throws Exception { count = store.count(gen); report.put("progress", count).put("stage", stage).put("sections", sections).put("validated", validated).put("elapsed_ms", (System.nanoTime() - started) / 1_000_000); if (count > 0 && validated && !report.has("first_content_ms")) report.put("first_content_ms", (System.nanoTime() - started) / 1_000_000); store.loadState(gen, report); if (count > 0 && validated && firstUsableMs < 0) firstUsableMs = (System.nanoTime() - started) / 1_000_000; long callback = System.nanoTime(); try { progress.update(count); } finally { callbackNanos += System.nanoTime() - callback; } }
  /**
   * Flushing before the status change makes the emitted count include every row added so far.
   */
  void stage(String s, String status) throws Exception { flush(); stage = s; sections.put(s, new JSONObject().put("status", status)); emit(); }
  /**
   * The failure replaces the status of the current stage. ProviderHttp.Failure limits also record
   * the observed and allowed values.
   */
  void failed(Exception error) throws Exception { flush(); JSONObject o = new JSONObject().put("status", "failed").put("code", DirectController.errorCode(error)); if (error instanceof ProviderHttp.Failure) { ProviderHttp.Failure f = (ProviderHttp.Failure)error; o.put("observed", f.observed).put("allowed", f.allowed); } sections.put(stage, o); emit(); }
  /**
   * A single failed section is enough to keep load from marking the generation complete.
   */
  boolean failedSections() { Iterator<String> keys = sections.keys(); while (keys.hasNext()) if ("failed".equals(sections.optJSONObject(keys.next()).optString("status"))) return true; return false; }
  /**
   * API errors, interruption, SQL and security errors abort the whole import. Any other error is
   * recorded against its section, and for xtream the next section still runs.
   */
  boolean isolatable(Exception error) { return !(error instanceof MainActivity.ApiError) && !(error instanceof InterruptedIOException) && !(error instanceof SQLException) && !(error instanceof GeneralSecurityException); }
  /**
   * For "unfinished", every section whose stored _entries or _categories status is not "ready" is
   * retried. If live has both ready and movie_entries failed, retry becomes {movie, series} unless
   * series was fully ready. Any other kind retries that section alone.
   */
  void retry(JSONObject assignment, String kind, InputStream file) throws Exception { retry = new HashSet<>(); if (kind.equals("unfinished")) { JSONObject old = store.loadState(assignment.getString("attempt")).optJSONObject("sections"); for (String section : new String[]{"live", "movie", "series"}) { if (old == null || !old.has(section + "_entries") || !"ready".equals(old.getJSONObject(section + "_entries").optString("status")) || !old.has(section + "_categories") || !"ready".equals(old.getJSONObject(section + "_categories").optString("status"))) retry.add(section); } } else retry.add(kind); load(assignment, file); }

  /**
   * Adds one row inside a lazily opened batch, commits, and reports progress when a commit is due.
   */
  void add(DirectStore.Item item) throws Exception {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    if (!transaction) { store.beginBatch(); transaction = true; }
    store.add(gen, item); count++; batch++;
    // Caps a load at two million rows, failing with item_count and the observed and allowed
    // values.
    if (count > 2000000) throw new ProviderHttp.Failure("item_count", count, 2000000L);
    // A commit happens at 400 batched rows, on the very first row, and for playlists on each
    // playable row until validated is set. This lets the first usable channel appear before the
    // rest of the list is read.
    if (batch < 400 && count != 1 && (sourceIsXc || validated || item.url.isEmpty())) return;
    // Free space is checked after each commit, and only a playlist row with a URL can set
    // validated here.
    flush(); store.checkSpace(); if (!sourceIsXc && !item.url.isEmpty()) validated = true; emit();
  }
  void flush() { if (transaction) { store.endBatch(true); transaction = false; batch = 0; } }
  /**
   * Rolls back the open batch instead of committing it.
   */
  void abort() { if (transaction) { store.endBatch(false); transaction = false; } }

  /**
   * Old generations are pruned before anything else. A retry keeps the generation's stored report,
   * sections and row count, while a fresh load stages the assignment instead.
   */
  void load(JSONObject assignment, InputStream file) throws Exception {
    String attempt = gen = assignment.getString("attempt"); store.prune(attempt); sourceIsXc = assignment.getString("kind").equals("xtream");
    if (retry == null) store.stage(assignment); else { report = store.loadState(gen); sections = report.optJSONObject("sections"); if (sections == null) sections = new JSONObject(); count = store.count(gen); }
    store.checkSpace(); report.put("complete", false);
    try {
      JSONObject config = assignment.getJSONObject("config"); String kind = assignment.getString("kind");
      if (kind.equals("xtream")) xc(config);
      else {
        // Opens all four sections before parsing, because one playlist can produce every kind.
        stage("playlist", "loading"); for (String k : new String[]{"live", "movie", "series", "episode"}) store.beginSection(gen, k);
        // Uploaded files are capped at the same LIST_LIMIT as fetched lists and have no base URL,
        // so relative entries cannot be resolved.
        if (kind.equals("file")) try (InputStream body = ProviderHttp.bounded(file, ProviderHttp.LIST_LIMIT)) { playlist(body, "", assignment.optString("name", "MY TV")); }
        else try (Resource resource = fetch.open(config.getString("url"))) {
          // mark(64) lets reset rewind after the 16-byte sniff so that playlist reads the stream
          // from its first byte.
          BufferedInputStream stream = new BufferedInputStream(resource.input, 32768); stream.mark(64);
          byte[] sniff = new byte[16]; int total = 0; while (total < sniff.length) { int n = stream.read(sniff, total, sniff.length - total); if (n <= 0) break; total += n; } stream.reset();
          // a direct video file (MP4 "ftyp" box or WebM EBML header) instead of a playlist
          boolean mp4 = total >= 8 && sniff[4] == 'f' && sniff[5] == 't' && sniff[6] == 'y' && sniff[7] == 'p';
          // The WebM case also requires a video/webm Content-Type, not just the four magic bytes.
          boolean webm = total >= 4 && (sniff[0] & 255) == 26 && (sniff[1] & 255) == 69 && (sniff[2] & 255) == 223 && (sniff[3] & 255) == 163 && resource.type.toLowerCase(Locale.ROOT).startsWith("video/webm");
          // A bare video becomes one movie row, keyed by its final URL.
          if (mp4 || webm) { DirectStore.Item item = new DirectStore.Item(); item.kind = "movie"; item.title = assignment.optString("name", "فيديو مباشر"); item.category = "فيديو مباشر"; item.url = resource.url; item.key = DirectStore.hash("video:" + resource.url); add(item); }
          else playlist(stream, resource.url, assignment.optString("name", "MY TV"));
        }
        // validated ends true only when at least one row was stored.
        flush(); for (String k : new String[]{"live", "movie", "series", "episode"}) store.finishSection(gen, k); validated = count > 0; stage("playlist", "ready");
      }
      // store.finish runs only when no section failed; otherwise the report is saved with complete
      // set to false.
      flush(); store.report(gen, providerExpires); boolean complete = !failedSections(); if (complete) store.finish(gen); report.put("complete", complete); emit();
    } catch (Exception error) { if (isolatable(error)) { flush(); failed(error); } else abort(); throw error; }
  }

  /**
   * Builds host/player_api.php with the credentials as query parameters. An empty action gives the
   * account info request used for authentication.
   */
  static HttpUrl.Builder xcUrl(JSONObject config, String action) throws Exception { HttpUrl.Builder builder = ProviderHttp.url(config.getString("host")).newBuilder().addPathSegment("player_api.php").addQueryParameter("username", config.getString("username")).addQueryParameter("password", config.getString("password")); if (!action.isEmpty()) builder.addQueryParameter("action", action); return builder; }
  /**
   * Gives host/type/username/password/id.ext, so type live, id 42 and extension m3u8 give
   * host/live/user/pass/42.m3u8. Ids must be 1–80 digits, and any extension other than 1–10
   * letters or digits becomes mp4.
   */
  static String media(JSONObject config, String type, String id, String extension) throws Exception { if (!id.matches("[0-9]{1,80}")) throw new ProviderHttp.Failure("format"); String safe = extension.matches("[A-Za-z0-9]{1,10}") ? extension : "mp4"; HttpUrl host = ProviderHttp.url(config.getString("host")); return host.newBuilder().addPathSegment(type).addPathSegment(config.getString("username")).addPathSegment(config.getString("password")).addPathSegment(id + "." + safe).build().toString(); }
  /**
   * Copies only the listed fields that are non-empty, each passed through DirectStore.cut with
   * 2000.
   */
  static JSONObject meta(JSONObject source) throws Exception { JSONObject result = new JSONObject(); for (String field : new String[]{"plot", "genre", "releaseDate", "releasedate", "year", "rating", "duration", "cast", "director"}) { String value = source.optString(field, ""); if (!value.isEmpty()) result.put(field, DirectStore.cut(value, 2000)); } return result; }
  /**
   * Reads exactly one JSON object and calls end before returning it.
   */
  JSONObject small(String source) throws Exception { try (Resource resource = fetch.open(source); ProjectedJson json = new ProjectedJson(resource.input)) { JSONObject object = json.object(); json.end(); return object; } }
  /**
   * Streams each array element to row without holding the whole array.
   */
  void array(String source, Row row) throws Exception { try (Resource resource = fetch.open(source); ProjectedJson json = new ProjectedJson(resource.input)) { json.array(row::accept); json.end(); } }

  void xc(JSONObject config) throws Exception {
    // The checks run in this order: no user_info gives format, "Expired" gives expired, auth other
    // than "1" gives credentials, and any status other than Active gives expired; a missing status
    // counts as Active.
    stage("auth", "loading"); JSONObject auth = small(xcUrl(config, "").build().toString()); JSONObject user = auth.optJSONObject("user_info"); if (user == null) throw new ProviderHttp.Failure("format"); if ("Expired".equalsIgnoreCase(user.optString("status"))) throw new ProviderHttp.Failure("expired"); if (!"1".equals(user.optString("auth"))) throw new ProviderHttp.Failure("credentials"); if (!"Active".equalsIgnoreCase(user.optString("status", "Active"))) throw new ProviderHttp.Failure("expired");
    // exp_date is compared as epoch seconds, and empty, "null" or "0" mean no expiry. An
    // unparsable value gives format, and a past value gives expired.
    String expires = user.optString("exp_date", ""); if (!expires.isEmpty() && !expires.equals("null") && !expires.equals("0")) { try { providerExpires = Long.parseLong(expires); } catch (Exception e) { throw new ProviderHttp.Failure("format"); } if (providerExpires <= System.currentTimeMillis() / 1000) throw new ProviderHttp.Failure("expired"); } validated = true; store.report(gen, providerExpires); stage("auth", "ready");
    // Live URLs use m3u8 only when the account lists it and ts otherwise. hostKey keeps entry keys
    // apart across hosts and accounts.
    String output = "ts"; JSONArray formats = user.optJSONArray("allowed_output_formats"); if (formats != null) for (int i = 0; i < formats.length(); i++) if ("m3u8".equals(formats.optString(i))) output = "m3u8"; String format = output; String hostKey = DirectStore.hash(config.getString("host") + ":" + config.getString("username"));
    List<String> sections = new ArrayList<>(Arrays.asList("live", "movie", "series"));
    while (!sections.isEmpty()) { String kind = sections.remove(sections.contains(store.preferredKind) ? sections.indexOf(store.preferredKind) : 0); String resource = kind.equals("movie") ? "vod" : kind; if (retry != null && !retry.contains(kind)) continue;
      try {
        // Categories commit as one batch, and any error rolls back every category of that section
        // before the error is passed on.
        stage(kind + "_categories", "loading"); store.beginBatch(); try { array(xcUrl(config, "get_" + resource + "_categories").build().toString(), object -> store.category(gen, kind, object.optString("category_id"), object.optString("category_name", "عام"))); store.endBatch(true); } catch (Exception e) { store.endBatch(false); throw e; } stage(kind + "_categories", "ready"); }
      catch (Exception error) { if (isolatable(error)) failed(error); else throw error; }
      try {
        // small LRU cache of category id -> stored category
        stage(kind + "_entries", "loading"); store.beginSection(gen, kind); LinkedHashMap<String, String> categories = new LinkedHashMap<String, String>(256, .75f, true) { @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 256; } };
        // Rows without a 1–80 digit id or a name are dropped. Series rows get no URL, because
        // their episodes are fetched later by series. Live streams use the account format, and
        // movies use their container_extension.
        array(xcUrl(config, kind.equals("series") ? "get_series" : "get_" + resource + "_streams").build().toString(), object -> { String id = object.optString(kind.equals("series") ? "series_id" : "stream_id"), title = object.optString("name", ""); if (!id.matches("[0-9]{1,80}") || title.isEmpty()) return; DirectStore.Item item = new DirectStore.Item(); item.kind = kind; item.title = title; item.provider = id; String category = object.optString("category_id", ""); if (!categories.containsKey(category)) categories.put(category, store.category(gen, kind, category)); item.category = categories.get(category); item.key = DirectStore.hash(hostKey + ":" + kind + ":" + id + ":" + title); item.meta = meta(object); String image = object.optString(kind.equals("series") ? "cover" : "stream_icon", ""); item.art = art(image, config.getString("host")); item.url = kind.equals("series") ? "" : media(config, kind.equals("live") ? "live" : "movie", id, kind.equals("live") ? format : object.optString("container_extension", "mp4")); add(item); });
        // Commits the tail before closing the section, so its final checks see every row.
        flush(); store.requireNonemptyRefreshSection(gen, kind); store.finishSection(gen, kind); stage(kind + "_entries", "ready"); }
      catch (Exception error) { if (isolatable(error)) failed(error); else throw error; }
    }
  }
  /**
   * Resolves relative art against base. An empty value or any parse or resolution error gives "",
   * so bad artwork never fails an import.
   */
  static String art(String value, String base) { try { if (value.isEmpty()) return ""; HttpUrl resolved = base.isEmpty() ? ProviderHttp.url(value) : ProviderHttp.url(base).resolve(value); return resolved == null ? "" : ProviderHttp.url(resolved.toString()).toString(); } catch (Exception ignored) { return ""; } }

  /**
   * Reads up to '\n', failing with m3u_line past 32768 characters. It returns null only at end of
   * input with nothing read, and it strips byte-order marks and trims, so a trailing '\r' is
   * removed.
   */
  static String line(Reader reader) throws IOException { StringBuilder line = new StringBuilder(); int c; while ((c = reader.read()) != -1 && c != '\n') { if (line.length() >= 32768) throw new ProviderHttp.Failure("m3u_line", line.length() + 1, 32768L); line.append((char)c); } return c == -1 && line.length() == 0 ? null : line.toString().replace("\uFEFF", "").trim(); }
  /**
   * The attributes, title and group from the latest #EXTINF or #EXTGRP apply to the next URL line
   * and are then reset. header must be set by #EXTM3U or #EXTINF before any URL line.
   */
  void playlist(InputStream input, String base, String defaultTitle) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8), 32768); HashMap<String,String>attributes=new HashMap<>(); String rawTitle = "", group = ""; String line; int matches = 0; boolean header = false;
    while ((line = line(reader)) != null) {
      if (line.isEmpty()) continue; if (line.startsWith("#EXTM3U")) { header = true; continue; }
      // An #EXT-X- tag marks the fetched URL itself as an HLS stream. This is allowed only for a
      // fetched list before any entry, which then becomes a single live row and ends parsing.
      if (line.startsWith("#EXT-X-")) { if (base.isEmpty() || matches > 0) throw new ProviderHttp.Failure("format"); DirectStore.Item item = new DirectStore.Item(); item.kind = "live"; item.title = defaultTitle; item.category = "بث مباشر"; item.url = base; item.key = DirectStore.hash("hls:" + base); add(item); return; }
      // The title is the text after the first comma outside quotes, so `#EXTINF:-1 tvg-name="A,B"
      // group-title="News",One` gives title "One" and group "News". With no such comma, tvg-name
      // is used.
      if (line.startsWith("#EXTINF:")) { attributes.clear(); Matcher m = ATTR.matcher(line); while (m.find()) attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4)); int comma=-1; boolean quote=false; for(int i=0;i<line.length();i++){ char character=line.charAt(i); if(character=='"') quote=!quote; else if(character==','&&!quote){comma=i;break;} } rawTitle = comma < 0 ? attributes.getOrDefault("tvg-name", "") : line.substring(comma + 1).trim(); group = attributes.getOrDefault("group-title", ""); header = true; continue; }
      // An #EXTGRP line overrides the group taken from #EXTINF.
      if (line.startsWith("#EXTGRP:")) { group = line.substring(8).trim(); continue; }
      if (line.startsWith("#")) continue; if (!header) throw new ProviderHttp.Failure("format");
      // Relative lines need a fetched base, and a line that cannot be resolved fails the whole
      // list as unsafe.
      HttpUrl resolved = base.isEmpty() ? ProviderHttp.url(line) : ProviderHttp.url(base).resolve(line); if (resolved == null) throw new ProviderHttp.Failure("unsafe");
      // An untitled entry gets a default prefix plus its running number, and an empty group gets a
      // default category.
      DirectStore.Item item = new DirectStore.Item(); item.url = ProviderHttp.url(resolved.toString()).toString(); matches++; item.title = rawTitle.isEmpty() ? "محتوى " + matches : rawTitle; if (group.isEmpty()) group = "عام"; item.category = group; item.art = art(attributes.getOrDefault("tvg-logo", ""), base);
      // An explicit tvg-type wins. Otherwise a path containing /movie/ or ending in mp4, mkv, avi
      // or webm is a movie, so .../film.mkv is a movie and anything else is live.
      String type = attributes.getOrDefault("tvg-type", ""); item.kind = type.equals("movie") || type.equals("vod") ? "movie" : type.equals("live") ? "live" : (resolved.encodedPath().contains("/movie/") || resolved.encodedPath().matches("(?i).*\\.(mp4|mkv|avi|webm)$")) ? "movie" : "live";
      // "Show S02E05" adds a series parent titled "Show" and stores the row as season 2, episode
      // 5. Each episode re-adds its parent under the same key, and an empty prefix keeps the full
      // title.
      Matcher episode = EPISODE.matcher(item.title); if (episode.find()) { DirectStore.Item parent = new DirectStore.Item(); parent.kind = "series"; parent.title = episode.group(1).trim(); if (parent.title.isEmpty()) parent.title = item.title; parent.category = item.category; parent.art = item.art; parent.key = DirectStore.hash("series:" + parent.title + ":" + parent.category); add(parent); item.kind = "episode"; item.parent = parent.key; item.season = Integer.parseInt(episode.group(2)); item.episode = Integer.parseInt(episode.group(3)); }
      // The key combines kind, tvg-id, title and category.
      item.key = DirectStore.hash(item.kind + ":" + attributes.getOrDefault("tvg-id", "") + ":" + item.title + ":" + item.category); add(item); attributes.clear(); rawTitle = ""; group = ""; }
    // A list with no URL lines fails as empty.
    if (matches == 0) throw new ProviderHttp.Failure("empty");
  }

  /**
   * Movie metadata is fetched from the provider only when it is missing or older than 21600
   * seconds (six hours). The fresh result then replaces the stored meta.
   */
  JSONObject details(long id, JSONObject config) throws Exception {
    JSONObject entry = store.entry(id);
    // Non-movies and entries without a provider id return their stored meta unchanged.
    if (!entry.getString("kind").equals("movie") || entry.optString("provider_id").isEmpty()) return entry.getJSONObject("meta");
    JSONObject meta = entry.getJSONObject("meta"); if (meta.optLong("_detail_fetched") > System.currentTimeMillis() / 1000 - 21600) return meta;
    // A response without info fails as format, and nothing is stored.
    JSONObject result = small(xcUrl(config, "get_vod_info").addQueryParameter("vod_id", entry.getString("provider_id")).build().toString()); JSONObject info = result.optJSONObject("info"); if (info == null) throw new ProviderHttp.Failure("format"); meta = meta(info).put("_detail_fetched", System.currentTimeMillis() / 1000); store.metadata(id, meta); return meta;
  }
  /**
   * Episodes are fetched once per series into a temporary generation and then published to the
   * current view. Later calls return the stored seasons.
   */
  JSONObject series(long id, JSONObject config) throws Exception {
    JSONObject entry = store.entry(id); String key = entry.getString("key"); JSONObject cached = store.seasons(key);
    if (cached.getJSONArray("seasons").length() > 0 || entry.optString("provider_id").isEmpty()) return cached;
    // gen is switched to the temporary generation. Any leftover generation with that name is
    // discarded before the fetch.
    String view = store.view(), generation = view + "-episodes-" + id; gen = generation;
    String source = xcUrl(config, "get_series_info").addQueryParameter("series_id", entry.getString("provider_id")).build().toString(); store.discard(generation);
    try (Resource resource = fetch.open(source); ProjectedJson json = new ProjectedJson(resource.input)) {
      // Every top-level field except episodes is skipped, and episodes maps season names to
      // arrays. A row's season comes from its own "season", then from a numeric key of up to 5
      // digits, else 0. Progress is reported every 400 rows.
      json.fields(name -> { if (!name.equals("episodes")) { json.skip(); return; } json.fields(season -> json.array(object -> { String provider = object.optString("id"); if (!provider.matches("[0-9]{1,80}")) return; DirectStore.Item item = new DirectStore.Item(); item.kind = "episode"; item.parent = key; item.provider = provider; item.title = object.optString("title", "حلقة"); item.category = entry.getString("category"); item.season = object.optInt("season", season.matches("[0-9]{1,5}") ? Integer.parseInt(season) : 0); item.episode = object.optInt("episode_num", 0); item.key = DirectStore.hash(key + ":" + provider); item.url = media(config, "series", provider, object.optString("container_extension", "mp4")); JSONObject info = object.optJSONObject("info"); if (info != null) { item.meta = meta(info); item.art = art(info.optString("movie_image", ""), config.getString("host")); } if (!transaction) { store.beginBatch(); transaction = true; } store.add(generation, item); if (++batch >= 400) { flush(); progress.update(store.count(generation)); } })); });
      // Only a fully read response is published under the series key.
      json.end(); flush(); store.publishEpisodes(generation, view, key); return store.seasons(key);
    } catch (Exception error) { abort(); throw error; } finally { store.discard(generation); }
  }
}
