/*
 * Native function that ignores its context and arguments and returns null to the caller.
 */
package com.tellevia.PushNotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SetBadgeValueFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return null;
	}

}
