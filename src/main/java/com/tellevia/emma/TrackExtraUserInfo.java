package com.tellevia.emma;

import android.app.Activity;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackExtraUserInfo implements FREFunction 
{
	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
		//*****CAPTAMOS INSTANCIA DE LA ACTIVIDAD PRICIPAL DE LA APP QUE NECESITA LA LLAMADA*********
		ExtensionContext extensionContext = (ExtensionContext) context;
		Activity activity = extensionContext.getActivity();
				
		//***********************RECUPERO PARAMTEROS**************************************
		Log.d(Extension.IDENTIFIER, "trackExtraUserInfo");
		// Every argument must exist, because a missing one throws before any try block.
		String extras = ExtensionContext.getString(arg[0]);

		try
		{		
			//***********************LLAMADA A LA FUNCION DE EMMA**********************************
			eMMa.trackExtraUserInfo(activity, TrackExtraUserInfo.toMap(extras));
		}
		catch (Exception e) 
		{
        	e.printStackTrace();
        }
		
		return null;
    }

	/**
	 * The extras argument holds a JSON object of string values, e.g. {"level":"3"}.
	 */
	static Map<String, String> toMap(String extras) throws JSONException
	{
		JSONObject json = new JSONObject(extras);
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.put(key, json.getString(key));
		}
		return map;
	}
}
