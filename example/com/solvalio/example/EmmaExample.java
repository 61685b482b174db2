package com.solvalio.example;

import static com.solvalio.android.SdkTestSupport.await;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.solvalio.android.SdkTestSupport;
import com.solvalio.android.eMMa;
import com.solvalio.android.eMMaUserInfoInterface;

import emma.server.EmmaServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's example: an app's activity that uses eMMa against the web service stand-in, under
 * Robolectric. It prints what each call sent and what came back.
 * Run: mvn -q -B test -Dtest=EmmaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EmmaExample {

    public static class ExampleActivity extends Activity implements eMMaUserInfoInterface {
        Integer userId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            eMMa.setDebuggerOutput(true);
            eMMa.disableReportLocation();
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
    private int logged;

    private void show(String operation, int count) throws Exception {
        await(() -> server.requests(operation).size() >= count);
        Thread.sleep(200);
        await(() -> true);
        List<EmmaServer.Request> sent = server.requests(operation);
        System.out.println("  sent " + operation + " " + sent.get(count - 1).json);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("eMMa");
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
        await(() -> activity.userId != null);

        System.out.println("startOrder, addProduct x2, setCurrency(\"GBP\"), trackOrder");
        eMMa.startOrder(activity, "order-1", 30f);
        eMMa.addProduct("sku-1", "Mug", 2, 10f);
        eMMa.addProduct("sku-2", "Poster", 1, 10f);
        eMMa.setCurrency("GBP");
        eMMa.trackOrder(activity);
        show("addpurchase", 1);
        System.out.println("  the stand-in holds " + server.order("order-1"));
    }
}
