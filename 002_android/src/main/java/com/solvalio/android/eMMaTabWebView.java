package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class eMMaTabWebView extends FragmentActivity
{
	private final int communicationId = 3;
	private String promoId;
	private eMMaOnBackInterface onBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String url = (String)getIntent().getExtras().getString("url");

		if (getIntent().getExtras().containsKey("onBack"))
		{
			onBack = (eMMaOnBackInterface)getIntent().getExtras().get("onBack");
		}
		promoId = getIntent().getStringExtra("promoId");

        WebView webview = eMMaWebView.getWebView(this, url, null, false ,true);
        View v = webview;

		if (getIntent().getExtras().containsKey("topBar"))
		{
			LinearLayout l = new LinearLayout(this);
			ViewGroup.LayoutParams lp = 
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			l.setLayoutParams(lp);
			l.setOrientation(LinearLayout.VERTICAL);
			
			View topBar = LayoutInflater.from(this).inflate((Integer)getIntent().getExtras().get("topBar"), null);
			
			l.addView(topBar);
			
			l.addView(webview);

            v = l;
		}
		
		setContentView(v);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (this.promoId != null)
			eMMa.onCommunicationClicked(communicationId, this.promoId);
	}
	
	@Override
	public void onBackPressed()
	{
		if (onBack != null)
		{
			eMMa.Log("Custom back method");
			onBack.onBack(this);
		}
		else
			super.onBackPressed();
	}
}
