/*
 * Builds an ad banner as a FrameLayout: a web view sized for phone or tablet and pinned to the top
 * or bottom edge, which is shown and hidden on a timer. When tapped, it either opens a full-size
 * web overlay with a close button or sends the link to the browser. A per-promo count in shared
 * preferences limits how many times it appears; the constructor only checks that count, while each
 * run of showBanner counts one showing. showBanner and hideBanner post each other on one Handler
 * to cycle the banner, and close() or detaching from the window removes those pending callbacks.
 */
package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
class eMMaBanner extends FrameLayout {
	
	/**
	 * Result of the constructor's check; when false, no views or handler are built and banner,
	 * overlay and handler stay null.
	 */
	boolean shouldShow = false;
	private WebView banner;
	private RelativeLayout overlay;
	private WebView web;
	private float timeShowing;
	private float timeBetween;
	private Handler handler;
	private int timesToShow;
	private String idPromo;
	/**
	 * Passed with idPromo to eMMa.onCommunicationClicked when a tap opens the overlay.
	 */
	private final int communicationId = 5;
	
	
	eMMaBanner(final Context context, final String webviewUrl, String bannerSPUrl, String bannerTBUrl, Button closeButton, eMMaWebViewInterface ewi, float timeShowing, float timeBetween, int timesToShow, int position, final int showOnNavigator, int marginBottomY, int marginTopY, final String idPromo) {
		super(context);
		
		this.idPromo = idPromo;
		this.timesToShow = timesToShow;
		// Checks the limit without counting, so building the view does not use up a showing;
		// showBanner does the counting.
		this.shouldShow = checkTimesBanner(false);
		
		if (this.shouldShow) {
			this.timeBetween = timeBetween;
			this.timeShowing = timeShowing;
			 
			// A positive position pins the banner to the bottom, and zero or negative pins it to
			// the top, centred horizontally either way.
			int gravity = position > 0 ? Gravity.BOTTOM : Gravity.TOP;
			gravity |= Gravity.CENTER_HORIZONTAL;
			
			// The tablet image is used when no phone URL is given, or when a tablet URL exists and
			// the device passes isTabletDevice.
			boolean isTablet = bannerSPUrl == null || (bannerTBUrl != null && isTabletDevice(context));
			final String bannerUrl = isTablet ? bannerTBUrl :  bannerSPUrl;
			int w = isTablet ? 768 : 320;
			int h = isTablet ? 90 : 50;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Sizes are in dp, scaled to pixels by densityDpi/160; at 320 dpi the 320x50 phone
			// banner becomes 640x100 px.
			w = (int) (w * (metrics.densityDpi / 160f));
			h = (int) (h * (metrics.densityDpi / 160f));
			
			LayoutParams params = new LayoutParams(w, h, gravity);
			
			params.bottomMargin = marginBottomY;
			params.topMargin = marginTopY;
				
			banner = eMMaWebView.getWebView(context, bannerUrl, null, true, false);
			banner.setOnTouchListener(new View.OnTouchListener() {
	
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Down, move and cancel are consumed so the banner page gets no
							// touches; only the lift acts.
							switch (event.getAction()) {
	
							case MotionEvent.ACTION_UP:
								// 0 opens the in-view overlay and reports the click; any other
								// value hands webviewUrl to an ACTION_VIEW intent.
								if (showOnNavigator == 0) {
									setOverlayVisibility(VISIBLE);
									eMMa.onCommunicationClicked(communicationId, idPromo);
								}
								else {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webviewUrl));
									getContext().startActivity(browserIntent);
								}
								return true;
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_MOVE:
							case MotionEvent.ACTION_CANCEL:
								return true;
							default:
								break;
							}
	
							return false;
						}
					});
			banner.setBackgroundColor(Color.TRANSPARENT);
			// Starts hidden; showBanner makes it visible once the check passes.
			banner.setVisibility(View.GONE);
			addView(banner, params);
			
			if (showOnNavigator == 0) {
				this.overlay = new RelativeLayout(context);
				web = eMMaWebView.getWebView(context, webviewUrl, ewi, true, true);
				
				FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
				// Without a supplied button a plain text button is made; either way it is placed
				// at the top right, 5 px from the edges.
				if (closeButton == null) {
					closeButton = new Button(context);
					closeButton.setText("X");
				}
				closeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only the container is hidden; its children keep their visibility and
						// vanish with it, and setOverlayVisibility(VISIBLE) shows them all again.
						if (overlay != null) {
							overlay.setVisibility(View.GONE);
						}
						
					}
				});
				
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	
				rlp.setMargins(0, 5, 5, 0);
				closeButton.setLayoutParams(rlp);
				
				overlay.addView(web, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				overlay.addView(closeButton);
				addView(overlay, overlayParams);
				// The overlay exists only when showOnNavigator is 0, which is the only case where
				// setOverlayVisibility may be called.
				setOverlayVisibility(View.GONE);
			}
			
			handler = new Handler();	
			// The first showing is posted rather than run, so it happens after the constructor
			// returns, on the thread that built the view.
			handler.post(showBanner);
		}
	}
	
	void close() {
		if  (banner != null) {
			removeView(banner);
			banner.destroy();
		}
		
		if (overlay != null) {
			overlay.removeAllViews();
			if (web != null) {
				web.destroy();
			}
			removeView(overlay);
		}
		// Show and hide callbacks still queued would reach the nulled banner; without a handler,
		// onDetachedFromWindow leaves it alone too.
		if (handler != null) {
			handler.removeCallbacks(hideBanner);
			handler.removeCallbacks(showBanner);
		}
		handler = null;
		banner = null;
		web  = null;
		overlay = null;
	}
	
	private Runnable showBanner = new Runnable() {
		@Override
		public void run() {
			// Each showing, including each reappearance after hideBanner, counts one view, and the
			// cycle stops for good once the limit is reached.
			if (checkTimesBanner(true)) {
				eMMa.Log("Showing banner");
				banner.setVisibility(View.VISIBLE);
				
				// With a non-positive timeShowing or timeBetween the banner stays visible once
				// shown. Example: 5 and 30 give 5 s visible and 30 s hidden, repeating.
				if (timeShowing > 0 && timeBetween > 0) {
					handler.postDelayed(hideBanner, (long) (timeShowing * 1000));
				}
			}
		}
	};
	
	private Runnable hideBanner = new Runnable() {
		@Override
		public void run() {
			eMMa.Log("Hiding banner");
			banner.setVisibility(View.GONE);
			handler.postDelayed(showBanner, (long) (timeBetween * 1000));  
		}
	};

	/**
	 * Returns whether the promo may still show, and with increaseTimesSeen also stores the new
	 * count. The first showing stores 1; with timesToShow 3 the stored values go 1, 2, 3, and the
	 * fourth check fails because 3 < 3 is false. A timesToShow of 0 means no limit.
	 */
	private boolean checkTimesBanner(boolean increaseTimesSeen) {
		SharedPreferences sp = getContext().getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
		String idPromoTreated = "eMMa_promoBanner_" + idPromo;
		int timesSaved = 1;
		boolean isPromoToBeShown = false;
		if (sp.contains(idPromoTreated)) {	
			timesSaved = sp.getInt(idPromoTreated, 1);
			if (timesToShow == 0 || timesSaved < timesToShow) {
				isPromoToBeShown = true;
				timesSaved++;
			}
		}
		else {
			isPromoToBeShown = true;
		}
		
		if (increaseTimesSeen && isPromoToBeShown) {
			SharedPreferences.Editor e = sp.edit();
			e.putInt(idPromoTreated, timesSaved);
			e.commit();
			eMMa.Log("Banner " + idPromo + " shown " + timesSaved + " times.");
		}
		if (isPromoToBeShown == false) {
			eMMa.Log("Banner " + idPromo + " reached max times to be shown: " + timesSaved);
		}
		return isPromoToBeShown;
	}
	
	/**
	 * Requires overlay to be non-null.
	 */
	private void setOverlayVisibility(int visibility) {
		overlay.setVisibility(visibility);
		// Children are set too, so the web view and close button match the container after the
		// close button has hidden only the container.
		for (int i = 0; i < overlay.getChildCount(); ++i) {
		    View view = overlay.getChildAt(i);
		    view.setVisibility(visibility);
		}
	}

	
	/**
	 * True only for an extra-large screen layout at one of the listed densities. The context is
	 * cast to Activity, so it must be one whenever this is reached.
	 */
	private static boolean isTabletDevice(Context activityContext) {
		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (device_large) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH || metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// handler exists only when the banner was set to show, until close(). Pending show and hide
		// callbacks are removed so they don't run after detach.
		if (handler != null) {
			banner.setVisibility(View.GONE);
			handler.removeCallbacks(hideBanner);
			handler.removeCallbacks(showBanner);
		}
		super.onDetachedFromWindow();
	}
}
