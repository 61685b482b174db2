/*
 * Exercises the SDK's in-app formats against a fresh EmmaServer: web view promos, ad balls,
 * banners and text strips. They run on an activity whose content holds a single LinearLayout.
 * Helpers fake a tap, search the view tree by type, count web views and wait for a given number of
 * check requests before looking at the screen. The tests check what each format shows and where,
 * and that touches report a setcommunicationinteract with the expected ids. They also check how
 * repeat checks and filters decide on showing again, and that closing removes views and restores
 * padding and full-screen flags.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static com.solvalio.android.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import emma.server.EmmaServer;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private EmmaServer server;
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        eMMa.disableReportLocation();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This LinearLayout becomes child 0 of android.R.id.content, which the strip tests read
        // for top padding and child counts.
        activity.setContentView(new LinearLayout(activity));
        content = activity.findViewById(android.R.id.content);
        eMMa.starteMMaSession(activity, KEY);
    }

    /**
     * A down and an up at the same time and point make a full click for touch and click listeners;
     * a lone down would not.
     */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Depth-first in child order; it returns the first match, which may be nested under an earlier
     * sibling, or null. A ViewGroup that matches is returned without searching inside it.
     */
    static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Both ids are compared as strings, so a request that names only the campaign or only the
     * communication does not count.
     */
    private void interacted(String communication, String campaign) throws Exception {
        await(() -> server.requests("setcommunicationinteract").stream().anyMatch(r ->
                communication.equals(r.json.optString("emma_communication_id")) && campaign.equals(r.json.optString("emma_campaign_id"))));
    }

    /** Waits for the answer to the count-th check; gives the number of web views shown. */
    private int checked(String operation, int count) throws Exception {
        // Uses >= so an extra request cannot stall the wait. Counting follows settle(), because a
        // request reaching the server does not mean its answer has reached the screen.
        await(() -> server.requests(operation).size() >= count);
        settle();
        return webViews(content);
    }

    /**
     * A WebView is itself a ViewGroup, so the else branch stops it from being searched and counted
     * twice through its children.
     */
    static int webViews(ViewGroup root) {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) n++;
            else if (child instanceof ViewGroup) n += webViews((ViewGroup) child);
        }
        return n;
    }

    @Test
    public void webviewPromoShowsWithParamsAndCloses() throws Exception {
        Button close = new Button(activity);
        // The given button is expected beside the WebView, and the params map is appended to the
        // promo URL as a=1.
        eMMa.checkForWebview(activity, close, "home", Collections.singletonMap("a", "1"));
        assertEquals(1, checked("checkwebview", 1));
        WebView web = find(content, WebView.class);
        assertEquals(server.base() + "files/promo.html?a=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(((ViewGroup) web.getParent()).indexOfChild(close) >= 0);

        // Touching the page and following a link reports the click on campaign 11.
        tap(web);
        // The client's shouldOverrideUrlLoading is called directly, the path a followed link takes
        // inside the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "files/promo.html?step=2");
        interacted("2", "11");

        close.performClick();
        assertNull(find(content, WebView.class));
        // The button already removed the promo, so closeWebview finds nothing and returns false.
        assertFalse(eMMa.closeWebview());

        // Without a button of its own the promo gets one labelled X, and closeWebview then removes
        // it and returns true.
        eMMa.checkForWebview(activity, "home");
        assertEquals(1, checked("checkwebview", 2));
        assertEquals("X", find(content, Button.class).getText().toString());
        assertTrue(eMMa.closeWebview());
        assertNull(find(content, WebView.class));
    }

    @Test
    public void webviewPromoRules() throws Exception {
        // For label twice, from=twice comes before the caller's a=1, and no close button is added.
        eMMa.checkForWebview(activity, "twice", Collections.singletonMap("a", "1"));
        assertEquals(1, checked("checkwebview", 1));
        assertEquals(server.base() + "files/promo.html?from=twice&a=1", shadowOf(find(content, WebView.class)).getLastLoadedUrl());
        assertNull(find(content, Button.class));
        // The web view count is cumulative: the second check adds one, making 2, and the third
        // adds none, so twice shows at most two times.
        eMMa.checkForWebview(activity, "twice");
        assertEquals(2, checked("checkwebview", 2));
        eMMa.checkForWebview(activity, "twice");
        assertEquals(2, checked("checkwebview", 3));

        // other_os and an unknown label add nothing, while not_other_os adds a third view.
        eMMa.checkForWebview(activity, "other_os");
        assertEquals(2, checked("checkwebview", 4));
        eMMa.checkForWebview(activity, "no_such_label");
        assertEquals(2, checked("checkwebview", 5));
        eMMa.checkForWebview(activity, "not_other_os");
        assertEquals(3, checked("checkwebview", 6));
    }

    @Test
    public void filterInfoRules() throws Exception {
        // One filter object is changed step by step, so each assertion depends on the keys left by
        // the steps before it. A null filter is accepted.
        org.json.JSONObject filter = new org.json.JSONObject("{\"OS_VERSION\":[\"Android 35\"]}");
        assertTrue(eMMa.checkFilterInfo(filter));
        filter.put("AND", false);
        assertFalse(eMMa.checkFilterInfo(filter));
        filter.put("OS_VERSION", new org.json.JSONArray("[\"Android 19\"]"));
        assertTrue(eMMa.checkFilterInfo(filter));
        filter.put("AND", true).put("APP_VERSION", new org.json.JSONArray("[\"2.0\"]"));
        assertFalse(eMMa.checkFilterInfo(filter));
        filter.remove("OS_VERSION");
        assertTrue(eMMa.checkFilterInfo(filter));
        filter.put("COUNTRY", new org.json.JSONObject("{\"NAME\":\"Spain\"}"));
        assertFalse(eMMa.checkFilterInfo(filter));
        assertTrue(eMMa.checkFilterInfo(null));
    }

    @Test
    public void adBallShowsItsImageAndOpensThePanel() throws Exception {
        // The ball can be in the tree while still hidden, so the test waits for VISIBLE before
        // checking the image's drawable.
        eMMa.checkForAdBall(activity, "home");
        checked("checkadball", 1);
        eMMaAdBall ball = find(content, eMMaAdBall.class);
        assertNotNull(ball);
        await(() -> ball.getVisibility() == View.VISIBLE);
        android.widget.ImageView image = find(ball, android.widget.ImageView.class);
        assertNotNull(image.getDrawable());

        // The tap reports the interaction and opens the panel, whose parent turns visible with
        // promo.html loaded.
        tap(image);
        interacted("4", "31");
        WebView panel = find(ball, WebView.class);
        assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());
        assertEquals(server.base() + "files/promo.html", shadowOf(panel).getLastLoadedUrl());

        // closeAdBall returns true when it removes the ball and false on the second call, with
        // nothing left.
        assertTrue(eMMa.closeAdBall());
        assertNull(find(content, eMMaAdBall.class));
        assertFalse(eMMa.closeAdBall());
    }

    @Test
    public void adBallClosedBeforeItsImageComes() throws Exception {
        // The ball is closed as soon as it appears, before its image can arrive; after settle() it
        // must still be gone.
        eMMa.checkForAdBall(activity, "home");
        await(() -> find(content, eMMaAdBall.class) != null);
        assertTrue(eMMa.closeAdBall());
        settle();
        assertNull(find(content, eMMaAdBall.class));
    }

    @Test
    public void adBallWithoutItsImageShowsTheStar() throws Exception {
        // With label no_image the ImageView still holds a drawable once the ball is visible.
        eMMa.checkForAdBall(activity, "no_image");
        checked("checkadball", 1);
        eMMaAdBall ball = find(content, eMMaAdBall.class);
        await(() -> ball.getVisibility() == View.VISIBLE);
        assertNotNull(find(ball, android.widget.ImageView.class).getDrawable());
    }

    @Test
    public void bannerShowsAtMostItsMaximum() throws Exception {
        eMMa.checkForBanner(activity, "home");
        checked("checkbanner", 1);
        eMMaBanner banner = find(content, eMMaBanner.class);
        // Child 0 is the strip WebView, loading banner.png at top centre; child 1 turns visible
        // after the tap.
        WebView strip = (WebView) banner.getChildAt(0);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(server.base() + "files/banner.png", shadowOf(strip).getLastLoadedUrl());
        assertEquals(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL,
                ((android.widget.FrameLayout.LayoutParams) strip.getLayoutParams()).gravity);

        tap(strip);
        interacted("5", "41");
        assertEquals(View.VISIBLE, banner.getChildAt(1).getVisibility());

        // A second check keeps the banner, and the third leaves none in the tree; closeBanner
        // still returns true after that.
        eMMa.checkForBanner(activity, "home");
        checked("checkbanner", 2);
        assertNotNull(find(content, eMMaBanner.class));
        eMMa.checkForBanner(activity, "home");
        checked("checkbanner", 3);
        assertNull(find(content, eMMaBanner.class));
        assertTrue(eMMa.closeBanner());
    }

    @Test
    public void bannerClosedFromAnotherActivityStopsItsCycle() throws Exception {
        eMMa.checkForBanner(activity, "home");
        checked("checkbanner", 1);
        eMMaBanner banner = find(content, eMMaBanner.class);
        // onStart with another activity comes before the close, yet closeBanner must hide the
        // banner on the first one, leaving it GONE.
        eMMa.onStart(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(eMMa.closeBanner());
        assertEquals(View.GONE, banner.getVisibility());
        // Idling 20 seconds runs the delayed tasks the banner had queued, so a cycle still going
        // after the close would run here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        content.removeAllViews();
    }

    @Test
    public void bannerForTheBrowserOpensIt() throws Exception {
        eMMa.checkForBanner(activity, "browser");
        checked("checkbanner", 1);
        eMMaBanner banner = find(content, eMMaBanner.class);
        WebView strip = (WebView) banner.getChildAt(0);
        // Label browser puts the strip at the bottom, and a tap starts an ACTION_VIEW intent for
        // promo.html instead of opening a panel.
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL,
                ((android.widget.FrameLayout.LayoutParams) strip.getLayoutParams()).gravity);
        tap(strip);
        android.content.Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.base() + "files/promo.html", browser.getDataString());
        assertTrue(eMMa.closeBanner());
        assertNull(find(content, eMMaBanner.class));
    }

    @Test
    public void stripShowsItsTextForItsTime() throws Exception {
        // The strip arrives inside a HorizontalScrollView with opaque white text and is removed
        // after 9 idle seconds.
        eMMa.checkForStrip(activity, "home");
        await(() -> find(content, android.widget.HorizontalScrollView.class) != null);
        android.widget.TextView text = find(content, android.widget.TextView.class);
        assertTrue(text.getText().toString().startsWith("Free shipping today"));
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertNull(find(content, android.widget.HorizontalScrollView.class));
    }

    /**
     * True while the window has FLAG_FULLSCREEN; the strip tests use it to see the flag the SDK
     * sets and clears.
     */
    private static boolean fullScreen(Activity a) {
        return (a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void stripsOverlappingOnOneActivityRestoreItWhenGone() throws Exception {
        // main is the LinearLayout from setUp; a strip pads its top by the bar height and turns on
        // full screen.
        View main = content.getChildAt(0);
        eMMa.checkForStrip(activity, "home");
        await(() -> find(content, android.widget.HorizontalScrollView.class) != null);
        int bar = main.getPaddingTop();
        assertTrue(bar > 0 && fullScreen(activity));
        // A second strip on the same activity makes three children, main and two strips, but
        // leaves the padding at one bar.
        eMMa.checkForStrip(activity, "home");
        await(() -> content.getChildCount() == 3);
        assertEquals(bar, main.getPaddingTop());
        // Once both time out only main remains, with padding 0 and full screen cleared, as before
        // the first strip.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertEquals(1, content.getChildCount());
        assertEquals(0, main.getPaddingTop());
        assertFalse(fullScreen(activity));
        // Nothing is left scrolling once the strips are gone.
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void stripPadsTheActivityItIsShownOn() throws Exception {
        // With the activity already full screen, its strip adds no top padding.
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        eMMa.checkForStrip(activity, "home");
        await(() -> find(content, android.widget.HorizontalScrollView.class) != null);
        assertEquals(0, content.getChildAt(0).getPaddingTop());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.setContentView(new LinearLayout(other));
        ViewGroup otherContent = other.findViewById(android.R.id.content);
        // A strip on a second activity that is not full screen pads that one and sets its flag,
        // leaving the first activity's padding at 0.
        eMMa.checkForStrip(other, "home");
        await(() -> find(otherContent, android.widget.HorizontalScrollView.class) != null);
        assertTrue(otherContent.getChildAt(0).getPaddingTop() > 0 && fullScreen(other));
        assertEquals(0, content.getChildAt(0).getPaddingTop());

        // Each strip goes from its own activity, which gets back what it had.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
        assertEquals(1, content.getChildCount());
        assertTrue(fullScreen(activity));
        assertEquals(1, otherContent.getChildCount());
        assertEquals(0, otherContent.getChildAt(0).getPaddingTop());
        assertFalse(fullScreen(other));
    }
}
