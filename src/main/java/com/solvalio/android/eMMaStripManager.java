/*
 * Shows a scrolling text strip in the status-bar area of an activity. It adds the strip to the
 * activity's content root, switches the window to fullscreen and pushes the app's main view down
 * by the status-bar height. It then scrolls the text by hand and, after the given time, undoes
 * both changes and removes the strip. Static fields keep the content root, the main view, and its
 * original top padding and fullscreen state across calls, so a strip shown over another restores
 * the state from before the first. parseStripResponse reads the server response and passes it to
 * showStrip when the filter check passes.
 */
package com.solvalio.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaStripManager {
	private static FrameLayout rootLayout;
	/**
	 * True when the window was not yet fullscreen, which means showStrip sets the flag and later
	 * clears it.
	 */
	private static boolean configFullScreen = true;
	private static View appMainView = null;
	private static int paddingTop = 0;
	
	
	public static void parseStripResponse(Context ctx, JSONObject object) throws JSONException {
		
		int status = object.getInt("status");
		int error = object.getInt("error");
		// Only a 200 status with error 0 shows anything. Colours arrive without the leading #, and
		// the shown time in seconds is turned into milliseconds, so 8 becomes 8000.
		if(status == 200 && error == 0) {
			JSONObject response = object.getJSONObject("response");
			String text = response.getString("emma_message");
			String background = "#" + response.getString("emma_background_color");
			String textColor = "#" + response.getString("emma_text_color");
			long time = response.getLong("emma_shown_time") * 1000;

			if (eMMa.checkFilterInfo(response.optJSONObject("FILTER_INFO"))) {
				showStrip(ctx, text, time, textColor, background);
			}
		}
	}
	
	public static void showStrip(Context ctx, String text, long timeShowing, String textColor, String textBackground) {
		// Any context that is not an Activity is ignored.
		if (ctx instanceof Activity) {
			final Activity activity = (Activity) ctx;
			 rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);
			 if (appMainView == null || appMainView.getParent() != rootLayout) {
				// Captured as the last child of this activity's content root, and reused by later
				// calls on the same activity.
				appMainView = rootLayout.getChildAt(rootLayout.getChildCount()-1);
			}
			// Read only while no strip is in the root, so a strip shown over another keeps the
			// values from before the first one. When the window is already fullscreen, the flag
			// and padding are left alone.
			if (rootLayout.getChildAt(rootLayout.getChildCount()-1) == appMainView) {
				configFullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
				paddingTop = appMainView.getPaddingTop();
			}
			// The removal below works on this activity's views even when a later strip is shown
			// on another activity.
			final FrameLayout root = rootLayout;
			final View mainView = appMainView;
			final int mainPaddingTop = paddingTop;
			final boolean fullScreen = configFullScreen;
			 
			final TextView strip = new TextView(ctx);
			// The strip is exactly one status bar tall, so it fills the space that the fullscreen
			// flag frees.
			strip.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity)));
			strip.setBackgroundColor(Color.parseColor(textBackground));
			strip.setTextColor(Color.parseColor(textColor));
			strip.setSingleLine(true);
			strip.setText(text);
			strip.setHorizontallyScrolling(true);
			strip.setGravity(Gravity.CENTER_VERTICAL);
			strip.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			strip.setMarqueeRepeatLimit(-1);
			strip.setSelected(true);
			
			final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);
			horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			horizontalScrollView.setHorizontalScrollBarEnabled(false);
			// Consuming every touch stops the user from scrolling the strip by hand; only
			// moveScroll moves it.
			horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			// One extra copy of the text per second shown keeps the strip long enough to scroll.
			// The cast applies before the division, so 8500 ms gives 8. A time of 0 keeps the
			// strip up and uses 10 copies.
			int times = (int)timeShowing / 1000;
			if (timeShowing == 0) {
				times = 10;
			}
			multiplyTextInString(strip, times);
			
			horizontalScrollView.addView(strip);
			
			Handler scrollHandler = new Handler();
			// Scrolling starts one second after the strip is added.
			scrollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {	
					moveScroll(horizontalScrollView);
				}
			}, 1000);
			
			
			// Added last, the strip draws above the main view and becomes the last child, which is
			// how the next call sees that a strip is present.
			rootLayout.addView(horizontalScrollView);
			
			// Uses the shared value, which equals fullScreen as captured above.
			if (configFullScreen) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				appMainView.setPadding(appMainView.getPaddingLeft(), paddingTop+getStatusBarHeight(activity), appMainView.getPaddingRight(), appMainView.getPaddingBottom());
			}

			// A non-positive time leaves the strip up, and moveScroll keeps running for as long as
			// the strip has a parent.
			if (timeShowing > 0) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (fullScreen) {
							activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							mainView.setPadding(mainView.getPaddingLeft(), mainPaddingTop, mainView.getPaddingRight(), mainView.getPaddingBottom());
						}
						root.removeView(horizontalScrollView);
					}
				}, timeShowing);
				
			}
		}
		
	}
	
	/**
	 * Moves 1 px every 5 ms, about 200 px per second. At the end it jumps back to position 1, and
	 * it reposts itself until the strip has been removed.
	 */
	private static void moveScroll(final HorizontalScrollView scrollView) {
		if (scrollView.getParent() == null) {
			return;
		}
		int nextPosition = 0;
		if (scrollView.getScrollX() < scrollView.getChildAt(0).getWidth() - scrollView.getWidth()) {
			nextPosition = scrollView.getScrollX();
		}
		scrollView.scrollTo(nextPosition+1, 0);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {	
				moveScroll(scrollView);
			}
		}, 5);
	}
	
	private static void multiplyTextInString(TextView textView, int times) {
		String text = textView.getText().toString();
		
		for (int i = 0; i < times; i++) {
			String text1 = textView.getText().toString();
			// Appends the original text on each pass, so the result holds times + 1 copies: with
			// 2, it reads text, gap, text, gap, text.
			textView.setText( text1 + "                            " + text);
		}
		
	}
	
	
	@TargetApi(20) private static int getStatusBarHeight(Activity ctx) {
		  int result = 0;
		  // Reads the platform's status_bar_height dimension; when it is not found the height is
		  // 0, giving a strip of no height and no extra padding.
		  int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		  if (resourceId > 0) {
		      result = ctx.getResources().getDimensionPixelSize(resourceId);
		  } 
		  return result;
	}
	
}
