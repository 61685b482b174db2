/*
 * Handles "registerToken" by starting the eMMa push system with the activity of the calling
 * context.
 */
package com.tellevia.emma;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class RegisterToken implements FREFunction 
{

	@Override
	public FREObject call(FREContext context, FREObject[] arg) 
	{
		// The cast and activity lookup sit outside the try, so failures there propagate to the
		// caller.
		ExtensionContext extensionContext = (ExtensionContext) context;
		Activity activity = extensionContext.getActivity();
		
		try
		{			
			eMMa.startPushSystem(activity);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}			
		return null;
	}
	

}
