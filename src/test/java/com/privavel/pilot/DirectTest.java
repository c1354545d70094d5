package com.privavel.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.privavel.pilot.stubs.ProviderStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Direct mode through DirectController as MainActivity joins it, against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostWebView.class)
public class DirectTest {
    static final String PROVIDER = "{\"username\":\"u\",\"password\":\"p\",\"status\":\"Active\",\"exp_date\":\"4102444800\","
            + "\"allowed_output_formats\":[\"m3u8\"],\"media\":\"tone.wav\","
            + "\"categories\":{\"live\":[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"4\",\"category_name\":\"Sport\"}],"
            + "\"vod\":[{\"category_id\":\"2\",\"category_name\":\"Films\"}],\"series\":[{\"category_id\":\"3\",\"category_name\":\"Shows\"}]},"
            + "\"streams\":{\"live\":[{\"stream_id\":11,\"name\":\"News One\",\"category_id\":\"1\",\"stream_icon\":\"logo.png\"},"
            + "{\"stream_id\":12,\"name\":\"Sport Two\",\"category_id\":\"4\"},{\"stream_id\":13,\"name\":\"News Three\",\"category_id\":\"1\"}],"
            + "\"vod\":[{\"stream_id\":21,\"name\":\"Desert Journey\",\"category_id\":\"2\",\"container_extension\":\"wav\"}],"
            + "\"series\":[{\"series_id\":31,\"name\":\"Family House\",\"category_id\":\"3\"}]},"
            + "\"series_info\":{\"31\":{\"info\":{\"name\":\"Family House\"},\"episodes\":{\"1\":[{\"id\":\"311\",\"title\":\"Pilot\",\"episode_num\":1},"
            + "{\"id\":\"312\",\"title\":\"Second\",\"episode_num\":2}],\"2\":[{\"id\":\"321\",\"title\":\"Return\",\"episode_num\":1}]}}},"
            + "\"vod_info\":{\"21\":{\"info\":{\"plot\":\"Sand and wind.\",\"year\":\"2021\"}}}}";

    ProviderStandIn provider;
    String provider_failing;
    boolean provider_expired;
    MainActivity activity;
    DirectController direct;
    Path folder;

    @After public void close() throws Exception {
        Fixture.paid = false;
        if (provider != null) provider.close();
    }

    /** Starts the provider and the paid device API naming the source, and a MainActivity whose controller reaches loopback. */
    void start(String kind, String config) throws Exception {
        Path data = Fixture.data(PROVIDER);
        folder = data.getParent();
        BufferedImage image = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", data.resolveSibling("logo.png").toFile());
        Files.write(data.resolveSibling("list.m3u"), ("#EXTM3U\n#EXTINF:-1 group-title=\"Kids\",Cartoon S01E02\nmovie/u/p/41.wav\n"
                + "#EXTINF:-1 group-title=\"Kids\",Cartoon S01E01\nmovie/u/p/42.wav\n#EXTINF:-1 tvg-type=\"live\" group-title=\"News\",News Live\nlive/u/p/43.m3u8\n").getBytes("UTF-8"));
        provider = new ProviderStandIn(data);
        if (provider_failing != null) provider.failing.add(provider_failing);
        if (provider_expired) provider.data.put("exp_date", "1000000000");
        Fixture.paid = true;
        Fixture.API.load(Fixture.data("{\"source\":{\"kind\":\"" + kind + "\",\"name\":\"Provider\",\"config\":" + config.replace("BASE", provider.base()) + "}}"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        direct = new DirectController((path, method, body) -> (JSONObject) invoke("api", path, method, body),
                new DirectStore(activity, DeviceCredentials.storageSecrets()), new ProviderHttp(new OkHttpClient()), () -> { });
        Field field = MainActivity.class.getDeclaredField("direct"); field.setAccessible(true); field.set(activity, direct);
        DeviceCredentials device = DeviceCredentials.load(activity);
        invoke("api", "/register", "POST", new JSONObject().put("installation_id", device.installationId).put("secret", device.secret).put("platform", "android").put("label", "test"));
    }

    void xtream() throws Exception { start("xtream", "{\"host\":\"BASE\",\"username\":\"u\",\"password\":\"p\"}"); }

    Object invoke(String name, Object... arguments) throws Exception {
        for (Method method : MainActivity.class.getDeclaredMethods()) if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
            method.setAccessible(true);
            try { return method.invoke(activity, arguments); } catch (InvocationTargetException error) { throw (Exception) error.getCause(); }
        }
        throw new NoSuchMethodException(name);
    }

    JSONObject call(String route) throws Exception { return call(route, "GET", null); }

    JSONObject call(String route, String method, JSONObject body) throws Exception { return (JSONObject) invoke("routed", route, method, body); }

    /** Polls /state, as the page does, until the field holds the value. */
    JSONObject until(String field, Object value) throws Exception {
        JSONObject state = null;
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
            state = call("/state");
            if (String.valueOf(value).equals(String.valueOf(state.opt(field)))) return state;
        }
        throw new AssertionError(field + " never " + value + ": " + state);
    }

