package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class eMMaWebView
{

    /**
     * Sent with every click report from this class.
     */
    private static final int communicationId = 2;
    private static boolean webTouched = false;
    /**
     * Filled only while null: after getWebView(..., "A") then getWebView(..., "B") it stays "A".
     */
    public static String campaignId = null;

    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView(Context c, String url, eMMaWebViewInterface ewi, boolean invisible, boolean enableZoom)
    {
        // Passes a null idPromo, which leaves campaignId unchanged.
        return getWebView(c,url,ewi,invisible, enableZoom, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    static WebView getWebView(Context c, String url, eMMaWebViewInterface ewi, boolean invisible, boolean enableZoom, String idPromo)
    {
        WebView webview = new WebView(c);

        if (campaignId==null) {
            campaignId = idPromo;
        }

        // Created here with the given context and shown only from onReceivedError.
        final AlertDialog alertDialog = new AlertDialog.Builder(c).create();

        // With no progress dialog, the dismiss branch in onPageFinished never runs.
        final ProgressDialog progressBar = null;
        webview.setWebViewClient(new eMMaWebViewClient(progressBar, alertDialog, ewi));
        webview.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Pinch zoom without on-screen buttons, with pages scaled out to fit the view width.
        if (enableZoom)
        {
            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.getSettings().setSupportZoom(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.loadUrl(url);
        webview.requestFocus(View.FOCUS_DOWN);

        webview.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        webTouched = true;
                        v.requestFocusFromTouch();
                        break;
                }
                // Returning false lets the WebView still process the touch for scrolling and
                // links.
                return false;
            }
        });

        return webview;
    }



    private static class eMMaWebViewClient extends WebViewClient
    {
        private ProgressDialog progressBar;
        private AlertDialog alertDialog;
        private eMMaWebViewInterface ewvi;

        public eMMaWebViewClient(ProgressDialog pb, AlertDialog ad, eMMaWebViewInterface ewi)
        {
            progressBar = pb;
            alertDialog = ad;
            ewvi = ewi;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Market links are handed to the store app instead of the web view
            if (url != null && url.startsWith("market://"))
            {
                eMMa.Log("startview: link to Google Play");
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // A market link reached without a prior touch, such as a redirect, is not reported
                // as a click.
                if (webTouched && eMMaWebView.campaignId != null)
                {
                    webTouched = false;
                    eMMa.onCommunicationClicked(communicationId, campaignId);
                }
                // The callback gets every intercepted URL, whether or not a click was reported.
                if (ewvi != null)
                {
                    ewvi.oneMMaWebviewClick(url);
                }
                return true;
            } else
            {
                view.loadUrl(url);

                if (webTouched && eMMaWebView.campaignId != null)
                {
                    webTouched = false;
                    eMMa.onCommunicationClicked(communicationId, campaignId);
                }

                if (ewvi != null)
                {
                    ewvi.oneMMaWebviewClick(url);
                }

                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            if (progressBar!=null && progressBar.isShowing())
                progressBar.dismiss();

            // Reveals the containing View once a page finishes.
            ViewParent p = view.getParent();
            if (p != null)
            {
                if (p instanceof View)
                    ((View)p).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // The same dialog is reused for every error, replacing its text; its OK button just
            // closes it.
            alertDialog.setTitle("Error");
            alertDialog.setMessage(description);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // do nothing
                }
            });
            alertDialog.show();
        }
    }

    public static View inflate(View v, Context ctx, String url)
    {
        // A new view gets zoom enabled, no callback and no campaign id.
        if (v == null)
        {
            v = getWebView(ctx, url, null, false, true);
        }

        // Detaching here lets the caller attach the view to a new parent without addView throwing
        // IllegalStateException for a child that already has one.
        if (v.getParent() != null)
            ((ViewManager)v.getParent()).removeView(v);

        return v;
    }
}
