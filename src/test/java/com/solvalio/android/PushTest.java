/*
 * Robolectric tests of the SDK's push flow: GCM registration, showing and opening messages,
 * fetching a missed push on the next start, and unregistering. Each test starts from fresh() SDK
 * state and an empty server store. Most tests then call registered(), which starts a session,
 * starts push and pumps gcmAnswers until both the server and the SDK hold the token. Messages go
 * in through GcmStandIn.deliver with bundles from message(). shown() reads back the last posted
 * notification, and PushActivity records every SDK callback in heard.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gsf.GcmStandIn;

import emma.server.EmmaServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Implements both callback interfaces so the SDK can reach the test through the activity it is
     * given. Each callback appends a prefixed string to heard, for example "tag product-7" or
     * "message Look".
     */
    public static class PushActivity extends Activity implements eMMaGCMRegistrationInterface, eMMaNotificationInterface {
        /**
         * Entries keep the order the callbacks arrived in; registrationReachesTheService expects
         * the registration callback at index 0.
         */
        final List<String> heard = new ArrayList<String>();

        public void onGCMRegister(String registrationId) {
            heard.add("register " + registrationId);
        }

        public void pushTag(String tag) {
            heard.add("tag " + tag);
        }

        public void pushMessage(String message) {
            heard.add("message " + message);
        }
    }

    private EmmaServer server;
    private Application app;
    /**
     * Built through setup(), so it has been created, started and resumed before any SDK call uses
     * it.
     */
    private PushActivity activity;

    @Before
    public void setUp() throws Exception {
        // fresh() also clears the server store, so the user each test creates is server.user(1),
        // as the assertions below assume.
        server = fresh();
        // Called after fresh(), because fresh() restores the SDK's static fields to their starting
        // values.
        eMMa.disableReportLocation();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(PushActivity.class).setup().get();
    }

    /** The GCM client's part: answers what GCMessaging started. */
    static void gcmAnswers(Application app) {
        // Drains every service intent started so far, until getNextStartedService returns null.
        // Callers run it inside await lambdas because new registration requests may only be
        // started after the looper runs.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            GcmStandIn.handle(app, request);
        }
    }

    private void registered() throws Exception {
        registered(false);
    }

    /**
     * The three waits run in order: the session has started, then the server stores a token for
     * user 1, then the SDK has marked the token as registered. Push is started only after the
     * first wait, once the session is up.
     */
    private void registered(boolean customNotification) throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Already_Started", false));
        // The app's own icon serves as the notification icon. Passing true makes opening a message
        // show no dialog, as customNotificationShowsNoDialog checks.
        eMMa.startPushSystem(activity, app.getApplicationInfo().icon, customNotification);
        await(() -> {
            gcmAnswers(app);
            return server.user(1).has("token");
        });
        // The server holding the token does not mean the SDK has handled the reply; this wait
        // makes each test begin from a fully registered SDK.
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).getBoolean("eMMa_Push_Token_Registered", false));
    }

    /**
     * The "eMMa" extra marks the bundle as the SDK's own; messageShowsANotificationThatOpensTheApp
     * shows that a bundle without it is dropped. productId is derived from id, so id "7" gives
     * "product-7", which comes back through pushTag.
     */
    private static Bundle message(String text, String id) {
        Bundle data = new Bundle();
        data.putString("eMMa", "1");
        data.putString("message", text);
        data.putString("id", id);
        data.putString("productId", "product-" + id);
        return data;
    }

    /**
     * Returns null when nothing has been posted, so callers can poll it with await(() -> shown()
     * != null).
     */
    private Notification shown() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void registrationReachesTheService() throws Exception {
        registered();
        String token = server.user(1).getString("token");
        // Only the token's prefix is checked; the rest of it varies from run to run.
        assertTrue(token.startsWith("gcm-424242424242-"));
        assertEquals("register " + token, activity.heard.get(0));
        // The first updateuser request reports push as enabled with the string "1".
        assertEquals("1", server.requests("updateuser").get(0).json.getString("gcmenabled"));
        // The SDK also keeps the token locally, and getRegistrationId returns that copy.
        assertEquals(token, GCMessaging.getRegistrationId(activity));
    }

    @Test
    public void pushIsNotStartedWithoutAnActivityOrASenderId() throws Exception {
        // Debug output must be on, because both halves of this test assert on log lines under the
        // "eMMa" tag.
        eMMa.setDebuggerOutput(true);
        eMMa.starteMMaSession(activity, KEY);
        // An Application rather than an Activity is passed here; the SDK is expected to log "Push
        // not enabled" at once.
        eMMa.startPushSystem(app, app.getApplicationInfo().icon, false);
        assertTrue(ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.startsWith("Push not enabled")));

        // Only the SDK statics are reset here, not the server store, before a second session with
        // a different key.
        SdkTestSupport.restartSdk();
        eMMa.setDebuggerOutput(true);
        eMMa.starteMMaSession(activity, "nopush123456789");
        eMMa.startPushSystem(activity);
        // Unlike the first log line, this one is awaited, so it may be written after
        // startPushSystem returns.
        await(() -> ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.startsWith("You need to provide to eMMa your Project ID")));
        gcmAnswers(app);
        // After any GCM requests have been answered, no registration id is stored, so the empty
        // string comes back.
        assertEquals("", GCMessaging.getRegistrationId(activity));
    }

    @Test
    public void messageShowsANotificationThatOpensTheApp() throws Exception {
        registered();
        // queuePush returns the id of the push the server holds for user 1. Putting that same id
        // in the bundle lets setviewed and the order attribution below be matched to it.
        String pushId = server.queuePush(1, new JSONObject().put("text", "Sale today").put("productId", "p-9"));
        Bundle data = message("Sale today", pushId);
        GcmStandIn.deliver(app, app.getPackageName(), data);
        Bundle other = new Bundle();
        other.putString("message", "not for eMMa");
        GcmStandIn.deliver(app, app.getPackageName(), other);
        // settle() rather than await(), because the check that follows is that the second delivery
        // produced no notification.
        settle();

        // The message without the eMMa extra was dropped.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Notification notification = shown();
        assertNotNull(notification);
        assertEquals("eMMa", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sale today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens PushActivity, the activity push was started
        // from.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushActivity.class.getName(), open.getComponent().getClassName());

        // The opened activity, as an app's does: onStart, then its intent.
        eMMa.onStart(activity);
        // Opening the message shows a dialog with its text, calls pushTag and pushMessage, and
        // sends one setviewed request carrying the push id.
        eMMa.onNewNotification(activity, open);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sale today", shadowOf(dialog).getMessage().toString());
        assertTrue(activity.heard.contains("tag product-" + pushId));
        assertTrue(activity.heard.contains("message Sale today"));
        await(() -> server.requests("setviewed").size() == 1);
        assertEquals(pushId, server.requests("setviewed").get(0).json.getString("pushId"));

        // The login is awaited through the stored eMMa_UserID before the order starts. The order
        // tracked next carries the opened push's id in its pushId array.
        eMMa.loginUserID(activity, "c1", "c1@example.org");
        await(() -> activity.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE).contains("eMMa_UserID"));
        eMMa.startOrder(activity, "o1", 1f);
        eMMa.trackOrder(activity);
        await(() -> server.order("o1") != null);
        assertEquals(pushId, server.order("o1").getJSONArray("pushId").getString(0));
    }

    @Test
    public void customNotificationShowsNoDialog() throws Exception {
        // With the custom-notification flag, opening still calls pushMessage but no AlertDialog
        // appears.
        registered(true);
        GcmStandIn.deliver(app, app.getPackageName(), message("Quiet", "8"));
        await(() -> shown() != null);
        eMMa.onStart(activity);
        eMMa.onNewNotification(activity, shadowOf(shown().contentIntent).getSavedIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.heard.contains("message Quiet"));
    }

    @Test
    public void richPushAndPictureNotification() throws Exception {
        registered();
        Bundle data = message("Look", "7");
        // With a url and a richPicture, the notification uses BigPictureStyle. Opening it adds an
        // overlay WebView for the url instead of a dialog.
        data.putString("url", server.base() + "files/promo.html");
        data.putString("richPicture", server.base() + "files/ball.png");
        GcmStandIn.deliver(app, app.getPackageName(), data);
        await(() -> shown() != null);
        assertEquals(Notification.BigPictureStyle.class.getName(), shown().extras.getString(Notification.EXTRA_TEMPLATE));

        eMMa.onStart(activity);
        eMMa.onNewNotification(activity, shadowOf(shown().contentIntent).getSavedIntent());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child added to the content view, and its first child is the
        // WebView.
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(server.base() + "files/promo.html", shadowOf((WebView) overlay.getChildAt(0)).getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nextStartAsksForTheLastPush() throws Exception {
        registered();
        String pushId = server.queuePush(1, new JSONObject().put("text", "Missed it").put("productId", "p-1"));
        GcmStandIn.deliver(app, app.getPackageName(), message("Missed it", pushId));
        await(() -> shown() != null);

        // restartSdk() rather than fresh(): preferences, the posted notification and the server's
        // queued push all survive, as after an app restart.
        SdkTestSupport.restartSdk();
        // Repeated because restartSdk() also restored the location setting.
        eMMa.disableReportLocation();
        PushActivity again = Robolectric.buildActivity(PushActivity.class).setup().get();
        eMMa.starteMMaSession(again, KEY);
        // On this start the SDK sends one getlastpushnotification request, then shows the missed
        // message on the new activity and reports it with setviewed.
        eMMa.startPushSystem(again);
        await(() -> server.requests("setviewed").size() == 1);
        assertEquals(1, server.requests("getlastpushnotification").size());
        assertTrue(again.heard.contains("message Missed it"));
        assertEquals("Missed it", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unregisterDropsTheToken() throws Exception {
        registered();
        eMMa.unregisterPushService(activity);
        // Unregistering starts GCM requests too, so answers are pumped until the deletetoken
        // request arrives.
        await(() -> {
            gcmAnswers(app);
            return server.requests("deletetoken").size() == 1;
        });
        await(() -> !server.user(1).has("token"));
        assertEquals("", GCMessaging.getRegistrationId(activity));
        // The request carried the previous token, while the SDK's local copy is now empty.
        assertFalse(server.requests("deletetoken").get(0).json.getString("token").isEmpty());
    }
}
