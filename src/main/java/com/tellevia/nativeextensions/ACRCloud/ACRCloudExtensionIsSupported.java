package com.tellevia.nativeextensions.ACRCloud;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
* Verifies if the extension is supported on this Android version.
*/
public class ACRCloudExtensionIsSupported implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Log.d(ACRCloudExtension.TAG, "Build version: " + Build.VERSION.SDK_INT);
		FREObject returnObject = null;
		try {
			// API level 8 (Froyo) is the lowest version reported as supported.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				returnObject = FREObject.newObject(false);
			} else {
				returnObject = FREObject.newObject(true);
			}
		} catch (FREWrongThreadException e) {
            Log.w(ACRCloudExtension.TAG, e);
		}
		return returnObject;
	}
}
