package com.solvalio.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Talks to the on-device GCM client: REGISTER and UNREGISTER requests go out as service intents,
 * and the answer comes back as a REGISTRATION broadcast to GCMBaseReceiver, which stores the id.
 */
public class GCMessaging {

    static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFS = "eMMaGCM";
    private static final String REGISTRATION_ID = "registration_id";

    public static void register(Context context, String senderId)
    {
        Intent intent = request(context, "com.google.android.c2dm.intent.REGISTER");
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    public static void unregister(Context context)
    {
        context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
    }

    private static Intent request(Context context, String action)
    {
        Intent intent = new Intent(action);
        intent.setPackage(GSF_PACKAGE);
        // The app extra lets the GCM client tell which application asks.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (registrationId == null)
            editor.remove(REGISTRATION_ID);
        else
            editor.putString(REGISTRATION_ID, registrationId);
        editor.commit();
    }
}
