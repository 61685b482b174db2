/*
 * Hosts two FREExtension implementations the way the AIR runtime would. Each one is initialized,
 * given a context and an activity, and then receives function calls looked up by name with string
 * arguments. Afterwards the context and extension are disposed. For the emma extension, the test
 * waits until the EmmaServer's user 1 has "team" in its info. For ACRCloud, it starts recognition
 * twice, cancels the second run, and prints the status events of each run.
 */
package com.tellevia.example;

import static com.solvalio.android.SdkTestSupport.await;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.solvalio.android.SdkTestSupport;
import com.tellevia.emma.Extension;
import com.tellevia.nativeextensions.ACRCloud.ACRCloudExtension;

import emma.server.EmmaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the AIR runtime's part for both native extensions, under Robolectric for the activity:
 * initialize, createContext, functions by name with their arguments, return values, status
 * events and dispose. The eMMa calls go to the web service stand-in.
 * Run: mvn -q -B test -Dtest=AirRuntimeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

    /**
     * Tries boolean first, then string; "?" when neither works, "null" for no result.
     */
    private static String show(FREObject value) {
        if (value == null) return "null";
        try {
            return String.valueOf(value.getAsBool());
        } catch (Exception notBoolean) {
            try {
                return value.getAsString();
            } catch (Exception e) {
                return "?";
            }
        }
    }

    /**
     * Every argument is wrapped as a string FREObject.
     */
    private static FREObject call(FREContext context, String name, String... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) objects[i] = FREObject.newObject(args[i]);
        FREObject result = context.getFunctions().get(name).call(context, objects);
        // The regex wraps only a non-empty argument list, e.g. "trackEvent(air_event)", while a
        // call with no arguments prints just "init".
        System.out.println("  " + name + String.join(", ", args).replaceAll("^(.+)$", "($1)") + " returned " + show(result));
        return result;
    }

    /**
     * Prints the events from index seen onward, each as its first two strings.
     */
    private static void events(FREContext context, int seen) {
        for (String[] e : context.getStatusEvents().subList(seen, context.getStatusEvents().size())) {
            System.out.println("  event " + e[0] + " " + e[1]);
        }
    }

    @Test
    public void run() throws Exception {
        EmmaServer server = SdkTestSupport.fresh();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("com.tellevia.emma.Extension");
        FREExtension emma = new Extension();
        emma.initialize();
        FREContext context = emma.createContext("");
        context.setActivity(activity);
        call(context, "init");
        call(context, "setDebuggerOutput");
        call(context, "starteMMaSession", "abcde123456789");
        call(context, "trackEvent", "air_event");
        call(context, "loginUserExtras", "air-user", "air@example.org", "{\"coins\":\"10\"}");
        call(context, "trackExtraUserInfo", "{\"team\":\"red\"}");
        // The info check waits for trackExtraUserInfo to reach the server, not just
        // loginUserExtras.
        await(() -> server.user(1) != null && server.user(1).getJSONObject("info").has("team"));
        System.out.println("  the web service stand-in holds user " + server.user(1));
        call(context, "dispose");
        context.dispose();
        emma.dispose();

        System.out.println("com.tellevia.nativeextensions.ACRCloud.ACRCloudExtension");
        FREExtension acr = new ACRCloudExtension();
        acr.initialize();
        FREContext acrContext = acr.createContext("");
        acrContext.setActivity(activity);
        call(acrContext, "isSupported");
        call(acrContext, "start", "identify.example.org", "access-key", "secret", "REMOTE");
        // Polls for up to 3 seconds for the first start's two status events.
        long end = System.currentTimeMillis() + 3000;
        while (acrContext.getStatusEvents().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        events(acrContext, 0);
        call(acrContext, "start", "identify.example.org", "access-key", "secret", "REMOTE");
        call(acrContext, "cancel");
        Thread.sleep(300);
        // Starting at 2 prints only the events that came after the first run's two.
        events(acrContext, 2);
        acrContext.dispose();
        acr.dispose();
        System.out.println("  disposed");
    }
}
