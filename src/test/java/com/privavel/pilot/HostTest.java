/*
 * Drives the whole host loop through Fixture.host. Each test serves a JSON catalogue from the
 * device API, feeds requests from a second thread as one line each, and waits for each reply id to
 * appear in the printed output. JSON lines are requests, and lines such as "key", "wait" and
 * "dialog" are host commands. After the loop ends, the test checks the printed MYTVReply and
 * MYTVPlayback text with regular expressions. Fixture.paid decides whether the API answers as an
 * active subscription. Some tests run the host twice, and a second run with null data keeps the
 * devices the API already knows.
 */
package com.privavel.pilot;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Robolectric runs the activity on the JVM, with DeviceHost.HostWebView registered as a shadow;
 * PlayerTest uses the same configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostWebView.class)
public class HostTest {
    /**
     * All four entries play tone.wav, the minute of 440 Hz tone that Fixture.data writes beside
     * the data file, so playback has real audio. Two entries are live, in different categories,
     * and two are movies; only entry 3 has meta.
     */
    static final String CATALOGUE = "{\"items\":["
            + "{\"id\":1,\"kind\":\"live\",\"title\":\"News One\",\"category\":\"News\",\"media\":\"tone.wav\"},"
            + "{\"id\":2,\"kind\":\"live\",\"title\":\"Sport Two\",\"category\":\"Sport\",\"media\":\"tone.wav\"},"
            + "{\"id\":3,\"kind\":\"movie\",\"title\":\"Desert Journey\",\"category\":\"Adventure\",\"media\":\"tone.wav\",\"meta\":{\"plot\":\"Sand.\"}},"
            + "{\"id\":4,\"kind\":\"movie\",\"title\":\"Sea Story\",\"category\":\"Drama\",\"media\":\"tone.wav\"}]}";

    /**
     * Fixture.paid is one static flag for the whole JVM, so a test that sets it would leak into
     * the next test if this did not clear it.
     */
    @After public void unpaid() { Fixture.paid = false; }

    /**
     * The comma after the id keeps 1 from matching 10 or 1000. Because . stops at a line end, the
     * greedy group runs to the last "})" on that line. For example,
     * MYTVReply({"id":3,"ok":false,"status":403}) yields "ok":false,"status":403.
     */
    static String reply(String printed, int id) {
        Matcher matcher = Pattern.compile("MYTVReply\\(\\{\"id\":" + id + ",(.*)\\}\\)").matcher(printed);
        assertTrue("no reply " + id + " in\n" + printed, matcher.find());
        return matcher.group(1);
    }

    /**
     * Play is only sent once the registration reply is printed. Callers continue their own request
     * ids from 3.
     */
    static void registerAndPlay(Fixture.Session session, int entry) throws Exception {
        session.send("{\"id\":1,\"action\":\"register\"}");
        session.await("\"id\":1,");
        session.send("{\"id\":2,\"action\":\"play\",\"entry_id\":" + entry + "}");
        session.await("\"id\":2,");
    }

