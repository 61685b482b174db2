/*
 * Handles the "dispose" entry mapped in ExtensionContext by doing nothing and returning null.
 */
package com.tellevia.emma;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class DisposeFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return null;
	}

}
