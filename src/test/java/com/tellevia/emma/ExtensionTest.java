/*
 * Drives the eMMa AIR extension's functions the way the AIR host would, inside a Robolectric
 * activity, and checks what reaches the local EmmaServer. setUp takes the server from fresh(),
 * builds an activity, initialises Extension, creates a context, gives it the activity and keeps
 * the context's function map. call wraps plain values as FREObjects and invokes a function by
 * name. started opens a session and waits for the extension's started flag. Because the
 * extension's work is asynchronous, each test waits with await or settle before it reads the
 * server's recorded requests or stored users.
 */
package com.tellevia.emma;

import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import emma.server.EmmaServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

    private EmmaServer server;
    private Activity activity;
    private FREContext context;
    private Map<String, FREFunction> functions;

    @Before
    public void setUp() throws Exception {
        // Assertions read this server through requests(operation), which lists the recorded
        // requests of one operation in arrival order, and through user(id).
        server = fresh();
        // setup() takes the activity through its lifecycle to a resumed, visible state before any
        // extension function runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Extension extension = new Extension();
        extension.initialize();
        // initialize() runs before createContext, as the AIR host does; the context type string is
        // empty.
        context = extension.createContext("");
        context.setActivity(activity);
        // Function names are keys in this map; a name that is not in it makes call fail with a
        // NullPointerException.
        functions = context.getFunctions();
    }

    private FREObject call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only Boolean values get the boolean form; any other value is cast to String, so an
            // Integer, for example, would throw ClassCastException.
            objects[i] = args[i] instanceof Boolean ? FREObject.newObject((Boolean) args[i]) : FREObject.newObject((String) args[i]);
        }
        return functions.get(name).call(context, objects);
    }

    private void started() throws Exception {
        // sessionStartsWithLocationOff expects the newuser request's apiUser to be "abcde", the
        // first five characters of this key.
        assertNull(call("starteMMaSession", "abcde123456789"));
        // Blocks until the extension has set eMMa_Already_Started in the keMMaFilesName
        // preferences, so later calls run against a started session.
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Already_Started", false));
    }

    @Test
    public void sessionStartsWithLocationOff() throws Exception {
        // The permission and a last known GPS fix are both supplied, so a missing latitude below
        // comes from location being off, not from absent location data.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.42);
        here.setLongitude(-3.70);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        assertNull(call("init"));
        started();
        // Lets pending work finish before the test counts requests; the zero-updateuser check
        // would be meaningless while requests are still outstanding.
        settle();
        assertEquals("abcde", server.requests("newuser").get(0).params.get("apiUser"));
        // The newuser json carries no latitude key although a fix at 40.42, -3.70 was available.
        assertFalse(server.requests("newuser").get(0).json.has("latitude"));
        assertEquals(0, server.requests("updateuser").size());
        assertNull(call("dispose"));
    }

    @Test
    public void eventsUsersAndExtrasReachTheService() throws Exception {
        started();
        call("trackEvent", "level_up");
        call("loginUser", "c1", "c1@example.org");
        // Waiting for the first firstlogin fixes the order, so index 1 below is the request from
        // loginUserExtras.
        await(() -> server.requests("firstlogin").size() == 1);
        call("loginUserExtras", "c2", "c2@example.org", "{\"coins\":\"10\"}");
        // The server numbers users from 1 (users.size() + 1), so user 1 is the one created by
        // newuser. It copies each json key of newuser and updateuser into info, except
        // emma_retrieve and emma_timestamp, which is how the extras become visible.
        await(() -> "10".equals(server.user(1).getJSONObject("info").optString("coins")));
        call("registerUserID", "c3", "c3@example.org");
        await(() -> server.requests("newregister").size() == 1);
        call("registerUserIDExtras", "c4", "c4@example.org", "{\"tier\":\"gold\"}");
        await(() -> "gold".equals(server.user(1).getJSONObject("info").optString("tier")));
        call("trackExtraUserInfo", "{\"team\":\"red\"}");
        await(() -> "red".equals(server.user(1).getJSONObject("info").optString("team")));

        // This is awaited by content and not by index, because other trackevent requests may also
        // be recorded.
        await(() -> server.requests("trackevent").stream().anyMatch(r -> r.json.optString("eventName").equals("level_up")));
        assertEquals("c2@example.org", server.requests("firstlogin").get(1).json.getString("email"));
        assertEquals("c4", server.requests("newregister").get(1).json.getString("customerid"));
        // The server overwrites customerid on each firstlogin and newregister, so the last
        // registration, c4, is what the user keeps.
        assertEquals("c4", server.user(1).getString("customerid"));
    }

    @Test
    public void debuggerOutputAndPushStart() throws Exception {
        started();
        call("setDebuggerOutput");
        call("trackEvent", "logged");
        // This is checked right after the call without waiting, so the test expects the log line
        // under tag eMMa to be written during trackEvent itself.
        assertTrue(ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.contains("logged")));
        call("registerToken");
        await(() -> server.requests("getgcmprojectid").size() == 1);
    }

    @Test
    public void wrongAndMissingArguments() throws Exception {
        started();
        // Baseline count, so that only trackevent requests made by this test are compared.
        int sent = server.requests("trackevent").size();
        // A non-string argument is read as an empty value, and an empty event name is not sent.
        assertNull(call("trackEvent", Boolean.TRUE));
        // Extras that are not valid JSON are expected to produce no firstlogin request at all.
        call("loginUserExtras", "c9", "c9@example.org", "not json");
        settle();
        assertEquals(sent, server.requests("trackevent").size());
        assertEquals(0, server.requests("firstlogin").size());
        try {
            // With no arguments the function reads past the end of its argument array, and the
            // exception reaches the caller uncaught.
            call("trackEvent");
            fail("a missing argument throws");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
