/*
 * Keeps this device's direct-mode state in step with a backend reached through Api.call, runs
 * provider catalogue imports on one background thread, and serves local catalogue, playback and
 * image requests. state() polls "/direct/state", updates enabled, authorized, current and
 * candidate, and decides whether to launch start() or startRefresh(). Both tasks share the busy
 * flag, so only one runs at a time, and they report through ack() and the changed callback. A
 * loaded attempt is published only after two fresh server checks agree. local(), play() and
 * image() depend on usable(), which needs a lease renewed within the last 30 seconds, and close()
 * leaves closing the store to a running task's finally block.
 */
package com.privavel.pilot;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.MalformedJsonException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Direct mode: import, local catalogue, and reporting. */
final class DirectController implements AutoCloseable {
    /**
     * Sends a request with a path, an HTTP method and an optional JSON body; state() treats a
     * MainActivity.ApiError with status 404 on "/direct/state" as direct mode being absent.
     */
    interface Api { JSONObject call(String path, String method, JSONObject body) throws Exception; }

    final Api api;
    final DirectStore store;
    final ProviderHttp http;
    final ExecutorService importer = Executors.newSingleThreadExecutor();
    final Runnable changed;
    /**
     * Set by compareAndSet in start() and startRefresh() and cleared in their finally blocks, so
     * at most one import or refresh is queued or running; local() also reads it to refuse new
     * work.
     */
    final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile because progress callbacks on the importer thread read these while state() writes
     * them under the monitor.
     */
    volatile boolean closed, enabled, authorized;
    /**
     * An elapsedRealtime deadline: usable() holds only before it, each successful server check
     * moves it 30_000 ms ahead, and an ApiError failure sets it to 0 so serving stops at once.
     */
    volatile long lease;
    /**
     * current is the attempt the server has accepted and candidate the one being prepared; a
     * non-empty localError takes the place of the server's error in direct_error.
     */
    volatile String current = "", candidate = "", localError = "", refreshError = "";
    /**
     * Non-empty only while a refresh task is pending or running and names its "<attempt>-refresh"
     * generation; state() uses it to report refreshing and refresh_report.
     */
    volatile String refreshGeneration = "";
    volatile long refreshCompleted;
    /**
     * start() skips this attempt unless an unfinishedKind is given, so repeated state() polls do
     * not restart a load that has just failed.
     */
    volatile String failedAttempt = "";
    volatile long retryAfter;
    /**
     * Transport built once from http and shared by every import and refresh; local() builds its
     * own for lookups.
     */
    DirectImporter.Fetch providerFetch;

    DirectController(Api api, DirectStore store, ProviderHttp http, Runnable changed) {
        this.api = api; this.store = store; this.http = http; this.changed = changed;
        providerFetch = DirectImporter.transport(http);
    }

