/*
 * Builds the table that maps each name called from the runtime to the object handling it, and
 * offers the string-reading helper those function classes share. Each getFunctions call creates a
 * new map with new function instances, so separate maps share no function objects. dispose holds
 * no cleanup, so nothing is released here.
 */
package com.tellevia.emma;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.Map;

public class ExtensionContext extends FREContext 
{
	@Override
	public void dispose() 
	{
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() 
	{	
	    Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
	    
	    functionMap.put("init",  new InitFunction());
	    functionMap.put("setDebuggerOutput",  new SetDebuggerOutPut());
	    functionMap.put("starteMMaSession",  new StarteMMaSession());
	    functionMap.put("loginUser",  new LoginUser());
	    functionMap.put("loginUserExtras",  new LoginUserExtras());
	    functionMap.put("registerUserID",  new RegisterUserID());
	    functionMap.put("registerUserIDExtras",  new RegisterUserIDExtras());
	    functionMap.put("trackExtraUserInfo",  new TrackExtraUserInfo());
	    functionMap.put("trackEvent",  new TrackEvent());
        // Each key is the exact name a caller must use; a name with no entry here reaches no
        // function.
        functionMap.put("registerToken",  new RegisterToken());
        functionMap.put("dispose",  new DisposeFunction());
	    
		return functionMap;
	}

	/**
	 * Reads a string argument for the functions: if reading fails, the error is printed and the
	 * call goes on with an empty value.
	 */
	static String getString(FREObject object)
	{
		// Only a successful getAsString replaces this default. A null object is not caught here,
		// because its NullPointerException is neither an Error nor one of the listed FRE
		// exceptions.
		String value = "";
		try 
		{
			value = object.getAsString();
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
		return value;
	}
}
