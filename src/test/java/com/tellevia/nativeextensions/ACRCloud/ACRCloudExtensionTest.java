package com.tellevia.nativeextensions.ACRCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACRCloudExtensionTest {

    private Activity activity;
    private FREContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ACRCloudExtension().createContext("");
        context.setActivity(activity);
        // The field is static and outlives a test, so it is reset here.
        ACRCloudExtensionStart.acrcloud = null;
    }

    private FREObject call(String name, String... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        // Every argument is passed as a String FREObject.
        for (int i = 0; i < args.length; i++) objects[i] = FREObject.newObject(args[i]);
        return context.getFunctions().get(name).call(context, objects);
    }

    private List<String[]> eventsAfter(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && context.getStatusEvents().size() < 2) Thread.sleep(10);
        // Returns a copy taken under the list's lock, so worker threads adding events later do not
        // change it.
        return context.getStatusEvents();
    }

    @Test
    public void remoteRecognitionReportsVolumeThenResult() throws Exception {
        assertTrue(call("isSupported").getAsBool());
        assertTrue(call("start", "identify.example.org", "ak", "sk", "REMOTE").getAsBool());
        List<String[]> events = eventsAfter(3000);
        assertEquals("ON_VOLUME_CHANGED", events.get(0)[0]);
        assertEquals("ON_RESULT", events.get(1)[0]);
        // Each event is {code, level}; the result JSON travels in the level.
        JSONObject result = new JSONObject(events.get(1)[1]);
        assertEquals("identify.example.org", result.getString("host"));
        assertEquals("REMOTE", result.getString("mode"));
    }

    @Test
    public void localModeUsesAPathInTheCacheDir() throws Exception {
        assertTrue(call("start", "fingerprints.db", "ak", "sk", "LOCAL").getAsBool());
        JSONObject result = new JSONObject(eventsAfter(3000).get(1)[1]);
        // In LOCAL mode the host argument is joined onto the cache directory: a cache dir path P
        // with "fingerprints.db" gives P + "/fingerprints.db".
        assertEquals(activity.getCacheDir().getPath() + "/fingerprints.db", result.getString("host"));
        assertEquals("LOCAL", result.getString("mode"));
    }

    @Test
    public void cancelStopsTheRecognition() throws Exception {
        assertTrue(call("start", "identify.example.org", "ak", "sk", "REMOTE").getAsBool());
        assertNull(call("cancel"));
        assertTrue(eventsAfter(500).isEmpty());
    }

    @Test
    public void secondStartReplacesTheFirstRecognition() throws Exception {
        assertTrue(call("start", "first.example.org", "ak", "sk", "REMOTE").getAsBool());
        assertTrue(call("start", "second.example.org", "ak", "sk", "REMOTE").getAsBool());
        // A fixed sleep is used instead of eventsAfter, which stops at two events and would miss a
        // third one.
        Thread.sleep(500);
        List<String[]> events = context.getStatusEvents();
        assertEquals(2, events.size());
        assertEquals("second.example.org", new JSONObject(events.get(1)[1]).getString("host"));
    }

    @Test
    public void failuresAndDispose() throws Exception {
        // With too few arguments the call returns null instead of a Boolean, and does not throw.
        assertNull(call("start", "identify.example.org"));
        context.setActivity(null);
        // Without an activity, start reports failure.
        assertFalse(call("start", "identify.example.org", "ak", "sk", "REMOTE").getAsBool());

        context.setActivity(activity);
        assertTrue(call("start", "identify.example.org", "ak", "sk", "REMOTE").getAsBool());
        context.dispose();
        Field client = ACRCloud.class.getDeclaredField("mClient");
        client.setAccessible(true);
        // After dispose, the wrapper's private mClient is expected to be null.
        assertNull(client.get(ACRCloudExtensionStart.acrcloud));
        assertTrue(eventsAfter(500).isEmpty());
    }
}
