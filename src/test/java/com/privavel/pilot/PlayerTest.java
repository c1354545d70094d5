/*
 * Checks how the host places and configures the player, and the ProviderDataSource on its own. A
 * viewport is given in fractions of the web view's size, and fullscreen is refused with 409 before
 * any player starts. Preferences survive a second host run even though the API data is reloaded.
 * The data source is checked against two MockWebServers: one plain, answering a ranged read, and
 * one HTTPS, redirecting to the plain one.
 */
package com.privavel.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.widget.FrameLayout;

import androidx.media3.datasource.DataSpec;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostWebView.class)
public class PlayerTest {
    @After public void unpaid() { Fixture.paid = false; }

    /**
     * The expected box is each fraction times the web view size, rounded. For a 1000×500 view that
     * gives left 500, top 125 and width 400. The height fraction 2 is expected to give exactly the
     * view height, 500. These assertions run on the feeder thread, and Fixture rethrows any
     * failure after the host ends.
     */
    @Test public void viewportPlacesThePlayerAndFullscreenNeedsOne() throws Exception {
        String printed = Fixture.host("{\"items\":[]}", session -> {
            session.send("{\"id\":1,\"action\":\"control\",\"command\":\"viewport\",\"x\":0.5,\"y\":0.25,\"width\":0.4,\"height\":2}",
                    "{\"id\":2,\"action\":\"control\",\"command\":\"fullscreen\",\"enabled\":true}");
            session.await("\"id\":2,");
            // The names "surface" and "web" must match the activity's private fields.
            PlayerView surface = (PlayerView) field(DeviceHost.lastActivity, "surface");
            android.view.View web = (android.view.View) field(DeviceHost.lastActivity, "web");
            FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) surface.getLayoutParams();
            assertArrayEquals(new int[] {Math.round(web.getWidth() * 0.5f), Math.round(web.getHeight() * 0.25f), Math.round(web.getWidth() * 0.4f), web.getHeight()},
                    new int[] {box.leftMargin, box.topMargin, box.width, box.height});
        });
        assertTrue(printed, printed.contains("{\"id\":2,\"ok\":false,\"error\":\"ملء الشاشة متاح بعد بدء المشغّل.\",\"status\":409}"));
    }

    /**
     * The media is an absolute https URL with an IPv6 literal, so the API passes it through
     * unchanged. With external on, the play reply carries only external:true and a VIEW intent
     * with that URL is printed.
     */
    @Test public void preferencesAreKeptAndExternalPlayerGetsTheUrl() throws Exception {
        Fixture.paid = true;
        String data = "{\"items\":[{\"id\":7,\"kind\":\"movie\",\"title\":\"Far\",\"media\":\"https://[2a00:1450::1]/far.mp4\"}]}";
        String printed = Fixture.host(data, session -> {
            session.send("{\"id\":1,\"action\":\"control\",\"command\":\"preferences\",\"settings\":{\"external\":true,\"resize\":\"zoom\"}}");
            session.await("\"id\":1,");
        });
        assertTrue(printed.contains("{\"id\":1,\"ok\":true,\"data\":{\"external\":true,\"resize\":\"zoom\"}}"));
        printed = Fixture.host(data, session -> {
            // "huge" is not an accepted resize mode; the reply still reports zoom from the first
            // run.
            session.send("{\"id\":1,\"action\":\"control\",\"command\":\"preferences\",\"settings\":{\"resize\":\"huge\"}}", "{\"id\":2,\"action\":\"register\"}");
            session.await("\"id\":2,");
            session.send("{\"id\":3,\"action\":\"play\",\"entry_id\":7}");
            session.await("\"id\":3,");
            assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) field(DeviceHost.lastActivity, "surface")).getResizeMode());
        });
        assertTrue(printed.contains("{\"id\":1,\"ok\":true,\"data\":{\"external\":true,\"resize\":\"zoom\"}}"));
        assertTrue(printed, printed.contains("{\"id\":3,\"ok\":true,\"data\":{\"external\":true}}"));
        assertTrue(printed.contains("intent android.intent.action.VIEW https://[2a00:1450::1]/far.mp4"));
    }

    @Test public void providerDataSourceReadsFromAPositionAndRefusesHttpsToHttp() throws Exception {
        byte[] media = new byte[4096];
        for (int i = 0; i < media.length; i++) media[i] = (byte) i;
        try (MockWebServer plain = new MockWebServer(); MockWebServer secure = new MockWebServer()) {
            // MockWebServer returns enqueued responses as given, so the body is already cut at
            // 1000. The Range header is checked separately, on the recorded request.
            plain.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(java.util.Arrays.copyOfRange(media, 1000, 4096))));
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            secure.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", plain.url("/media.bin")));
            // The client trusts only this certificate, made for localhost.
            HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
            ProviderHttp http = new ProviderHttp(new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build());
            ProviderDataSource source = new ProviderDataSource(http);
            // open returns the bytes left from the position: 4096 − 1000 = 3096.
            assertEquals(3096, source.open(new DataSpec.Builder().setUri(Uri.parse(plain.url("/media.bin").toString())).setPosition(1000).build()));
            byte[] read = new byte[16];
            assertEquals(16, source.read(read, 0, 16));
            assertArrayEquals(java.util.Arrays.copyOfRange(media, 1000, 1016), read);
            // Only the ranged request reaches plain, because the redirect from secure is refused
            // and never followed.
            assertEquals("bytes=1000-", plain.takeRequest().getHeader("Range"));
            source.close();
            try {
                source.open(new DataSpec(Uri.parse(secure.url("/media.bin").toString())));
                fail("followed a redirect from https to http");
            } catch (ProviderHttp.Failure refused) { assertEquals("unsafe", refused.code); }
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, not at its superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner);
    }
}
