/*
 * Callbacks for coupon results: a list, a single coupon, redeem and cancel outcomes, the
 * valid-redeem count, and failure.
 */
package com.solvalio.android;

import java.util.ArrayList;

/**
 * Receives the answers of the coupon calls.
 */
public interface eMMaCouponsInterface {

    void onCouponsReceived(ArrayList<eMMaCoupon> coupons);
    void onCouponsFailure();
    void onCouponRedemption(boolean success);
    void onCouponCancelled(boolean success);
    void onSingleCouponReceived(eMMaCoupon coupon);
    void onCouponValidRedeemsReceived(int validRedeems);

}
