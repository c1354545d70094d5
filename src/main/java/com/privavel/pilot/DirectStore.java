/*
 * Keeps a SQLite catalog of media entries split into generations: each generation is filled to the
 * side and then becomes the one readers see. A full load calls stage, then add (optionally between
 * beginBatch and endBatch), then finish, then publish, which stores the id under the settings key
 * active. A refresh generation is staged with a base generation. Its add calls record every key
 * they see in refresh_seen but write only rows whose keyed fingerprint changed, and commitRefresh
 * then folds those rows into the active generation. catalog, groups, entry and seasons read the
 * generation returned by view and page by ascending entry id. Configs, the digest key and each
 * entry's url and art strings are written only after passing through Secrets.seal.
 */
package com.privavel.pilot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The order of calls is enforced in a few places. publish throws unless finish has marked the
 * generation complete. commitRefresh needs a complete staged generation and an unchanged active
 * id. stage and discard refuse to touch the active generation.
 */
final class DirectStore extends SQLiteOpenHelper {
    /**
     * seal is applied before every write of configs, the digest key and entry secrets, and open is
     * applied after each read of them, so each sealed value must round-trip through open.
     */
    interface Secrets { String seal(String value) throws Exception; String open(String value) throws Exception; }
    /**
     * A builder filled by the caller and consumed by add. category starts as the default label
     * that category() also returns, the text fields start empty, season and episode start at 0,
     * and meta starts as an empty object.
     */
    static final class Item { String key, kind, category = "عام", title = "", url = "", art = "", provider = "", parent = ""; int season = 0, episode = 0; JSONObject meta = new JSONObject(); }
    /**
     * digestKey is loaded lazily by fingerprint. preview, when non-empty, overrides the active
     * generation for readers, and publish resets it to empty.
     */
    final Secrets secrets; byte[] digestKey; volatile String preview = "", preferredKind = "live";
    /**
     * Maps a staged generation id to the generation it refreshes against. It lives only in memory:
     * stage fills it from the config's _refresh_base, while discard and commitRefresh remove the
     * entry. An id with no entry here is treated as a full load.
     */
    final ConcurrentHashMap<String, String> refreshBases = new ConcurrentHashMap<>();
    /**
     * Counters that add updates: rows sealed and written, rows skipped as unchanged, and
     * nanoseconds spent sealing and in add overall.
     */
    long encryptedRows = 0, unchangedRows = 0, sealNanos = 0, writeNanos = 0;
    /**
     * Schema version 3 drives onUpgrade. Write-ahead logging lets reads of the active generation
     * proceed while a staged one is being written.
     */
    DirectStore(Context context, Secrets secrets) { super(context, "mytv_direct_v1.db", null, 3); this.secrets = secrets; setWriteAheadLoggingEnabled(true); }
    /**
     * The first call reads the sealed Base64 key from settings, or generates 32 random bytes and
     * stores them sealed. Every later call reuses the cached key. The result is the Base64
     * HMAC-SHA256 of the UTF-8 value, always 44 characters for the 32-byte MAC, so equal inputs
     * give equal content hashes across restarts.
     */
    synchronized String fingerprint(String value) throws Exception { if (digestKey == null) { String encoded = null; try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key='content_digest_key'", null)) { if (cursor.moveToFirst()) encoded = cursor.getString(0); } if (encoded == null) { digestKey = new byte[32]; new SecureRandom().nextBytes(digestKey); ContentValues values = new ContentValues(); values.put("key", "content_digest_key"); values.put("value", secrets.seal(Base64.encodeToString(digestKey, Base64.NO_WRAP))); getWritableDatabase().insertOrThrow("settings", null, values); } else digestKey = Base64.decode(secrets.open(encoded), Base64.NO_WRAP); } Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(digestKey, "HmacSHA256")); return Base64.encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP); }
    void configureRefresh(String generation, String base) { refreshBases.put(generation, base); }
    String refreshBase(String generation) { return refreshBases.getOrDefault(generation, ""); }
    /**
     * entries holds one row per stable key per generation, enforced by UNIQUE(gen,stable_key). The
     * FTS4 table search carries no key column, so its rowid is set to entries.id and must be kept
     * in step by every insert, move and delete. bookmarks has no gen column, so favorites and
     * positions follow a stable key across generations. The indexes match the keyset queries on
     * (gen,kind,id) and related columns.
     */
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE generations(id TEXT PRIMARY KEY, assignment TEXT NOT NULL, config TEXT NOT NULL, complete INTEGER NOT NULL DEFAULT 0)"); db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT)"); db.execSQL("CREATE TABLE entries(id INTEGER PRIMARY KEY AUTOINCREMENT,gen TEXT NOT NULL,stable_key TEXT NOT NULL,kind TEXT NOT NULL,category TEXT NOT NULL,title TEXT NOT NULL,secrets TEXT NOT NULL,art INTEGER NOT NULL,provider_id TEXT NOT NULL,parent TEXT NOT NULL,season INTEGER NOT NULL,episode INTEGER NOT NULL,meta TEXT NOT NULL,content_hash TEXT NOT NULL DEFAULT '',UNIQUE(gen,stable_key))"); db.execSQL("CREATE INDEX browse_kind ON entries(gen,kind,id)"); db.execSQL("CREATE INDEX browse_category ON entries(gen,kind,category,id)"); db.execSQL("CREATE INDEX browse_episode ON entries(gen,parent,season,id)"); db.execSQL("CREATE VIRTUAL TABLE search USING fts4(title,tokenize=unicode61)"); db.execSQL("CREATE TABLE groups(id INTEGER PRIMARY KEY AUTOINCREMENT,gen TEXT NOT NULL,kind TEXT NOT NULL,name TEXT NOT NULL,count INTEGER NOT NULL)"); db.execSQL("CREATE INDEX group_scope ON groups(gen,kind,id)"); db.execSQL("CREATE TABLE provider_categories(gen TEXT,kind TEXT,provider_id TEXT,name TEXT,PRIMARY KEY(gen,kind,provider_id))"); db.execSQL("CREATE TABLE bookmarks(stable_key TEXT PRIMARY KEY,favorite INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT 0)"); progressiveSchema(db); }
    /**
     * The unique group_name index is what lets add and commitRefresh use INSERT OR IGNORE to
     * create a groups row only once per (gen,kind,name).
     */
    private void progressiveSchema(SQLiteDatabase db) { db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS group_name ON groups(gen,kind,name)"); db.execSQL("CREATE TABLE IF NOT EXISTS refresh_seen(gen TEXT,kind TEXT,stable_key TEXT,PRIMARY KEY(gen,kind,stable_key))"); }
    /**
     * Steps are cumulative: a version 1 database gets the group index and refresh_seen, then the
     * content_hash column. A version 2 database gets only the column. onCreate already includes
     * both.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) { if (from < 2) progressiveSchema(db); if (from < 3) db.execSQL("ALTER TABLE entries ADD COLUMN content_hash TEXT NOT NULL DEFAULT ''"); }

    /**
     * Reads preview once into a local so a concurrent preview change cannot be seen between the
     * test and the return.
     */
    String view() { String current = preview; return current.isEmpty() ? active() : current; }
    void preview(String generation) { preview = generation; }
    /**
     * Returns resume state stored under _load in the generation's sealed config, or an empty
     * object when the generation or the key is absent.
     */
    JSONObject loadState(String id) throws Exception { JSONObject config = configuration(id); if (config == null) return new JSONObject(); return config.optJSONObject("_load") == null ? new JSONObject() : config.getJSONObject("_load"); }
    /**
     * Rewrites the whole config, re-sealed, with _load replaced. A missing generation row fails
     * with the storage failure rather than inserting one.
     */
    void loadState(String id, JSONObject state) throws Exception { JSONObject config = configuration(id); if (config == null) throw new ProviderHttp.Failure("storage"); config.put("_load", state); ContentValues values = new ContentValues(); values.put("config", secrets.seal(config.toString())); getWritableDatabase().update("generations", values, "id=?", new String[]{id}); }
    /**
     * Checks usable space in the directory holding the database file. Below 32 MiB (33,554,432
     * bytes) it throws disk_space with the free and required byte counts.
     */
    void checkSpace() throws ProviderHttp.Failure { long free = new File(getWritableDatabase().getPath()).getParentFile().getUsableSpace(); if (free < 32L * 1024 * 1024) throw new ProviderHttp.Failure("disk_space", free, 32L * 1024 * 1024); }
    /**
     * Produces lowercase hex SHA-256, 64 characters. Each byte is masked to 0..255 first so a
     * negative Java byte such as -1 becomes 255 and prints as "ff".
     */
    static String hash(String value) throws Exception { byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); final char[] h = "0123456789abcdef".toCharArray(); for (byte b : digest) { out.append(h[(b & 255) >>> 4]).append(h[b & 15]); } return out.toString(); }
    /**
     * Returns an empty string when no generation has been published yet, and view and stage treat
     * that value as "nothing active".
     */
    String active() { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key='active'", null)) { return cursor.moveToFirst() ? cursor.getString(0) : ""; } }
    /**
     * Returns null when the generation row does not exist, and callers such as loadState and
     * lastRefresh rely on that to fall back to defaults.
     */
    JSONObject configuration(String id) throws Exception { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT config FROM generations WHERE id=?", new String[]{id})) { return cursor.moveToFirst() ? new JSONObject(secrets.open(cursor.getString(0))) : null; } }
    /**
     * True only when finish has set the complete column to 1. A missing row counts as incomplete.
     */
    boolean complete(String id) { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT complete FROM generations WHERE id=?", new String[]{id})) { return cursor.moveToFirst() && cursor.getInt(0) == 1; } }
    /**
     * Stores the provider expiry, when given, in the sealed config. A null expires just re-seals
     * the config unchanged.
     */
    void report(String id, Long expires) throws Exception { JSONObject config = configuration(id); if (expires != null) config.put("_provider_expires", expires); ContentValues values = new ContentValues(); values.put("config", secrets.seal(config.toString())); getWritableDatabase().update("generations", values, "id=?", new String[]{id}); }
    /**
     * The call to fingerprint("") makes sure the digest key exists before any add runs. The
     * config's attempt field becomes the generation id and its id field the assignment. An earlier
     * generation with the same attempt id is discarded first, so restaging starts from empty, and
     * insertOrThrow fails if a row still exists.
     */
    void stage(JSONObject config) throws Exception { fingerprint(""); String id = config.getString("attempt"); if (id.equals(active())) throw new ProviderHttp.Failure("storage"); discard(id); if (config.has("_refresh_base")) configureRefresh(id, config.getString("_refresh_base")); ContentValues values = new ContentValues(); values.put("id", id); values.put("assignment", config.getString("id")); values.put("config", secrets.seal(config.toString())); getWritableDatabase().insertOrThrow("generations", null, values); }
    /**
     * Search rows are deleted before entries because their selection reads entries.id for this
     * generation. In the other order the subquery would match nothing and leave orphaned FTS rows.
     * Everything runs in one transaction, and the active generation is never removed.
     */
    void discard(String id) { if (id.equals(active())) return; refreshBases.remove(id); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { db.execSQL("DELETE FROM search WHERE rowid IN (SELECT id FROM entries WHERE gen=?)", new Object[]{id}); for (String table : new String[]{"entries", "groups", "provider_categories", "refresh_seen"}) db.delete(table, "gen=?", new String[]{id}); db.delete("generations", "id=?", new String[]{id}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
    /**
     * Opens a transaction that stays open across many add calls. endBatch must follow on the same
     * thread.
     */
    void beginBatch() { getWritableDatabase().beginTransaction(); }
    /**
     * Commits when success is true. Otherwise ending the transaction without marking it successful
     * rolls back every add since beginBatch.
     */
    void endBatch(boolean success) { SQLiteDatabase db = getWritableDatabase(); if (success) db.setTransactionSuccessful(); db.endTransaction(); }
    /**
     * Upserts the provider's category name for (gen,kind,provider), truncated to 160 characters,
     * the same limit add applies to entry categories.
     */
    void category(String id, String kind, String provider, String name) { ContentValues values = new ContentValues(); values.put("gen", id); values.put("kind", kind); values.put("provider_id", provider); values.put("name", cut(name, 160)); getWritableDatabase().insertWithOnConflict("provider_categories", null, values, SQLiteDatabase.CONFLICT_REPLACE); }
    /**
     * An unknown provider category yields the default category label, the same value Item.category
     * starts with.
     */
    String category(String id, String kind, String provider) { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM provider_categories WHERE gen=? AND kind=? AND provider_id=?", new String[]{id, kind, provider})) { return cursor.moveToFirst() ? cursor.getString(0) : "عام"; } }
    /**
     * Truncates by UTF-16 char count: cut("abcdef", 4) gives "abcd", and a shorter value is
     * returned unchanged.
     */
    static String cut(String value, int maxLength) { return value.length() > maxLength ? value.substring(0, maxLength) : value; }
    // Rows whose content hash matches the refresh base are only marked as seen, not rewritten.
    void add(String id, Item item) throws Exception { SQLiteDatabase db = getWritableDatabase(); ContentValues values = new ContentValues(); values.put("gen", id); values.put("stable_key", item.key); values.put("kind", item.kind); long start = System.nanoTime(); String secretSource = new JSONObject().put("url", item.url).put("art", item.art).toString(); String digest = fingerprint(new JSONArray().put(item.key).put(item.kind).put(item.category).put(item.title).put(secretSource).put(item.provider).put(item.parent).put(item.season).put(item.episode).put(item.meta.toString()).toString()); String base = refreshBase(id); String duplicateBase = base.isEmpty() ? id : base; db.execSQL("INSERT OR IGNORE INTO refresh_seen(gen,kind,stable_key) VALUES(?,?,?)", new Object[]{id, item.kind, item.key}); try (Cursor cursor = db.rawQuery("SELECT content_hash FROM entries WHERE gen=? AND stable_key=?", new String[]{duplicateBase, item.key})) { if (cursor.moveToFirst() && digest.equals(cursor.getString(0))) { unchangedRows++; writeNanos += System.nanoTime() - start; return; } } values.put("content_hash", digest); values.put("category", cut(item.category, 160)); values.put("title", cut(item.title, 300)); long sealStart = System.nanoTime(); values.put("secrets", secrets.seal(secretSource)); sealNanos += System.nanoTime() - sealStart; encryptedRows++; values.put("art", item.art.isEmpty() ? 0 : 1); values.put("provider_id", cut(item.provider, 80)); values.put("parent", item.parent); values.put("season", item.season); values.put("episode", item.episode); values.put("meta", item.meta.toString()); long rowId = db.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_IGNORE); if (rowId != -1) { db.execSQL("INSERT INTO search(rowid,title) VALUES(?,?)", new Object[]{rowId, item.title}); db.execSQL("INSERT OR IGNORE INTO groups(gen,kind,name,count) VALUES(?,?,?,0)", new Object[]{id, item.kind, cut(item.category, 160)}); db.execSQL("UPDATE groups SET count=count+1 WHERE gen=? AND kind=? AND name=?", new Object[]{id, item.kind, cut(item.category, 160)}); } else { try (Cursor old = db.rawQuery("SELECT category FROM entries WHERE gen=? AND stable_key=?", new String[]{id, item.key})) { if (old.moveToFirst() && !old.getString(0).equals(cut(item.category, 160))) { db.execSQL("UPDATE groups SET count=count-1 WHERE gen=? AND kind=? AND name=?", new Object[]{id, item.kind, old.getString(0)}); db.execSQL("INSERT OR IGNORE INTO groups(gen,kind,name,count) VALUES(?,?,?,0)", new Object[]{id, item.kind, cut(item.category, 160)}); db.execSQL("UPDATE groups SET count=count+1 WHERE gen=? AND kind=? AND name=?", new Object[]{id, item.kind, cut(item.category, 160)}); } } db.update("entries", values, "gen=? AND stable_key=?", new String[]{id, item.key}); db.execSQL("UPDATE search SET title=? WHERE rowid=(SELECT id FROM entries WHERE gen=? AND stable_key=?)", new Object[]{item.title, id, item.key}); } writeNanos += System.nanoTime() - start; }
    /**
     * Starts a pass over one kind by forgetting which keys were seen for it. The following add
     * calls rebuild refresh_seen, and finishSection deletes whatever was not seen again.
     */
    void beginSection(String id, String kind) { getWritableDatabase().delete("refresh_seen", "gen=? AND kind=?", new String[]{id, kind}); }
    /**
     * Only applies in refresh mode. If the base generation has at least one row of this kind but
     * the pass recorded no keys for it, this throws empty, so finishSection or commitRefresh is
     * not reached with an empty section.
     */
    void requireNonemptyRefreshSection(String id, String kind) throws Exception { String base = refreshBase(id); if (base.isEmpty()) return; try (Cursor oldRows = getReadableDatabase().rawQuery("SELECT 1 FROM entries WHERE gen=? AND kind=? LIMIT 1", new String[]{base, kind}); Cursor newRows = getReadableDatabase().rawQuery("SELECT 1 FROM refresh_seen WHERE gen=? AND kind=? LIMIT 1", new String[]{id, kind})) { if (oldRows.moveToFirst() && !newRows.moveToFirst()) throw new ProviderHttp.Failure("empty"); } }
    /**
     * Deletes this generation's entries of the kind whose keys were not seen in the pass, removing
     * their search rows first while the entries still exist. It then recounts every group of that
     * kind from the remaining entries and drops groups left at zero, all in one transaction.
     */
    void finishSection(String id, String kind) { SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { Object[] args = new Object[]{id, kind, id, kind}; db.execSQL("DELETE FROM search WHERE rowid IN (SELECT id FROM entries WHERE gen=? AND kind=? AND stable_key NOT IN (SELECT stable_key FROM refresh_seen WHERE gen=? AND kind=?))", args); db.execSQL("DELETE FROM entries WHERE gen=? AND kind=? AND stable_key NOT IN (SELECT stable_key FROM refresh_seen WHERE gen=? AND kind=?)", args); db.execSQL("UPDATE groups SET count=(SELECT count(*) FROM entries e WHERE e.gen=groups.gen AND e.kind=groups.kind AND e.category=groups.name) WHERE gen=? AND kind=?", new Object[]{id, kind}); db.delete("groups", "gen=? AND kind=? AND count=0", new String[]{id, kind}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
    /**
     * In refresh mode unchanged rows are never written to entries, so the seen-key table gives the
     * real size. For example, 500 keys seen with 3 changed gives 500, not 3.
     */
    int count(String id) { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT count(*) FROM " + (refreshBase(id).isEmpty() ? "entries" : "refresh_seen") + " WHERE gen=?", new String[]{id})) { cursor.moveToFirst(); return cursor.getInt(0); } }
    /**
     * Refuses to mark an empty generation complete, so publish and commitRefresh never act on a
     * generation with zero rows or zero seen keys.
     */
    void finish(String id) throws Exception { if (count(id) == 0) throw new ProviderHttp.Failure("empty"); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { db.execSQL("UPDATE generations SET complete=1 WHERE id=?", new Object[]{id}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
    /**
     * _last_refresh is set in epoch seconds only if absent, so republishing keeps the first time.
     * The settings row for active is replaced, which makes readers switch at once, and preview is
     * cleared so view follows the new active id.
     */
    void publish(String id) throws Exception { if (!complete(id)) throw new ProviderHttp.Failure("storage"); JSONObject config = configuration(id); if (!config.has("_last_refresh")) { config.put("_last_refresh", System.currentTimeMillis() / 1000); ContentValues values = new ContentValues(); values.put("config", secrets.seal(config.toString())); getWritableDatabase().update("generations", values, "id=?", new String[]{id}); } ContentValues active = new ContentValues(); active.put("key", "active"); active.put("value", id); getWritableDatabase().insertWithOnConflict("settings", null, active, SQLiteDatabase.CONFLICT_REPLACE); preview = ""; }
    /**
     * Returns epoch seconds, or 0 when the generation or the _last_refresh key is missing.
     */
    long lastRefresh(String id) throws Exception { JSONObject config = configuration(id); return config == null ? 0 : config.optLong("_last_refresh"); }
    // Merges a completed refresh generation into the active one and drops active entries the refresh no longer lists.
    void commitRefresh(String staged, String expectedActive, boolean series) throws Exception { if (!active().equals(expectedActive) || !complete(staged)) throw new MainActivity.ApiError(409, "تغيّرت القائمة أثناء التحديث."); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { List<Long> moved = new ArrayList<>(); try (Cursor cursor = db.rawQuery("SELECT * FROM entries WHERE gen=? ORDER BY id", new String[]{staged})) { while (cursor.moveToNext()) { long live; try (Cursor match = db.rawQuery("SELECT id FROM entries WHERE gen=? AND stable_key=?", new String[]{expectedActive, str(cursor, "stable_key")})) { live = match.moveToFirst() ? match.getLong(0) : -1; } if (live < 0) { moved.add(cursor.getLong(cursor.getColumnIndexOrThrow("id"))); continue; } ContentValues values = new ContentValues(); for (String column : new String[]{"kind", "category", "title", "secrets", "art", "provider_id", "parent", "season", "episode", "meta", "content_hash"}) values.put(column, str(cursor, column)); db.update("entries", values, "id=?", new String[]{String.valueOf(live)}); db.execSQL("UPDATE search SET title=? WHERE rowid=?", new Object[]{str(cursor, "title"), live}); } } for (long id : moved) db.execSQL("UPDATE entries SET gen=? WHERE id=?", new Object[]{expectedActive, id});
            // Active rows whose keys were not seen by the refresh are purged, search rows first.
            // With series set, episodes are exempt from that check and are removed only when their
            // parent key no longer names a series row. Groups are then created for every category
            // present, recounted and pruned at zero. The active config takes a new _last_refresh
            // and the staged _provider_expires, or loses it. After the commit, discard removes the
            // staged rows that were copied into existing active rows.
            String purge = "gen=? AND " + (series ? "kind!='episode' AND " : "") + "stable_key NOT IN (SELECT stable_key FROM refresh_seen WHERE gen=?)"; db.execSQL("DELETE FROM search WHERE rowid IN (SELECT id FROM entries WHERE " + purge + ")", new Object[]{expectedActive, staged}); db.execSQL("DELETE FROM entries WHERE " + purge, new Object[]{expectedActive, staged}); if (series) { db.execSQL("DELETE FROM search WHERE rowid IN (SELECT id FROM entries WHERE gen=? AND kind='episode' AND parent NOT IN (SELECT stable_key FROM entries WHERE gen=? AND kind='series'))", new Object[]{expectedActive, expectedActive}); db.execSQL("DELETE FROM entries WHERE gen=? AND kind='episode' AND parent NOT IN (SELECT stable_key FROM entries WHERE gen=? AND kind='series')", new Object[]{expectedActive, expectedActive}); } db.execSQL("INSERT OR IGNORE INTO groups(gen,kind,name,count) SELECT gen,kind,category,0 FROM entries WHERE gen=? GROUP BY gen,kind,category", new Object[]{expectedActive}); db.execSQL("UPDATE groups SET count=(SELECT count(*) FROM entries e WHERE e.gen=groups.gen AND e.kind=groups.kind AND e.category=groups.name) WHERE gen=?", new Object[]{expectedActive}); db.delete("groups", "gen=? AND count=0", new String[]{expectedActive}); JSONObject config = configuration(expectedActive), staging = configuration(staged); config.put("_last_refresh", System.currentTimeMillis() / 1000); if (staging.has("_provider_expires")) config.put("_provider_expires", staging.getLong("_provider_expires")); else config.remove("_provider_expires"); ContentValues values = new ContentValues(); values.put("config", secrets.seal(config.toString())); db.update("generations", values, "id=?", new String[]{expectedActive}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } discard(staged); refreshBases.remove(staged); }
    /**
     * Stale ids are collected before any delete so the cursor is closed first. Every generation
     * except the active one and the one named by the caller is discarded.
     */
    void prune(String activeGeneration) { List<String> stale = new ArrayList<>(); try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM generations WHERE id!=? AND id!=?", new String[]{active(), activeGeneration})) { while (cursor.moveToNext()) stale.add(cursor.getString(0)); } for (String id : stale) discard(id); }
    /**
     * Clamps to the range 0 to maximum. A missing or non-integer parameter makes parseInt throw,
     * which yields the fallback. For example after=-5 gives 0, limit=500 with maximum 100 gives
     * 100, and limit=abc gives the fallback.
     */
    static int number(Uri uri, String name, int fallback, int maximum) { try { return Math.min(maximum, Math.max(0, Integer.parseInt(uri.getQueryParameter(name)))); } catch (Exception ignored) { return fallback; } }
    /**
     * Only an absent parameter gets the fallback. One present but empty, such as generation=,
     * returns an empty string.
     */
    private static String param(Uri uri, String name, String fallback) { String value = uri.getQueryParameter(name); return value == null ? fallback : value; }
    /**
     * Each run of letters or digits becomes a quoted prefix term, and the terms are joined with
     * spaces, which FTS4 reads as AND. For example, "Sky-News 24" gives "Sky*" "News*" "24*".
     * Quotes cannot reach the query because the split removes them. Building stops once the query
     * passes 250 characters.
     */
    static String searchQuery(String input) { StringBuilder query = new StringBuilder(); for (String phrase : input.split("[^\\p{L}\\p{N}]+")) { if (phrase.isEmpty()) continue; if (query.length() > 0) query.append(' '); query.append('"').append(cut(phrase, 64)).append("*\""); if (query.length() > 250) break; } return query.toString(); }
    /**
     * The dummy scheme and host only let Uri parse the query. An empty or matching generation
     * passes, and any other value means the list changed and yields 409. Paging is keyset on e.id
     * greater than after. One extra row is fetched to detect more: with limit 2 and matches 5, 9
     * and 12, items are 5 and 9, and next is 9. favorites=true turns the LEFT JOIN into a filter
     * on favorite=1. A limit of 0 becomes 1.
     */
    JSONObject catalog(String pathAndQuery) throws Exception { Uri uri = Uri.parse("https://local" + pathAndQuery); String current = view(); String requested = param(uri, "generation", current); if (!requested.isEmpty() && !requested.equals(current)) throw new MainActivity.ApiError(409, "تم تحديث القائمة؛ أعد المحاولة."); String kind = param(uri, "kind", "live"), sql = "e.gen=? AND e.kind=? AND e.id>?"; List<String> args = new ArrayList<>(Arrays.asList(current, kind, String.valueOf(number(uri, "after", 0, Integer.MAX_VALUE)))); for (String[] rule : new String[][]{{"category", "e.category"}, {"parent_key", "e.parent"}}) { String value = param(uri, rule[0], ""); if (!value.isEmpty()) { sql += " AND " + rule[1] + "=?"; args.add(value); } } if (uri.getQueryParameter("season") != null) { sql += " AND e.season=?"; args.add(String.valueOf(number(uri, "season", 0, 100000))); } if ("true".equals(param(uri, "favorites", "false"))) sql += " AND b.favorite=1"; String term = searchQuery(cut(param(uri, "q", ""), 300)); if (!term.isEmpty()) { sql += " AND e.id IN (SELECT rowid FROM search WHERE title MATCH ?)"; args.add(term); } int limit = Math.max(1, number(uri, "limit", 48, 100)); JSONArray items = new JSONArray(); long next = 0; boolean more = false; try (Cursor cursor = getReadableDatabase().rawQuery("SELECT e.*,coalesce(b.favorite,0) AS favorite,coalesce(b.position,0) AS position FROM entries e LEFT JOIN bookmarks b ON b.stable_key=e.stable_key WHERE " + sql + " ORDER BY e.id LIMIT " + (limit + 1), args.toArray(new String[0]))) { while (cursor.moveToNext()) { if (items.length() == limit) { more = true; break; } JSONObject item = publicItem(cursor); next = item.getLong("id"); items.put(item); } } return new JSONObject().put("items", items).put("next", more ? next : JSONObject.NULL).put("generation", current); }
    /**
     * Uses the same keyset paging as catalog over group ids, with a default and maximum of 100.
     * Unlike catalog it does not reject a mismatched generation parameter and always reports the
     * current view.
     */
    JSONObject groups(String pathAndQuery) throws Exception { Uri uri = Uri.parse("https://local" + pathAndQuery); int limit = Math.max(1, number(uri, "limit", 100, 100)); JSONArray items = new JSONArray(); long next = 0; boolean more = false; String generation = view(); try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,name,count FROM groups WHERE gen=? AND kind=? AND id>? ORDER BY id LIMIT " + (limit + 1), new String[]{generation, param(uri, "kind", "live"), String.valueOf(number(uri, "after", 0, Integer.MAX_VALUE))})) { while (cursor.moveToNext()) { if (items.length() == limit) { more = true; break; } next = cursor.getLong(0); items.put(new JSONObject().put("name", cursor.getString(1)).put("count", cursor.getInt(2))); } } return new JSONObject().put("items", items).put("next", more ? next : JSONObject.NULL).put("generation", generation); }
    /**
     * Throws IllegalArgumentException when the cursor lacks the column.
     */
    static String str(Cursor cursor, String column) { return cursor.getString(cursor.getColumnIndexOrThrow(column)); }
    /**
     * Builds the client-facing item without the sealed secrets or the provider id. art and
     * favorite are 0/1 integers read as strings, so any value other than "0" counts as true.
     */
    private JSONObject publicItem(Cursor cursor) throws Exception { return new JSONObject().put("id", cursor.getLong(cursor.getColumnIndexOrThrow("id"))).put("key", str(cursor, "stable_key")).put("title", str(cursor, "title")).put("kind", str(cursor, "kind")).put("category", str(cursor, "category")).put("has_art", !"0".equals(str(cursor, "art"))).put("season", cursor.getInt(cursor.getColumnIndexOrThrow("season"))).put("episode", cursor.getInt(cursor.getColumnIndexOrThrow("episode"))).put("meta", new JSONObject(str(cursor, "meta"))).put("favorite", !"0".equals(str(cursor, "favorite"))).put("position_ms", cursor.getLong(cursor.getColumnIndexOrThrow("position"))); }
    /**
     * Only rows in the current view generation resolve, and any other id gives 409. Unlike
     * publicItem, the result also carries the opened url and art object as private, plus
     * provider_id.
     */
    JSONObject entry(long id) throws Exception { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT e.*,coalesce(b.favorite,0) AS favorite,coalesce(b.position,0) AS position FROM entries e LEFT JOIN bookmarks b ON b.stable_key=e.stable_key WHERE e.gen=? AND e.id=?", new String[]{view(), String.valueOf(id)})) { if (!cursor.moveToFirst()) throw new MainActivity.ApiError(409, "العنصر ليس في القائمة الحالية."); return publicItem(cursor).put("private", new JSONObject(secrets.open(str(cursor, "secrets")))).put("provider_id", str(cursor, "provider_id")); } }
    /**
     * entry() confirms the id is in the current view and supplies the stable key, so the bookmark
     * survives later generations. The row is created with zeros first, then only the fields
     * present in the body are updated, with a negative position raised to 0.
     */
    JSONObject bookmark(long id, JSONObject body) throws Exception { String key = entry(id).getString("key"); SQLiteDatabase db = getWritableDatabase(); db.execSQL("INSERT OR IGNORE INTO bookmarks(stable_key,favorite,position) VALUES(?,0,0)", new Object[]{key}); ContentValues values = new ContentValues(); if (body.has("favorite")) values.put("favorite", body.getBoolean("favorite") ? 1 : 0); if (body.has("position_ms")) values.put("position", Math.max(0L, body.getLong("position_ms"))); if (values.size() > 0) db.update("bookmarks", values, "stable_key=?", new String[]{key}); return new JSONObject().put("ok", true); }
    /**
     * Replaces meta only for a row in the current view generation. Any other id updates nothing,
     * without an error.
     */
    void metadata(long id, JSONObject value) { ContentValues values = new ContentValues(); values.put("meta", value.toString()); getWritableDatabase().update("entries", values, "gen=? AND id=?", new String[]{view(), String.valueOf(id)}); }
    /**
     * Counts entries per season for one parent in the current view, ordered by ascending season
     * number, for example seasons 1 and 2 with 10 and 8 episodes.
     */
    JSONObject seasons(String parent) throws Exception { JSONArray seasons = new JSONArray(); try (Cursor cursor = getReadableDatabase().rawQuery("SELECT season,count(*) FROM entries WHERE gen=? AND parent=? GROUP BY season ORDER BY season", new String[]{view(), parent})) { while (cursor.moveToNext()) seasons.put(new JSONObject().put("number", cursor.getInt(0)).put("count", cursor.getInt(1))); } return new JSONObject().put("parent_key", parent).put("seasons", seasons); }
    /**
     * Replaces every active row under one parent with the staged generation's rows. Search rows
     * need no rewrite because moving a row by changing gen keeps its id and thus its rowid link.
     * The check is against view, not active, and an empty staged generation throws empty before
     * anything is deleted.
     */
    void publishEpisodes(String staged, String expectedActive, String parent) throws Exception { if (!expectedActive.equals(view())) throw new MainActivity.ApiError(409, "تغيّرت القائمة."); if (count(staged) == 0) throw new ProviderHttp.Failure("empty"); SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { db.execSQL("DELETE FROM search WHERE rowid IN (SELECT id FROM entries WHERE gen=? AND parent=?)", new Object[]{expectedActive, parent}); db.delete("entries", "gen=? AND parent=?", new String[]{expectedActive, parent}); db.execSQL("UPDATE entries SET gen=? WHERE gen=?", new Object[]{expectedActive, staged}); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
}
