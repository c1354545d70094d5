package com.privavel.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privavel.pilot.stubs.DeviceApi;
import com.privavel.pilot.stubs.KeystoreStandIn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: starts the device API stand-in, creates MainActivity and
 * drives it from standard input, one line at a time, printing what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostWebView.class)
public class DeviceHost {
    private static final String LOCAL = "https://appassets.androidplatform.net/", END = "\0end";
    static MainActivity lastActivity;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(DeviceHost.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        try (DeviceApi api = new DeviceApi(Paths.get(System.getProperty("mytv.data", "stubs/device-api.json")))) {
            run(api, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
        }
    }

    /** Trusts the stand-in's certificate and points the app at it; call before MainActivity is first used. */
    static void prepare(DeviceApi api) {
        KeystoreStandIn.install();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(api.certificate().certificate()).build().sslSocketFactory());
        System.setProperty("mytv.api", api.base());
    }

    /** Runs the activity until the input ends, then pauses and destroys it. */
    static void run(DeviceApi api, Reader input, PrintStream out) throws Exception {
        prepare(api);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) { for (String line; (line = in.readLine()) != null; ) lines.add(line); }
            catch (Exception ignored) { }
            lines.add(END);
        });
        reader.setDaemon(true); reader.start();
        HostWebView.events.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host host = new Host(lastActivity = controller.get(), out);
        for (String line; !(line = host.next(lines)).equals(END); ) host.handle(line.trim());
        // As on a device, the paused activity gets a moment (here one second) before it is stopped and destroyed.
        controller.pause();
        host.handle("wait 1");
        controller.stop().destroy();
        host.step();
    }

    static final class Host {
        final MainActivity activity; final PrintStream out; final WebView web;
        long clock = System.nanoTime();
        AlertDialog dialog;

        Host(MainActivity activity, PrintStream out) throws Exception {
            this.activity = activity; this.out = out;
            Field field = MainActivity.class.getDeclaredField("web"); field.setAccessible(true);
            web = (WebView) field.get(activity);
        }

        String next(BlockingQueue<String> lines) throws Exception {
            while (true) { String line = lines.poll(20, TimeUnit.MILLISECONDS); step(); if (line != null) return line; }
        }

        /** The main looper and the clock run on in step with real time; then what the activity did is printed. */
        void step() throws Exception {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock)); clock = now;
            List<String> events;
            synchronized (HostWebView.events) { events = new ArrayList<>(HostWebView.events); HostWebView.events.clear(); }
            WebViewClient client = shadowOf(web).getWebViewClient();
            for (String event : events) {
                out.println(event);
                if (event.startsWith("load ")) {
                    String url = event.substring(5);
                    client.shouldInterceptRequest(web, url);
                    client.onPageFinished(web, url);
                }
            }
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest != dialog && latest.isShowing()) { dialog = latest; out.println("dialog " + shadowOf(latest).getTitle()); }
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) out.println("intent " + intent.getAction() + " " + intent.getData());
            out.flush();
        }

        void handle(String line) throws Exception {
            if (line.startsWith("{")) {
                Object bridge = shadowOf(web).getJavascriptInterface("MYTVApp");
                Method request = bridge.getClass().getMethod("request", String.class); request.setAccessible(true);
                request.invoke(bridge, line);
            } else if (line.startsWith("key ")) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + line.substring(4));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (line.startsWith("dialog ") && dialog != null) {
                dialog.getButton(line.endsWith("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (line.startsWith("get ")) {
                WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, LOCAL + line.substring(4));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream data = response.getData()) { data.transferTo(body); }
                boolean csp = response.getResponseHeaders() != null && response.getResponseHeaders().containsKey("Content-Security-Policy");
                out.println(line + " " + (response.getStatusCode() == 0 ? 200 : response.getStatusCode()) + " " + response.getMimeType() + " " + body.size() + (csp ? " csp" : ""));
            } else if (line.startsWith("wait ")) {
                long until = System.nanoTime() + (long) (Double.parseDouble(line.substring(5)) * 1e9);
                while (System.nanoTime() < until) { Thread.sleep(20); step(); }
            } else if (!line.isEmpty()) out.println("unknown " + line);
            step();
        }
    }

    /** Records what the activity asks of its web view, for the host to print and act on. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        static final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Implementation @Override protected void loadUrl(String url) { super.loadUrl(url); events.add("load " + url); }

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback); events.add("js " + script);
        }
    }
}
