/*
 * Stand-in for the ACRCloud recognition SDK (a microphone and a remote recognition service, a
 * device and a server that cannot be had here). A recognition runs on a worker thread, reports
 * one volume level and then one result that names the host and mode it was configured with.
 */
package com.acrcloud.rec.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ACRCloudClient {
	private ACRCloudConfig config;
	private Thread worker;
	private volatile boolean running;

	public boolean initWithConfig(ACRCloudConfig config) {
		if (config == null || config.acrcloudListener == null || config.context == null || config.host == null) {
			return false;
		}
		this.config = config;
		return true;
	}

	/** Starts one recognition; false when not initialised or one is already running. */
	public synchronized boolean startRecognize() {
		if (config == null || running) {
			return false;
		}
		running = true;
		final ACRCloudConfig current = config;
		worker = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(50);
					if (!running) return;
					current.acrcloudListener.onVolumeChanged(0.5);
					Thread.sleep(50);
					if (!running) return;
					JSONObject result = new JSONObject();
					result.put("status", new JSONObject().put("code", 0).put("msg", "Success"));
					result.put("host", current.host);
					result.put("mode", current.reqMode == ACRCloudConfig.ACRCloudRecMode.REC_MODE_REMOTE ? "REMOTE" : "LOCAL");
					running = false;
					current.acrcloudListener.onResult(result.toString());
				} catch (InterruptedException e) {
					running = false;
				} catch (JSONException e) {
					running = false;
				}
			}
		});
		worker.start();
		return true;
	}

	/** Ends a running recognition; no result follows it. */
	public synchronized void stop() {
		running = false;
		if (worker != null && worker != Thread.currentThread()) {
			worker.interrupt();
		}
		worker = null;
	}

	public void release() {
		stop();
		config = null;
	}
}