    /**
     * Merges the server's direct state into the caller's status object s and returns it. On a 404
     * it returns s unchanged with enabled and authorized false. When not authorized, status
     * becomes "suspended" unless s already says "expired" or "revoked".
     */
    synchronized JSONObject state(JSONObject s) throws Exception {
        if (closed) throw new MainActivity.ApiError(409, "أُغلق التطبيق.");
        JSONObject st;
        try { st = api.call("/direct/state", "GET", null); }
        catch (MainActivity.ApiError e) {
            if (e.status != 404) throw e;
            enabled = false;
            authorized = false;
            return s;
        }
        enabled = st.optBoolean("enabled");
        authorized = st.optBoolean("authorized");
        JSONObject c = st.optJSONObject("current"), cd = st.optJSONObject("candidate");
        current = c == null ? "" : c.optString("attempt");
        candidate = cd == null ? "" : cd.optString("attempt");
        if (!enabled) { store.preview(""); return s; }
        // Each authorized poll grants 30 s of use, so the caller has to keep calling state() for
        // the catalogue to stay usable.
        lease = authorized ? SystemClock.elapsedRealtime() + 30_000 : 0;
        if (!authorized) {
            store.preview("");
            String status = s.optString("status");
            return s.put("status", status.equals("expired") || status.equals("revoked") ? status : "suspended");
        }
        // A fully imported current attempt is published if the store shows a different active one;
        // localError is cleared only when there is no candidate, so a candidate's failure message
        // stays visible.
        if (c != null && store.complete(current)) {
            if (!store.active().equals(current)) store.publish(current);
            if (cd == null) localError = "";
        }
        // The report comes from the candidate's local state when one exists, otherwise from
        // current's.
        JSONObject report = store.loadState(cd == null ? current : candidate);
        // A candidate is previewed before becoming current only if its report is validated, its
        // provider expiry has not passed, and it has progress or nothing else is active; with
        // progress 0 and an active "a1", no preview is set and a1 stays in view.
        boolean preview = cd != null && report.optBoolean("validated")
            && validExpiry(candidate) && (report.optInt("progress") > 0 || store.active().isEmpty());
        store.preview(preview ? candidate : "");
        // Tried in order: resume an incomplete current attempt without acks, continue a waiting or
        // loading candidate, or retry a failed candidate once, tagged "unfinished", when it has no
        // local report. start() returns at once while busy, so polls do not queue duplicates.
        if (c != null && !store.complete(current) && !preview) start(c, true);
        else if (cd != null && (cd.optString("status").equals("waiting")
                || cd.optString("status").equals("loading"))) start(cd, false);
        else if (cd != null && cd.optString("status").equals("failed")
                && report.length() == 0 && !candidate.equals(failedAttempt)) start(cd, false, "unfinished");
        // Evaluated after the preview is set because usable() reads store.view(); expires prefers
        // the top-level server value and falls back to the viewed attempt's.
        if (usable()) {
            JSONObject viewedAttempt = preview ? cd : c;
            s.put("status", "active").put("generation", store.view())
                .put("source_name", viewedAttempt.optString("name"))
                .put("expires", st.optLong("expires", viewedAttempt.optLong("expires")))
                .put("direct_entry", true);
        } else if (!current.isEmpty() || !s.optString("status").equals("active")) s.put("status", "preparing");
        // direct_progress takes the larger of server and local progress, so a server value of 40
        // and a local value of 55 report 55.
        s.put("direct_status", cd == null ? (usable() ? "ready" : "waiting") : cd.optString("status"))
            .put("direct_progress", Math.max(cd == null ? 0 : cd.optInt("progress"), report.optInt("progress")))
            .put("direct_report", report)
            .put("direct_error", localError.isEmpty() ? (cd == null ? "" : cd.optString("error")) : localError)
            .put("refreshing", busy.get() && !refreshGeneration.isEmpty())
            .put("refresh_error", refreshError)
            .put("last_refresh", store.lastRefresh(store.active()))
            .put("refresh_completed", refreshCompleted);
        if (!refreshGeneration.isEmpty()) s.put("refresh_report", store.loadState(refreshGeneration));
        // A leftover refresh generation is resumed only when no candidate exists, no task runs,
        // and it is not marked _refresh_failed; startRefresh's catch sets that mark to stop
        // endless automatic retries.
        if (c != null && cd == null && !busy.get()) {
            JSONObject refreshConfig = store.configuration(current + "-refresh");
            if (refreshConfig != null && !refreshConfig.optBoolean("_refresh_failed"))
                startRefresh(c, true);
        }
        return s;
    }

