/*
 * Native function that reads no arguments, does nothing and returns null to the caller.
 */
package com.tellevia.PushNotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class getDeviceTokenByteArrayFunction implements FREFunction {

	@Override
	public FREObject call(FREContext c, FREObject[] args) 
	{
		return null;
	}
	

}
