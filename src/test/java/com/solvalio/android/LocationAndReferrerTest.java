/*
 * Checks what the SDK sends about location and the install referrer to a fresh EmmaServer. Setup
 * grants fine location and plants a last known GPS fix at Madrid. A session start should then send
 * one updateuser with the geocoded city, country, state and coordinates, and later events carry
 * the city. With reporting disabled, none of this is sent. The referrer tests deliver a campaign
 * by broadcast or through the receiver directly, and expect utm_campaign as emma_referrer_id on
 * newuser.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import emma.server.EmmaServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationAndReferrerTest {

    private EmmaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission plus a last known fix let the SDK read a location without any live
        // provider updates.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.42);
        madrid.setLongitude(-3.70);
        madrid.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, madrid);
    }

    @Test
    public void lastKnownLocationIsGeocodedAndSent() throws Exception {
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("updateuser").size() == 1);
        JSONObject update = server.requests("updateuser").get(0).json;
        assertEquals("Madrid", update.getString("emma_city"));
        assertEquals("Spain", update.getString("emma_country"));
        assertEquals("Community of Madrid", update.getString("emma_state"));
        assertEquals(40.42, update.getDouble("latitude"), 1e-9);
        assertEquals(-3.70, update.getDouble("longitude"), 1e-9);

        eMMa.trackEvent(activity, "near");
        // The session start already sends one trackevent, as the disabled test counts, so the near
        // event is the second, at index 1.
        await(() -> server.requests("trackevent").size() == 2);
        assertEquals("Madrid", server.requests("trackevent").get(1).json.getString("emma_city"));
    }

    @Test
    public void disabledLocationIsNotSent() throws Exception {
        eMMa.disableReportLocation();
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("trackevent").size() == 1);
        // The missing updateuser is counted only after settle(), not at the moment the first
        // trackevent arrives.
        settle();
        assertEquals(0, server.requests("updateuser").size());
        assertFalse(server.requests("newuser").get(0).json.has("latitude"));
        assertFalse(server.requests("trackevent").get(0).json.has("emma_city"));
    }

    @Test
    public void installReferrerCampaignGoesWithNewUser() throws Exception {
        eMMa.disableReportLocation();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // The package addresses the broadcast to this app, and idling the main looper delivers it
        // before the session starts.
        referrer.setPackage(activity.getPackageName());
        referrer.putExtra("referrer", "utm_source=x&utm_medium=emma&utm_campaign=42");
        activity.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();

        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("newuser").size() == 1);
        assertEquals("42", server.requests("newuser").get(0).json.getString("emma_referrer_id"));
    }

    @Test
    public void referrerWithABrokenEscapeIsKeptAsItCame() throws Exception {
        eMMa.disableReportLocation();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        // The % in utm_source starts no valid escape, yet the direct call must still give the
        // other parameters, here utm_campaign 43.
        referrer.putExtra("referrer", "utm_source=50%&utm_medium=emma&utm_campaign=43");
        eMMaReferralReceiver.setInstallReferrer(activity, referrer);
        assertEquals("43", eMMaReferralReceiver.retrieveReferralParams(activity).get("utm_campaign"));

        // The broadcast path then brings campaign 44, and newuser must carry 44, not the 43 stored
        // by the direct call.
        referrer.setPackage(activity.getPackageName());
        referrer.putExtra("referrer", "utm_source=50%&utm_medium=emma&utm_campaign=44");
        activity.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        eMMa.starteMMaSession(activity, KEY);
        await(() -> server.requests("newuser").size() == 1);
        assertEquals("44", server.requests("newuser").get(0).json.getString("emma_referrer_id"));
    }
}