    /**
     * _provider_expires is in epoch seconds and is compared with currentTimeMillis / 1000, so 1000
     * against a clock at 999.5 s (truncated to 999) is still valid. A missing key means no expiry;
     * a missing config or any read error counts as invalid.
     */
    boolean validExpiry(String attempt) {
        try {
            JSONObject config = store.configuration(attempt);
            return config != null && (!config.has("_provider_expires")
                || config.getLong("_provider_expires") > System.currentTimeMillis() / 1000);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Every condition must hold, and the viewed generation must be current or candidate, so a
     * published generation stops being served once the server moves to another attempt.
     */
    boolean usable() {
        String generation = store.view();
        return !closed && enabled && authorized && SystemClock.elapsedRealtime() < lease
            && !generation.isEmpty() && (generation.equals(current) || generation.equals(candidate))
            && validExpiry(generation);
    }

    /**
     * True when direct mode is on and there is a current attempt or a preview; local() then throws
     * 403 instead of returning null for another handler.
     */
    boolean ownsCatalogue() { return enabled && (!current.isEmpty() || !store.preview.isEmpty()); }
    void assertUsable() throws MainActivity.ApiError {
        if (!usable()) throw new MainActivity.ApiError(403, "تعذر تأكيد صلاحية القائمة على الجهاز.");
    }

    JSONObject ack(JSONObject attempt, String status, int progress, Long expires, String error) throws Exception {
        return ack(attempt, status, progress, expires, error, false);
    }

    /**
     * Posts to "/direct/ack", naming the assignment by id, attempt and device_revision; the local
     * report is attached with its progress overwritten when non-empty, and retry marks a
     * user-started retry. Missing id, attempt or device_revision makes the get calls throw.
     */
    JSONObject ack(JSONObject attempt, String status, int progress, Long expires,
                   String error, boolean userRetry) throws Exception {
        JSONObject body = new JSONObject()
            .put("assignment_id", attempt.getString("id"))
            .put("attempt", attempt.getString("attempt"))
            .put("device_revision", attempt.getInt("device_revision"))
            .put("status", status).put("progress", progress).put("error_code", error);
        if (expires != null) body.put("provider_expires", expires);
        JSONObject report = store.loadState(attempt.getString("attempt"));
        if (report.length() > 0) body.put("report", report.put("progress", progress));
        if (userRetry) body.put("retry", true);
        return api.call("/direct/ack", "POST", body);
    }

    void start(JSONObject first, boolean onlyIfUsable) { start(first, onlyIfUsable, null); }

    /**
     * onlyIfUsable true resumes the current attempt quietly, sending no acks and re-fetching the
     * source as its liveness check. A non-null unfinishedKind is an explicit retry that bypasses
     * the failedAttempt guard and is passed to loader.retry.
     */
    void start(JSONObject first, boolean onlyIfUsable, String unfinishedKind) {
        if (unfinishedKind == null && first.optString("attempt").equals(failedAttempt)) return;
        if (closed || !busy.compareAndSet(false, true)) return;
        importer.execute(() -> {
            JSONObject assignment = null;
            String attempt = first.optString("attempt");
            boolean ready = false;
            try {
                localError = "";
                // The source is re-fetched and its attempt compared with the one requested, so a
                // replaced assignment aborts with 409 before anything downloads.
                assignment = api.call("/direct/source/" + first.getString("id"), "GET", null);
                if (!assignment.getString("attempt").equals(attempt))
                    throw new MainActivity.ApiError(409, "تغيّر طلب التحميل.");
                JSONObject source = assignment;
                // Single-element arrays let the progress lambda update its throttling state.
                final long[] lastPoll = {0}, lastReport = {0};
                final String[] lastStage = {""};
                if (!onlyIfUsable) ack(source, "loading", store.count(attempt), null, "", unfinishedKind != null);
                // Runs on the importer thread; throwing ApiError aborts the load when the
                // controller is closed, deauthorized, or the tracked attempt (current or
                // candidate) has changed.
                DirectImporter loader = new DirectImporter(store, providerFetch, progress -> {
                    if (closed || !authorized || !(onlyIfUsable ? current : candidate).equals(attempt))
                        throw new MainActivity.ApiError(409, "تغيّر طلب التحميل.");
                    JSONObject live = store.loadState(attempt);
                    long now = SystemClock.elapsedRealtime();
                    // Joins the stage name with that section's status, so any stage or status
                    // change forces a server poll below.
                    String stage = live.optString("stage") + ":"
                        + (live.optJSONObject("sections").optJSONObject(live.optString("stage")).optString("status"));
                    if (live.optBoolean("validated") && validExpiry(attempt)
                            && (progress > 0 || store.active().isEmpty())) {
                        store.preview(attempt);
                        if (progress == 1) changed.run();
                    }
                    // The server is contacted at most every 2000 ms unless the stage changes or
                    // progress reaches 1; callbacks at 0, 500 and 2100 ms poll at 0 and 2100.
                    // After each poll the identity is rechecked under the monitor before the lease
                    // is renewed.
                    if (lastPoll[0] == 0 || now - lastPoll[0] >= 2000 || !stage.equals(lastStage[0]) || progress == 1) {
                        if (!onlyIfUsable) ack(source, "loading", progress, null, "");
                        else api.call("/direct/source/" + source.getString("id"), "GET", null);
                        synchronized (DirectController.this) {
                            if (closed || !authorized || !(onlyIfUsable ? current : candidate).equals(attempt))
                                throw new MainActivity.ApiError(409, "تغيّر طلب التحميل.");
                            lease = SystemClock.elapsedRealtime() + 30_000;
                            lastPoll[0] = now;
                            lastStage[0] = stage;
                            if (live.optBoolean("validated") && validExpiry(attempt)
                                    && (progress > 0 || store.active().isEmpty())) store.preview(attempt);
                        }
                    }
                    // The UI is notified at most once per second, plus on completion.
                    if (lastReport[0] == 0 || now - lastReport[0] >= 1000 || progress == 1) {
                        lastReport[0] = now;
                        changed.run();
                    }
                });
                // Already complete means only the stored provider expiry is read; a stored config
                // plus a retry request or a partial report means retry; otherwise a fresh load.
                // File sources are read through upload().
                if (store.complete(attempt)) {
                    JSONObject config = store.configuration(attempt);
                    if (config.has("_provider_expires"))
                        loader.providerExpires = config.getLong("_provider_expires");
                } else if (store.configuration(attempt) != null
                        && (unfinishedKind != null || store.loadState(attempt).length() > 0)) {
                    loader.retry(source, unfinishedKind == null ? "unfinished" : unfinishedKind,
                        source.getString("kind").equals("file") ? upload(source.getString("id")) : null);
                } else {
                    loader.load(source, source.getString("kind").equals("file") ? upload(source.getString("id")) : null);
                }
                // Still incomplete after loading: the attempt is recorded as failed and, for
                // candidates, acked "partial" when rows were stored, with the code of the first
                // failed section.
                if (!store.complete(attempt)) {
                    // A preserved subset is useful locally, but never publishable.
                    failedAttempt = attempt;
                    localError = "اكتمل جزء من المكتبة؛ يمكن تشغيل المحتوى المتاح وإعادة محاولة القسم المتعثر.";
                    if (!onlyIfUsable) ack(source,
                        store.count(attempt) > 0 ? "partial" : "failed", store.count(attempt), loader.providerExpires,
                        firstError(store.loadState(attempt)));
                    return;
                }
                // Failures from here on are not reported back as a failed load.
                ready = true;
                if (!onlyIfUsable) ack(source, "ready", store.count(attempt), loader.providerExpires, "");
                // Checked once outside the lock and again inside it just before publishing, so
                // state() cannot interleave between the last confirmation and publish.
                JSONObject fresh = api.call("/direct/state", "GET", null);
                JSONObject freshCurrent = fresh.optJSONObject("current");
                if (!fresh.optBoolean("authorized") || freshCurrent == null
                    || !attempt.equals(freshCurrent.optString("attempt")))
                    throw new MainActivity.ApiError(409, "تغيّرت صلاحية الجهاز.");
                synchronized (DirectController.this) {
                    JSONObject revalidated = api.call("/direct/state", "GET", null);
                    JSONObject revalidatedCurrent = revalidated.optJSONObject("current");
                    if (!revalidated.optBoolean("authorized") || revalidatedCurrent == null
                        || !attempt.equals(revalidatedCurrent.optString("attempt")))
                        throw new MainActivity.ApiError(409, "تغيّرت صلاحية الجهاز.");
                    store.publish(attempt);
                    current = attempt;
                    candidate = "";
                    failedAttempt = "";
                    authorized = true;
                    lease = SystemClock.elapsedRealtime() + 30_000;
                }
            } catch (Exception e) {
                // Any failure marks the attempt failed so state() will not restart it without an
                // explicit retry; an ApiError also drops the lease and preview so nothing from it
                // is served.
                failedAttempt = attempt;
                retryAfter = SystemClock.elapsedRealtime() + 60_000;
                String code = errorCode(e);
                localError = message(code);
                if (e instanceof MainActivity.ApiError) {
                    lease = 0;
                    store.preview("");
                }
                // Only candidate loads that never reached ready send a failure ack; "partial"
                // needs stored rows and a validated report, and ack errors are swallowed so
                // finally still runs.
                if (assignment != null && !ready && !onlyIfUsable) {
                    try { ack(assignment, store.count(attempt) > 0 && store.loadState(attempt).optBoolean("validated") ? "partial" : "failed",
                        store.count(attempt), null, code); } catch (Exception ignored) {}
                }
            } finally {
                busy.set(false);
                // close() leaves the store open while a task runs; the finishing task closes it.
                if (closed) store.close(); else changed.run();
            }
        });
    }

    /**
     * Rebuilds the current attempt into a side generation "<attempt>-refresh" while current stays
     * served, then commits it back. The assignment's attempt is rewritten so the loader writes to
     * the side generation, with _refresh_base recording its origin.
     */
    void startRefresh(JSONObject first, boolean resume) throws Exception {
        if (closed || !busy.compareAndSet(false, true)) return;
        final String attempt = first.getString("attempt");
        final String refresh = attempt + "-refresh";
        refreshGeneration = refresh;
        refreshError = "";
        importer.execute(() -> {
            try {
                JSONObject assignment = api.call("/direct/source/" + first.getString("id"), "GET", null);
                if (!attempt.equals(assignment.getString("attempt")))
                    throw new MainActivity.ApiError(409, "تغيّرت القائمة.");
                assignment.put("attempt", refresh).put("_refresh_base", attempt);
                store.configureRefresh(refresh, attempt);
                final long[] lastPoll = {0}, lastReport = {0};
                DirectImporter loader = new DirectImporter(store, providerFetch, progress -> {
                    if (closed || !authorized || !attempt.equals(current))
                        throw new MainActivity.ApiError(409, "تغيّرت صلاحية القائمة.");
                    long now = SystemClock.elapsedRealtime();
                    // Polls the server at most every 10 s; the refresh aborts if a candidate has
                    // appeared or current changed.
                    if (now - lastPoll[0] > 10_000 || lastPoll[0] == 0) {
                        JSONObject live = api.call("/direct/state", "GET", null);
                        JSONObject liveCurrent = live.optJSONObject("current");
                        if (!live.optBoolean("authorized") || liveCurrent == null
                            || !attempt.equals(liveCurrent.optString("attempt"))
                            || live.optJSONObject("candidate") != null)
                            throw new MainActivity.ApiError(409, "تغيّر اشتراك الجهاز.");
                        lastPoll[0] = now;
                        lease = now + 30_000;
                    }
                    if (now - lastReport[0] > 1000 || progress == 1) {
                        lastReport[0] = now;
                        changed.run();
                    }
                });
                if (resume && store.configuration(refresh) != null)
                    loader.retry(assignment, "unfinished", assignment.getString("kind").equals("file")
                        ? upload(assignment.getString("id")) : null);
                else
                    loader.load(assignment, assignment.getString("kind").equals("file")
                        ? upload(assignment.getString("id")) : null);
                // An incomplete refresh becomes a ProviderHttp.Failure carrying the first failed
                // section's code, so the catch below handles it like any other error.
                if (!store.complete(refresh)) throw new ProviderHttp.Failure(firstError(store.loadState(refresh)));
                // The final check runs under the monitor and also requires the local current to be
                // unchanged before commitRefresh, which is told whether the source kind is xtream.
                synchronized (DirectController.this) {
                    JSONObject live = api.call("/direct/state", "GET", null);
                    JSONObject liveCurrent = live.optJSONObject("current");
                    if (!live.optBoolean("authorized") || liveCurrent == null
                        || !attempt.equals(liveCurrent.optString("attempt"))
                        || live.optJSONObject("candidate") != null
                        || !attempt.equals(current))
                        throw new MainActivity.ApiError(409, "تغيّر اشتراك الجهاز.");
                    store.commitRefresh(refresh, attempt, assignment.getString("kind").equals("xtream"));
                    refreshCompleted = System.currentTimeMillis();
                    lease = SystemClock.elapsedRealtime() + 30_000;
                }
            } catch (Exception e) {
                String code = errorCode(e);
                refreshError = message(code);
                // For "expired", store.report(attempt, 0L) is called and the lease dropped so the
                // catalogue stops being served.
                if ("expired".equals(code)) {
                    try { store.report(attempt, 0L); } catch (Exception ignored) {}
                    lease = 0;
                }
                // Marks the side generation's config _refresh_failed, re-sealed with store.secrets
                // into its generations row, so state() will not resume it automatically; failures
                // here are ignored.
                try {
                    JSONObject failed = store.configuration(refresh);
                    if (failed != null) {
                        failed.put("_refresh_failed", true);
                        ContentValues values = new ContentValues();
                        values.put("config", store.secrets.seal(failed.toString()));
                        store.getWritableDatabase().update("generations", values, "id=?", new String[] {refresh});
                    }
                } catch (Exception ignored) {}
                if (e instanceof MainActivity.ApiError) {
                    lease = 0;
                    store.preview("");
                }
            } finally {
                // Cleared before busy is released so state() no longer reports refreshing once a
                // new task can start.
                refreshGeneration = "";
                busy.set(false);
                if (closed) store.close(); else changed.run();
            }
        });
    }

    /**
     * Returns the code of the first section, in the key iteration order, whose status is "failed",
     * or "network" when no section failed or the failed one has no code.
     */
    static String firstError(JSONObject report) {
        JSONObject sections = report.optJSONObject("sections");
        if (sections != null) {
            for (Iterator<String> keys = sections.keys(); keys.hasNext();) {
                JSONObject section = sections.optJSONObject(keys.next());
                if ("failed".equals(section.optString("status")))
                    return section.optString("code", "network");
            }
        }
        return "network";
    }

    /**
     * SQLiteFullException is a SQLException subclass, so it is tested first to yield "disk_space"
     * rather than "storage"; anything unmatched, such as an IOException, yields "network".
     */
    static String errorCode(Exception e) {
        if (e instanceof SQLiteFullException) return "disk_space";
        if (e instanceof ProviderHttp.Failure) return ((ProviderHttp.Failure) e).code;
        if (e instanceof SQLException || e instanceof GeneralSecurityException) return "storage";
        if (e instanceof JSONException || e instanceof IllegalStateException
                || e instanceof MalformedJsonException) return "format";
        return "network";
    }

    /**
     * Maps an error code to the message shown to the user; unknown codes, "network" among them,
     * get the default message.
     */
    static String message(String code) {
        switch (code) {
            case "disk_space":
                return "المساحة المتاحة على الجهاز غير كافية؛ المكتبة السابقة محفوظة.";
            case "storage":
                return "تعذر حفظ القائمة على الجهاز.";
            case "expired":
                return "اشتراك المزود منتهٍ أو موقوف.";
            case "credentials":
                return "أفاد المزود برفض بيانات الدخول.";
            case "http_401":
                return "رفض المزود المصادقة (HTTP 401).";
            case "http_403":
                return "رفض المزود طلب الجهاز (HTTP 403).";
            case "http_404":
                return "رابط المزود غير موجود (HTTP 404).";
            case "http":
                return "أعاد المزود استجابة HTTP غير ناجحة.";
            case "format":
                return "صيغة استجابة المزود غير صالحة.";
            case "m3u_line":
                return "سطر في ملف M3U يتجاوز 32,768 حرفًا.";
            case "item_count":
                return "تجاوزت القائمة حد العناصر على الجهاز.";
            case "response_bytes":
                return "تجاوزت استجابة هذا القسم الحد الآمن (256 MiB للقائمة). المحتوى المحمّل محفوظ.";
            case "json_field":
                return "حقل أساسي في استجابة القسم أكبر من الحد المسموح.";
            case "json_token":
            case "json_row":
            case "json_nodes":
                return "تجاوز بناء عنصر JSON الحد الآمن؛ راجع تشخيص القسم.";
            case "json_depth":
                return "تجاوز تداخل JSON الحد الآمن.";
            case "limit":
                return "تجاوز المصدر حد حجم الاستجابة.";
            case "empty":
                return "القائمة المحمّلة فارغة.";
            case "certificate":
                return "تعذر اتصال شهادة المزود حتى بعد محاولة التوافق.";
            case "unsafe":
                return "رُفض عنوان داخلي أو تحويل غير آمن.";
            default:
                return "تعذر اتصال الجهاز؛ القائمة السابقة محفوظة إن وجدت.";
        }
    }

    /**
     * Streams an uploaded file by fetching numbered chunks "/direct/upload/<id>/<n>" from 0,
     * Base64-decoding each, until a chunk flagged last is drained. Each chunk must hold 1 to
     * 262,144 bytes, and any failure, the size check included, surfaces as IOException("Upload
     * unavailable").
     */
    InputStream upload(String sessionId) {
        return new InputStream() {
            private byte[] current = new byte[0]; private int pos = 0, next = 0; private boolean last = false;
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                // Masking to 0–255 keeps a 0xFF byte from being read as -1, which means end of
                // stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
            @Override public int read(byte[] out, int off, int len) throws IOException {
                // A zero-length request returns 0 without fetching, as the InputStream contract
                // requires.
                if (len == 0) return 0;
                if (pos == current.length) {
                    if (last) return -1;
                    try {
                        JSONObject part = api.call("/direct/upload/" + sessionId + "/" + (next++), "GET", null);
                        current = Base64.decode(part.getString("data"), Base64.DEFAULT);
                        pos = 0; last = part.getBoolean("last");
                        if (current.length == 0 || current.length > 256 * 1024) throw new IOException("limit");
                    } catch (Exception e) { throw new IOException("Upload unavailable"); }
                }
                // A read never spans chunks: with a 1000-byte chunk at pos 900 and len 4096 it
                // returns 100.
                int n = Math.min(len, current.length - pos);
                System.arraycopy(current, pos, out, off, n); pos += n; return n;
            }
        };
    }

    /**
     * Handles direct-mode requests locally and returns null when the path is not handled here.
     * Refresh and retry check live server state and start background work, while catalogue and
     * lookup paths require usable().
     */
    JSONObject local(String path, String method, JSONObject body) throws Exception {
        if (path.equals("/direct/refresh") && method.equals("POST")) {
            // A running task gives a normal busy answer rather than an error.
            if (busy.get()) return new JSONObject().put("started", false).put("busy", true);
            JSONObject live = api.call("/direct/state", "GET", null);
            JSONObject liveCurrent = live.optJSONObject("current");
            if (!live.optBoolean("authorized") || liveCurrent == null
                    || live.optJSONObject("candidate") != null)
                throw new MainActivity.ApiError(409, "أكمل تحميل المصدر الجديد قبل تحديثه.");
            current = liveCurrent.getString("attempt"); authorized = true;
            lease = SystemClock.elapsedRealtime() + 30_000;
            startRefresh(liveCurrent, false);
            return new JSONObject().put("started", true);
        }
        if (path.startsWith("/direct/retry/") && method.equals("POST")) {
            // substring(14) drops the 14-character "/direct/retry/" prefix; only the five listed
            // kinds are accepted.
            String kind = path.substring(14);
            if (!kind.matches("live|movie|series|playlist|unfinished"))
                throw new MainActivity.ApiError(400, "قسم غير صالح.");
            JSONObject live = api.call("/direct/state", "GET", null);
            JSONObject target = live.optJSONObject("candidate");
            if (!live.optBoolean("authorized") || target == null || busy.get())
                throw new MainActivity.ApiError(409, "لا يمكن بدء إعادة المحاولة الآن.");
            candidate = target.getString("attempt"); authorized = true;
            lease = SystemClock.elapsedRealtime() + 30_000;
            start(target, false, kind);
            return new JSONObject().put("started", true);
        }
        // While direct mode owns the catalogue, an unusable state throws 403 instead of falling
        // through to null.
        if (ownsCatalogue()) assertUsable();
        if (!usable()) return null;
        try {
            if (path.startsWith("/catalog?")) {
                // Remember the last kind the user opened.
                String wanted = Uri.parse("https://local" + path).getQueryParameter("kind");
                if (Arrays.asList("live", "movie", "series").contains(wanted))
                    store.preferredKind = wanted;
                return store.catalog(path);
            }
            if (path.startsWith("/categories?")) return store.groups(path);
            // substring(11), (8) and (9) drop "/bookmarks/", "/series/" and "/details/" to leave
            // the numeric id.
            if (path.startsWith("/bookmarks/")) return store.bookmark(Long.parseLong(path.substring(11)), body);
            JSONObject raw = store.configuration(store.view());
            if (raw == null) throw new ProviderHttp.Failure("storage");
            // The progress callback asserts usable(), so provider lookups abort with 403 if the
            // lease lapses midway.
            DirectImporter loader = new DirectImporter(store, DirectImporter.transport(http), p -> assertUsable());
            if (path.startsWith("/series/"))
                return loader.series(Long.parseLong(path.substring(8)), raw.getJSONObject("config"));
            if (path.startsWith("/details/"))
                return new JSONObject().put("meta", loader.details(Long.parseLong(path.substring(9)), raw.getJSONObject("config")));
        } catch (ProviderHttp.Failure e) {
            // Provider failures are reported as 502 carrying the mapped message.
            throw new MainActivity.ApiError(502, message(e.code));
        }
        return null;
    }

    /**
     * Returns the entry's stored URL after passing it through ProviderHttp.url, with its kind,
     * resume position and allow_http set.
     */
    JSONObject play(long id) throws Exception {
        assertUsable();
        JSONObject item = store.entry(id); String url = item.getJSONObject("private").getString("url");
        ProviderHttp.url(url);
        return new JSONObject().put("url", url).put("allow_http", true)
            .put("kind", item.getString("kind")).put("position_ms", item.getLong("position_ms"))
            .put("direct", true);
    }

    /**
     * Fetches an entry's artwork and re-encodes it as WEBP at quality 80, throwing "format" for a
     * missing URL or undecodable data and "limit" for oversized images.
     */
    byte[] image(long id) throws Exception {
        assertUsable();
        String url = store.entry(id).getJSONObject("private").getString("art");
        if (url.isEmpty()) throw new ProviderHttp.Failure("format");
        byte[] raw = http.image(url); BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        // Read the bounds first; refuse images above 4 megapixels before decoding pixels.
        if (o.outWidth <= 0 || o.outHeight <= 0 || (long)o.outWidth * o.outHeight > 4_000_000L)
            throw new ProviderHttp.Failure("limit");
        // Sampling keeps the longer side near 512 px: 2000×1500 is 3,000,000 pixels, under the
        // cap, and 2000 / 512 = 3, which BitmapFactory rounds down to a power of two, 2, giving
        // 1000×750.
        o.inJustDecodeBounds = false; o.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 512);
        Bitmap b = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        if (b == null) throw new ProviderHttp.Failure("format");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            b.compress(Bitmap.CompressFormat.WEBP, 80, out); return out.toByteArray();
        } finally { b.recycle(); }
    }

    /**
     * shutdownNow interrupts the running task; if nothing was waiting in the queue and busy is
     * set, a task is running and its finally block closes the store, otherwise the store is closed
     * here.
     */
    @Override public void close() {
        closed = true;
        if (importer.shutdownNow().isEmpty() && busy.get()) return;
        store.close();
    }
}
