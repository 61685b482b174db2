/*
 * Stand-in for the ACRCloud recognition SDK (a microphone and a remote recognition service, a
 * device and a server that cannot be had here). A recognition runs on a worker thread, reports
 * one volume level and then one result that names the host and mode it was configured with.
 */
package com.acrcloud.rec.sdk;

public interface IACRCloudListener {
	void onResult(String result);

	void onVolumeChanged(double volume);
}
