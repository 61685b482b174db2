package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class StarteMMaSession implements FREFunction 
{
	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
			//*****CAPTAMOS INSTANCIA DE LA ACTIVIDAD PRICIPAL DE LA APP QUE NECESITA LA LLAMADA*********
			ExtensionContext extensionContext = (ExtensionContext) context;
			Activity activity = extensionContext.getActivity();
					
			//***********************RECUPERO PARAMTEROS**************************************
			Log.d(Extension.IDENTIFIER, "starteMMaSession");
			// arg[0] must exist, because an empty array throws outside the try blocks.
			// If reading the argument fails, this stays empty and the session still starts with
			// it.
			String sessionKey = ExtensionContext.getString(arg[0]);
			
			// The key itself is not written to the log
			Log.d(Extension.IDENTIFIER, "SessionKey -> "+ (sessionKey != null && !sessionKey.isEmpty() ? "set" : "empty"));
							
			// Location reporting is disabled before the session starts. An exception from either
			// call is printed and the function still returns null.
			try
			{		

				//***********************LLAMADA A LA FUNCION DE EMMA**********************************
			
				eMMa.disableReportLocation();
				eMMa.starteMMaSession(activity, sessionKey);
			}
			catch (Exception e) 
			{
	        	e.printStackTrace();
	        }
				
            return null;
    }
}
