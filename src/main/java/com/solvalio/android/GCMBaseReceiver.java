/*
 * Routes GCM broadcasts to the subclass. A REGISTRATION with a registration_id stores it and then
 * calls onRegistered. One marked unregistered calls onUnregistered first and clears the stored id
 * afterwards. One with an error calls onError. RECEIVE goes to onMessage, and any other action is
 * ignored.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM client's broadcasts and dispatches them to the subclass.
 */
public abstract class GCMBaseReceiver extends BroadcastReceiver {

    /**
     * Kept for subclasses; onReceive does not read it.
     */
    protected final String senderId;

    public GCMBaseReceiver(String senderId) {
        this.senderId = senderId;
    }

    public abstract void onRegistered(Context context, String registrationId);

    public abstract void onUnregistered(Context context);

    public abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            // The checks run in order, so a registration_id wins over unregistered or error extras
            // in the same intent.
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                GCMessaging.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context);
                // Cleared after the callback, which still sends the old token to the server.
                GCMessaging.setRegistrationId(context, null);
            } else if (intent.getStringExtra("error") != null) {
                // A REGISTRATION carrying none of the three extras does nothing.
                onError(context, intent.getStringExtra("error"));
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(context, intent);
        }
    }
}
