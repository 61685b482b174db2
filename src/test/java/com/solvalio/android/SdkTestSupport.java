package com.solvalio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import emma.server.EmmaServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * Shared by the SDK tests: one web service stand-in per class loader, and a fresh SDK state for
 * each test (the SDK keeps its state in static fields, which Robolectric does not reset).
 */
public class SdkTestSupport {

    public static final String KEY = "abcde123456789";
    private static EmmaServer server;
    private static Map<Field, Object> initial;

    public static synchronized EmmaServer server() throws Exception {
        if (server == null) {
            server = new EmmaServer(new File(EmmaServer.DATA_FILE)).start(0);
            server.configureSdk();
        }
        return server;
    }

    /** Resets the SDK's static state and the stand-in's store. */
    public static EmmaServer fresh() throws Exception {
        // Answers still under way from the test before land with the state they belong to.
        settle();
        restartSdk();
        server().clear();
        return server;
    }

    /** Drops the SDK's static state, as a new process of the app would start. */
    public static void restartSdk() throws Exception {
        Field timer = eMMa.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
        if (initial == null) {
            // Taken before any test has used the SDK: the values its classes start with.
            initial = new HashMap<Field, Object>();
            for (Class<?> c : new Class<?>[] {eMMa.class, eMMaWebView.class, eMMaFragmentWebView.class, eMMaStripManager.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, e.getValue());
        set(eMMaSessionManager.class, "ourInstance", newInstance(eMMaSessionManager.class));
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object newInstance(Class<?> c) throws Exception {
        java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
    }

    /** Runs the main looper (AsyncTask results land there) until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached in 10 s");
    }

    /** Lets outstanding requests finish, for checks that something did not happen. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
