/*
 * Stand-in for the Adobe AIR runtime (a host program that cannot be had here). It plays the
 * runtime's part for the native extensions: the host creates contexts, hands them the activity,
 * calls their functions by name and reads back the status events they dispatch.
 */
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
	private static final long serialVersionUID = 1L;

	public FREInvalidObjectException(String message) {
		super(message);
	}
}
