/*
 * Plain stand-in for the maker's device API: sign-in, subscription and source assignment. HTTPS on
 * localhost with a certificate made at start, serving from a JSON data file (see
 * stubs/device-api.json). Unpaid: status "expired", direct mode not authorized, catalogue, play and
 * art refused. Nothing here turns it paid; only a test may, by overriding paid().
 */
package com.privavel.pilot.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApi extends Dispatcher implements AutoCloseable {
    public static final String PATH = "/api/v1/device";
    private static final int CHUNK = 256 * 1024;
    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private Path folder;
    private JSONObject data, source, current, candidate;

    public DeviceApi(Path data) throws Exception {
        load(data);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start();
    }

    /** Serves another data file, forgetting every device and assignment. */
    public synchronized void load(Path file) throws Exception {
        folder = file.toAbsolutePath().getParent();
        data = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
        source = data.optJSONObject("source");
        current = null;
        candidate = source == null ? null : new JSONObject().put("id", "assignment-1").put("attempt", "assignment-1-1")
                .put("name", source.optString("name", "MY TV")).put("status", "waiting").put("progress", 0).put("error", "")
                .put("expires", System.currentTimeMillis() / 1000 + 30 * 86400);
        devices.clear();
    }

    /** Whether the device's subscription is active; the stand-in itself is always unpaid. */
    protected boolean paid() { return false; }

    public String base() { return server.url(PATH).toString().replaceAll("/$", ""); }

    public HeldCertificate certificate() { return certificate; }

    @Override public void close() throws IOException { server.shutdown(); }

    @Override public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath(), method = request.getMethod();
            if (path.startsWith("/media/")) return file(folder.resolve(path.substring(7)), request.getHeader("Range"));
            if (!path.startsWith(PATH + "/")) return error(404, "not found");
            path = path.substring(PATH.length());
            JSONObject body = request.getBodySize() > 0 ? new JSONObject(request.getBody().readUtf8()) : new JSONObject();
            if (path.equals("/register") && method.equals("POST")) return json(register(body));
            JSONObject device = null;
            String authorization = request.getHeader("Authorization");
            for (JSONObject known : devices.values())
                if (authorization != null && authorization.equals("Bearer " + known.getString("secret"))) device = known;
            if (device == null) return error(401, "unknown device");
            if (path.equals("/state")) return json(state(device));
            if (path.equals("/pair/refresh") && method.equals("POST")) { device.put("pairing_code", code()); return json(state(device)); }
            if (path.startsWith("/direct/")) return direct(path, body);
            if (!paid()) return error(403, "subscription inactive");
            return catalogue(device, path, method, url, body);
        } catch (Exception error) {
            return error(400, String.valueOf(error.getMessage()));
        }
    }

    private JSONObject register(JSONObject body) throws Exception {
        String id = body.getString("installation_id"), secret = body.getString("secret");
        if (id.isEmpty() || secret.length() < 16) throw new IllegalArgumentException("installation_id and secret required");
        JSONObject device = devices.get(id);
        if (device == null) devices.put(id, device = new JSONObject().put("pairing_code", code())
                .put("favorites", new JSONObject()).put("positions", new JSONObject()));
        device.put("secret", secret).put("platform", body.optString("platform")).put("label", body.optString("label"));
        return state(device);
    }

    private JSONObject state(JSONObject device) throws Exception {
        return new JSONObject().put("status", paid() ? "active" : "expired").put("pairing_code", device.getString("pairing_code"));
    }

    private String code() { return String.format(Locale.ROOT, "%08d", random.nextInt(100_000_000)); }

    private MockResponse direct(String path, JSONObject body) throws Exception {
        if (source == null) return error(404, "no direct mode");
        if (path.equals("/direct/state")) return json(directState());
        if (!paid()) return error(403, "subscription inactive");
        if (path.equals("/direct/ack")) {
            JSONObject target = candidate != null && candidate.getString("attempt").equals(body.optString("attempt")) ? candidate
                    : current != null && current.getString("attempt").equals(body.optString("attempt")) ? current : null;
            if (target == null || !target.getString("id").equals(body.optString("assignment_id")) || body.optInt("device_revision") != 1)
                return error(409, "stale assignment");
            String status = body.getString("status");
            if (!status.matches("loading|partial|failed|ready")) return error(400, "bad status");
            target.put("status", status).put("progress", body.optInt("progress")).put("error", body.optString("error_code"));
            if (status.equals("ready") && target == candidate) { current = candidate; candidate = null; }
            return json(directState());
        }
        String id = (candidate != null ? candidate : current).getString("id");
        JSONObject attempt = candidate != null ? candidate : current;
        if (path.equals("/direct/source/" + id))
            return json(new JSONObject().put("id", id).put("attempt", attempt.getString("attempt")).put("kind", source.getString("kind"))
                    .put("name", attempt.getString("name")).put("device_revision", 1).put("config", source.optJSONObject("config") == null ? new JSONObject() : source.getJSONObject("config")));
        if (path.startsWith("/direct/upload/" + id + "/") && source.getString("kind").equals("file")) {
            byte[] file = Files.readAllBytes(folder.resolve(source.getString("file")));
            int part = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), from = part * CHUNK;
            if (part < 0 || from >= Math.max(1, file.length)) return error(404, "no such chunk");
            int to = Math.min(file.length, from + CHUNK);
            return json(new JSONObject().put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(file, from, to))).put("last", to == file.length));
        }
        return error(404, "not found");
    }

    private JSONObject directState() throws Exception {
        return new JSONObject().put("enabled", true).put("authorized", paid()).put("expires", System.currentTimeMillis() / 1000 + 30 * 86400)
                .put("current", current == null ? JSONObject.NULL : current).put("candidate", candidate == null ? JSONObject.NULL : candidate);
    }

    private MockResponse catalogue(JSONObject device, String path, String method, HttpUrl url, JSONObject body) throws Exception {
        JSONArray items = data.optJSONArray("items") == null ? new JSONArray() : data.getJSONArray("items");
        if (path.equals("/categories")) {
            Map<String, Integer> counts = new TreeMap<>();
            for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("kind").equals(query(url, "kind", "live")))
                counts.merge(items.getJSONObject(i).optString("category", "عام"), 1, Integer::sum);
            JSONArray result = new JSONArray();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) result.put(new JSONObject().put("name", entry.getKey()).put("count", entry.getValue()));
            return json(page(result, null));
        }
        if (path.equals("/catalog")) {
            int limit = Math.max(1, Math.min(100, Integer.parseInt(query(url, "limit", "48"))));
            long after = Long.parseLong(query(url, "after", "0"));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = publicItem(device, items.getJSONObject(i));
                if (item.getLong("id") <= after || !item.getString("kind").equals(query(url, "kind", "live"))
                        || !query(url, "category", item.getString("category")).equals(item.getString("category"))
                        || !query(url, "parent_key", item.getString("parent_key")).equals(item.getString("parent_key"))
                        || !query(url, "season", String.valueOf(item.getInt("season"))).equals(String.valueOf(item.getInt("season")))
                        || query(url, "favorites", "false").equals("true") && !item.getBoolean("favorite")
                        || !item.getString("title").toLowerCase(Locale.ROOT).contains(query(url, "q", "").toLowerCase(Locale.ROOT))) continue;
                found.add(item);
            }
            found.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
            boolean more = found.size() > limit;
            JSONArray result = new JSONArray(found.subList(0, Math.min(limit, found.size())));
            return json(page(result, more ? result.getJSONObject(limit - 1).getLong("id") : null));
        }
        String[] parts = path.split("/");
        if (parts.length != 3) return error(404, "not found");
        JSONObject item = null;
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(parts[2])) item = items.getJSONObject(i);
        if (item == null) return error(404, "no such item");
        String id = parts[2];
        switch (parts[1]) {
            case "series": {
                Map<Integer, Integer> seasons = new TreeMap<>();
                for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("parent_key").equals(key(item)))
                    seasons.merge(items.getJSONObject(i).optInt("season"), 1, Integer::sum);
                JSONArray result = new JSONArray();
                for (Map.Entry<Integer, Integer> entry : seasons.entrySet()) result.put(new JSONObject().put("number", entry.getKey()).put("count", entry.getValue()));
                return json(new JSONObject().put("parent_key", key(item)).put("seasons", result));
            }
            case "details": return json(new JSONObject().put("meta", item.optJSONObject("meta") == null ? new JSONObject() : item.getJSONObject("meta")));
            case "bookmarks":
                if (!method.equals("POST")) break;
                if (body.has("favorite")) device.getJSONObject("favorites").put(id, body.getBoolean("favorite"));
                if (body.has("position_ms")) device.getJSONObject("positions").put(id, Math.max(0, body.getLong("position_ms")));
                return json(new JSONObject().put("ok", true));
            case "play": {
                if (!method.equals("POST") || item.optString("media").isEmpty()) break;
                String media = item.getString("media").contains("://") ? item.getString("media") : server.url("/media/" + item.getString("media")).toString();
                return json(new JSONObject().put("url", media).put("kind", item.getString("kind")).put("position_ms", device.getJSONObject("positions").optLong(id)));
            }
            case "art":
                if (item.optString("art").isEmpty()) break;
                return file(folder.resolve(item.getString("art")), null);
            default:
        }
        return error(404, "not found");
    }

    private JSONObject publicItem(JSONObject device, JSONObject item) throws Exception {
        String id = item.getString("id");
        return new JSONObject().put("id", item.getLong("id")).put("key", key(item)).put("title", item.getString("title"))
                .put("kind", item.getString("kind")).put("category", item.optString("category", "عام")).put("has_art", !item.optString("art").isEmpty())
                .put("parent_key", item.optString("parent_key")).put("season", item.optInt("season")).put("episode", item.optInt("episode"))
                .put("meta", item.optJSONObject("meta") == null ? new JSONObject() : item.getJSONObject("meta"))
                .put("favorite", device.getJSONObject("favorites").optBoolean(id)).put("position_ms", device.getJSONObject("positions").optLong(id));
    }

    private static String key(JSONObject item) { return item.optString("key", "item-" + item.optString("id")); }

    private static String query(HttpUrl url, String name, String fallback) {
        String value = url.queryParameter(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static JSONObject page(JSONArray items, Long next) throws Exception {
        return new JSONObject().put("items", items).put("next", next == null ? JSONObject.NULL : next).put("generation", "server");
    }

    static MockResponse json(JSONObject value) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(value.toString());
    }

    static MockResponse error(int status, String detail) {
        return new MockResponse().setHeader("Content-Type", "application/json").setResponseCode(status)
                .setBody("{\"detail\":" + JSONObject.quote(detail) + "}");
    }

    /** A file, or the part of it that a "bytes=FROM-[TO]" Range asks for. */
    static MockResponse file(Path path, String range) throws IOException {
        if (!Files.isRegularFile(path)) return error(404, "no such file");
        byte[] bytes = Files.readAllBytes(path);
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".png") ? "image/png" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream";
        MockResponse response = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes");
        if (range == null || !range.matches("bytes=\\d+-\\d*")) return response.setBody(new Buffer().write(bytes));
        String[] ends = range.substring(6).split("-", -1);
        int from = Integer.parseInt(ends[0]), to = ends[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(ends[1]));
        if (from >= bytes.length || from > to) return response.setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length)
                .setBody(new Buffer().write(Arrays.copyOfRange(bytes, from, to + 1)));
    }
}