    /**
     * With the API unpaid, /nope also gets 403, not 404, because the API checks the subscription
     * before it routes catalogue paths.
     */
    @Test public void unpaidDeviceRegistersAndIsRefusedTheCatalogue() throws Exception {
        String printed = Fixture.host(CATALOGUE, session -> {
            session.send("{\"id\":1,\"action\":\"register\"}");
            session.await("\"id\":1,");
            // A refresh draws a new random code of eight digits. A repeat of the old code has odds
            // of 1 in 10^8, so the check that the codes differ holds in practice.
            session.send("{\"id\":2,\"action\":\"api\",\"path\":\"/pair/refresh\",\"method\":\"POST\"}",
                    "{\"id\":3,\"action\":\"api\",\"path\":\"/catalog?kind=live\"}", "{\"id\":4,\"action\":\"api\",\"path\":\"/nope\"}");
            session.await("\"id\":2,"); session.await("\"id\":3,"); session.await("\"id\":4,");
            // The three lines go out together. The assertion below expects BACK and then
            // CHANNEL_UP, the latter as NEXT, on consecutive js lines.
            session.send("key BACK", "key CHANNEL_UP", "{\"id\":5,\"action\":\"control\",\"command\":\"exit\"}");
            // The positive answer is sent only after the exit confirmation is printed, and it is
            // what leaves the activity finishing.
            session.await("dialog ");
            session.send("dialog positive");
        });
        assertTrue(printed, printed.startsWith("load https://appassets.androidplatform.net/index.html\n"));
        Matcher code = Pattern.compile("\"pairing_code\":\"(\\d+)\"").matcher(reply(printed, 1));
        // find() must run here before code.group(1) is read on the next line.
        assertTrue(reply(printed, 1).contains("\"status\":\"expired\"") && code.find());
        assertTrue(reply(printed, 2).contains("\"pairing_code\"") && !reply(printed, 2).contains(code.group(1)));
        assertTrue(reply(printed, 3).contains("\"ok\":false") && reply(printed, 3).contains("\"status\":403"));
        assertTrue(reply(printed, 4).endsWith("\"status\":403"));
        assertTrue(printed.contains("js window.MYTVKey&&window.MYTVKey('BACK')\njs window.MYTVKey&&window.MYTVKey('NEXT')"));
        assertTrue(printed.contains("dialog إغلاق MY TV؟"));
        assertTrue(DeviceHost.lastActivity.isFinishing());
    }

    /**
     * Categories are counted per name and sorted by name: News 1, Sport 1. The q filter is a
     * case-insensitive title substring. The favourite set on entry 3 is the only one, so the
     * favourites-only list holds just Desert Journey.
     */
    @Test public void paidDeviceBrowsesTheServerCatalogue() throws Exception {
        Fixture.paid = true;
        String printed = Fixture.host(CATALOGUE, session -> {
            session.send("{\"id\":1,\"action\":\"register\"}");
            session.await("\"id\":1,");
            session.send("{\"id\":2,\"action\":\"api\",\"path\":\"/categories?kind=live\"}",
                    "{\"id\":3,\"action\":\"api\",\"path\":\"/catalog?kind=movie\"}",
                    "{\"id\":4,\"action\":\"api\",\"path\":\"/catalog?kind=live&category=Sport\"}",
                    "{\"id\":5,\"action\":\"api\",\"path\":\"/catalog?kind=movie&q=sea\"}",
                    "{\"id\":6,\"action\":\"api\",\"path\":\"/bookmarks/3\",\"method\":\"POST\",\"body\":{\"favorite\":true}}");
            // The favourite must be stored before request 7 asks for favourites only.
            session.await("\"id\":6,");
            session.send("{\"id\":7,\"action\":\"api\",\"path\":\"/catalog?kind=movie&favorites=true\"}");
            session.await("\"id\":7,");
        });
        assertTrue(reply(printed, 2).contains("{\"name\":\"News\",\"count\":1},{\"name\":\"Sport\",\"count\":1}"));
        assertTrue(reply(printed, 3).contains("Desert Journey") && reply(printed, 3).contains("Sea Story"));
        assertTrue(reply(printed, 4).contains("Sport Two") && !reply(printed, 4).contains("News One"));
        assertTrue(reply(printed, 5).contains("Sea Story") && !reply(printed, 5).contains("Desert"));
        assertTrue(reply(printed, 7).contains("Desert Journey") && !reply(printed, 7).contains("Sea Story"));
    }

