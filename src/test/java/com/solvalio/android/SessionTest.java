package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import emma.server.EmmaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private EmmaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void firstStartSendsNewUserAndStoresTheServerId() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("trackevent").size() == 1);

        JSONObject newUser = server.requests("newuser").get(0).json;
        assertEquals("yes", newUser.getString("emma_retrieve"));
        assertTrue(newUser.has("udid") && newUser.has("device") && newUser.has("os_version"));
        assertEquals("abcde", server.requests("newuser").get(0).params.get("apiUser"));
        assertEquals("emma_start_session", server.requests("trackevent").get(0).json.getString("eventName"));
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getInt("eMMa_Internal_ID", 0) == 1);
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Already_Started", false));

        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("updateuser").size() == 1);
        assertEquals(1, server.requests("newuser").size());
        assertEquals("1", server.requests("updateuser").get(0).params.get("eMMaUserID"));
    }
}
