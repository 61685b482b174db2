/*
 * Drives an activity through session start, event tracking, login, user id lookup, an order, push
 * registration and the opening of a delivered push, printing what the EmmaServer received and what
 * the SDK logged. Each step waits on the server before the next step runs. The show helper and the
 * logged field share a cursor into the "eMMa" log, so every response line is printed once. Steps
 * must stay in this order: the counts given to show add up per operation, and delivering a push
 * needs the token registered first.
 */
package com.solvalio.example;

import static com.solvalio.android.SdkTestSupport.await;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvalio.android.SdkTestSupport;
import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaUserInfoInterface;
import com.google.android.gsf.GcmStandIn;

import emma.server.EmmaServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's example: an app's activity that uses eMMa against the web service stand-in, under
 * Robolectric. It prints what each call sent and what came back, then registers for push and
 * opens a message that the GCM stand-in delivers.
 * Run: mvn -q -B test -Dtest=EmmaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EmmaExample {

    /**
     * Implements eMMaUserInfoInterface, so the answer to getUserID lands in userId, which the test
     * polls.
     */
    public static class ExampleActivity extends Activity implements eMMaUserInfoInterface {
        /**
         * Stays null until OnGetUserID runs; the test waits for it to become non-null.
         */
        Integer userId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            eMMa.setDebuggerOutput(true);
            eMMa.disableReportLocation();
            // Because the session starts in onCreate, building the activity with setup() is what
            // makes the test expect the newuser and first trackevent requests.
            eMMa.starteMMaSession(this, "abcde123456789");
        }

        public void OnGetUserInfo(JSONObject jsonUserInfo) {
            System.out.println("  got back OnGetUserInfo " + jsonUserInfo);
        }

        public void OnGetUserID(int userID) {
            userId = userID;
            System.out.println("  got back OnGetUserID " + userID);
        }
    }

    private EmmaServer server;
    /**
     * Index of the first "eMMa" log entry not yet scanned; it persists across show calls.
     */
    private int logged;

    /**
     * The count is the running total for that operation, e.g. show("trackevent", 2) waits for the
     * second trackevent and prints that one.
     */
    private void show(String operation, int count) throws Exception {
        await(() -> server.requests(operation).size() >= count);
        // The pause gives the response time to be logged before the log is read.
        Thread.sleep(200);
        await(() -> true);
        List<EmmaServer.Request> sent = server.requests(operation);
        // count - 1 picks the count-th request, so count must be at least 1.
        System.out.println("  sent " + operation + " " + sent.get(count - 1).json);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("eMMa");
        // Starting at logged skips lines printed by earlier calls; only response lines are echoed.
        for (; logged < log.size(); logged++) {
            String msg = log.get(logged).msg;
            if (msg.startsWith("JSON response") || msg.startsWith("Status response")) System.out.println("  got back " + msg);
        }
    }

    @Test
    public void run() throws Exception {
        server = SdkTestSupport.fresh();
        System.out.println("eMMa example against the stand-in at " + server.base());

        System.out.println("starteMMaSession(activity, \"abcde123456789\")");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        show("newuser", 1);
        show("trackevent", 1);

        System.out.println("trackEvent(activity, \"example_event\")");
        eMMa.trackEvent(activity, "example_event");
        show("trackevent", 2);

        System.out.println("loginUserID(activity, \"customer-7\", \"customer7@example.org\")");
        eMMa.loginUserID(activity, "customer-7", "customer7@example.org");
        show("firstlogin", 1);

        System.out.println("getUserID(activity)");
        eMMa.getUserID(activity);
        // No request is printed here; the test only waits for the callback.
        await(() -> activity.userId != null);

        System.out.println("startOrder, addProduct x2, setCurrency(\"GBP\"), trackOrder");
        // The total 30 matches the products added next: 2 × 10 + 1 × 10.
        eMMa.startOrder(activity, "order-1", 30f);
        eMMa.addProduct("sku-1", "Mug", 2, 10f);
        eMMa.addProduct("sku-2", "Poster", 1, 10f);
        eMMa.setCurrency("GBP");
        eMMa.trackOrder(activity);
        show("addpurchase", 1);
        System.out.println("  the stand-in holds " + server.order("order-1"));

        System.out.println("startPushSystem(activity)");
        eMMa.startPushSystem(activity);
        Application app = activity.getApplication();
        // Hands every service start the app has made to GcmStandIn.handle, and repeats until the
        // server's user 1 holds a token.
        await(() -> {
            for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
                GcmStandIn.handle(app, request);
            }
            return server.user(1).has("token");
        });
        System.out.println("  registered with GCM; the stand-in holds token " + server.user(1).getString("token"));

        // A message by hand: -Demma.push.text=... and, for a rich push, -Demma.push.url=...
        Bundle message = new Bundle();
        message.putString("eMMa", "1");
        message.putString("message", System.getProperty("emma.push.text", "Hello from the example"));
        // The id comes from queuing the same text for user 1 on the server, so the bundle carries
        // an id the server already holds.
        message.putString("id", server.queuePush(1, new JSONObject().put("text", message.getString("message")).put("productId", "example")));
        message.putString("productId", "example");
        // When the property is unset, the url extra is null.
        message.putString("url", System.getProperty("emma.push.url"));
        System.out.println("GCM delivers " + message);
        GcmStandIn.deliver(app, app.getPackageName(), message);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));

        System.out.println("the user opens it: onStart(activity), onNewNotification(activity, intent)");
        eMMa.onStart(activity);
        // Passes the notification's saved content intent, as though the user had tapped it.
        eMMa.onNewNotification(activity, shadowOf(notification.contentIntent).getSavedIntent());
        // A dialog means no url was shown; otherwise the url property is printed, which may be
        // null.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("  dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } else {
            System.out.println("  rich push web view: " + System.getProperty("emma.push.url"));
        }
        show("setviewed", 1);
    }
}
