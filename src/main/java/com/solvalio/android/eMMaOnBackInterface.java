package com.solvalio.android;

import android.app.Activity;

import java.io.Serializable;

/**
 * Handles Back in the promo tab. Serializable, because it travels to eMMaTabWebView as an Intent
 * extra.
 */
public interface eMMaOnBackInterface extends Serializable {

    void onBack(Activity activity);

}
