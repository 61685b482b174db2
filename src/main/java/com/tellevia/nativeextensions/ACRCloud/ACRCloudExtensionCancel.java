/*
 * Cancels the recognition held in ACRCloudExtensionStart.acrcloud if Start has run, and returns
 * null to AIR; errors are only logged.
 */
package com.tellevia.nativeextensions.ACRCloud;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ACRCloudExtensionCancel implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			if (ACRCloudExtensionStart.acrcloud != null) {
				ACRCloudExtensionStart.acrcloud.Cancel();
			}
		} catch (Exception e) {
            Log.w(ACRCloudExtension.TAG, e);
		}
		return null;
	}
}
