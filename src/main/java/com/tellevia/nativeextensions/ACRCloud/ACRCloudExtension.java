/*
 * Entry point for the AIR native extension: each createContext call returns a new
 * ACRCloudExtensionContext, and TAG is the log tag the other classes share.
 */
package com.tellevia.nativeextensions.ACRCloud;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ACRCloudExtension implements FREExtension {
	// the name of the Extension
	public static String TAG = "ACRCloudExtension";
	@Override
	public FREContext createContext(String contextType) {
		Log.d(TAG, "Extension iniciada");
		return new ACRCloudExtensionContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {
	}
}
