/*
 * Small working replacement for an IPTV provider, on plain HTTP at localhost, serving from a JSON
 * data file: player_api.php (account, categories, streams, series info, movie info), the media
 * paths /live|movie|series/USER/PASS/ID.EXT, a playlist and images, all read from the data folder.
 * Tests may change `data` while it runs, and name actions in `failing` to make them answer 500.
 */
package com.privavel.pilot.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderStandIn extends Dispatcher implements AutoCloseable {
    public final JSONObject data;
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final Path folder;
    private final MockWebServer server = new MockWebServer();

    public ProviderStandIn(Path file) throws Exception {
        folder = file.toAbsolutePath().getParent();
        data = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        server.setDispatcher(this);
        server.start();
    }

    public String base() { return server.url("/").toString(); }

    @Override public void close() throws IOException { server.shutdown(); }

    @Override public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            if (path.equals("/player_api.php")) return api(url);
            String[] parts = path.split("/");
            if (parts.length == 5 && parts[1].matches("live|movie|series")) {
                if (!parts[2].equals(data.getString("username")) || !parts[3].equals(data.getString("password"))) return DeviceApi.error(403, "forbidden");
                if (failing.contains(parts[1])) return DeviceApi.error(500, "unavailable");
                // Every stream ID and extension gets the same file, the one named by "media",
                // unlike a real provider, where each ID names its own stream.
                return DeviceApi.file(folder.resolve(data.getString("media")), request.getHeader("Range"));
            }
            return DeviceApi.file(folder.resolve(path.substring(1)), request.getHeader("Range"));
        } catch (Exception error) {
            return DeviceApi.error(500, String.valueOf(error.getMessage()));
        }
    }

    private MockResponse api(HttpUrl url) throws Exception {
        boolean known = data.getString("username").equals(url.queryParameter("username")) && data.getString("password").equals(url.queryParameter("password"));
        String action = url.queryParameter("action") == null ? "" : url.queryParameter("action");
        if (!known) return json(new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
        if (failing.contains(action)) return DeviceApi.error(500, "unavailable");
        if (action.isEmpty())
            return json(new JSONObject().put("user_info", new JSONObject().put("auth", 1).put("status", data.optString("status", "Active"))
                    .put("exp_date", data.opt("exp_date")).put("allowed_output_formats", data.optJSONArray("allowed_output_formats")))
                    .put("server_info", new JSONObject().put("url", url.host())));
        if (action.matches("get_(live|vod|series)_categories")) return list(data.getJSONObject("categories"), action.split("_")[1]);
        if (action.matches("get_(live|vod)_streams")) return list(data.getJSONObject("streams"), action.split("_")[1]);
        if (action.equals("get_series")) return list(data.getJSONObject("streams"), "series");
        if (action.equals("get_series_info")) return info("series_info", url.queryParameter("series_id"));
        if (action.equals("get_vod_info")) return info("vod_info", url.queryParameter("vod_id"));
        return DeviceApi.error(404, "unknown action");
    }

    private MockResponse list(JSONObject lists, String kind) {
        JSONArray rows = lists.optJSONArray(kind);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(rows == null ? "[]" : rows.toString());
    }

    private MockResponse info(String table, String id) throws Exception {
        JSONObject answer = data.optJSONObject(table) == null ? null : data.getJSONObject(table).optJSONObject(String.valueOf(id));
        return answer == null ? DeviceApi.error(404, "no such id") : json(answer);
    }

    private static MockResponse json(JSONObject value) { return DeviceApi.json(value); }
}
