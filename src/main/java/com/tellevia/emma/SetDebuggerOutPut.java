/*
 * Handles "setDebuggerOutput" by turning eMMa debug output on; the arguments are ignored, so this
 * never turns it off.
 */
package com.tellevia.emma;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.solvalio.android.eMMa;

public class SetDebuggerOutPut implements FREFunction 
{
	@Override
    public FREObject call(FREContext context, FREObject[] arg) 
    {   
    	Log.d(Extension.IDENTIFIER, "setDebuggerOutPut(true)");
    	// An exception from eMMa is logged and printed, and the function still returns null.
    	try
    	{
    		eMMa.setDebuggerOutput(true);
    	}
    	catch (Exception e) 
    	{
    		Log.d(Extension.IDENTIFIER, "Error en trackExtraUserInfo");
        	e.printStackTrace();
        }
    	
    	return null;
    }
}
