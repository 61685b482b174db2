/*
 * Activity that shows the URL from its intent in a full-screen web view, optionally under a top
 * bar inflated from a layout id passed as the topBar extra. It reports one click for the promoId
 * extra on its first resume, and lets an eMMaOnBackInterface from the extras replace the default
 * back handling.
 */
package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

@SuppressWarnings("deprecation")
public class eMMaTabWebView extends FragmentActivity {

	private eMMaOnBackInterface onBack;
	private String promoId;
	/**
	 * Passed with promoId to eMMa.onCommunicationClicked.
	 */
	private final int communicationId = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras with a url, since getExtras() is used without a null check.
		String url = getIntent().getExtras().getString("url");
		if (getIntent().getExtras().containsKey("onBack")) {
			onBack = (eMMaOnBackInterface)  getIntent().getExtras().get("onBack");
		}
		
		promoId = getIntent().getStringExtra("promoId");
		
		WebView webview = eMMaWebView.getWebView(this, url, null, false, true);

		View v = webview;
		if (getIntent().getExtras().containsKey("topBar")) {
			v = new LinearLayout(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			((LinearLayout)v).setLayoutParams(params);
			((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
			// topBar holds a layout resource id; the bar sits above the web view in a vertical
			// LinearLayout.
			View topBar = LayoutInflater.from(this).inflate((Integer) getIntent().getExtras().get("topBar"), null);
			((LinearLayout)v).addView(topBar);
		
			((LinearLayout)v).addView(webview);
		}
			
		setContentView(v);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (promoId != null) {
			// onResume runs on every return to the foreground; the click is reported on the first.
			eMMa.onCommunicationClicked(communicationId, promoId);
			promoId = null;
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		// When a handler was passed, the activity does not finish on back by itself; the handler
		// decides what happens.
		if (onBack != null) {
			eMMa.Log("Custom back method");
			onBack.onBack(this);
		} else {
			super.onBackPressed();
		}
	}

}
