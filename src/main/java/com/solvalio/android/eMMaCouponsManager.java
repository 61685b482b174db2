/*
 * Turns a coupon server response into eMMaCoupon objects, dropping any coupon whose FILTER_INFO
 * fails eMMa.checkFilterInfo.
 */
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
	
	public static eMMaCoupon parseCoupon(Context ctx, JSONObject jsonCoupon) throws JSONException {
		eMMaCoupon coupon = new eMMaCoupon();
		// ID is the one required field: getInt throws JSONException when it is missing, which
		// aborts the whole response parse. The other fields fall back to 0 or an empty string.
		coupon.setCouponId(jsonCoupon.getInt("ID"));
		coupon.setCurrentRedemms(jsonCoupon.optInt("CURRENT_REDEEMS"));
		
		// Parsed in the default time zone; an absent or malformed BEGIN or END date becomes the
		// current time.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			coupon.setDateBegin(df.parse(jsonCoupon.optString("BEGIN")));
		} 
		catch (ParseException e1) {
			coupon.setDateBegin(new Date());
		}
		try {
			coupon.setDateEnd(df.parse(jsonCoupon.optString("END")));
		} 
		catch (ParseException e1) {
			coupon.setDateEnd(new Date());
		}
		
		coupon.setImageUrl(jsonCoupon.optString("IMAGE_URL"));
		coupon.setDescription(jsonCoupon.optString("DESCRIPTION"));
		coupon.setTitle(jsonCoupon.optString("TITLE"));
		coupon.setMaxRedeem(jsonCoupon.optInt("MAX_REDEEM"));
		coupon.setOfferCode(jsonCoupon.optString("OFFER_CODE"));
		
		JSONObject filterInfo = jsonCoupon.optJSONObject("FILTER_INFO");
		if (!eMMa.checkFilterInfo(filterInfo)) {
			coupon = null;
		}
		return coupon;
	}
	public static ArrayList<eMMaCoupon> parseCouponsResponse(Context context ,JSONObject jsonResponse) throws JSONException {
		ArrayList<eMMaCoupon> coupons = null;
		// Returns null for any status but 200, and otherwise a list that may be empty when every
		// coupon was filtered out.
		if (jsonResponse.getInt("status") == 200) {
			JSONArray response = jsonResponse.getJSONArray("response");
			coupons = new ArrayList<eMMaCoupon>();
			for (int i = 0; i < response.length(); i++) {			
				JSONObject jsonCoupon = response.getJSONObject(i);
				eMMaCoupon coupon = parseCoupon(context, jsonCoupon);
				if (coupon != null) {
					coupons.add(coupon);
				}
			}
		}
		return coupons;
	}
	
}
