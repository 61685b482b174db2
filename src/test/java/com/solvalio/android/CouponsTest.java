/*
 * Drives the SDK's coupon calls against a fresh EmmaServer from an activity that implements the
 * coupons callbacks. Each callback is recorded in order, and next() waits for the one that answers
 * the latest request. The tests cover listing and fetching single coupons, counting redeems
 * against the maximum with a cancel giving some back, and a context without the callbacks, which
 * only logs.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import emma.server.EmmaServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    /**
     * Each callback appends exactly one entry, so answers is an ordered log that next() reads one
     * at a time. Booleans and a missing coupon become strings, so the asserts compare plain
     * values.
     */
    public static class CouponActivity extends Activity implements eMMaCouponsInterface {
        final List<Object> answers = new ArrayList<Object>();

        public void onCouponsReceived(ArrayList<eMMaCoupon> coupons) { answers.add(coupons); }
        public void onCouponsFailure() { answers.add("failure"); }
        public void onCouponRedemption(boolean success) { answers.add("redeemed " + success); }
        public void onCouponCancelled(boolean success) { answers.add("cancelled " + success); }
        public void onSingleCouponReceived(eMMaCoupon coupon) { answers.add(coupon == null ? "no coupon" : coupon); }
        public void onCouponValidRedeemsReceived(int validRedeems) { answers.add(validRedeems); }
    }

    private EmmaServer server;
    private CouponActivity activity;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        eMMa.disableReportLocation();
        activity = Robolectric.buildActivity(CouponActivity.class).setup().get();
        eMMa.starteMMaSession(activity, KEY);
    }

    /**
     * It counts the answers on entry and waits for one more. This relies on the callback arriving
     * after next() is entered, not synchronously inside the eMMa call.
     */
    private Object next() throws Exception {
        int before = activity.answers.size();
        await(() -> activity.answers.size() > before);
        return activity.answers.get(before);
    }

    @Test
    public void couponsAreListedAndFetched() throws Exception {
        eMMa.getCoupons(activity);
        @SuppressWarnings("unchecked")
        ArrayList<eMMaCoupon> coupons = (ArrayList<eMMaCoupon>) next();
        // Coupon 2 is only for Android 19, so its FILTER_INFO leaves it out.
        assertEquals(1, coupons.size());
        eMMaCoupon coupon = coupons.get(0);
        assertEquals(1, coupon.getCouponId());
        assertEquals("10% off", coupon.getTitle());
        assertEquals("TEN", coupon.getOfferCode());
        assertEquals(3, coupon.getMaxRedeem());
        assertTrue(coupon.getDateEnd().after(coupon.getDateBegin()));

        eMMa.getCoupon(activity, 1);
        assertEquals("Ten percent off any order", ((eMMaCoupon) next()).getDescription());
        eMMa.getCoupon(activity, 99);
        assertEquals("no coupon", next());
    }

    @Test
    public void redeemsAreCountedAgainstTheMaximum() throws Exception {
        eMMa.getCouponValidRedeems(activity, 1);
        assertEquals(3, next());
        // Three redeems use up the maximum of 3, so the fourth is refused with false and the valid
        // count stays 0.
        for (int i = 0; i < 3; i++) {
            eMMa.redeemCoupon(activity, 1);
            assertEquals("redeemed true", next());
        }
        eMMa.getCouponValidRedeems(activity, 1);
        assertEquals(0, next());
        eMMa.redeemCoupon(activity, 1);
        assertEquals("redeemed false", next());

        // The test expects the cancel to give back as many redeems as its third argument, taking
        // the valid count from 0 to 2.
        eMMa.cancelCoupon(activity, 1, 2);
        assertEquals("cancelled true", next());
        eMMa.getCouponValidRedeems(activity, 1);
        assertEquals(2, next());
    }

    @Test
    public void aContextThatIsNoCouponsInterfaceOnlyLogs() throws Exception {
        // Debug output is switched on first so the rejection line is logged. The Application is no
        // coupons interface, so no response handler may be stored.
        eMMa.setDebuggerOutput(true);
        eMMa.getCoupons(activity.getApplication());
        assertTrue(ShadowLog.getLogsForTag("eMMa").stream().anyMatch(l -> l.msg.startsWith("getCoupons: context is not")));
        assertNull(SdkTestSupport.get(eMMa.class, "couponsResponseHandler"));
    }
}
