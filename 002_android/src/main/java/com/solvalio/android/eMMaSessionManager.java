package com.solvalio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class eMMaSessionManager {

    private static eMMaSessionManager ourInstance = new eMMaSessionManager();

    public static eMMaSessionManager getInstance() {
        return ourInstance;
    }

    private eMMaSessionManager() {
    }

    private static final String kInitialDateKey = "kInitialDateKey";
    private static final String kNumSessionsKey = "kNumSessionsKey";
    private static final String kAverageSessionTimeKey = "kAverageSessionTimeKey";
    private static final String kStoreSessionsKey = "StoreSessionsKey";

    private static final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";

    public void saveInitialDate(Context context, Date initialDate) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editI = sp.edit();

        editI.putString(kInitialDateKey, this.dateToString(initialDate));
        editI.commit();
    }

    public Date loadInitialDate(Context context) {
        Date date = new Date();

        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);

        if (sp.getString(kInitialDateKey, null) != null) {
            try {
                date = this.stringToDate(sp.getString(kInitialDateKey, null));
            } catch (ParseException e) {
                eMMa.Log("Error parsing initial date");
            }
        }
        return date;
    }

    private String loadInitialDateString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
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

    private int count = 0;
    public void startActivity(Context context) {
        count++;
        eMMa.Log("Start Activity "+count);
    }

    public void stopActivity(Context context){
        count--;
        eMMa.Log("Stop Activity "+count);
        if (count == 0) {
            this.calculateSessionTime(context);
        }
    }

    private void calculateSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editI = sp.edit();

        long initSessionTime = this.loadInitialDate(context).getTime();
        long endSessionTime = new Date().getTime();
        long currentSessionTime = endSessionTime-initSessionTime;
        float averageTime = sp.getFloat(kAverageSessionTimeKey, 0);
        int numSessions = sp.getInt(kNumSessionsKey, 0);

        JSONObject object = getSessionsStored(context);
        long lastSessionTime = object.optLong(loadInitialDateString(context), 0);

        float totalSessionsTime;

        if (lastSessionTime==0) {
            totalSessionsTime = (averageTime * numSessions) + currentSessionTime;
            numSessions++;
        }
        else {
            totalSessionsTime = (averageTime * numSessions) - lastSessionTime + currentSessionTime;
        }

        editI.putFloat(kAverageSessionTimeKey, totalSessionsTime / (float) numSessions);
        editI.putInt(kNumSessionsKey, numSessions);

        try {
            object.put(loadInitialDateString(context), currentSessionTime);
            editI.putString(kStoreSessionsKey, object.toString());

        } catch (JSONException e) {
            eMMa.Log("Error saving end session time");
        }

        editI.commit();

        eMMa.trackEvent(context, "emma_end_session");
    }

    public Double getUserSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        float time = sp.getFloat(kAverageSessionTimeKey, 0);
        return new Double(time);
    }

    private JSONObject getSessionsStored(Context context) {
        SharedPreferences sp = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
        if (sp.getString(kStoreSessionsKey, null) == null) {
            return new JSONObject();
        }

        try {
            JSONObject object = new JSONObject(sp.getString(kStoreSessionsKey, ""));

            return object;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
