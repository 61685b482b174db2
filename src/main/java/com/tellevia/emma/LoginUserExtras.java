package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class LoginUserExtras implements FREFunction 
{
	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
		//*****CAPTAMOS INSTANCIA DE LA ACTIVIDAD PRICIPAL DE LA APP QUE NECESITA LA LLAMADA*********
		ExtensionContext extensionContext = (ExtensionContext) context;
		Activity activity = extensionContext.getActivity();
				
		//***********************RECUPERO PARAMTEROS**************************************
		Log.d(Extension.IDENTIFIER, "loginUserExtras");
		// Every argument must exist, because a missing one throws before any try block.
		String id = ExtensionContext.getString(arg[0]);
		String email = ExtensionContext.getString(arg[1]);
		String extras = ExtensionContext.getString(arg[2]);

		try
		{		
			//***********************LLAMADA A LA FUNCION DE EMMA**********************************
			eMMa.loginUserID(activity, id, email, TrackExtraUserInfo.toMap(extras));
		}
		catch (Exception e) 
		{
        	e.printStackTrace();
        }
		
		return null;
    }
}
