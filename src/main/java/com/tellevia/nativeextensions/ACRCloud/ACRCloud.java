/*
 * Wraps one ACRCloudClient. Start sets the client up once from the keys and mode, then begins a
 * recognition. The client's listener callbacks forward results and volume levels to the AIR side
 * as status events. mProcessing marks a running recognition, which Cancel stops and onResult ends
 * after a result; initState keeps the client from being set up twice until dispose releases it.
 */
package com.tellevia.nativeextensions.ACRCloud;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.acrcloud.rec.sdk.ACRCloudClient;
import com.acrcloud.rec.sdk.ACRCloudConfig;
import com.acrcloud.rec.sdk.IACRCloudListener;
import com.adobe.fre.FREContext;

import java.io.File;

/**
 * ACRCloud
 * Wraps the ACRCloud recognition client and forwards its events to the AIR context.
 *
 */
public class ACRCloud extends Activity implements  IACRCloudListener{
	private Context context;
	FREContext frecontext;
	private boolean mProcessing = false;
	private boolean initState = false;

	private ACRCloudClient mClient;
	private ACRCloudConfig  mConfig;

    public ACRCloud(Context context){
    	this.context = context;
    }

	/**
	 * Returns true once a recognition is running; it returns false when setup or startRecognize
	 * fails or an exception is thrown.
	 */
	public boolean Start(FREContext argcontext, String applicationid, String accesskey, String secretkey, String mode){
		boolean started = false;
		frecontext = argcontext;
		try{
			if(!this.initState){
				this.mConfig = new ACRCloudConfig();
				this.mConfig.acrcloudListener = this;
				this.mConfig.context = context;
				this.mConfig.accessKey = accesskey;
				this.mConfig.accessSecret = secretkey;
				// Any mode other than exactly REMOTE is local. In remote mode applicationid is the
				// host; in local mode it names a path under the app's cache folder.
				if(mode.compareTo("REMOTE")==0){
					this.mConfig.host = applicationid;
					this.mConfig.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_REMOTE;
				}else{
					this.mConfig.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_LOCAL;
					File appfolder = context.getCacheDir();
					this.mConfig.host = appfolder.getPath() + "/" + applicationid;
					Log.d(ACRCloudExtension.TAG, "host: " + this.mConfig.host);
				}

				this.mClient = new ACRCloudClient();
				this.initState = this.mClient.initWithConfig(this.mConfig);
				if (!this.initState) {
					Log.d(ACRCloudExtension.TAG, "No se puede iniciar");
		        	return started;
				}
			}
			// Stops any recognition in progress so the new one starts fresh.
			this.Cancel();
			if (!this.mProcessing) {
				this.mProcessing = true;
				if (this.mClient == null || !this.mClient.startRecognize() ) {
					this.mProcessing = false;
					return started;
				}
			}
			started = true;
		}
		catch (Exception e) {
            Log.e(ACRCloudExtension.TAG, e.toString());
		}
		return started;
	}

    public void Cancel(){
    	try{
    		if (this.mProcessing && this.mClient != null) {
    			this.mClient.stop();
    		}
    		this.mProcessing = false;
    		Log.d(ACRCloudExtension.TAG, "Cancel");
    	}
    	catch (Exception e) {
            Log.e(ACRCloudExtension.TAG, e.toString());
    	}
    }

	@Override
	public void onResult(String result) {
		try{
			Log.d(ACRCloudExtension.TAG, "resultado: " + result);
			// Sends the result string as an ON_RESULT event, then stops the client, because one
			// result ends the recognition.
			this.frecontext.dispatchStatusEventAsync("ON_RESULT", result);
			if (this.mClient != null) {
				this.mClient.stop();
				this.mProcessing = false;
			}
        }
		catch (Exception e) {
            Log.e(ACRCloudExtension.TAG, e.toString());
		}
	}

    @Override
    public void onVolumeChanged(double volume) {
    	try{
    		Log.d(ACRCloudExtension.TAG, "volumen: " + volume);
    		this.frecontext.dispatchStatusEventAsync("ON_VOLUME_CHANGED", String.valueOf(volume));

    	}
    	catch (Exception e) {
            Log.e(ACRCloudExtension.TAG, e.toString());
        }
    }

	/**
	 * Releases the client and clears initState, so a later Start would set it up again.
	 */
	public void dispose() {
    	try {
    		Log.d(ACRCloudExtension.TAG, "dispose");
    		this.context = null;
			if (this.mClient != null) {
				this.mClient.release();
				this.initState = false;
				this.mClient = null;
			}
			
    	}catch (Exception e) {
			Log.e(ACRCloudExtension.TAG, e.toString());
		}
	}
}
