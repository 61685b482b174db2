package com.tellevia.nativeextensions.ACRCloud;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class ACRCloudExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Keys are the names the ActionScript side calls.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("isSupported", new ACRCloudExtensionIsSupported());
		functionMap.put("start", new ACRCloudExtensionStart());
		functionMap.put("cancel", new ACRCloudExtensionCancel());
		return functionMap;
	}

	@Override
	public void dispose() {
		// Releases the recognition client of the latest Start.
		if (ACRCloudExtensionStart.acrcloud != null) {
			ACRCloudExtensionStart.acrcloud.dispose();
		}
	}
}
