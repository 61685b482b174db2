package com.solvalio.android;

/**
 * Told of each link followed inside a promo, ad ball, banner or rich push web view.
 */
public interface eMMaWebViewInterface {

    void oneMMaWebviewClick(String url);

}
