package com.solvalio.android;

import android.content.Intent;

/**
 * Builds the broadcast that a simple push notification sends when tapped.
 */
class eMMaBroadcast {

    static final String PUSH_MESSAGE = "com.solvalio.android.PUSH_MESSAGE";

    static Intent broadcastPushMessage(String message)
    {
        Intent intent = new Intent(PUSH_MESSAGE);
        intent.putExtra("message", message);
        return intent;
    }
}
