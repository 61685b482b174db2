/*
 * Stand-in for the ACRCloud recognition SDK (a microphone and a remote recognition service, a
 * device and a server that cannot be had here). A recognition runs on a worker thread, reports
 * one volume level and then one result that names the host and mode it was configured with.
 */
package com.acrcloud.rec.sdk;

import android.content.Context;

public class ACRCloudConfig {
	public enum ACRCloudRecMode { REC_MODE_REMOTE, REC_MODE_LOCAL }

	public IACRCloudListener acrcloudListener;
	public Context context;
	public String host;
	public String accessKey;
	public String accessSecret;
	public ACRCloudRecMode reqMode = ACRCloudRecMode.REC_MODE_REMOTE;
}
