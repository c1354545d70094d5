/*
 * Fetches HTTP(S) resources for the app while refusing to connect anywhere outside public address
 * space. The no-argument constructor builds a client whose DNS lookup and socket factory both pass
 * every address through publicAddress, and url applies the same check to literal IP hosts before
 * any request. open follows redirects by hand, validating each hop, and retries once with the
 * platform's trust store when certificate checks fail. bounded caps how many bytes a caller can
 * read, and image uses it to load a whole body into memory. Errors reach callers as Failure,
 * carrying a short code string.
 */
package com.privavel.pilot;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class ProviderHttp {
    /**
     * Equals 268,435,456 bytes (256 MiB).
     */
    static final long LIST_LIMIT = 256L * 1024L * 1024L;
    private final OkHttpClient strict;
    /**
     * Copies the given client but turns off automatic redirects and retries, so that open's own
     * redirect checks run on every hop. The given client's DNS and sockets are kept, so address
     * filtering here comes only from url().
     */
    ProviderHttp(OkHttpClient client) {
        strict = client.newBuilder().followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build();
    }
    /**
     * Disables proxies so the connection goes straight to the checked address. The connect timeout
     * matches the 8000 ms used in DirectSockets.connect.
     */
    ProviderHttp() {
        strict = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .socketFactory(new DirectSockets())
            .dns(host -> {
                List<InetAddress> addresses = Dns.SYSTEM.lookup(host);
                // One non-public address fails the whole host rather than being filtered out. The
                // "unsafe" message is what safe() maps back to the "unsafe" code.
                for (InetAddress address : addresses) if (!publicAddress(address)) throw new UnknownHostException("unsafe");
                return addresses;
            })
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    }
    // Rejects local, private, reserved and documentation ranges for IPv4 and IPv6.
    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] raw = address.getAddress();
        int first = raw[0] & 0xFF, second = raw[1] & 0xFF;
        if (raw.length == 4) return !(first == 0 || first == 10 || first == 127 || first >= 224
            || first == 100 && second >= 64 && second <= 127 || first == 169 && second == 254
            || first == 172 && second >= 16 && second <= 31
            || first == 192 && (second == 168 || second == 0 && ((raw[2] & 0xFF) == 0 || (raw[2] & 0xFF) == 2))
            || first == 198 && (second == 18 || second == 19 || second == 51 && (raw[2] & 0xFF) == 100)
            || first == 203 && second == 0 && (raw[2] & 0xFF) == 113
            || first == 192 && second == 88 && (raw[2] & 0xFF) == 99);
        // Only global unicast IPv6 (2000::/3) is accepted.
        if ((raw[0] & 0xE0) != 0x20) return false;
        // Rejects 2001::/23 (third byte below 2) and 2001:db8::/32.
        if (first == 0x20 && second == 1 && ((raw[2] & 0xFF) < 2 || (raw[2] & 0xFF) == 13 && (raw[3] & 0xFF) == 0xB8)) return false;
        // Rejects 2002::/16 and 3fff::/20.
        if (first == 0x20 && second == 2 || first == 0x3F && second == 0xFF && (raw[2] & 0xF0) == 0) return false;
        return true;
    }
    static HttpUrl url(String value) throws Failure {
        HttpUrl parsed = HttpUrl.parse(value);
        // Checks the raw string as well as the parsed form, because parsing may normalise
        // backslashes, spaces or control characters away. A URL longer than 8192 characters, or
        // one carrying credentials or a fragment, is refused.
        if (parsed == null || value.length() > 8192 || !parsed.username().isEmpty() || !parsed.password().isEmpty()
                || parsed.fragment() != null || value.indexOf('\\') >= 0 || value.matches("(?s).*[\\x00-\\x20\\x7f].*"))
            throw new Failure("unsafe");
        // Literal IP hosts are checked here since they bypass DNS resolution.
        if (parsed.host().contains(":") || parsed.host().matches("[0-9.]+")) {
            // getByName on a literal address does not query DNS, so the check sees exactly the
            // address the client will use.
            try { if (!publicAddress(InetAddress.getByName(parsed.host()))) throw new Failure("unsafe"); }
            catch (UnknownHostException error) { throw new Failure("unsafe"); }
        }
        return parsed;
    }
    static boolean certificateFailure(Throwable error) {
        Throwable current = error;
        // Walks at most 12 causes, which also ends the loop on cyclic cause chains.
        for (int i = 0; current != null && i < 12; i++, current = current.getCause())
            if (current instanceof SSLPeerUnverifiedException || current instanceof CertificateException) return true;
        return false;
    }
    // Retry client on a fresh connection pool, using the platform's default certificate validation.
    private OkHttpClient certificateCompatibility() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager trust = null;
        for (TrustManager manager : factory.getTrustManagers())
            if (manager instanceof X509TrustManager) { trust = (X509TrustManager) manager; break; }
        // Reaching this line means the platform offered no X509 trust manager.
        if (trust == null) throw new IllegalStateException("trust");
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trust}, new SecureRandom());
        return strict.newBuilder().sslSocketFactory(context.getSocketFactory(), trust)
            .connectionPool(new ConnectionPool(1, 1, TimeUnit.SECONDS)).build();
    }
    /**
     * Makes at most five requests. The fifth redirect ends the loop and raises "unsafe".
     */
    Response open(String url, long start, long size) throws IOException {
        HttpUrl current = url(url);
        for (int redirects = 0; redirects <= 4; redirects++) {
            Request.Builder request = new Request.Builder().url(current)
                .header("User-Agent", "MYTV/0.6 Android").header("Accept-Encoding", "identity");
            // start 100 and size 50 send "bytes=100-149". start 100 and size -1 send "bytes=100-".
            // start 0 and size -1 send no Range header.
            if (start > 0 || size >= 0) request.header("Range", "bytes=" + start + "-" + (size >= 0 ? start + size - 1 : ""));
            Request value = request.build(); Response response;
            try { response = strict.newCall(value).execute(); }
            catch (IOException error) {
                // The fallback applies only to HTTPS requests whose failure chain includes a
                // certificate error. Other errors go through safe().
                if (!current.isHttps() || !certificateFailure(error)) throw safe(error);
                try { response = certificateCompatibility().newCall(value).execute(); }
                catch (Exception second) { throw certificateFailure(second) ? new Failure("certificate") : safe(second); }
            }
            int code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = response.header("Location"); HttpUrl next = location == null ? null : current.resolve(location);
                // Closes the redirect response before deciding, so its connection is released. It
                // rejects a missing Location header and any HTTPS to HTTP downgrade. The new
                // target then goes through url() again.
                response.close(); if (next == null || current.isHttps() && !next.isHttps()) throw new Failure("unsafe");
                current = url(next.toString()); continue;
            }
            if (!response.isSuccessful()) {
                response.close();
                // Only 401, 403 and 404 get their own codes. Every other unsuccessful status
                // becomes "http".
                throw new Failure(code == 401 ? "http_401" : code == 403 ? "http_403" : code == 404 ? "http_404" : "http");
            }
            // Closes the response before failing, so callers only ever receive a response that has
            // a body.
            if (response.body() == null) { response.close(); throw new Failure("format"); }
            return response;
        }
        throw new Failure("unsafe");
    }
    static Failure safe(Throwable error) {
        if (error instanceof Failure) return (Failure) error;
        // Only the DNS lambda's "unsafe" UnknownHostException keeps the "unsafe" code.
        // DirectSockets throws Failure directly, which passes through unchanged.
        return new Failure(error instanceof UnknownHostException && "unsafe".equals(error.getMessage()) ? "unsafe" : "network");
    }
    static InputStream bounded(InputStream input, long limit) {
        return new FilterInputStream(input) {
            private long remaining = limit;
            public int read() throws IOException {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                int value = super.read();
                // Counts each byte after it is read. Once one byte past the limit arrives,
                // observed is limit + 1.
                if (value >= 0 && --remaining < 0) throw new Failure("response_bytes", limit - remaining, limit);
                return value;
            }
            public int read(byte[] data, int offset, int length) throws IOException {
                if (length == 0) return 0;
                // A set interrupt flag stops a long download between reads.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Asks for no more than remaining + 1 bytes, so one byte of overshoot is enough to
                // detect the breach. Example: with limit 10 and a 16 KB buffer, at most 11 bytes
                // are read; if all 11 arrive, remaining becomes -1 and Failure reports 11 of 10.
                // The max with 1 keeps each read able to make progress.
                int count = in.read(data, offset, (int) Math.min(length, Math.max(1L, remaining + 1L)));
                if (count > 0) { remaining -= count; if (remaining < 0) throw new Failure("response_bytes", limit - remaining, limit); }
                return count;
            }
        };
    }
    /**
     * Buffers the whole body, capped at 2,097,152 bytes. A larger body raises Failure
     * "response_bytes", and both the stream and the response are closed by try-with-resources.
     */
    byte[] image(String url) throws IOException {
        try (Response response = open(url, 0, -1)) {
            try (InputStream input = bounded(response.body().byteStream(), 2L * 1024L * 1024L);
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                return output.toByteArray();
            }
        }
    }
    static final class Failure extends IOException {
        /**
         * observed and allowed are set only by bounded; they are 0 for every other failure.
         */
        final String code; final long observed; final long allowed;
        Failure(String code) { this(code, 0, 0); }
        Failure(String code, long observed, long allowed) { super(code); this.code = code; this.observed = observed; this.allowed = allowed; }
    }
    private static final class DirectSockets extends SocketFactory {
        /**
         * Creates an unconnected socket with no proxy. connect() binds and connects it only after
         * the address check passes.
         */
        public Socket createSocket() { return new Socket(Proxy.NO_PROXY); }
        Socket connect(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
            if (!publicAddress(address)) throw new Failure("unsafe");
            Socket socket = createSocket();
            try { if (local != null) socket.bind(new InetSocketAddress(local, localPort));
                // Uses an 8000 ms connect timeout and closes the socket if binding or connecting
                // fails.
                socket.connect(new InetSocketAddress(address, port), 8000);
                return socket; } catch (IOException error) { socket.close(); throw error; }
        }
        InetAddress resolve(String host) throws IOException {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress address : addresses) if (!publicAddress(address)) throw new Failure("unsafe");
            // Returns the first address only after every resolved address has passed the check.
            return addresses[0];
        }
        public Socket createSocket(String host, int port) throws IOException { return connect(resolve(host), port, null, 0); }
        public Socket createSocket(InetAddress address, int port) throws IOException { return connect(address, port, null, 0); }
        public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return connect(resolve(host), port, local, localPort); }
        public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
            return connect(address, port, local, localPort); }
    }
}
