/*
 * Builds and shows a single system notification for a push, with a tap action. The two factory
 * methods fix the tap intent, either one made by eMMaBroadcast.broadcastPushMessage or one from
 * the caller. show posts a plain notification at once, or, when a picture URL was given, downloads
 * the image in a fetcher task and posts a big-picture notification from its onPostExecute. Both
 * paths end in showNotification, which sets sound, vibration, light and the tap PendingIntent, and
 * posts under one fixed id, so a new notification replaces the last.
 */
package com.solvalio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class eMMaNotificationService {

    /**
     * Shared by showNotification and cancel, so each new notification replaces the previous one
     * and cancel removes whichever is shown.
     */
    private static int NOTIFICATION_ID = 388450197;

    private String mContentText;
    private int mIcon;
    private String mStatusBarTitle;
    private String mContentTitle;
    private Intent mIntentToExecute;
    private String bigPicture;
    private Context mContext;

    /**
     * bimage is written in doInBackground and read in onPostExecute, an order AsyncTask
     * guarantees, so the notification is only built once the download has ended.
     */
    class fetcher extends AsyncTask<String, Void, String> {

        private Bitmap bimage;

        @Override
        protected String doInBackground(String... params) {
            // getBitmapFromURL gives null on an I/O failure, and that null reaches bigPicture
            // unchanged.
            bimage = getBitmapFromURL(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            Notification notification = new eMMaNotificationCompat.BigPictureStyle(
                    new eMMaNotificationCompat.Builder(mContext)
                            .setContentTitle(mStatusBarTitle)
                            .setContentText(mStatusBarTitle)
                            .setSmallIcon(mIcon)
            ).bigPicture(bimage).build();

            showNotification(notification);
        }
    }


    /**
     * Private, so instances come only from the two factory methods below.
     */
    private eMMaNotificationService(Context context,
                                    String statusBarTitle,
                                    String contentTitle,
                                    String contentText,
                                    String picture,
                                    int iconResourceId,
                                    Intent intentToExecute)
    {
        mStatusBarTitle = statusBarTitle;
        mContentTitle = contentTitle;
        mContentText = contentText;
        mIcon = iconResourceId;
        mIntentToExecute = intentToExecute;
        this.bigPicture = picture;
        this.mContext = context;
    }
    static eMMaNotificationService simpleNotification(Context context, String statusBarTitle, String contentTitle, String contentText, String picture, int iconResource)
    {
        return new eMMaNotificationService(context, statusBarTitle, contentTitle, contentText, picture, iconResource, eMMaBroadcast.broadcastPushMessage(contentText));
    }

    static eMMaNotificationService customIntentNotification(Context context, String statusBarTitle, String contentTitle, String contentText, String picture, int iconResourceId, Intent intentToExecute)
    {
        return new eMMaNotificationService(context, statusBarTitle, contentTitle, contentText, picture, iconResourceId, intentToExecute);
    }

    void show() {
        // Without a picture the notification is built at once with the legacy constructor; with
        // one, showing waits until the download ends.
        if (this.bigPicture==null)
        {
            Notification notification = new Notification(mIcon, mStatusBarTitle, System.currentTimeMillis());
            showNotification(notification);
        }
        else {
            // the picture is downloaded in the background before showing
            fetcher task = new fetcher();
            task.execute(this.bigPicture);
        }
    }

    void showNotification(Notification notification) {

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification already shown under this id before the new one is posted.
        nm.cancel(NOTIFICATION_ID);

        PendingIntent contentIntent;
        // Flags are OR-ed so existing bits survive, while defaults is reassigned to sound and then
        // gains vibration.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.ledARGB = 0xffffffff;
        // LED colour and on-time take effect together with FLAG_SHOW_LIGHTS, set just below.
        notification.ledOnMS = 300;

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The null check on the action comes first, so an intent without one goes to the activity
        // branch. A PUSH_MESSAGE intent is sent as a broadcast; any other starts an activity with
        // SINGLE_TOP, so an instance already on top of its task gets the intent instead of a new
        // one being created.
        if(mIntentToExecute.getAction()!=null && mIntentToExecute.getAction().equals(eMMaBroadcast.PUSH_MESSAGE))
        {
            contentIntent = PendingIntent.getBroadcast(mContext, 0, mIntentToExecute,0);
        }
        else
        {
            mIntentToExecute.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(mContext, 0, mIntentToExecute,0);
        }
        // Title, text and tap intent are attached after the intent choice, then the notification
        // is posted.
        notification.setLatestEventInfo(mContext, mContentTitle, mContentText, contentIntent);
        nm.notify(NOTIFICATION_ID, notification);
    }


    static void cancel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }


    /**
     * Returns null when the URL is malformed or the connection fails, both being IOExceptions;
     * BitmapFactory also returns null for data it cannot decode.
     */
    private static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the stream and frees the socket on both paths.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
