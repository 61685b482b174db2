package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class TrackEvent implements FREFunction 
{
			

	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
		//*****CAPTAMOS INSTANCIA DE LA ACTIVIDAD PRICIPAL DE LA APP QUE NECESITA LA LLAMADA*********
		
		ExtensionContext extensionContext = (ExtensionContext) context;
		Activity activity = extensionContext.getActivity();
				
		//***********************RECUPERO PARAMTEROS**************************************
		Log.d(Extension.IDENTIFIER, "trackEvent");
		// arg[0] must exist, because a missing argument throws before any try block.
		// If conversion fails, the event is tracked with this empty token.
		String eventToken = ExtensionContext.getString(arg[0]);
		
		// Unlike the session key, the event token is logged in full.
		Log.d(Extension.IDENTIFIER, "eventToken -> "+ eventToken );

		try
		{		
			//***********************LLAMADA A LA FUNCION DE EMMA**********************************
			eMMa.trackEvent(activity, eventToken);
		}
		catch (Exception e) 
		{
        	e.printStackTrace();
        }
		
		return null;
    }
}
