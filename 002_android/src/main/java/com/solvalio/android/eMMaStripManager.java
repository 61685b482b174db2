package com.solvalio.android;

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

    private static boolean configFullScreen = true;
    private static View appMainView = null;
    private static int paddingTop = 0;
    private static FrameLayout rootLayout;

    public static void parseStripResponse(Context ctx, JSONObject object) throws JSONException
    {
        int status = object.getInt("status");
        int error =  object.getInt("error");

        if (status==200 && error==0) {
            JSONObject response = object.getJSONObject("response");
            final String text = response.getString("emma_message");
            final String background = '#' + response.getString("emma_background_color");
            final String textColor = '#' + response.getString("emma_text_color");
            final long time = response.getLong("emma_shown_time")*1000;
            if (eMMa.checkFilterInfo(response.optJSONObject("FILTER_INFO")))
            {
                eMMaStripManager.showStrip(ctx, text, time, textColor, background);
            }
        }
    }

    public static void showStrip(final Context ctx, String text, final long timeShowing, String textColor, String textBackgound) {
        if (ctx instanceof Activity) {
            final Activity activity = (Activity) ctx;

            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                configFullScreen = false;

            rootLayout = (FrameLayout) activity.findViewById(android.R.id.content);

            if (appMainView==null) {
                appMainView = rootLayout.getChildAt(rootLayout.getChildCount() - 1);
            }
            paddingTop = appMainView.getPaddingTop();

            final TextView strip = new TextView(ctx);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
            strip.setLayoutParams(params);
            strip.setBackgroundColor(Color.parseColor(textBackgound));
            strip.setTextColor(Color.parseColor(textColor));
            strip.setSingleLine(true);
            strip.setText(text);

            strip.setHorizontallyScrolling(true);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            strip.setMarqueeRepeatLimit(-1);
            strip.setSelected(true);

            final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);

            ViewGroup.LayoutParams horizontalScrollViewLayoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            horizontalScrollView.setLayoutParams(horizontalScrollViewLayoutParams);
            horizontalScrollView.setHorizontalScrollBarEnabled(false);
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            int times = (int) timeShowing / 1000;
            if (timeShowing == 0) {
                times = 10;
            }

            multiplyTextInString(strip, times);

            horizontalScrollView.addView(strip);
            Handler scrollHandler = new Handler();
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveScroll(horizontalScrollView);
                }
            }, 1000);

            rootLayout.addView(horizontalScrollView);

            if (configFullScreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                appMainView.setPadding(appMainView.getPaddingLeft(), paddingTop + getStatusBarHeight(activity), appMainView.getPaddingRight(), appMainView.getPaddingBottom());
            }

            if (timeShowing > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (configFullScreen) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            appMainView.setPadding(appMainView.getPaddingLeft(), paddingTop, appMainView.getPaddingRight(), appMainView.getPaddingBottom());
                        }
                        rootLayout.removeView(horizontalScrollView);
                    }
                }, timeShowing);
            }
        }
    }

    private static void moveScroll(final HorizontalScrollView scrollView) {

        int nextPosition = 0;
        if (scrollView.getScrollX() < scrollView.getChildAt(0).getWidth() - scrollView.getWidth()) {
            nextPosition = scrollView.getScrollX();
        }

        scrollView.scrollTo(nextPosition + 1, 0);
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
        String textAux = "";
        for (int i = 0; i < times; i++) {
            textAux = textView.getText().toString();
            textView.setText(textAux + "                            " + text);

        }
    }

    private static int getStatusBarHeight(Activity ctx) {
        int result = 0;
        int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = ctx.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
