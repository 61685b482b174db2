/*
 * Collects location fixes, keeps one as the best, and turns it into place names. Each fix given to
 * onLocationChanged is compared with the stored one by isBetterLocation; when it wins, its
 * coordinates go into eMMa.latitude and eMMa.longitude and an eMMaReverse task sends them to a
 * geocoding service. That task's onPostExecute parses the JSON reply into eMMa.geolocation,
 * eMMa.city, eMMa.country and eMMa.state, then calls eMMa.updateUserWithExtras. A timer armed in
 * the constructor unregisters the listener once its timeout passes.
 */
package com.solvalio.android;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class eMMaLocation implements LocationListener {

    /**
     * One hour in milliseconds: 1000*60*60 = 3,600,000.
     */
    private static final int MINUTES60 = 1000*60*60;
    /**
     * Best fix accepted so far; isBetterLocation compares each new fix against it.
     */
    private Location currentLocation;
    private LocationManager locationManager;
    private Timer timerTimeout;

    /**
     * Reverse-geocodes one coordinate pair in the background and copies city, country and state
     * into eMMa's static fields when the service answers with status OK.
     */
    class eMMaReverse extends AsyncTask<String, Void, String> {

        private double latitude;
        private double longitude;

        eMMaReverse(double lat, double lng)
        {
            latitude= lat;
            longitude = lng;
        }


        protected String doInBackground(String... data) {
            HttpParams httpParameters = new BasicHttpParams();
            // Both timeouts are 20 s, far longer than the 3 s and 5 s used for web-service
            // requests.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Example: latitude 40.4168 and longitude -3.7038 give
            // "?latlng=40.4168,-3.7038&sensor=true&language=en" appended to the service URL.
            String url = System.getProperty("emma.geocode.url", "https://maps.google.com/maps/api/geocode/json")+"?latlng="+ String.valueOf(latitude)+","+String.valueOf(longitude)+"&sensor=true&language=en";
            HttpPost httpost = new HttpPost(url);
            BasicResponseHandler handler = new BasicResponseHandler();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                // The form entity is empty; the coordinates travel only in the query string.
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String respuesta = "";
            try {
                respuesta = httpclient.execute(httpost, handler);
                // A success without a body, such as 204, gives null: it counts as an empty body.
                if (respuesta == null)
                    respuesta = "";
            } catch (UnknownHostException e) {
                respuesta = "TIME_OUT UHE";
            } catch (SocketTimeoutException e) {
                respuesta = "TIME_OUT STE";
            }  	catch (ClientProtocolException e){
                respuesta = "TIME_OUT CPE";
            } catch (SocketException e) {
                respuesta = "TIME_OUT SE";
            }  catch (IOException e) {
                respuesta = "TIME_OUT IOE";
            } finally {
                // One client per request: its connections are closed once the answer is read.
                httpclient.getConnectionManager().shutdown();
            }
            return respuesta;
        }

        protected void onPostExecute(String response) {
            // A failed request leaves the existing geolocation, city, country and state as they
            // were.
            if (response.startsWith("TIME_OUT")==false)
            {
                JSONObject info = null;
                boolean exc = false;

                try {
                    info = new JSONObject(response);
                } catch (JSONException e) {
                    // A body that is not JSON sets exc, and nothing is updated.
                    exc = true;
                }
                if (!exc)
                {

                    if (info!=null)
                    {
                        try {
                            String status = info.getString("status");
                            if (status != null && status.equals("OK")) {

                                // The raw reply is kept, and the three place fields are cleared so
                                // a value from an earlier fix cannot survive when the new reply
                                // lacks it.
                                eMMa.geolocation = info.toString();
                                eMMa.city = null;
                                eMMa.country = null;
                                eMMa.state = null;

                                JSONArray results = info.getJSONArray("results");
                                int rsize= results.length();
                                // Each result is classified by the first entry of its types array;
                                // inside it, the address component whose first type matches
                                // supplies long_name, and a later match overwrites an earlier one.
                                // Example: a result typed ["locality","political"] holding a
                                // component typed ["locality","political"] with long_name "Madrid"
                                // sets eMMa.city to "Madrid".
                                for (int i=0;i<rsize;i++)
                                {
                                    JSONObject typeRes = results.getJSONObject(i);
                                    if (typeRes.getJSONArray("types").getString(0).equals("locality"))
                                    {
                                        JSONArray address = typeRes.getJSONArray("address_components");
                                        int size = address.length();
                                        for (int j = 0; j < size; j++) {
                                            JSONObject adr = address.getJSONObject(j);
                                            if (adr.getJSONArray("types").getString(0).equals("locality")) {
                                                eMMa.city = adr.getString("long_name");
                                                eMMa.Log("City found: " + eMMa.city);
                                            }
                                        }
                                    }

                                    else if (typeRes.getJSONArray("types").getString(0).equals("country"))
                                    {
                                        JSONArray address = typeRes.getJSONArray("address_components");
                                        int size = address.length();
                                        for (int j = 0; j < size; j++) {
                                            JSONObject adr = address.getJSONObject(j);
                                            if (adr.getJSONArray("types").getString(0).equals("country")) {
                                                eMMa.country = adr.getString("long_name");
                                                eMMa.Log("Country found: " + eMMa.country);
                                            }
                                        }
                                    }

                                    else if (typeRes.getJSONArray("types").getString(0).equals("administrative_area_level_1"))
                                    {
                                        JSONArray address = typeRes.getJSONArray("address_components");
                                        int size = address.length();
                                        for (int j = 0; j < size; j++) {
                                            JSONObject adr = address.getJSONObject(j);
                                            if (adr.getJSONArray("types").getString(0).equals("administrative_area_level_1")) {
                                                eMMa.state = adr.getString("long_name");
                                                eMMa.Log("State found: " + eMMa.state);
                                            }
                                        }
                                    }


                                }

                                // Reached only if the whole parse succeeds; a missing key throws
                                // JSONException, which jumps to the catch and skips this call,
                                // possibly leaving the fields cleared.
                                eMMa.updateUserWithExtras(eMMa.context, null, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Arms a one-shot timer that unregisters this listener after timeOutMS milliseconds; the
     * constructor itself does not request location updates.
     */
    public eMMaLocation(LocationManager locationManager, long timeOutMS)
    {
        timerTimeout = new Timer();
        this.locationManager = locationManager;
        timerTimeout.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        eMMa.Log("Location timeout!");
                        stopLocationUpdateAndTimer();
                    }
                },
                timeOutMS
        );
    }

    /**
     * Runs on the Timer's own thread when the timeout fires; cancelling from inside a timer task
     * is allowed, and the timer thread ends once the task returns.
     */
    private void stopLocationUpdateAndTimer()
    {
        locationManager.removeUpdates(this);
        timerTimeout.cancel();
        timerTimeout.purge();
        timerTimeout = null;
    }

    /**
     * Coordinates are written to eMMa before reverseGeocoding, which reads them back from there
     * rather than from loc.
     */
    public void onLocationChanged(Location loc) {
        if (isBetterLocation(loc,currentLocation))
        {
            eMMa.latitude = loc.getLatitude();
            eMMa.longitude = loc.getLongitude();
            currentLocation = loc;
            reverseGeocoding();
        }
    }

    public void onProviderDisabled(String arg0) {}

    public void onProviderEnabled(String arg0) {}

    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}

    /**
     * Seeds the best fix without updating eMMa's coordinates or geocoding, so a later fix must be
     * more than an hour newer to replace it.
     */
    void setLocation(Location loc)
    {
        currentLocation = loc;
    }
    /**
     * Returns true only when there is no current fix or the new one is more than an hour newer;
     * every other case, a newer fix within the hour included, returns false. Example: times
     * 5,000,000 and 1,000,000 give a delta of 4,000,000 > 3,600,000, so true; 2,000,000 and
     * 1,000,000 give 1,000,000, so false.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is within a delta of time
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MINUTES60;
        boolean isSignificantlyOlder = timeDelta < -MINUTES60;
        if (isSignificantlyNewer) {
            return true;
        }
        else if (isSignificantlyOlder) {
            return false;
        }
        else return false;
    }
    /**
     * Each call starts a separate task, and whichever finishes last writes the place fields.
     */
    void reverseGeocoding() {
        new eMMaReverse(eMMa.latitude,eMMa.longitude).execute();
    }

}
