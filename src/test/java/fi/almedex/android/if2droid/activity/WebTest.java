package fi.almedex.android.if2droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import fi.almedex.android.if2droid.stubs.DynDnsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * IF2Web through HTTP on 127.0.0.1:5000, with the IF2 stand-in as the robot.
 */
public class WebTest extends RobotTestBase {

    /**
     * Sets the server switch and its login before the activity is created, then connects the
     * activity to a robot with the given screens.
     */
    private GuiActivity startWeb(String... screens) throws Exception {
        pref("enable_server", true);
        pref("if2web_username", "isanta");
        pref("if2web_password", "salasana");
        GuiActivity gui = start(GuiActivity.class, null);
        skipAddressCheck(gui);
        connect(gui, screens);
        return gui;
    }

    /**
     * "code body"; the request runs on its own thread while the main looper runs.
     */
    private static String http(String method, String path, String form, String user) throws Exception {
        // The result is the status code, a space and the body, so a 204 reply gives "204 " and
        // callers test it with startsWith.
        FutureTask<String> call = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5000" + path).openConnection();
            c.setRequestMethod(method);
            // NO_WRAP keeps the Base64 of "user:password" on one line; Android's default flags
            // would end it with a newline inside the header.
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(user.getBytes(), Base64.NO_WRAP));
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            // For codes of 400 and up, HttpURLConnection throws on getInputStream, so the error
            // stream is read instead; it can be null, which the check below allows for.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
            }
            return code + " " + body.toString("UTF-8");
        });
        new Thread(call).start();
        waitFor(path, call::isDone);
        return call.get();
    }

    private static String get(String path) throws Exception {
        return http("GET", path, null, "isanta:salasana");
    }

    /**
     * Parsing starts at index 4, just past the three-digit code and its space, which the assertion
     * guarantees are there.
     */
    private static JSONObject json(String response) throws Exception {
        assertTrue(response, response.startsWith("200 "));
        return new JSONObject(response.substring(4));
    }

    @Test
    public void loginPagesStatusAndKeys() throws Exception {
        GuiActivity gui = startWeb("MIX - FEEDER\nKLO 12.00\n");
        assertTrue(http("GET", "/", null, "isanta:vaara").startsWith("401 "));
        assertTrue(get("/").contains("<h1>IF2Web</h1>"));
        assertTrue(get("/if2web.js").contains("function editor"));
        assertTrue(get("/puuttuu.html").startsWith("404 "));
        // A range that ends before the file's end gets just its bytes.
        try (Socket s = new Socket("127.0.0.1", 5000)) {
            String auth = "Authorization: Basic " + Base64.encodeToString("isanta:salasana".getBytes(), Base64.NO_WRAP);
            // A raw socket sends the Range header exactly as written; bytes 3 to 8 inclusive are 8
            // − 3 + 1 = 6 bytes, the six characters checked below.
            s.getOutputStream().write(("GET /if2web.js HTTP/1.1\r\n" + auth + "\r\nRange: bytes=3-8\r\n\r\n").getBytes());
            // The connection may stay open after the reply, so a one-second read timeout, caught
            // and ignored, marks the end of the response.
            s.setSoTimeout(1000);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try {
                s.getInputStream().transferTo(got);
            } catch (SocketTimeoutException end) {
            }
            assertTrue(got.toString(), got.toString().endsWith("\r\n\r\nIF2Web"));
        }
        // The status text is the robot's current screen, returned unchanged.
        assertEquals("MIX - FEEDER\nKLO 12.00\n", json(get("/api/status")).getString("status"));

        assertTrue(get("/api/command/f").startsWith("204 "));
        waitReceived("F", "F");
        assertTrue(get("/api/command/tuntematon").startsWith("400 "));
        json(get("/api/changemode"));
        waitReceived("O and F", "OF");
    }

    @Test
    public void eventIsReadAndSavedFromTheWeb() throws Exception {
        // The screens answer in this order: the start screen, four from EditTest.EVENT_3, and a
        // final status screen.
        GuiActivity gui = startWeb("MIX - FEEDER\n", EditTest.EVENT_3[0], EditTest.EVENT_3[1], EditTest.EVENT_3[2],
                EditTest.EVENT_3[3], "MIX - FEEDER\nKLO 12.00\n");
        // A visit to the events page asks for all events, at most once a minute; a later visit
        // starts them anew.
        Object web = ReflectionHelpers.getField(gui, "webserver");
        // Zeroing the timestamp makes the last full query look long past, so this visit is not
        // held back by the once-a-minute rule.
        ReflectionHelpers.setField(web, "lastFullEventQuery", 0L);
        assertTrue(get("/ruokinta-ajat.html").contains("editor('event'"));
        waitReceived("all events", "1O***1OW");
        ReflectionHelpers.setField(web, "lastFullEventQuery", 0L);
        // Records how much has arrived, so the wait below looks only at bytes sent after this
        // point.
        int before = robot.received().length();
        get("/ruokinta-ajat.html");
        waitFor("all events anew", () -> robot.received().substring(before).contains("1O***1OW***"));

        JSONObject event = json(get("/api/event/3"));
        assertEquals("07.30", event.getString("time"));

        // feeds=1%2C2 is the URL-encoded "1,2"; a 202 reply means the save was accepted, and the
        // wait below shows it reaching the robot.
        assertTrue(http("POST", "/api/event/3", "eventNo=3&time=08.15&feeds=1%2C2&groups=1&groups10=10",
                "isanta:salasana").startsWith("202 "));
        waitReceived("saved event", "1OWW\r10\r*0815A*\r1\r2\r*\r1\r*0O");
        // The page posts an empty field too; it is typed as nothing.
        assertTrue(http("POST", "/api/event/3", "eventNo=3&time=06.30&feeds=1%2C2&groups=2%2C3&groups10=",
                "isanta:salasana").startsWith("202 "));
        waitReceived("saved event with no group above 9", "1OWW\r\r*0630A*\r1\r2\r*\r2\r3\r*0O");
    }

    @Test
    public void amountIsReadAndSavedFromTheWeb() throws Exception {
        startWeb("MIX - FEEDER\n", EditTest.GROUP_2[0], EditTest.GROUP_2[1], EditTest.GROUP_2[2]);
        JSONObject amount = json(get("/api/amount/2"));
        assertEquals("1.5", amount.getString("amountFeed1"));
        // This is checked without waiting: the group request must already have reached the robot
        // when the JSON answer came back.
        assertTrue("asks for group 2", robot.received().startsWith("2O"));
        // Waits until the queued amounts for group 2 show last feed "7" before the form is posted.
        waitFor("last row", () -> "7".equals(BaseActivity.amountQueue.get(2).getLastFeed()));

        String form = "group=2&cows=14&amountFeed1=1.8&amountFeed2=2.2&amountFeed3=0.0&amountFeed4=3.0"
                + "&amountFeed5=4.0&amountFeed6=5.0&amountFeed7=6.0&amountFeed8=7.0&amountFeed9=8.0";
        assertTrue(http("POST", "/api/amount/2", form, "isanta:salasana").startsWith("202 "));
        waitReceived("saved amounts", "0600Q0700A0800\r*0180Q0220A0000\r*0300Q0400A0500\r*14=0O");
    }

    @Test
    public void consumptionRowsWithNamesThenDeleted() throws Exception {
        // The name set for feed 2 must come back in the names map under the key "2".
        pref("feed2", "Ohra");
        GuiActivity gui = startWeb("MIX - FEEDER\n");
        // The consumption screen goes to the parser directly, not through the robot; its line " 2
        // 1500" gives feed 2 with a total of 1500.
        gui.parseMessage("KOKONAISKUL. REHU\n 2 1500\n");
        JSONObject consumption = json(get("/api/consumption/1"));
        assertEquals("Ohra", consumption.getJSONObject("names").getString("2"));
        assertEquals(1500, consumption.getJSONArray("data").getJSONObject(0).getInt("totalsum"));
        assertEquals(2, consumption.getJSONArray("data").getJSONObject(0).getInt("feed"));
        get("/api/consumption/delete");
        // The delete must empty the feedamount table itself, not only the JSON answer.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(BaseActivity.db.getReadableDatabase(), "feedamount"));
        assertEquals(0, json(get("/api/consumption/1")).getJSONArray("data").length());
        get("/api/consumption/check");
        waitReceived("consumption check", "F20O");
    }

    @Test
    public void dynamicDnsSendsThePublicAddressToNoIp() throws Exception {
        DynDnsServer dns = new DynDnsServer();
        // Started before the activity, so the first update can reach it.
        dns.start();
        try {
            pref("enable_server", true);
            pref("noip_username", "isanta");
            pref("noip_password", "salasana");
            pref("noip_hostname", "navetta.example");
            start(GuiActivity.class, null);
            waitFor("the update", () -> !dns.updates().isEmpty());
            assertEquals(Arrays.asList("hostname=navetta.example myip=127.0.0.1 user=isanta"), dns.updates());

            // A screen that is gone checks no more and leaves the settings alone.
            controller.pause().stop().destroy();
            controller = null;
            Robolectric.buildActivity(GuiActivity.class).setup().pause().stop().destroy();
            pref("enable_auto_reconnect", true);
            // Three seconds that include a preference change, with no live screen, must bring no
            // second update.
            Thread.sleep(3000);
            assertEquals(1, dns.updates().size());
        } finally {
            // Stopping in finally frees ports 80 and 443 even when an assertion fails.
            dns.stop();
        }
    }
}
