/*
 * Tracks session length with a process-wide singleton. startActivity and stopActivity keep a count
 * of running activities, and when it falls to 0, the time since the stored initial date is folded
 * into a running average in shared preferences, in milliseconds. Each ended session is also
 * recorded in a JSON object keyed by its start date string, so ending the same session again
 * replaces its time instead of adding a new session. Ending a session also tracks the
 * emma_end_session event.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaSessionManager {

    private static final String kNumSessionsKey = "kNumSessionsKey";
    private static final String kInitialDateKey = "kInitialDateKey";
    private static final String kAverageSessionTimeKey = "kAverageSessionTimeKey";
    private static final String kStoreSessionsKey = "StoreSessionsKey";

    /**
     * Second precision; this string is also the key for each session in the stored JSON.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /**
     * In-memory only, so it starts at 0 in each process; a stop without a matching start takes it
     * below 0, where stopActivity ends no session until it climbs back to 0.
     */
    private int count = 0;

    private static eMMaSessionManager ourInstance = new eMMaSessionManager();

    public static eMMaSessionManager getInstance() {
        return ourInstance;
    }

    private eMMaSessionManager() {}

    public void saveInitialDate(Context context, Date initialDate) {

        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
        Editor editI = sp.edit();
        editI.putString(kInitialDateKey, dateToString(initialDate));
        editI.commit();
    }

    public Date loadInitialDate(Context context) {
        // Without a saved initial date this stays the current time, so a session ended then
        // measures about 0 ms.
        Date date = new Date();
        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
        if(sp.getString(kInitialDateKey, null) != null){
            try {
                date = stringToDate(sp.getString(kInitialDateKey, null));
            } catch (ParseException e) {
                eMMa.Log("Error parsing initial date");
            }
        }
        return date;
    }

    private String loadInitialDateString(Context context) {
        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);

        return sp.getString(kInitialDateKey, "");

    }

    public Date stringToDate(String date) throws ParseException {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.parse(date);
    }

    public String dateToString(Date date) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(date);
    }

    public void startActivity(Context context) {
        count++;
        eMMa.Log("Start Activity " + count);
    }

    public void stopActivity(Context context) {
        count--;
        eMMa.Log("Stop Activity " + count);
        if (count == 0){
            calculateSessionTime(context);
        }
    }

    private void calculateSessionTime(Context context) {

        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
        Editor editI = sp.edit();
        long initSessionTime = loadInitialDate(context).getTime();
        long endSessionTime = new Date().getTime();
        long currentSessionTime = endSessionTime - initSessionTime;
        float averageTime = sp.getFloat(kAverageSessionTimeKey, 0);
        int numSessions = sp.getInt(kNumSessionsKey,0);
        JSONObject object = getSessionsStored(context);
        // optLong gives 0 when this start date has no entry yet.
        long lastSessionTime = object.optLong(loadInitialDateString(context), 0);
        float totalSessionsTime;
        // A stored time for this start date means the session was already counted; replace its time
        if (lastSessionTime == 0) {
            // Example: an average of 60000 over 2 sessions and a new 30000 ms session give a
            // 150000 total and a new average of 50000 over 3.
            totalSessionsTime = numSessions*averageTime + currentSessionTime;
            numSessions += 1;
        } else {
            // Example: the same average and count, with 20000 already stored for this start, give
            // 120000 - 20000 + 30000 = 130000, so the average becomes 65000 with the count
            // unchanged.
            totalSessionsTime = (numSessions*averageTime)  - lastSessionTime + currentSessionTime;
        }
        editI.putFloat(kAverageSessionTimeKey, totalSessionsTime/numSessions);
        editI.putInt(kNumSessionsKey, numSessions);
        try {
            object.put(loadInitialDateString(context), (currentSessionTime));
            editI.putString(kStoreSessionsKey, object.toString());
        } catch (JSONException e) {
            eMMa.Log("Error saving end session time");
        }
        editI.commit();
        eMMa.trackEvent(context, "emma_end_session");

    }

    /**
     * Returns the stored average in milliseconds, or 0 before any session has ended.
     */
    public Double getUserSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
        float time = sp.getFloat(kAverageSessionTimeKey, 0);
        return new Double(time);
    }

    private JSONObject getSessionsStored(Context context) {

        SharedPreferences sp = context.getSharedPreferences(eMMa.keMMaFilesName, Activity.MODE_PRIVATE);
        JSONObject object;
        // A missing or unparsable stored value gives an empty object, so calculateSessionTime
        // always has one to update.
        if(sp.getString(kStoreSessionsKey, null) == null) {
            object = new JSONObject();
        }else{
            try {
                object = new JSONObject(sp.getString(kStoreSessionsKey, ""));
            } catch (JSONException e) {
                object = new JSONObject();
            }
        }
        return object;
    }
}
