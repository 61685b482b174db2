/*
 * Stand-in for Google Cloud Messaging and its on-device client (a remote service and a device
 * program that cannot be had here). The host hands it the REGISTER and UNREGISTER requests that
 * GCMessaging starts; it answers each with the REGISTRATION broadcast the real client sends, and
 * delivers messages as the RECEIVE broadcast.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class GcmStandIn {

	/** Registration ids handed out, by application package and sender id. */
	private static final Map<String, String> registrations = new HashMap<String, String>();
	private static int nextId = 1;

	/** Answers a REGISTER or UNREGISTER request; false for any other intent. */
	public static synchronized boolean handle(Context context, Intent request) {
		String action = request.getAction();
		PendingIntent app = request.getParcelableExtra("app");
		if (app == null || !"com.google.android.gsf".equals(request.getPackage())) {
			return false;
		}
		String packageName = app.getCreatorPackage();
		Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		answer.setPackage(packageName);
		if ("com.google.android.c2dm.intent.REGISTER".equals(action)) {
			String sender = request.getStringExtra("sender");
			if (sender == null || sender.isEmpty()) {
				answer.putExtra("error", "MISSING_SENDER");
			} else {
				String key = packageName + "/" + sender;
				if (!registrations.containsKey(key)) {
					registrations.put(key, "gcm-" + sender + "-" + (nextId++));
				}
				answer.putExtra("registration_id", registrations.get(key));
			}
		} else if ("com.google.android.c2dm.intent.UNREGISTER".equals(action)) {
			registrations.keySet().removeIf(k -> k.startsWith(packageName + "/"));
			answer.putExtra("unregistered", "true");
		} else {
			return false;
		}
		context.sendBroadcast(answer);
		return true;
	}

	/** Delivers a message to the application as GCM does. */
	public static void deliver(Context context, String packageName, Bundle data) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(packageName);
		message.putExtras(data);
		context.sendBroadcast(message);
	}
}