    /**
     * The data has a file source and no items. The playlist only reaches the live catalogue once
     * the host has imported it and reports direct_status ready.
     */
    @Test public void uploadedPlaylistIsImportedAndBrowsed() throws Exception {
        Fixture.paid = true;
        java.nio.file.Path list = java.nio.file.Files.createTempFile("mytv", ".m3u");
        java.nio.file.Files.write(list, "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News Live\nhttps://media.example/news.m3u8\n".getBytes("UTF-8"));
        // The playlist path is absolute, and Path.resolve returns an absolute argument unchanged,
        // so the API finds it outside its data folder.
        String printed = Fixture.host("{\"source\":{\"kind\":\"file\",\"name\":\"Mine\",\"file\":\"" + list + "\"}}", session -> {
            session.send("{\"id\":1,\"action\":\"register\"}");
            session.await("\"id\":1,");
            // Each poll gets a fresh id so each await matches its own reply. Request 1000 stays
            // clear of these ids.
            for (int id = 2; !session.printed().contains("\"direct_status\":\"ready\""); id++) {
                session.send("{\"id\":" + id + ",\"action\":\"api\",\"path\":\"/state\"}", "wait 0.2");
                session.await("\"id\":" + id + ",");
            }
            session.send("{\"id\":1000,\"action\":\"api\",\"path\":\"/catalog?kind=live\"}");
            session.await("\"id\":1000,");
        });
        assertTrue(printed, printed.contains("\"direct_entry\":true"));
        assertTrue(reply(printed, 1000).contains("\"title\":\"News Live\""));
    }

    @Test public void leaseCheckStopsPlaybackOnceTheServiceLapses() throws Exception {
        Fixture.paid = true;
        String printed = Fixture.host(CATALOGUE, session -> {
            registerAndPlay(session, 1);
            // This runs on the feeder thread. Because paid is volatile, the API's request thread
            // sees the change.
            Fixture.paid = false;
            session.send("wait 30");
            session.await("\"blocked\":true");
        });
        assertTrue(printed.contains("\"blocked\":true,\"error\":\"الخدمة موقوفة أو انتهت صلاحيتها.\""));
    }

    /**
     * The first run ends when its script returns and closes the input. The saved position must
     * then be visible through the API in the second run.
     */
    @Test public void pauseStopsPlaybackAndSavesThePosition() throws Exception {
        Fixture.paid = true;
        String played = Fixture.host(CATALOGUE, session -> {
            registerAndPlay(session, 4);
            session.await("\"state\":\"ready\"");
            session.send("wait 3");
        });
        String printed = Fixture.host(null, session -> {
            session.send("{\"id\":1,\"action\":\"register\"}");
            session.await("\"id\":1,");
            session.send("{\"id\":2,\"action\":\"api\",\"path\":\"/catalog?kind=movie&q=sea\"}");
            session.await("\"id\":2,");
        });
        // [1-9] rejects a position of 0, so any nonzero saved position passes. The first run's
        // output is kept for the failure message.
        assertTrue(played + printed, Pattern.compile("\"title\":\"Sea Story\".*\"position_ms\":[1-9]").matcher(reply(printed, 2)).find());
    }

    @Test public void moviePlaysStopsAtItsPositionAndResumes() throws Exception {
        Fixture.paid = true;
        String printed = Fixture.host(CATALOGUE, session -> {
            registerAndPlay(session, 3);
            // Four seconds of play before stop leaves a position above the 1000 ms that the test
            // checks.
            session.send("wait 4", "{\"id\":3,\"action\":\"control\",\"command\":\"stop\"}", "wait 1",
                    "{\"id\":4,\"action\":\"api\",\"path\":\"/catalog?kind=movie&q=desert\"}");
            session.await("\"id\":4,");
            session.send("{\"id\":5,\"action\":\"play\",\"entry_id\":3}", "wait 2");
            session.await("\"id\":5,");
        });
        assertTrue(reply(printed, 2).contains("\"started\":true"));
        assertTrue(printed.contains("MYTVPlayback({\"state\":\"ready\""));
        Matcher position = Pattern.compile("\"position_ms\":(\\d+)").matcher(reply(printed, 4));
        assertTrue(position.find());
        assertTrue(position.group(1), Long.parseLong(position.group(1)) > 1000);
        assertTrue(reply(printed, 5).contains("\"started\":true"));
        // The [1] element is the output after the first "id":5, reply. The resume position must
        // not be earlier than the one saved at stop.
        Matcher resumed = Pattern.compile("\"position\":(\\d+)").matcher(printed.split("\"id\":5,")[1]);
        assertTrue(printed, resumed.find() && Long.parseLong(resumed.group(1)) >= Long.parseLong(position.group(1)));
    }
}
