package com.tellevia.nativeextensions.ACRCloud;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * Starts the recognition with the host, keys and mode passed from AIR.
 *
 */

public class ACRCloudExtensionStart implements FREFunction {
	/**
	 * Holds the instance from the latest Start call so that Cancel can reach it. Each Start
	 * releases and replaces it.
	 */
	public static ACRCloud acrcloud; // this way we can cancel from other calls...
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
       FREObject returnObject = null;
		String applicationid, accesskey, secretkey, reqmode;
		try{
			// Expects four strings: application id or host, access key, secret key and mode. A
			// missing or non-string argument returns null.
			applicationid = args[0].getAsString();
			accesskey = args[1].getAsString();
			secretkey = args[2].getAsString();
			reqmode = args[3].getAsString();
		}
		catch(Exception exception){
		    Log.w(ACRCloudExtension.TAG, exception);
			return null;
		}
	   try{
		   // A new instance per call, so the client is initialized again on every Start. The
		   // earlier one's client is stopped and released first.
		   if (acrcloud != null) {
			   acrcloud.dispose();
		   }
		   acrcloud  = new ACRCloud(context.getActivity());
	       try{
		       boolean result = acrcloud.Start(context, applicationid, accesskey, secretkey, reqmode);
		       returnObject = FREObject.newObject(result);
	       }
	       catch (Exception e) {
			    Log.w(ACRCloudExtension.TAG, e);
	           // Reports false if Start throws. Returns null if even the boolean cannot be
	           // created.
	           returnObject = FREObject.newObject(false);
	       }
	   }
       catch (Exception e) {
            Log.w(ACRCloudExtension.TAG, e);
       }
       return returnObject;
	}
}
