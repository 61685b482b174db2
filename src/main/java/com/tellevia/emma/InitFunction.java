/*
 * Handles the "init" entry with no action and returns null, so initialisation does nothing.
 */
package com.tellevia.emma;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitFunction implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		return null;
	}
}
