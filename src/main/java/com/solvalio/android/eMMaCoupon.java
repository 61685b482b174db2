/*
 * A plain mutable holder for one coupon's fields, set and read through matching accessors. It
 * performs no validation or derivation, so ints start at 0 and objects start at null until set.
 */
package com.solvalio.android;

import java.util.Date;

/**
 * One coupon as parsed by eMMaCouponsManager.
 */
public class eMMaCoupon {

    private int couponId;
    /**
     * Nothing here keeps this at or below maxRedeem.
     */
    private int currentRedemms;
    private Date dateBegin;
    private Date dateEnd;
    private String imageUrl;
    private String description;
    private String title;
    private int maxRedeem;
    private String offerCode;

    public int getCouponId() { return couponId; }
    public void setCouponId(int couponId) { this.couponId = couponId; }

    public int getCurrentRedemms() { return currentRedemms; }
    public void setCurrentRedemms(int currentRedemms) { this.currentRedemms = currentRedemms; }

    /**
     * The setters store the Date passed in, not a copy, so a caller changing that Date changes the
     * coupon.
     */
    public Date getDateBegin() { return dateBegin; }
    public void setDateBegin(Date dateBegin) { this.dateBegin = dateBegin; }

    public Date getDateEnd() { return dateEnd; }
    public void setDateEnd(Date dateEnd) { this.dateEnd = dateEnd; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public int getMaxRedeem() { return maxRedeem; }
    public void setMaxRedeem(int maxRedeem) { this.maxRedeem = maxRedeem; }

    public String getOfferCode() { return offerCode; }
    public void setOfferCode(String offerCode) { this.offerCode = offerCode; }
}
