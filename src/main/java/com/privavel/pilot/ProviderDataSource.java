package com.privavel.pilot;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/** Media of direct entries, read through ProviderHttp so every hop is checked as lists are. */
final class ProviderDataSource extends BaseDataSource {
    private final ProviderHttp http;
    private Response response;
    private InputStream input;
    private Uri uri;
    private long remaining;

    ProviderDataSource(ProviderHttp http) { super(true); this.http = http; }

    @Override public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        response = http.open(spec.uri.toString(), spec.position, spec.length == C.LENGTH_UNSET ? -1 : spec.length);
        uri = Uri.parse(response.request().url().toString());
        input = response.body().byteStream();
        long length = response.body().contentLength();
        // A server that ignores Range answers 200 from the start, so the bytes before the position are skipped.
        if (response.code() == 200 && spec.position > 0) {
            for (long skip = spec.position; skip > 0; ) {
                long skipped = input.skip(skip);
                if (skipped <= 0) throw new IOException("Media ended before the position");
                skip -= skipped;
            }
            if (length >= 0) length -= spec.position;
        }
        remaining = spec.length != C.LENGTH_UNSET ? spec.length : length >= 0 ? length : C.LENGTH_UNSET;
        transferStarted(spec);
        return remaining;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int read = input.read(buffer, offset, remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining));
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (remaining != C.LENGTH_UNSET) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override public Uri getUri() { return uri; }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override public void close() {
        uri = null;
        if (response != null) { response.close(); response = null; input = null; transferEnded(); }
    }
}
