/*
 * Tests of the session lifecycle against the server. A first start sends newuser and then an
 * emma_start_session event and stores the server's user id, while later starts send updateuser
 * instead. Further tests cover key validation, session-time averaging, requests queued in
 * pending.plist while the service is down, retrying answers that have no body, a key whose answer
 * disables the SDK, and the version and debug log. Tests track progress by polling the SDK's
 * preference file through prefs().
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import emma.server.EmmaServer;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private EmmaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        // A plain Activity is enough here, since no SDK callback interfaces are needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartSendsNewUserAndStoresTheServerId() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        // newuser is read only after trackevent has arrived, relying on newuser being sent first.
        await(() -> server.requests("trackevent").size() == 1);

        JSONObject newUser = server.requests("newuser").get(0).json;
        assertEquals("yes", newUser.getString("emma_retrieve"));
        assertTrue(newUser.has("udid") && newUser.has("device") && newUser.has("os_version"));
        // apiUser is the first five characters of KEY: "abcde" out of "abcde123456789".
        assertEquals("abcde", server.requests("newuser").get(0).params.get("apiUser"));
        assertEquals("emma_start_session", server.requests("trackevent").get(0).json.getString("eventName"));
        // The server store was cleared, so the first user's id is 1.
        await(() -> prefs().getInt("eMMa_Internal_ID", 0) == 1);
        await(() -> prefs().getBoolean("eMMa_Already_Started", false));

        // The second start finds the stored id, sends no second newuser, and passes the id as the
        // eMMaUserID parameter of updateuser.
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("updateuser").size() == 1);
        assertEquals(1, server.requests("newuser").size());
        assertEquals("1", server.requests("updateuser").get(0).params.get("eMMaUserID"));
    }

    @Test
    public void shortKeyIsRejectedAndNeverSent() throws Exception {
        eMMa.setDebuggerOutput(true);
        // A six-character key is expected to be rejected and logged as "AppKey is not valid". The
        // loop passes trivially when no newuser request was sent at all.
        eMMa.starteMMaSession(activity, "abc123");
        settle();
        assertTrue(ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.equals("AppKey is not valid")));
        for (EmmaServer.Request r : server.requests("newuser")) {
            assertFalse(String.valueOf(r.params.get("apiUser")).startsWith("abc"));
        }
    }

    @Test
    public void sessionTimeIsAveragedAndSentInSeconds() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> prefs().getBoolean("eMMa_Already_Started", false));
        // Backdates the session start by 5000 ms, so the stop that follows records roughly 5000
        // ms. The 5000 to 6000 window allows for time passing during the test.
        eMMaSessionManager.getInstance().saveInitialDate(activity, new Date(System.currentTimeMillis() - 5000));

        eMMa.onStart(activity);
        eMMa.onStop(activity);
        float average = prefs().getFloat("kAverageSessionTimeKey", 0);
        assertTrue(average >= 5000 && average < 6000);
        await(() -> server.requests("trackevent").stream().anyMatch(r -> r.json.optString("eventName").equals("emma_end_session")));

        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("updateuser").size() == 1);
        // The stored average is in milliseconds and is sent in seconds, so 5020 ms arrives as
        // about 5.02, matched within 0.01.
        double seconds = Double.parseDouble(server.requests("updateuser").get(0).json.getString("emma_session_time"));
        assertEquals(average / 1000.0, seconds, 0.01);
    }

    @Test
    public void statusRequestWaitsInThePendingFileUntilTheServiceIsBack() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> prefs().getBoolean("eMMa_Already_Started", false));
        // With the service stopped, the event cannot be sent and is written to pending.plist
        // instead.
        server.stop();
        eMMa.trackEvent(activity, "offline_event");
        settle();
        assertTrue(activity.getFileStreamPath("pending.plist").length() > 0);

        SdkTestSupport.restartSdk();
        server.start(Integer.parseInt(server.base().replaceAll(".*:(\\d+)/", "$1")));
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("trackevent").stream().anyMatch(r -> r.json.optString("eventName").equals("offline_event")));
    }

    @Test
    public void answerWithoutABodyIsRetried() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> prefs().getBoolean("eMMa_Already_Started", false));
        // A second server answers every request with 204 and no body (length -1). The emma.ws.url
        // property points the SDK at it, and the finally block restores the property and stops
        // this server even if trackEvent throws.
        com.sun.net.httpserver.HttpServer empty = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
        empty.start();
        String url = System.getProperty("emma.ws.url");
        System.setProperty("emma.ws.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/ws/");
        try {
            eMMa.trackEvent(activity, "no_content");
            settle();
        } finally {
            System.setProperty("emma.ws.url", url);
            empty.stop(0);
        }
        SdkTestSupport.restartSdk();
        eMMa.starteMMaSession(activity, KEY);
        // After a restart against the real service, the event still arrives, so the bodiless
        // answer did not count as delivered.
        await(() -> server.requests("trackevent").stream().anyMatch(r -> r.json.optString("eventName").equals("no_content")));
    }

    @Test
    public void answer666DisablesTheSdk() throws Exception {
        // With this key, the test expects the answer to clear eMMa_Is_Active. After that, the
        // trackevent count must not grow.
        eMMa.starteMMaSession(activity, "offed123456789");
        await(() -> !prefs().getBoolean("eMMa_Is_Active", true));
        int sent = server.requests("trackevent").size();
        eMMa.trackEvent(activity, "after_disable");
        settle();
        assertEquals(sent, server.requests("trackevent").size());
    }

    @Test
    public void versionAndDebugLog() throws Exception {
        assertEquals("2.0", eMMa.getSDKVersion());
        eMMa.setDebuggerOutput(true);
        eMMa.disableReportLocation();
        eMMa.starteMMaSession(activity, KEY);
        // Checked right after starteMMaSession returns, without pumping the looper, so some log
        // line is written synchronously.
        assertFalse(ShadowLog.getLogsForTag("eMMa").isEmpty());
    }
}
