/*
 * Handles install-referrer broadcasts: the referrer extra is URL-decoded, split into key=value
 * pairs, and the five utm_* values are saved to the private preferences file named by
 * eMMa.keMMaFilesName. That file also holds two flags, enable_eat and notfound_eat, which
 * storeReferralParams and enableAdTracker write. getReferrerId reads those flags to choose between
 * a campaign id, "-1" or null. setInstallReferrer runs the same parsing as onReceive as a static
 * call, and the remaining getters only read stored values back.
 */
package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

public class eMMaReferralReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Map<String, String> referralParams = null;
		String referrer = "";
		String referrerUTF8 = "";
		String[] referrerSplit = null;
		 
		try
		{
			// Touching the extras unparcels them; a broken bundle throws here
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				bundle.containsKey(null);
			}
		}
		catch (Exception e)
		{
			// A bundle that fails to unparcel ends handling here, before any preference is
			// written.
			return;
		}
		 
		referralParams = new HashMap<String, String>();
		 
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			return;
		 
		referrer = intent.getStringExtra("referrer");
		// A missing or empty referrer still enables tracking, so a later getReferrerId returns
		// "-1" without the manifest check.
		if (referrer == null || referrer.length() == 0)
		{
			this.enableAdTracker(context, true);
			return;
		}
		 
		eMMa.Log ("Referrer: " + referrer);
		 
		try
		{
			// Malformed % escapes raise IllegalArgumentException and fall back to the raw string;
			// "+" decodes to a space.
			referrerUTF8 = URLDecoder.decode(referrer, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			eMMa.Log ("Referrer unsupported encoding exception." );
			return;
		}
		catch (UnsupportedCharsetException e)
		{
			eMMa.Log ("Referrer unsupported charset exception.");
			referrerUTF8 = referrer;
		}
		catch (IllegalArgumentException e)
		{
			eMMa.Log ("Referrer malformed escape exception.");
			referrerUTF8 = referrer;
		}
		 
		// Example: "utm_medium=emma&utm_campaign=42&x" gives {utm_medium=emma, utm_campaign=42}.
		// "x" and "k=" split into fewer than two parts and are dropped, "k=a=b" keeps only "a",
		// and a repeated key keeps its last value.
		referrerSplit = referrerUTF8.split("&");
		for (String e:referrerSplit)
		{
			String[] keyValue = e.split("=");
			if (keyValue.length >= 2)
				referralParams.put(keyValue[0], keyValue[1]);
		}
		
		storeReferralParams(context, referralParams);
	}
	
	/**
	 * Only these keys reach preferences; any other parsed key is discarded.
	 */
	private static final String[] EXPECTED_PARAMETERS = {"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"};
	
	/**
	 * Keys absent from params keep their previously stored value. Both flags are reset to enabled,
	 * and commit writes synchronously before the stored medium and campaign are read back for the
	 * log.
	 */
	static void storeReferralParams(Context c, Map<String, String> params)
	{
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		for (String s: EXPECTED_PARAMETERS)
		{
			String value = params.get(s);
			if (value != null)
				editor.putString(s, value);
		}
		editor.putBoolean("enable_eat", true);
		editor.putBoolean("notfound_eat", false);
		editor.commit();
		
		String medium = settings.getString("utm_medium", null);
		String campaign = settings.getString("utm_campaign", null);
		if ((medium != null) && (campaign != null))
		{
			eMMa.Log ("Referrer ID:"+campaign+" from Medium:"+medium);
		}
	}
	
	/**
	 * Returns an empty map when none of the keys are stored.
	 */
	static Map<String, String> retrieveReferralParams(Context c)
	{
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		for (String s: EXPECTED_PARAMETERS)
		{
			String value = settings.getString(s, null);
			if (value != null)
				params.put(s,  value);
		}
		
		return params;
	}
	
	/**
	 * Disabling only sets notfound_eat and leaves enable_eat as is. Because getReferrerId tests
	 * notfound_eat first, it then returns null until this is called with true or referral data is
	 * stored again.
	 */
	static void enableAdTracker(Context c, boolean enable)
	{
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (enable)
		{
			editor.putBoolean("enable_eat", true);
			editor.putBoolean("notfound_eat", false);
		}
		else
			editor.putBoolean("notfound_eat", true);
		
		editor.commit();
	}
	
	/**
	 * One-shot: with tracking enabled and utm_medium "emma", the campaign id is returned once and
	 * notfound_eat is set, so the next call returns null. Enabled with any other medium gives
	 * "-1". When tracking is not yet enabled, a manifest entry for this receiver enables it and
	 * gives "-1"; otherwise, or if the package lookup fails, tracking is disabled and null is
	 * returned.
	 */
	static String getReferrerId(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		boolean notFound = settings.getBoolean("notfound_eat", false);
		if (notFound)
			return null;
		
		String medium = settings.getString("utm_medium", null);
		boolean enableEat = settings.getBoolean("enable_eat", false);
		
		if (enableEat && "emma".equals(medium))
		{
			String campaignId = settings.getString("utm_campaign", null);
			enableAdTracker(c, false);
			return campaignId;
		}
		
		if (enableEat)
			return "-1";
		
		// Check whether this receiver is declared in the app's manifest
		try
		{
			// receivers is null when the package declares none.
			ActivityInfo[] as = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
			if (as != null)
			{
				for (ActivityInfo ai : as)
				{
					if ("com.solvalio.android.eMMaReferralReceiver".equals(ai.name))
					{
						enableAdTracker(c, true);
						return "-1";
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
		}
		
		enableAdTracker(c, false);
		return null;
	}
	
	static String getReferrerTerm(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		return settings.getString("utm_term", null);
	}
	
	static String getReferrerContent(Context c)
	{
		SharedPreferences settings = c.getSharedPreferences(eMMa.keMMaFilesName, Context.MODE_PRIVATE);
		return settings.getString("utm_content", null);
	}

	/**
	 * Same flow as onReceive for callers that hold the intent themselves, differing only in its
	 * log text.
	 */
	public static void setInstallReferrer(Context context, Intent intent) 
	{
		Map<String, String> referralParams = null;
		String referrer = "";
		String referrerUTF8 = "";
		String[] referrerSplit = null;
		 
		try
		{
			// Touching the extras unparcels them; a broken bundle throws here
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				bundle.containsKey(null);
			}
		}
		catch (Exception e)
		{
			return;
		}
		 
		referralParams = new HashMap<String, String>();
		 
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			return;
		 
		referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0)
		{
			eMMaReferralReceiver.enableAdTracker(context, true);
			return;
		}
		 
		eMMa.Log ("Referrer=" + referrer);
		 
		try
		{
			referrerUTF8 = URLDecoder.decode(referrer, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			eMMa.Log ("Referrer unsupported encoding exception." );
			return;
		}
		catch (UnsupportedCharsetException e)
		{
			eMMa.Log ("Referrer unsupported charset exception.");
			referrerUTF8 = referrer;
		}
		catch (IllegalArgumentException e)
		{
			eMMa.Log ("Referrer malformed escape exception.");
			referrerUTF8 = referrer;
		}
		referrerSplit = referrerUTF8.split("&");
		for (String e:referrerSplit)
		{
			String[] keyValue = e.split("=");
			if (keyValue.length >= 2)
				referralParams.put(keyValue[0], keyValue[1]);
		}
		
		storeReferralParams(context, referralParams);
	}
}
