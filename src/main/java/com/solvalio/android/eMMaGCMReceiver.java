/*
 * Each callback logs through eMMa.Log and then, except onError, passes its data on to one eMMa
 * static method. The receiver keeps no state, so each call stands on its own.
 */
package com.solvalio.android;

import android.content.Context;
import android.content.Intent;

/**
 * Forwards GCM registration, unregistration and message callbacks to eMMa.
 */
public class eMMaGCMReceiver extends GCMBaseReceiver {

    public eMMaGCMReceiver() {
        // The sender id is a fixed literal handed to the base class; it is not read from
        // configuration here.
        super("senderIdGCM");
    }
    @Override
    public void onRegistered(Context context, String registrationId) {
        eMMa.Log("Registered to GCM (ID="+registrationId+")");
        eMMa.onDeviceRegistered(context, registrationId);
    }
    @Override
    public void onUnregistered(Context context) {
        eMMa.Log("Unregistered from GCM");
        eMMa.unregistereMMaPush(context);
    }
    @Override
    public void onError(Context context, String errorId) {
        // Errors are only logged; nothing is passed on to eMMa.
        eMMa.Log("GCM Error (ID="+errorId+")");
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
        String filter = intent.getStringExtra("eMMa");
        // Only messages carrying an "eMMa" extra are handled; others are logged and dropped.
        if (filter==null)
        {
            eMMa.Log("GCM Message Received and Discarded...");
        } else{
            String message = intent.getStringExtra("message");
            String productId = intent.getStringExtra("productId");
            String id = intent.getStringExtra("id");
            String url = intent.getStringExtra("url");
            String richPictureUrl = intent.getStringExtra("richPicture");
            // Missing extras appear as "null" in this log string.
            String payload = "M:"+message+" PID:"+productId+" ID:"+id+" URL:"+url; 
            eMMa.Log("GCM Message Received ("+payload+")");
            // The argument order puts id before productId. richPictureUrl is forwarded even though
            // it is not in the logged payload, and any of these may be null.
            eMMa.onMessageReceived(context, message, id, productId, url,richPictureUrl);
        }
    }

}
