package com.solvalio.android;

/**
 * Callback with the GCM registration id once the device has registered.
 */
public interface eMMaGCMRegistrationInterface {

    void onGCMRegister(String registrationId);

}
