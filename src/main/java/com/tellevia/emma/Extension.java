/*
 * Entry point of the native extension, which logs each lifecycle step under IDENTIFIER, the tag
 * the function classes also log with.
 */
package com.tellevia.emma;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension  implements FREExtension
{	
    public static String IDENTIFIER = "[eMMaANE]";
    
	@Override
	public FREContext createContext(String contextType) {

		Log.d(IDENTIFIER, "createcontext");
		// The context type is ignored, so each call gets a new ExtensionContext.
		return(new ExtensionContext());
	}

	@Override
	public void dispose() {

		Log.d(IDENTIFIER, "dispose");
	}

	@Override
	public void initialize() {

		Log.d(IDENTIFIER, "initialize");
	}
}
