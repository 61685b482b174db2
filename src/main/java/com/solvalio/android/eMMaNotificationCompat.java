/*
 * Builder sets title, text and icon on a Notification.Builder, each setter returning the wrapper
 * for chaining. BigPictureStyle attaches a style to that same inner builder. Builder has no build
 * method, so a notification is produced only through BigPictureStyle.build.
 */
package com.solvalio.android;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Thin wrapper over Notification.Builder and Notification.BigPictureStyle.
 */
class eMMaNotificationCompat {

    static class Builder {
        /**
         * Package-visible so that BigPictureStyle can attach its style to it.
         */
        final Notification.Builder builder;

        Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }
    }

    static class BigPictureStyle {
        private final Notification.BigPictureStyle style;

        BigPictureStyle(Builder builder) {
            style = new Notification.BigPictureStyle(builder.builder);
        }

        BigPictureStyle bigPicture(Bitmap picture) {
            style.bigPicture(picture);
            return this;
        }

        /**
         * Builds from the wrapped builder with the big picture applied.
         */
        Notification build() {
            return style.build();
        }
    }
}
