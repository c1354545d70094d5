package com.privavel.pilot;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams provider JSON one row at a time, so a list of any length never sits in memory whole.
 * Broken input ends in MalformedJsonException or IllegalStateException; each limit ends in a
 * ProviderHttp.Failure with its code, the value seen and the value allowed.
 */
final class ProjectedJson implements AutoCloseable {
    interface Field { void read(String name) throws Exception; }
    static final int DEPTH = 32, FIELD = 65_536, TOKEN = 1_024, ROW = 4 * 1024 * 1024, NODES = 50_000;
    private final JsonReader reader;
    private int depth, nodes;
    private long size;

    ProjectedJson(InputStream input) { reader = new JsonReader(new InputStreamReader(input, StandardCharsets.UTF_8)); }

    /** The next value, an object, read whole as one row. */
    JSONObject object() throws Exception {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IllegalStateException("object expected");
        nodes = 0; size = 0;
        return (JSONObject) value();
    }

    /** Each element of the next value, an array, as an object row. */
    void array(DirectImporter.Row row) throws Exception {
        enter(); reader.beginArray();
        while (reader.hasNext()) row.accept(object());
        reader.endArray(); depth--;
    }

    /** Each member name of the next value, an object; the callback reads that member's value. */
    void fields(Field field) throws Exception {
        enter(); reader.beginObject();
        while (reader.hasNext()) field.read(text(reader.nextName(), TOKEN, "json_token"));
        reader.endObject(); depth--;
    }

    void skip() throws IOException { reader.skipValue(); }

    /** Only white space may follow the value. */
    void end() throws IOException { if (reader.peek() != JsonToken.END_DOCUMENT) throw new MalformedJsonException("trailing data"); }

    @Override public void close() throws IOException { reader.close(); }

    private void enter() throws ProviderHttp.Failure { if (++depth > DEPTH) throw new ProviderHttp.Failure("json_depth", depth, DEPTH); }

    private String text(String value, int limit, String code) throws ProviderHttp.Failure {
        if (value.length() > limit) throw new ProviderHttp.Failure(code, value.length(), limit);
        size += value.length();
        if (size > ROW) throw new ProviderHttp.Failure("json_row", size, ROW);
        return value;
    }

    /** Numbers are kept as their text, so ids never turn into "1.0". */
    private Object value() throws Exception {
        if (++nodes > NODES) throw new ProviderHttp.Failure("json_nodes", nodes, NODES);
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                enter(); JSONObject object = new JSONObject(); reader.beginObject();
                while (reader.hasNext()) { String name = text(reader.nextName(), TOKEN, "json_token"); object.put(name, value()); }
                reader.endObject(); depth--; return object;
            }
            case BEGIN_ARRAY: {
                enter(); JSONArray array = new JSONArray(); reader.beginArray();
                while (reader.hasNext()) array.put(value());
                reader.endArray(); depth--; return array;
            }
            case STRING: return text(reader.nextString(), FIELD, "json_field");
            case NUMBER: return text(reader.nextString(), TOKEN, "json_token");
            case BOOLEAN: return reader.nextBoolean();
            case NULL: reader.nextNull(); return JSONObject.NULL;
            default: throw new IllegalStateException("value expected");
        }
    }
}
