/*
 * Stand-in for the Adobe AIR runtime (a host program that cannot be had here). It plays the
 * runtime's part for the native extensions: the host creates contexts, hands them the activity,
 * calls their functions by name and reads back the status events they dispatch.
 */
package com.adobe.fre;

public interface FREExtension {
	FREContext createContext(String contextType);

	void dispose();

	void initialize();
}
