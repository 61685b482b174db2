/*
 * Callback for push events: one method gets a tag, the other a message id.
 */
package com.solvalio.android;

public interface eMMaNotificationInterface {

    void pushTag(String TAG);
    void pushMessage(String id);

}
