/*
 * Runs a full-screen app in which a JavaScript page, served from packaged assets by an
 * intercepting WebView client, drives a native ExoPlayer surface placed beneath it. The page sends
 * JSON messages through a JavaScript bridge. Control commands run on the main thread. Play,
 * register and API actions run on a three-thread pool that calls the device API with a bearer
 * secret and posts each result back through evaluateJavascript. A generation counter, raised on
 * every play request and every saving stop, lets stale network results and player callbacks be
 * dropped. A once-a-second tick reports position, saves bookmarks for non-live items and keeps a
 * 30-second lease alive by polling the state route, stopping playback when the lease lapses.
 */
package com.privavel.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volatile fields are shared with the network pool. For example, leaseUntil is extended from a
 * pool thread after a successful state check, while the tick on the main thread reads it.
 */
public final class MainActivity extends Activity {
    /**
     * The system property may replace the default. request() refuses any base that does not start
     * with https.
     */
    private static final String BASE = System.getProperty("mytv.api", "https://device-api.example/api/v1/device");
    /**
     * Every page, script and image load must begin with this prefix, or resource() answers 403.
     */
    private static final String LOCAL = "https://appassets.androidplatform.net/";
    /**
     * These are the exact relative paths, with no leading slash, that may be served from the APK's
     * assets. Any other path under the local origin is denied.
     */
    private static final Set<String> ASSETS = new HashSet<>(Arrays.asList(
            "index.html", "static/base.css", "app/assets/client.js", "app/assets/cinematic.css", "app/assets/managed.css"));
    /**
     * The player, the WebView, the tick and all bridge replies are run through this main-thread
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Play, API, bookmark and lease-check work share these three threads, so at most three
     * requests run at once.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    /**
     * A play task, listener or state check captures the value current when it starts and acts only
     * if the value is unchanged when it finishes.
     */
    private final AtomicInteger playbackGeneration = new AtomicInteger();
    /**
     * The budget is 16 MiB counted in bytes through sizeOf. A 100 KB image therefore costs 102400
     * of the 16777216 units.
     */
    private final LruCache<String, byte[]> images = new LruCache<String, byte[]>(16 * 1024 * 1024) {
        @Override protected int sizeOf(String key, byte[] value) { return value.length; }
    };
    private final SeekBurst seekBurst = new SeekBurst();
    private WebView web;
    private PlayerView surface;
    private ExoPlayer player;
    private DeviceCredentials credentials;
    private DirectController direct;
    private PlaybackPreferences playbackPreferences;
    private boolean television = false;
    private boolean playerExpanded = false;
    /**
     * Null means the surface fills the screen. Otherwise it holds the bounds read by
     * PlayerViewport.read, which are converted to pixels against the WebView size.
     */
    private double[] previewViewport = null;
    private volatile boolean destroyed = false;
    private volatile boolean resumed = false;
    private volatile long leaseUntil = 0;
    /**
     * nextCheck and lastSave are elapsedRealtime milliseconds. They are set when playback starts
     * and advanced by the tick.
     */
    private long nextCheck = 0;
    private long lastSave = 0;
    /**
     * Zero means no entry is playing; the tick and savePosition then do nothing.
     */
    private long currentEntry = 0;
    private String currentKind = "live";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        playbackPreferences = new PlaybackPreferences(this);
        // The device counts as a television if the UI mode says so or if the leanback feature is
        // present.
        television = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
        applyOrientation();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The surface is added to the root before the WebView, so the page draws on top. The
        // WebView's transparent background lets the video show through.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = (PlayerView) getLayoutInflater().inflate(R.layout.native_player, root, false);
        surface.setUseController(false); surface.setVisibility(View.GONE); root.addView(surface);
        web = new WebView(this); web.setBackgroundColor(Color.TRANSPARENT); WebSettings s = web.getSettings();
        // JavaScript and DOM storage are on, file and content access are off, and mixed content is
        // never loaded.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true); s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setTextZoom(100); WebView.setWebContentsDebuggingEnabled(false);
        // LocalOnly answers every request the page makes, and the Bridge object is the page's only
        // route to native code.
        web.setWebViewClient(new LocalOnly()); web.addJavascriptInterface(new Bridge(), "MYTVApp");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); setContentView(root);
        // The preview bounds are computed from the WebView's width and height, so they must be
        // recomputed whenever it is laid out again.
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyPlayerViewport());
        surface.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The corner radius is 14 dp only in preview mode. At density 2.0 it is 28 px, and
                // in full screen it is 0.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        previewViewport == null || playerExpanded ? 0f : 14f * getResources().getDisplayMetrics().density);
            }
        });
        surface.setClipToOutline(true);
        // The tick is first scheduled one second after creation and then reschedules itself.
        web.loadUrl(LOCAL + "index.html"); ui.postDelayed(tick, 1_000);
    }

    private void applyOrientation() {
        // The requested orientation is sensor landscape whatever the player mode. It is applied
        // again on resume and on every expand.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private JSONObject displayState() throws JSONException {
        // This is sent to the page when the index page finishes loading, after each expand, and as
        // the default reply to control commands.
        return new JSONObject().put("fullscreen", playerExpanded).put("television", television);
    }

    private void expandPlayer(boolean enabled) {
        playerExpanded = enabled;
        applyOrientation();
        applyPlayerViewport();
        // The page hears about the new full-screen state even if it did not request the change,
        // for example when a stop leaves full screen.
        try { js("MYTVDisplay", displayState()); } catch (Exception ignored) { }
    }

    private void applyPlayerViewport() {
        // This returns before onCreate has built both views, because the layout listener or a
        // control command could otherwise reach null fields.
        if (surface == null || web == null) return;
        FrameLayout.LayoutParams parameters;
        if (previewViewport == null || playerExpanded) {
            parameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            // The result is used as left, top, width and height in that order.
            int[] bounds = PlayerViewport.pixels(previewViewport, web.getWidth(), web.getHeight());
            parameters = new FrameLayout.LayoutParams(bounds[2], bounds[3], Gravity.TOP | Gravity.LEFT);
            parameters.leftMargin = bounds[0]; parameters.topMargin = bounds[1];
        }
        surface.setLayoutParams(parameters); surface.invalidateOutline();
    }

    private DeviceCredentials creds() throws Exception {
        // Credentials are loaded on first use and reused for every request afterward.
        if (credentials == null) credentials = DeviceCredentials.load(this);
        return credentials;
    }

    /**
     * This is synchronized so that pool threads calling at the same time build only one
     * controller. Its change callback tells the page through the direct-changed function.
     */
    private synchronized DirectController direct() throws Exception {
        if (direct == null) direct = new DirectController(this::api, new DirectStore(this, DeviceCredentials.storageSecrets()),
                new ProviderHttp(), () -> js("MYTVDirectChanged", new JSONObject()));
        return direct;
    }

    /**
     * The raw /state response is always passed through the controller before it reaches callers.
     */
    private JSONObject state() throws Exception { return direct().state(api("/state", "GET", null)); }

    private JSONObject routed(String route, String method, JSONObject body) throws Exception {
        // /state always goes through state(). Any other route is offered to the controller first
        // and falls back to the remote API when the controller returns null.
        if (route.equals("/state")) return state();
        JSONObject local = direct().local(route, method, body);
        return local != null ? local : api(route, method, body);
    }

    /**
     * This may be called from any thread because the call is posted to the main thread. destroyed
     * is checked again after the post because it can flip in between.
     */
    private void js(String func, JSONObject value) {
        if (destroyed) return;
        // U+2028 and U+2029 are valid in JSON but end a line in older JavaScript source, so they
        // are escaped before the text is spliced into script. The window.f&&window.f(...) form
        // makes the call a no-op if the page has not defined the function.
        ui.post(() -> { if (!destroyed) web.evaluateJavascript("window." + func + "&&window." + func + "("
                + value.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")", null); });
    }

    private void reply(int id, JSONObject data, Exception error) {
        try {
            // A success has the shape {id, ok:true, data}. A failure has the shape {id, ok:false,
            // error, status}. ApiError keeps its message and HTTP status, while any other
            // exception gets a fixed localized message and status 0.
            JSONObject response = new JSONObject().put("id", id).put("ok", error == null);
            if (error == null) response.put("data", data);
            else { response.put("error", error instanceof ApiError
                    ? error.getMessage() : "تعذر الاتصال بخادم MY TV أو التحقق من الاتصال الآمن."); response.put("status", error instanceof ApiError ? ((ApiError) error).status : 0); }
            js("MYTVReply", response);
        } catch (Exception ignored) { }
    }
    private void event(String state, String message) {
        try { js("MYTVPlayback", new JSONObject().put("state", state).put("error", message)); }
        catch (Exception ignored) { }
    }
    /**
     * This sends one authenticated call and returns the raw body, throwing if the body exceeds
     * limit bytes or if the status is not 2xx.
     */
    private byte[] request(String path, String method, JSONObject body, int limit) throws Exception {
        // Rejects "..", "#" and newline in the path before it is appended to BASE.
        if (!BASE.startsWith("https://") || path.contains("..") || path.contains("#") || path.indexOf('\n') >= 0) throw new IOException("Invalid API target");
        // The URL is parsed after the prefix is added, and its host must equal the base host, so a
        // path cannot move the request to another server.
        URL url = new URL(BASE + path); if (!url.getHost().equals(new URL(BASE).getHost())) throw new IOException("API host mismatch");
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(8_000); c.setReadTimeout(20_000);
        // With redirects off, a 3xx response reaches the status check below and becomes an
        // ApiError.
        c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestMethod(method); c.setRequestProperty("Authorization", "Bearer " + creds().secret);
        // Identity encoding means the byte count below measures the body as sent, without
        // decompression.
        c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Accept-Encoding", "identity");
        try { if (body != null) { byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the exact UTF-8 byte count as the content length.
            c.setFixedLengthStreamingMode(data.length); try (OutputStream out = c.getOutputStream()) { out.write(data); } }
            // Any non-2xx body is read from the error stream so its detail field can be shown; a
            // null stream becomes an ApiError.
            int code = c.getResponseCode(); InputStream in = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
            if (in == null) throw new ApiError(code, "خادم MY TV غير متاح."); try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The limit is checked before each chunk is written. With the 1,048,576-byte cap
                // and 16 KB reads, exactly 64 full chunks fit, and one more byte throws.
                byte[] buffer = new byte[16 * 1024]; int total = 0, read; while ((read = source.read(buffer)) != -1) { total += read; if (total > limit) throw new IOException("API response limit"); out.write(buffer, 0, read); }
                // If the error body is JSON, its detail field replaces the default message.
                // Otherwise the default is kept.
                byte[] bytes = out.toByteArray(); if (code < 200 || code >= 300) { String message = "رفض خادم MY TV الطلب."; try { message = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optString("detail", message); } catch (Exception ignored) { } throw new ApiError(code, message); }
                return bytes; } } finally { c.disconnect(); }
    }
    private JSONObject api(String path, String method, JSONObject body) throws Exception {
        // Bodies are capped at 1 MiB and must be a JSON object; anything else throws
        // JSONException.
        return new JSONObject(new String(request(path, method, body, 1_048_576), StandardCharsets.UTF_8));
    }

    private void startPlayer(int reqId, long entryId, int generation, JSONObject media) {
        // This runs on the main thread. It refuses with 409 if the activity is destroyed or
        // paused, or if a newer play request has raised the generation.
        if (destroyed || !resumed || generation != playbackGeneration.get()) { reply(reqId, null, new ApiError(409, "تم إلغاء طلب التشغيل.")); return; }
        try {
        String url = media.getString("url"), kind = media.optString("kind", "live"); Uri uri = Uri.parse(url);
        // allow_http lets plain http through both this check and GuardedSource; otherwise only
        // https is accepted.
        boolean local = media.optBoolean("allow_http", false);
        if (!"https".equals(uri.getScheme()) && !(local && "http".equals(uri.getScheme()))) throw new IOException("Media scheme rejected");
            // The previous player is released without raising the generation, because this request
            // already holds the current generation.
            stopNative(false); seekBurst.reset();
            if (playbackPreferences.external()) {
                // With an external player, the URL is handed off, no native player is built, and
                // the reply says so.
                playbackPreferences.launch(url);
                reply(reqId, new JSONObject().put("external", true), null); return;
            }
            playbackPreferences.apply(surface, true);
        // The HTTP factory refuses cross-protocol redirects, so an https stream cannot be
        // redirected to http at that layer.
        currentEntry = entryId; currentKind = kind; DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("MYTV/0.4").setConnectTimeoutMs(8_000).setReadTimeoutMs(18_000).setAllowCrossProtocolRedirects(false);
        // Direct items read through the controller's HTTP client. The controller already exists
        // because the play task called state(), which calls direct().
        DataSource.Factory source = media.optBoolean("direct") ? () -> new ProviderDataSource(direct.http) : () -> new GuardedSource(http.createDataSource(), local);
        player = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
        // Passing true lets the player manage audio focus. Paused-on-noisy also stops sound when
        // headphones are unplugged.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true); surface.setPlayer(player); surface.setVisibility(View.VISIBLE); player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                // Events from an older player generation are ignored, so a late callback cannot
                // overwrite the state of a newer item.
                if (generation != playbackGeneration.get()) return;
                // Ended and idle are both reported as "idle".
                String next = playbackState == Player.STATE_READY ? "ready" : playbackState == Player.STATE_BUFFERING ? "buffering" : "idle"; event(next, "");
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (generation == playbackGeneration.get()) event("error", "تعذر تشغيل المصدر. تحقق من صلاحية الاشتراك وصيغة الصوت والفيديو.");
            }
        });
            // Live items never seek. Other items resume at position_ms, clamped so a negative
            // value starts at zero.
            player.setMediaItem(MediaItem.fromUri(uri)); if (!currentKind.equals("live")) player.seekTo(Math.max(0, media.optLong("position_ms", 0))); player.prepare(); player.play();
        // The lease lasts 30 s and the first check comes at 18 s, leaving 12 s for a successful
        // state call to extend it.
        leaseUntil = SystemClock.elapsedRealtime() + 30_000; nextCheck = SystemClock.elapsedRealtime() + 18_000; lastSave = SystemClock.elapsedRealtime();
            reply(reqId, new JSONObject().put("started", true), null);
        } catch (Exception error) { stopNative(false); reply(reqId, null, error); }
    }
    // Once a second: reports progress, saves bookmarks and renews the service lease; playback stops when the lease runs out.
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (destroyed) return; long now = SystemClock.elapsedRealtime();
        // Lease and progress work happen only while a player exists with a known entry.
        if (player != null && currentEntry > 0) {
            if (now > leaseUntil) { blocked("تعذر تأكيد صلاحية الخدمة؛ أعد التحقق من التفعيل."); }
            else { try { js("MYTVPlayback", new JSONObject().put("position", player.getCurrentPosition()).put("duration", player.getDuration())); } catch (Exception ignored) { }
                // Bookmarks are saved after more than 20 s. nextCheck is advanced before the async
                // call, so a slow call cannot trigger overlapping checks every second.
                if (now - lastSave > 20_000) { savePosition(); lastSave = now; } if (now > nextCheck) { nextCheck = now + 18_000; int generation = playbackGeneration.get(); network.execute(() -> {
                    try {
                        // The result is discarded if playback changed while the request was in
                        // flight.
                        JSONObject state = state(); if (generation != playbackGeneration.get()) return;
                        // A non-active status blocks playback on the main thread, and the
                        // generation is checked again there. A failed call leaves the lease to run
                        // out on its own.
                        if (!state.optString("status").equals("active")) ui.post(() -> { if (generation == playbackGeneration.get()) blocked("الخدمة موقوفة أو انتهت صلاحيتها."); });
                        else leaseUntil = SystemClock.elapsedRealtime() + 30_000; } catch (Exception ignored) { } }); } } }
        // The tick stops rescheduling only once destroyed is set. onDestroy also removes it from
        // the handler.
        ui.postDelayed(this, 1_000); } };
    private void savePosition() {
        // Nothing is saved for live items or when no entry is playing.
        if (player == null || currentEntry == 0 || currentKind.equals("live")) return;
        // The entry and position are read here on the main thread and copied, so the pool task
        // never touches the player.
        long entry = currentEntry, position = Math.max(0, player.getCurrentPosition());
        // Saving goes through routed, so the controller may handle it locally. Failures are
        // ignored.
        network.execute(() -> { try { routed("/bookmarks/" + entry, "POST", new JSONObject().put("position_ms", position)); } catch (Exception ignored) { } });
    }
    private void stopNative(boolean save) {
        // The flag does not gate the bookmark, because savePosition runs either way. It only
        // decides whether the generation is raised, which voids in-flight plays and checks, and
        // whether full screen is left. The save runs before release so the position is read from
        // the live player.
        if (save) { playbackGeneration.incrementAndGet(); if (playerExpanded) expandPlayer(false); } savePosition(); if (player != null) { surface.setPlayer(null); player.release(); player = null; }
        // Resetting currentEntry and leaseUntil makes the tick idle until the next start.
        surface.setVisibility(View.GONE); if (playbackPreferences != null) playbackPreferences.apply(surface, false); currentEntry = 0; leaseUntil = 0;
    }
    private void control(int reqId, JSONObject request) {
        try {
            String command = request.optString("command", "");
            // The viewport and preferences commands send their own replies. Every other command
            // falls through to the display-state reply.
            if (command.equals("viewport")) {
                previewViewport = PlayerViewport.read(request);
                applyPlayerViewport();
                reply(reqId, new JSONObject().put("ok", true), null); return;
            }
            if (command.equals("preferences")) {
                if (request.has("settings")) playbackPreferences.save(request.getJSONObject("settings"));
                playbackPreferences.apply(surface, player != null);
                reply(reqId, playbackPreferences.get(), null); return;
            }
            if (command.equals("seek-step") && player != null && !currentKind.equals("live")) {
                long duration = player.getDuration();
                // A duration of zero or less means the length is not yet known, so no seek is
                // made.
                if (duration > 0) player.seekTo(seekBurst.target(SystemClock.elapsedRealtime(), request.optInt("direction", 1), player.getCurrentPosition(), duration));
            } else if (command.equals("stop")) stopNative(true);
            else if (command.equals("fullscreen")) {
                boolean requested = request.optBoolean("enabled", false);
                // Turning full screen off is always allowed; turning it on needs a running player.
                if (requested && player == null) {
                    throw new ApiError(409, "ملء الشاشة متاح بعد بدء المشغّل.");
                }
                expandPlayer(requested);
            }
            else if (command.equals("pause") && player != null) { if (player.isPlaying()) player.pause(); else player.play(); }
            else if (command.equals("seek") && player != null && !currentKind.equals("live")) { long duration = player.getDuration(); if (duration > 0) player.seekTo((long) (duration * Math.max(0, Math.min(1, request.optDouble("fraction", 0))))); }
            else if (command.equals("exit")) new AlertDialog.Builder(this).setTitle("إغلاق MY TV؟").setPositiveButton("إغلاق", (d, i) -> finish()).setNegativeButton("البقاء", null).show();
            // A command whose condition fails, such as a seek with no player or on a live item,
            // still gets a normal display-state reply rather than an error.
            reply(reqId, displayState(), null);
        } catch (Exception error) { reply(reqId, null, error); }
    }
    /**
     * The stop raises the generation before the page is told why playback ended.
     */
    private void blocked(String reason) { stopNative(true); try { js("MYTVPlayback", new JSONObject().put("blocked", true).put("error", reason)); } catch (Exception ignored) { } }
    private final class Bridge {
        /**
         * Messages that are null, longer than 32,768 characters or not parseable are dropped
         * without any reply, because no request id can be answered.
         */
        @JavascriptInterface public void request(String message) {
            if (destroyed || message == null || message.length() > 32_768) return;
            try {
                JSONObject root = new JSONObject(message); int id = root.getInt("id"); String action = root.getString("action");
                if (action.equals("control")) { ui.post(() -> control(id, root)); return; }
                // The generation is raised at once, so any older play still in flight fails its
                // check below.
                if (action.equals("play")) { long entry = root.getLong("entry_id"); int generation = playbackGeneration.incrementAndGet();
                    // state() is called first and its result discarded, so a failing state request
                    // aborts the play with an error reply.
                    network.execute(() -> { try { state(); JSONObject media = direct().ownsCatalogue() ? direct().play(entry)
                            : api("/play/" + entry, "POST", new JSONObject());
                        // External players bypass the guarded data source, so the target host must resolve to public addresses only.
                        if (playbackPreferences.external()) {
                            // The host is taken from the media URL and every address it resolves
                            // to is checked; one non-public address rejects the whole request.
                            InetAddress[] addresses = InetAddress.getAllByName(ProviderHttp.url(media.getString("url")).host());
                            for (InetAddress address : addresses) if (!ProviderHttp.publicAddress(address)) throw new ProviderHttp.Failure("unsafe");
                        }
                        // This check comes after the slow network work, so only the most recent
                        // play request reaches startPlayer.
                        if (generation != playbackGeneration.get()) throw new ApiError(409, "تم اعتماد طلب أحدث.");
                        ui.post(() -> startPlayer(id, entry, generation, media)); } catch (Exception error) { reply(id, null, error); } }); return; }
                network.execute(() -> { try { String route, method; JSONObject body = null; if (action.equals("register")) { DeviceCredentials current = creds();
                    // Registration looks only at the UI mode, not the leanback feature that
                    // onCreate also accepts.
                    boolean television = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
                    // The register response passes through the controller's state() before it is
                    // sent to the page.
                    body = new JSONObject().put("installation_id", current.installationId).put("secret", current.secret).put("platform", television ? "android-tv" : "android").put("label", Build.MODEL); route = "/register"; method = "POST"; reply(id, direct().state(api(route, method, body)), null); return; }
                    // Only the register and api actions are accepted; any other action gets 400.
                    if (!action.equals("api")) throw new ApiError(400, "أمر غير معروف."); route = root.getString("path"); method = root.optString("method", "GET");
                    // Only these routes may be reached from the web page.
                    boolean allowedRead = method.equals("GET") && (route.matches("^/(state|categories|catalog)(\\?[^#]*)?$") || route.matches("^/(series|details)/[0-9]+$"));
                    boolean allowedWrite = method.equals("POST") && (route.equals("/pair/refresh") || route.equals("/direct/refresh") || route.matches("^/bookmarks/[0-9]+$") || route.matches("^/direct/retry/(live|movie|series|playlist|unfinished)$"));
                    // The body is optional and passed through routed as given.
                    if (!allowedRead && !allowedWrite) throw new ApiError(403, "مسار غير مسموح من الواجهة."); body = root.optJSONObject("body"); reply(id, routed(route, method, body), null);
                } catch (Exception error) { reply(id, null, error); } });
            } catch (Exception ignored) { }
        }
    }
    /**
     * The channel keys are forwarded to the page as NEXT or PREVIOUS and consumed. Every other key
     * gets the default handling.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) { if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) { web.evaluateJavascript("window.MYTVKey&&window.MYTVKey('" + (code == KeyEvent.KEYCODE_CHANNEL_UP ? "NEXT" : "PREVIOUS") + "')", null); return true; } return super.onKeyDown(code, event); }
    /**
     * super is never called, so Back never finishes the activity by itself. The page decides, and
     * the exit command shows a confirmation dialog.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("window.MYTVKey&&window.MYTVKey('BACK')", null); }
    @Override protected void onResume() { super.onResume(); applyOrientation(); resumed = true; if (web != null) web.onResume(); }
    /**
     * Pausing stops playback with a generation raise. Together with resumed being false, this
     * makes startPlayer reject any play result that arrives while paused.
     */
    @Override protected void onPause() { resumed = false; stopNative(true); if (web != null) web.onPause(); super.onPause(); }
    /**
     * Playback is stopped first. destroyed is then set, so later js calls and bridge messages are
     * ignored. Pending main-thread work, including the tick, is removed, the pool is interrupted
     * and the bridge is detached before the WebView is destroyed.
     */
    @Override protected void onDestroy() { stopNative(true); destroyed = true; if (direct != null) direct.close(); ui.removeCallbacksAndMessages(null); network.shutdownNow(); if (web != null) { web.removeJavascriptInterface("MYTVApp"); web.destroy(); } super.onDestroy(); }
    /**
     * status is copied into the reply. Replies for other exceptions carry status 0.
     */
    static final class ApiError extends IOException { final int status; ApiError(int status, String message) { super(message); this.status = status; } }
    private final class LocalOnly extends WebViewClient {
        /**
         * Display state is sent only when the index page finishes loading, so the page has its
         * callbacks defined.
         */
        @Override public void onPageFinished(WebView view, String url) { if ((LOCAL + "index.html").equals(url)) { try { js("MYTVDisplay", displayState()); } catch (Exception ignored) { } } }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return resource(request.getUrl().toString()); }
        @SuppressWarnings("deprecation") @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) { return resource(url); }
        /**
         * Returning true cancels every navigation, so the WebView never leaves the index page.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
    }
    /**
     * The scheme is checked on every URI the player opens through this source, not just the first
     * one.
     */
    private static final class GuardedSource implements DataSource {
        final DataSource delegate; final boolean localHttp;
        GuardedSource(DataSource delegate, boolean localHttp) { this.delegate = delegate; this.localHttp = localHttp; }
        @Override public long open(DataSpec spec) throws IOException {
            String scheme = spec.uri.getScheme(); if (!"https".equals(scheme) && !(localHttp && "http".equals(scheme))) throw new IOException("Insecure media URI rejected");
            return delegate.open(spec);
        }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException { return delegate.read(buffer, offset, length); }
        @Override public Uri getUri() { return delegate.getUri(); }
        @Override public Map<String, List<String>> getResponseHeaders() { return delegate.getResponseHeaders(); }
        @Override public void addTransferListener(TransferListener listener) { delegate.addTransferListener(listener); }
        @Override public void close() throws IOException { delegate.close(); }
    }

    /**
     * Image requests are fetched and cached. Other paths are served only from the asset allowlist,
     * and every failure becomes 403.
     */
    private WebResourceResponse resource(String url) {
        try {
            if (!url.startsWith(LOCAL)) return denied();
            // The leading slash is removed, so "…/api-art/42" becomes "api-art/42".
            String path = Uri.parse(url).getPath().substring(1);
            if (path.matches("api-art/[0-9]+")) {
                DirectController controller = direct(); boolean cached = controller.ownsCatalogue();
                // The cache key is prefixed by the store view, or by "legacy" when the controller
                // does not own the catalogue, so images from different sources never share a key.
                if (cached) controller.assertUsable(); String cacheKey = (cached ? controller.store.view() : "legacy") + path;
                // substring(8) strips "api-art/", leaving the numeric id, for example "42". Legacy
                // fetches are capped at 2 MiB, and the bytes are always served as image/webp.
                byte[] data = images.get(cacheKey); if (data == null) { data = cached ? controller.image(Long.parseLong(path.substring(8))) : request("/art/" + path.substring(8), "GET", null, 2 * 1024 * 1024); images.put(cacheKey, data); }
                return new WebResourceResponse("image/webp", null, new ByteArrayInputStream(data));
            }
            if (!ASSETS.contains(path)) return denied();
            String type = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : "text/html";
            WebResourceResponse response = new WebResourceResponse(type, "UTF-8", getAssets().open(path)); Map<String, String> headers = new HashMap<>();
            // The policy lets scripts and styles load only from this origin and blocks network
            // connections and media, so the page can reach native code only through the bridge.
            headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'none'; media-src 'none'; font-src 'none'; base-uri 'none'; form-action 'none'; object-src 'none'");
            headers.put("X-Content-Type-Options", "nosniff"); response.setResponseHeaders(headers); return response;
        } catch (Exception ignored) { return denied(); }
    }
    /**
     * The 403 has an empty body and no-store, so a refused resource is never cached.
     */
    private WebResourceResponse denied() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0])); }
}
