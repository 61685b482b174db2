package com.solvalio.android;

/**
 * Implemented by a fragment host; it receives the promo and builds the tab itself.
 */
public interface eMMaPromoFragmentInterface {

    void onAddeMMaTab(String url, String title, String image);

}
