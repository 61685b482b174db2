package com.solvalio.android;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class eMMaCouponsManager {
    
    /**
     * Builds one coupon from a JSON entry. A missing ID throws JSONException. Returns null when
     * eMMa.checkFilterInfo rejects FILTER_INFO, so callers must handle null.
     */
    public static eMMaCoupon parseCoupon(Context ctx, JSONObject jsonCoupon) throws JSONException
    {
        eMMaCoupon coupon = new eMMaCoupon();
        coupon.setCouponId(jsonCoupon.getInt("ID"));
        coupon.setCurrentRedemms(jsonCoupon.optInt("CURRENT_REDEEMS"));
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A missing BEGIN gives an empty string, which fails to parse, so the start date falls
        // back to the current time.
        try {
            coupon.setDateBegin(df.parse(jsonCoupon.optString("BEGIN")));
        } catch (ParseException e) {
            coupon.setDateBegin(new Date());
        }
        try {
            coupon.setDateEnd(df.parse(jsonCoupon.optString("END")));
        } catch (ParseException e) {
            coupon.setDateEnd(new Date());
        }
        coupon.setImageUrl(jsonCoupon.optString("IMAGE_URL"));
        coupon.setDescription(jsonCoupon.optString("DESCRIPTION"));
        coupon.setTitle(jsonCoupon.optString("TITLE"));
        coupon.setMaxRedeem(jsonCoupon.optInt("MAX_REDEEM"));
        coupon.setOfferCode(jsonCoupon.optString("OFFER_CODE"));
        JSONObject filterInfo = jsonCoupon.optJSONObject("FILTER_INFO");
        if (eMMa.checkFilterInfo(filterInfo)==false)
            return null;
        return coupon;
    }
    
    public static ArrayList<eMMaCoupon> parseCouponsResponse(Context context, JSONObject jsonResponse) throws JSONException
    {
        int status = jsonResponse.getInt("status");
        // Any status other than 200 yields null, not an empty list.
        if (status!=200)
            return null;
        JSONArray response = jsonResponse.getJSONArray("response");
        ArrayList<eMMaCoupon> coupons = new ArrayList<eMMaCoupon>();
        for (int i=0;i<response.length();i++)
        {
            // Coupons rejected by the filter are skipped rather than stored as null.
            eMMaCoupon coupon = eMMaCouponsManager.parseCoupon(context, response.getJSONObject(i));
            if (coupon!=null)
                coupons.add(coupon);
        }
        return coupons;
    }
}
