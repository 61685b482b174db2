/*
 * Tests of user identity, custom events, extra user info and orders against the server. started()
 * begins a session and waits until the SDK marks it as started. events() lists the eventName of
 * each trackevent request in arrival order, including the session-start event at index 0.
 * UserInfoActivity records the user-id and user-info callbacks so their timing can be checked.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import emma.server.EmmaServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersAndEventsTest {

    /**
     * Receives the user-id and user-info answers the SDK sends to the activity it is given.
     */
    public static class UserInfoActivity extends Activity implements eMMaUserInfoInterface {
        final List<Integer> ids = new ArrayList<Integer>();
        final List<JSONObject> infos = new ArrayList<JSONObject>();

        public void OnGetUserInfo(JSONObject jsonUserInfo) {
            infos.add(jsonUserInfo);
        }

        public void OnGetUserID(int userID) {
            ids.add(userID);
        }
    }

    private EmmaServer server;
    private UserInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        eMMa.disableReportLocation();
        activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    private void started() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Already_Started", false));
    }

    private List<String> events() {
        List<String> names = new ArrayList<String>();
        // optString yields "" for a request that has no eventName, so every request keeps its
        // position in the list.
        for (EmmaServer.Request r : server.requests("trackevent")) names.add(r.json.optString("eventName"));
        return names;
    }

    @Test
    public void trackEventSendsTheNameCutTo255() throws Exception {
        started();
        eMMa.trackEvent(activity, "basket_view");
        eMMa.trackEvent(activity, "");
        eMMa.trackEvent(activity, String.join("", Collections.nCopies(300, "x")));
        // Three requests in all: the session start, basket_view and the long name. The empty name
        // sends nothing, and settle() then confirms that no fourth request arrives.
        await(() -> server.requests("trackevent").size() == 3);
        settle();
        assertEquals(3, server.requests("trackevent").size());

        JSONObject event = server.requests("trackevent").get(1).json;
        assertEquals("basket_view", event.getString("eventName"));
        assertTrue(event.has("udid") && event.has("device") && event.has("emma_timestamp"));
        // 300 characters are cut to 255.
        assertEquals(255, events().get(2).length());
    }

    @Test
    public void loginAndRegisterStoreTheCustomerAndSendExtras() throws Exception {
        started();
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("level", "3");
        eMMa.loginUserID(activity, "cust1", "a@example.org", extras);
        // The extras reach the server in updateuser. The login itself goes out as firstlogin with
        // the customer id and email, and the server stores cust1 on user 1.
        await(() -> server.requests("updateuser").stream().anyMatch(r -> "3".equals(r.json.optString("level"))));
        JSONObject login = server.requests("firstlogin").get(0).json;
        assertEquals("cust1", login.getString("customerid"));
        assertEquals("a@example.org", login.getString("email"));
        assertEquals("cust1", server.user(1).getString("customerid"));

        // loginDefault sends firstlogin again with the stored cust1.
        eMMa.loginDefault(activity);
        await(() -> server.requests("firstlogin").size() == 2);
        assertEquals("cust1", server.requests("firstlogin").get(1).json.getString("customerid"));

        // Registration sends newregister and replaces the customer id on the server with cust2.
        eMMa.registerUserID(activity, "cust2", "b@example.org");
        await(() -> server.requests("newregister").size() == 1);
        assertEquals("cust2", server.user(1).getString("customerid"));

        extras.put("price", "1");
        // The test expects none of these three calls to add a firstlogin or newregister request;
        // settle() gives any such request time to arrive before the counts are checked.
        eMMa.loginUserID(activity, "cust3", "c@example.org", extras);
        eMMa.registerUserID(activity, "cust3", "c@example.org", extras);
        eMMa.trackExtraUserInfo(activity, extras);
        settle();
        assertEquals(2, server.requests("firstlogin").size());
        assertEquals(1, server.requests("newregister").size());
    }

    @Test
    public void extraUserInfoReachesTheUser() throws Exception {
        started();
        Map<String, String> extras = new HashMap<String, String>();
        extras.put("team", "blue");
        eMMa.trackExtraUserInfo(activity, extras);
        // Extra info lands in the info object of the server's user.
        await(() -> "blue".equals(server.user(1).getJSONObject("info").optString("team")));
    }

    @Test
    public void userIdAndInfoAreAnsweredOnceKnown() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        // Asked before the server has answered: nothing comes back at once, and the id 1 is
        // delivered once it is known.
        eMMa.getUserID(activity);
        assertTrue(activity.ids.isEmpty());
        await(() -> activity.ids.size() == 1);
        assertEquals(1, (int) activity.ids.get(0));

        eMMa.getUserInfo(activity);
        // Asserted without waiting, so once the id is known, getUserInfo answers synchronously,
        // and a second getUserID does too.
        assertEquals(1, activity.infos.size());
        assertEquals(server.user(1).getJSONObject("info").getString("udid"), activity.infos.get(0).getString("udid"));
        eMMa.getUserID(activity);
        assertEquals(2, activity.ids.size());
    }

    @Test
    public void orderIsTrackedWithItsProductsAndCancelled() throws Exception {
        started();
        eMMa.setDebuggerOutput(true);
        // Adding a product before startOrder only logs an error; p0 does not appear in the order
        // below.
        eMMa.addProduct("p0", "Nothing", 1, 1f);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.equals("Error: Order not started")));

        eMMa.loginUserID(activity, "cust1", "a@example.org");
        // The login is awaited so that the order carries customerid cust1.
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).contains("eMMa_UserID"));
        eMMa.startOrder(activity, "o1", 25.5f);
        eMMa.addProduct("p1", "Shirt", 2, 10f);
        eMMa.addProduct("p2", "Hat", 1, 5.5f, Collections.singletonMap("size", "M"));
        eMMa.setCurrency("USD");
        eMMa.trackOrder(activity);
        await(() -> server.order("o1") != null);

        JSONObject order = server.order("o1");
        assertEquals("USD", order.getString("emma_currency_code"));
        assertEquals("cust1", order.getString("customerid"));
        assertEquals(2, order.getJSONArray("products").length());
        JSONObject hat = order.getJSONArray("products").getJSONObject(1);
        assertEquals("Hat", hat.getString("product_name"));
        assertEquals("5.5", hat.getString("price"));
        // Products keep the order they were added in. An integer quantity of 1 arrives as "1.0",
        // and 5.5f as "5.5".
        assertEquals("1.0", hat.getString("quantity"));
        assertEquals("M", hat.getJSONObject("extras").getString("size"));

        eMMa.cancelOrder(activity, "o1");
        // Cancelling marks the order as cancelled on the server rather than removing it, so
        // server.order("o1") stays non-null.
        await(() -> server.order("o1").getBoolean("cancelled"));
    }
}