    static String titles(JSONObject page) throws Exception {
        StringBuilder out = new StringBuilder();
        JSONArray items = page.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) out.append(items.getJSONObject(i).getString("title")).append(';');
        return out.toString();
    }

    static long id(JSONObject page, String title) throws Exception {
        JSONArray items = page.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("title").equals(title)) return items.getJSONObject(i).getLong("id");
        throw new AssertionError(title + " not in " + page);
    }

    @Test public void xtreamImportIsPublishedAndBrowsed() throws Exception {
        xtream();
        JSONObject state = until("direct_status", "ready");
        assertEquals("active", state.getString("status"));
        assertTrue(state.getBoolean("direct_entry"));
        assertEquals(state.getString("generation"), direct.store.active());
        assertEquals("{\"items\":[{\"name\":\"News\",\"count\":2},{\"name\":\"Sport\",\"count\":1}]", call("/categories?kind=live").toString().split(",\"next\"")[0]);
        assertEquals("News One;Sport Two;News Three;", titles(call("/catalog?kind=live")));
        assertEquals("News One;News Three;", titles(call("/catalog?kind=live&category=News")));
        assertEquals("Sport Two;", titles(call("/catalog?kind=live&q=spo")));
        JSONObject first = call("/catalog?kind=live&limit=2");
        assertEquals("Sport Two;", titles(first).substring(9));
        assertEquals("News Three;", titles(call("/catalog?kind=live&limit=2&after=" + first.getLong("next"))));
        long news = id(first, "News One");
        call("/bookmarks/" + news, "POST", new JSONObject().put("favorite", true).put("position_ms", 5000));
        JSONObject favorites = call("/catalog?kind=live&favorites=true");
        assertEquals("News One;", titles(favorites));
        assertEquals(5000, favorites.getJSONArray("items").getJSONObject(0).getLong("position_ms"));
    }

    @Test public void seriesSeasonsEpisodesAndMovieDetails() throws Exception {
        xtream();
        until("direct_status", "ready");
        long series = id(call("/catalog?kind=series"), "Family House");
        JSONObject seasons = call("/series/" + series);
        assertEquals("[{\"number\":1,\"count\":2},{\"number\":2,\"count\":1}]", seasons.getJSONArray("seasons").toString());
        assertEquals("Pilot;Second;", titles(call("/catalog?kind=episode&parent_key=" + seasons.getString("parent_key") + "&season=1")));
        long movie = id(call("/catalog?kind=movie"), "Desert Journey");
        assertEquals("Sand and wind.", call("/details/" + movie).getJSONObject("meta").getString("plot"));
        provider.failing.add("get_vod_info");
        assertEquals("Sand and wind.", call("/details/" + movie).getJSONObject("meta").getString("plot"));
    }

    @Test public void playlistTitlesBecomeSeriesWithEpisodes() throws Exception {
        start("playlist", "{\"url\":\"BASElist.m3u\"}");
        until("direct_status", "ready");
        assertEquals("News Live;", titles(call("/catalog?kind=live")));
        long series = id(call("/catalog?kind=series"), "Cartoon");
        JSONObject seasons = call("/series/" + series);
        assertEquals("[{\"number\":1,\"count\":2}]", seasons.getJSONArray("seasons").toString());
        assertEquals("Cartoon S01E02;Cartoon S01E01;", titles(call("/catalog?kind=episode&parent_key=" + seasons.getString("parent_key") + "&season=1")));
    }

    @Test public void directEntryPlaysThroughTheProviderAndArtIsResized() throws Exception {
        xtream();
        until("direct_status", "ready");
        long news = id(call("/catalog?kind=live"), "News One"), movie = id(call("/catalog?kind=movie"), "Desert Journey");
        WebView web = (WebView) PlayerTest.field(activity, "web");
        WebResourceResponse art = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://appassets.androidplatform.net/api-art/" + news);
        assertEquals("image/webp", art.getMimeType());
        byte[] first = read(art.getData());
        assertTrue(first.length > 0);
        Files.delete(folder.resolve("logo.png"));
        art = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://appassets.androidplatform.net/api-art/" + news);
        assertEquals(first.length, read(art.getData()).length);
        DeviceHost.HostWebView.events.clear();
        Object bridge = shadowOf(web).getJavascriptInterface("MYTVApp");
        Method request = bridge.getClass().getMethod("request", String.class); request.setAccessible(true);
        request.invoke(bridge, "{\"id\":9,\"action\":\"play\",\"entry_id\":" + movie + "}");
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end && !DeviceHost.HostWebView.events.toString().contains("\"state\":\"ready\""); Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(DeviceHost.HostWebView.events.toString(), DeviceHost.HostWebView.events.toString().contains("\"state\":\"ready\""));
    }

    @Test public void refreshAppliesChangesAndKeepsIdsAndFavourites() throws Exception {
        xtream();
        until("direct_status", "ready");
        JSONObject before = call("/catalog?kind=live");
        long news = id(before, "News One");
        call("/bookmarks/" + news, "POST", new JSONObject().put("favorite", true));
        JSONArray live = provider.data.getJSONObject("streams").getJSONArray("live");
        live.getJSONObject(1).put("name", "Sport Extra");
        live.remove(2);
        live.put(new JSONObject().put("stream_id", 14).put("name", "Weather").put("category_id", "1"));
        while (!call("/direct/refresh", "POST", new JSONObject()).getBoolean("started")) Thread.sleep(50);
        JSONObject after = null;
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(100))
            if (call("/state").getLong("refresh_completed") > 0) { after = call("/catalog?kind=live"); break; }
        assertEquals("News One;Sport Extra;Weather;", titles(after));
        assertEquals(news, id(after, "News One"));
        assertEquals("News One;", titles(call("/catalog?kind=live&favorites=true")));
    }

    @Test public void refreshAddingMoreRowsThanOneCursorWindowKeepsThemAll() throws Exception {
        xtream();
        until("direct_status", "ready");
        JSONArray live = provider.data.getJSONObject("streams").getJSONArray("live");
        for (int i = 0; i < 5000; i++) live.put(new JSONObject().put("stream_id", 100 + i).put("name", "Channel " + i).put("category_id", "4"));
        while (!call("/direct/refresh", "POST", new JSONObject()).getBoolean("started")) Thread.sleep(50);
        assertEquals("", until("refreshing", false).getString("refresh_error"));
        assertEquals("[{\"name\":\"News\",\"count\":2},{\"name\":\"Sport\",\"count\":5001}]", call("/categories?kind=live").getJSONArray("items").toString());
    }

    @Test public void refreshThatSeesNoRowsOfAKindFailsEmptyAndKeepsThem() throws Exception {
        xtream();
        until("direct_status", "ready");
        provider.data.getJSONObject("streams").put("live", new JSONArray());
        while (!call("/direct/refresh", "POST", new JSONObject()).getBoolean("started")) Thread.sleep(50);
        JSONObject state = until("refresh_error", DirectController.message("empty"));
        assertEquals(0, state.getLong("refresh_completed"));
        assertEquals("News One;Sport Two;News Three;", titles(call("/catalog?kind=live")));
    }

    @Test public void failedSectionEndsPartialUnpublishedAndRetryCompletesIt() throws Exception {
        provider_failing = "get_vod_streams";
        xtream();
        JSONObject state = until("direct_status", "partial");
        assertEquals("http", state.getJSONObject("direct_report").getJSONObject("sections").getJSONObject("movie_entries").getString("code"));
        assertEquals("", direct.store.active());
        provider.failing.clear();
        assertEquals(true, call("/direct/retry/movie", "POST", null).getBoolean("started"));
        until("direct_status", "ready");
        assertEquals("Desert Journey;", titles(call("/catalog?kind=movie")));
        assertEquals("News One;Sport Two;News Three;", titles(call("/catalog?kind=live")));
    }

    @Test public void expiredProviderAccountFailsAndServesNoCatalogue() throws Exception {
        provider_expired = true;
        xtream();
        JSONObject state = until("direct_status", "failed");
        assertEquals(DirectController.message("expired"), state.getString("direct_error"));
        assertEquals("", direct.store.view());
        assertFalse(state.optBoolean("direct_entry"));
    }

    @Test public void brokenOrTooDeepProviderJsonFailsItsSection() throws Exception {
        xtream();
        until("direct_status", "ready");
        String deep = "[{\"a\":" + "[".repeat(40) + "]".repeat(40) + "}]";
        for (String[] body : new String[][]{{"[{\"stream_id\" 1}]", "format"}, {deep, "json_depth"}}) {
            JSONObject source = new JSONObject().put("id", "x").put("attempt", "local-" + body[1]).put("kind", "xtream")
                    .put("config", new JSONObject().put("host", "http://provider.test/").put("username", "u").put("password", "p"));
            DirectImporter importer = new DirectImporter(direct.store, url -> new DirectImporter.Resource(new java.io.ByteArrayInputStream(
                    (url.contains("action=get_live_streams") ? body[0] : url.contains("action=") ? "[]"
                            : "{\"user_info\":{\"auth\":1,\"status\":\"Active\"}}").getBytes("UTF-8")), url, "application/json"), progress -> { });
            importer.load(source, null);
            JSONObject section = direct.store.loadState("local-" + body[1]).getJSONObject("sections").getJSONObject("live_entries");
            assertEquals("failed", section.getString("status"));
            assertEquals(body[1], section.getString("code"));
        }
    }

    static byte[] read(InputStream input) throws Exception { ByteArrayOutputStream out = new ByteArrayOutputStream(); input.transferTo(out); return out.toByteArray(); }
}
