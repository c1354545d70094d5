package com.privavel.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.media3.ui.PlayerView;

import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostWebView.class)
public class AppTest {
    @Test public void startRequestsThePageAndHidesThePlayer() throws Exception {
        Fixture.API.base();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) PlayerTest.field(activity, "web");
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).getLastLoadedUrl());
        PlayerView surface = (PlayerView) PlayerTest.field(activity, "surface");
        assertEquals(View.GONE, surface.getVisibility());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
    }

    @Test public void pageFilesCarryTheirPolicyAndNothingElseIsServed() throws Exception {
        String printed = Fixture.host("{\"items\":[]}", session -> session.send(
                "get index.html", "get static/base.css", "get app/assets/client.js", "get ../secret", "get app/assets/cinematic.css"));
        for (String line : new String[] {"get index.html 200 text/html \\d+ csp", "get static/base.css 200 text/css \\d+ csp",
                "get app/assets/client.js 200 application/javascript \\d+ csp", "get \\.\\./secret 403 text/plain 0", "get app/assets/cinematic.css 403 text/plain 0"})
            assertTrue(printed, Pattern.compile("(?m)^" + line + "$").matcher(printed).find());
    }

    @Test public void everyStartSendsTheSameIdentity() throws Exception {
        String script = "{\"id\":1,\"action\":\"register\"}";
        String first = Fixture.host("{\"items\":[]}", session -> { session.send(script); session.await("\"id\":1,"); });
        Matcher code = Pattern.compile("\"pairing_code\":\"(\\d+)\"").matcher(first);
        assertTrue(code.find());
        String second = Fixture.host(null, session -> {
            session.send(script); session.await("\"id\":1,");
            session.send("{\"id\":2,\"action\":\"api\",\"path\":\"/state\"}"); session.await("\"id\":2,");
        });
        assertTrue(second, second.contains("{\"id\":1,\"ok\":true,\"data\":{\"status\":\"expired\",\"pairing_code\":\"" + code.group(1) + "\"}}"));
        assertTrue(second, second.contains("{\"id\":2,\"ok\":true,\"data\":{\"status\":\"expired\",\"pairing_code\":\"" + code.group(1) + "\"}}"));
    }

    @Test public void sealedValuesOpenAndChangedOnesFail() throws Exception {
        Fixture.API.base();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DirectStore store = new DirectStore(activity, DeviceCredentials.storageSecrets());
        String sealed = store.secrets.seal("{\"url\":\"https://provider.example/live/1.ts\"}");
        assertNotEquals(-1, sealed.length());
        assertTrue(!sealed.contains("provider"));
        assertEquals("{\"url\":\"https://provider.example/live/1.ts\"}", DeviceCredentials.storageSecrets().open(sealed));
        char[] changed = sealed.toCharArray();
        changed[20] = changed[20] == 'A' ? 'B' : 'A';
        for (String wrong : new String[] {new String(changed), "plain text", "/w=="}) {
            try { store.secrets.open(wrong); fail("opened " + wrong); }
            catch (GeneralSecurityException expected) { assertEquals("storage", DirectController.errorCode(expected)); }
        }
        store.close();
    }
}
