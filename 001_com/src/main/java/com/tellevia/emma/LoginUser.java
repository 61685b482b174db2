package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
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
		// arg[0] must exist, because a missing argument throws before any try block.
		FREObject idFRE = arg[0];
		// If conversion fails, the call goes on with this empty value.
		String id = "";
		try 
		{
			id = idFRE.getAsString();
		} 
		catch (Error e) 
		{
			e.printStackTrace();
		} 
		catch (FRETypeMismatchException e) 
		{
			e.printStackTrace();
		} 
		catch (FREInvalidObjectException e) 
		{
			e.printStackTrace();
		} 
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		
		// arg[1] must exist, because a missing argument throws before any try block.
		FREObject emailFRE = arg[1];
		// If conversion fails, the call goes on with this empty value.
		String email = "";
		try 
		{
			email = emailFRE.getAsString();
		} 
		catch (Error e) 
		{
			e.printStackTrace();
		} 
		catch (FRETypeMismatchException e) 
		{
			e.printStackTrace();
		} 
		catch (FREInvalidObjectException e) 
		{
			e.printStackTrace();
		} 
		catch (FREWrongThreadException e) 
		{
			e.printStackTrace();
		}
		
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
