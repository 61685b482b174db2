package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class LoginUser implements FREFunction 
{
	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
		//*****CAPTAMOS INSTANCIA DE LA ACTIVIDAD PRICIPAL DE LA APP QUE NECESITA LA LLAMADA*********
		ExtensionContext extensionContext = (ExtensionContext) context;
		Activity activity = extensionContext.getActivity();
				
		//***********************RECUPERO PARAMTEROS**************************************
		Log.d(Extension.IDENTIFIER, "loginUser");
		// Every argument must exist, because a missing one throws before any try block.
		String id = ExtensionContext.getString(arg[0]);
		String email = ExtensionContext.getString(arg[1]);

		try
		{		
			//***********************LLAMADA A LA FUNCION DE EMMA**********************************
			eMMa.loginUserID(activity, id, email);
		}
		catch (Exception e) 
		{
        	e.printStackTrace();
        }
		
		return null;
    }
}
