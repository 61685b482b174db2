package com.solvalio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TableRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class eMMa {

    // Public interfaces

    /**
     * Initializes eMMa
     * It will store the required activity as context for later use. It can be changed using onStart().
     * This method should be called at the start of the Android Activity eg. onCreate
     * Please, ensure that this method is always called before using any eMMa method.
     *
     * @param ctx    The context that should be the current activity.
     * @param apiKey The app key provided when you registered for eMMa.
     */
    public static void starteMMaSession(Context ctx, String apiKey) {
        // Order matters here. The context and key pair must be set before anything builds a
        // request, and pendingRequests must be loaded before repeatPendingRequests reads it.
        Log("Starting eMMa session");
        context = ctx;
        // The key pair from the first valid call is kept; a later call with another key does not
        // replace it.
        generateApiKeyAndApiUserFrom(apiKey);
        eMMaSessionManager.getInstance().saveInitialDate(context, new Date());

        // true lets a disabled SDK re-enable itself when the current key pair differs from the one
        // that was disabled. With the same pair it stays off, and disableeMMa runs again.
        if (isEnabledeMMa(context, true)) {
        	// Location is read before the first requests, so a last known fix can already go out
        	// with them.
        	if (trackLocation) {
        		trackLocation();
        	}

            if (failedRequests == null) {
                failedRequests = new ArrayList<eMMaCustomRequest>();
            }

            if (temporalFailedRequests == null) {
                temporalFailedRequests = new ArrayList<eMMaCustomRequest>();
            }

            if (pendingRequests == null) {
                // Loading also restores the request id counter from preferences.
                pendingRequests = loadPendingRequests();
            }

            // A second call replays whatever the in-memory map then holds, which includes status
            // requests saved since the first call.
            repeatPendingRequests();

            // A new Timer is created here on every call, whether or not requests have failed.
            initTimer();

            // The started flag is written only after a newuser request succeeds, so every session
            // sends newuser until one does.
            if (isAlreadyStarted(context)) {
                // true asks the server to send the user's data back, so the server id and the
                // stored info are refreshed each session.
                updateUser(context, true);
            } else {
                newUser(context);
            }

            // Passes ctx, so trackEvent also makes ctx the current context.
            trackEvent(ctx, "emma_start_session");
        } else {
            disableeMMa(ctx);
        }
    }
    
    /**
     * Disables the eMMa location tracking.
     */
    public static void disableReportLocation() {
    	// Affects only later starteMMaSession calls; listeners already registered are not removed.
    	trackLocation = false;
    }
    
    /**
     * Fine permission tries the GPS fix and falls back to the network one. Coarse permission uses
     * only the network provider and does not reverse-geocode the initial fix. Without either
     * permission nothing happens.
     */
    private static void trackLocation() {
    	if (checkPermission("android.permission.ACCESS_FINE_LOCATION")) {
    		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		eMMaLocation ll = new eMMaLocation(lm, 5000);
    		if (location != null) {
    			latitude = location.getLatitude();
    			longitude = location.getLongitude();
    			ll.setLocation(location);
    			ll.reverseGeocoding();
    		} else {
    			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    			if (location != null) {
	    			latitude = location.getLatitude();
	    			longitude = location.getLongitude();
	    			ll.setLocation(location);
	    			ll.reverseGeocoding();
    			}
    		}
    		
    		// Updates come at most every 3600000 ms (1 hour) and only after 50 m of movement. One
    		// listener serves both providers.
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3600000, 50, ll);
    		
    		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000, 50, ll);
    		
    	} else if (checkPermission("android.permission.ACCESS_COARSE_LOCATION")) {
    		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            eMMaLocation ll = new eMMaLocation(lm, 5000);
            if (location != null) {
            	latitude = location.getLatitude();
    			longitude = location.getLongitude();
    			ll.setLocation(location);
            }
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000, 50, ll);
    	}
    }

    /**
     * Returns the SDK version.
     *
     * @return Parameter with the version of the eMMa SDK library.
     */
    public static String getSDKVersion() {
        return keMMaVersion;
    }

    /**
     * Activates the debugger output.
     *
     * @param visible Set to true in order to display the log messages.
     */
    public static void setDebuggerOutput(boolean visible) {
        enableLog = visible;
    }

    /**
     * Retrieves/Stores an user ID for the last userInfo given to eMMa
     *
     * @param ctx the context where we should receive this info. It should be the same one given to eMMa to login/register the user.
     */
    public static void getUserID(Context ctx) {
        // The enabled check uses the stored context, not ctx. ctx must implement
        // eMMaUserInfoInterface and becomes the only delegate, replacing any earlier one.
        if (isEnabledeMMa(context, false)) {
            if (ctx instanceof eMMaUserInfoInterface) {
                userInfoDelegate = (eMMaUserInfoInterface) ctx;
            } else {
                Log("getUserId: context is not an eMMaUserInfoInterface!");
                return;
            }

            // A known id is answered at once. Otherwise the answer comes from the next successful
            // user request, and no second request is sent while askingeMMaData is set.
            if (loadInternalID(ctx)) {
                userInfoDelegate.OnGetUserID(eMMaInternalID);
            } else {
                pendingUserID = true;
                if (!askingeMMaData) {
                    updateUser(ctx, true);
                }
            }
        }
    }

    /**
     * Stores the user ID and user additional user info for the last user information  given to eMMa
     *
     * @param ctx the context where we should receive this info. It should be the same one given to eMMa to login/register the user.
     */
    public static void getUserInfo(Context ctx) {
        if (isEnabledeMMa(context, false)) {
            if (ctx instanceof eMMaUserInfoInterface) {
                userInfoDelegate = (eMMaUserInfoInterface) ctx;
            } else {
                Log("getUserInfo: context is not an eMMaUserInfoInterface!");
                return;
            }

            // Both the id and the stored info are needed. Stored info that is not valid JSON only
            // logs, and no callback is made.
            if (loadInternalID(ctx) && loadInternalUserInfo(ctx)) {
                try {
                    userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaInternalData));
                } catch (JSONException e) {
                    Log("JSON exception: " + eMMaInternalData);
                }
            } else {
                pendingUserInfo = true;
                if (!askingeMMaData) {
                    updateUser(ctx, true);
                }
            }
        }
    }

    /**
     * Sends an event to eMMa.
     *
     * @param c         the context from which the event should be tracked
     * @param eventName event name
     */
    public static void trackEvent(Context c, String eventName) {
        if (isEnabledeMMa(context, false)) {
            // An empty name sends nothing. A name over 255 characters is cut to its first 255.
            if (eventName.length() > 0) {
                if (eventName.length() > 255) {
                    eventName = eventName.substring(0, 255);
                    Log("Your event is larger than 255 characters. It will be shortened:" + eventName);
                }

                // The context is replaced only after the checks, so an ignored call keeps the
                // previous one.
                context = c;

                String udid = getUUID(c);
                String deviceid = getDeviceID(c);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                String[] emailAndUser = getUserMailAndID(c);
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("eventName", eventName);
                dic.put("emma_timestamp", getTimeStamp());

                // Coordinates are sent only when at least one of them is non-zero.
                if (latitude != 0 || longitude != 0) {
                	dic.put("latitude", String.valueOf(latitude));
                	dic.put("longitude", String.valueOf(longitude));
                }
                
                // "Undefined" is the placeholder for no stored customer id.
                if (!emailAndUser[1].equals("Undefined")) {
                    dic.put("customerid", emailAndUser[1]);
                }
                
                if (city != null) {
                	dic.put("emma_city", city);
                }
                if (country != null) {
                	dic.put("emma_country", country);
                }
                if (state != null) {
                	dic.put("emma_state", state);
                }
                
                // Logged before geolocation is added, so the debug output never shows it.
                Log("Tracking event (ID=" + kTrackEvent + ") withParam:" + dic.toString());

                if (geolocation != null) {
                    dic.put("emma_geolocation", geolocation);
                }

                JSONObject json = new JSONObject(dic);

                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "trackevent");
                param.put("json", json.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                extrasFinal.put("trackevent", "1");

                callURL(param, eMMaStatusResponse, extrasFinal, kTrackEvent);
            } else {
                Log("Event Name lenght=0. Not tracking");
            }
        }
    }

    /**
     * If you know their user ID after registering a user via loginUserID(), you can map this user to its ID.
     *
     * @param c     The context that should be used.
     * @param id    The user's ID to be logged in.
     * @param email E-mail account of the user
     * @param extra Map of keys and values that contain extra data to this registration
     */
    public static void loginUserID(Context c, String id, String email, Map<String, String> extra) {
        if (isEnabledeMMa(context, false)) {
            // One reserved key in extra rejects the whole call, and nothing is sent.
            if (extra != null) {
                Set<String> extraskeys = extra.keySet();
                for (String e : extraskeys) {
                    for (String reserved : reservedStrings) {
                        if (e.equals(reserved)) {
                            Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");
                            return;
                        }
                    }
                }
            }

            context = c;
            String udid = getUUID(c);
            String deviceid = getDeviceID(c);
            String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

            boolean correctParameters = false;

            Map<String, String> dic = new HashMap<String, String>();

            String finalMail = null;
            String finalUserId = null;
            // id and email are used only when both are non-null. Otherwise the stored pair is
            // reused, and with no stored customer id nothing is sent.
            if (id != null && email != null) {
                correctParameters = true;
                finalMail = email;
                finalUserId = id;

                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("customerid", id);
                dic.put("email", email);
            } else {
                String emailAndCustomerId[] = getUserMailAndID(c);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    correctParameters = true;
                    finalMail = emailAndCustomerId[0];
                    finalUserId = emailAndCustomerId[1];

                    dic.put("udid", udid);
                    dic.put("emma_device_id", deviceid);
                    dic.put("device", model);
                    dic.put("customerid", finalUserId);
                    dic.put("email", finalMail);
                }
            }

            if (correctParameters) {
                dic.put("emma_timestamp", getTimeStamp());

                if (latitude != 0 || longitude != 0) {
                	dic.put("latitude", String.valueOf(latitude));
                	dic.put("longitude", String.valueOf(longitude));
                }
                if (city != null) {
                	dic.put("emma_city", city);
                }
                if (country != null) {
                	dic.put("emma_country", country);
                }
                if (state != null) {
                	dic.put("emma_state", state);
                }

                Log("FirstLogin (ID=" + kFirstLogin + ") withParam:" + dic.toString());

                if (geolocation != null) {
                    dic.put("emma_geolocation", geolocation);
                }

                JSONObject json = new JSONObject(dic);

                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "firstlogin");
                param.put("json", json.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                // The id and mail are written to preferences only after the server accepts the
                // login. Any extras then go in a separate updateuser request.
                extrasFinal.put("userId", finalUserId);
                extrasFinal.put("mail", finalMail);
                extrasFinal.put("login", "1");

                if (extra != null) {
                    extrasFinal.put("extras", extra);
                }

                callURL(param, eMMaStatusResponse, extrasFinal, kFirstLogin);
            }
        }
    }

    /**
     * If you know their user ID after registering a user via loginUserID(), you can map this user to its ID.
     *
     * @param c     The context that should be used.
     * @param id    The user's ID to be logged in.
     * @param email E-mail account of the user
     */
    public static void loginUserID(Context c, String id, String email) {
        loginUserID(c, id, email, null);
    }

    /**
     * Logins an already registered user
     *
     * @param c The context that should be used
     */
    public static void loginDefault(Context c) {
        loginUserID(c, null, null, null);
    }

    /**
     * If you know their user ID when registering, you can associate one too using this method.
     *
     * @param c     The context that should be used.
     * @param id    The user's ID.
     * @param email E-mail account of the user
     * @param extra Map of keys and values that contain extra data to this registration
     */
    public static void registerUserID(Context c, String id, String email, Map<String, String> extra) {
        if (isEnabledeMMa(context, false)) {
            if (extra != null) {
                Set<String> extraskeys = extra.keySet();
                for (String e : extraskeys) {
                    for (String reserved : reservedStrings) {
                        if (e.equals(reserved)) {
                            Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");
                            return;
                        }
                    }
                }
            }

            context = c;
            String udid = getUUID(c);
            String deviceid = getDeviceID(c);
            String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

            // Unlike loginUserID, id and email are sent as given, null included. They are stored
            // locally only on success and only when both are non-null.
            Map<String, String> dic = new HashMap<String, String>();
            dic.put("udid", udid);
            dic.put("emma_device_id", deviceid);
            dic.put("device", model);
            dic.put("customerid", id);
            dic.put("email", email);
            dic.put("emma_timestamp", getTimeStamp());

            if (latitude != 0 || longitude != 0) {
            	dic.put("latitude", String.valueOf(latitude));
            	dic.put("longitude", String.valueOf(longitude));
            }
            if (city != null) {
            	dic.put("emma_city", city);
            }
            if (country != null) {
            	dic.put("emma_country", country);
            }
            if (state != null) {
            	dic.put("emma_state", state);
            }

            Log("Registering User (ID=" + kNewRegister + ") withParam:" + dic.toString());

            if (geolocation != null) {
                dic.put("emma_geolocation", geolocation);
            }

            JSONObject json = new JSONObject(dic);

            Map<String, String> param = new HashMap<String, String>();
            param.put("apiUser", apiUser);
            param.put("apiKey", apiKey);
            param.put("operation", "newregister");
            param.put("json", json.toString());

            Map<String, Object> extrasFinal = new HashMap<String, Object>();
            extrasFinal.put("userId", id);
            extrasFinal.put("mail", email);
            // "register" triggers the same storing of id and mail as "login".
            extrasFinal.put("register", "1");

            if (extra != null) {
                extrasFinal.put("extras", extra);
            }

            callURL(param, eMMaStatusResponse, extrasFinal, kNewRegister);
        }
    }

    /**
     * If you know their user ID when registering, you can associate one too using this method.
     *
     * @param c     The context that should be used.
     * @param id    The user's ID.
     * @param email E-mail account of the user
     */
    public static void registerUserID(Context c, String id, String email) {
        registerUserID(c, id, email, null);
    }

    /**
     * If you know more information about a user, you can send this data at anytime.
     * These information should be stored in the extras Map.
     *
     * @param c      The context that should be used.
     * @param extras Map of keys and values that contain extra data to this registration
     */
    public static void trackExtraUserInfo(Context c, Map<String, String> extras) {
        if (isEnabledeMMa(context, false)) {
            if (extras != null) {
                Set<String> extraskeys = extras.keySet();
                for (String e : extraskeys) {
                    for (String reserved : reservedStrings) {
                        if (e.equals(reserved)) {
                            Log("Tag " + e + " invalid. Use another key name not reserved by eMMa");
                            return;
                        }
                    }
                }
            }

            Log("Tracking extra info");
            context = c;
            if (extras != null) {
                // updateUserWithExtras takes Object values, but each value must still be a String
                // there.
                Map<String, Object> map = new HashMap<String, Object>();
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }

                // false means no user data is asked back. Once a server id is known this goes as a
                // status request and is persisted until it succeeds.
                updateUserWithExtras(c, map, false);
            }
        }
    }

    /**
     * Captures the on start method of your activity. It is not necessary to use this method but it can improve the analytics.
     *
     * @param context The current activity that is launching.
     */
    public static void onStart(Context context) {
        // Later asynchronous handlers attach their views and dialogs to this newly started
        // activity.
        eMMa.context = context;
        eMMaSessionManager.getInstance().startActivity(context);
    }

    /**
     * Captures the on stop method of your activity. It is not necessary to use this method but it can improve the analytics.
     *
     * @param context The current activity that is stopping.
     */
    public static void onStop(Context context) {
        eMMaSessionManager.getInstance().stopActivity(context);
    }

    /**
     * Starts a new order tracking.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     *
     * @param c             The context that should be used.
     * @param orderId       This identifies this order as an unique ID.
     * @param customerId    A string with the customer email or customer ID.
     * @param orderPrice    The price of the order.
     * @param currencyCode  A String with the price's currency (EUR, GBP, USD)
     * @param coupon        A String with the coupon applied to the order. Empty string if not used.
     * @param eMMaOrderData A dictionary with user extra information you may want eMMa to store.
     */
    public static void startOrder(Context c, String orderId, String customerId, float orderPrice, String currencyCode, String coupon, Map<String, String> eMMaOrderData) {
        if (isEnabledeMMa(context, false)) {
            context = c;
            Log("Starting order");

            // The previous order is dropped even when no new one can be created below.
            if (currentOrder != null) {
                Log("Emptying previous order");
                currentOrder = null;
            }

            String finalCustomerId = null;
            // A null customerId falls back to the stored one. With neither, no order is created,
            // and addProduct and setCurrency only log an error.
            if (customerId != null) {
                finalCustomerId = customerId;
            } else {
                String emailAndCustomerId[] = getUserMailAndID(c);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    finalCustomerId = emailAndCustomerId[1];
                }
            }

            if (finalCustomerId != null) {
                Log("Creating order for customerID:" + finalCustomerId);
                currentOrder = new eMMaOrder(orderId, finalCustomerId, orderPrice, currencyCode, coupon, eMMaOrderData);
            }
        }
    }

    /**
     * Starts a new order tracking.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     *
     * @param c             The context that should be used.
     * @param orderId       This identifies this order as an unique ID.
     * @param customerId    A string with the customer email or customer ID.
     * @param orderPrice    The price of the order.
     * @param eMMaOrderData A dictionary with user extra information you may want eMMa to store.
     */
    public static void startOrder(Context c, String orderId, String customerId, float orderPrice, Map<String, String> eMMaOrderData) {
        startOrder(c, orderId, customerId, orderPrice, null, null, eMMaOrderData);
    }

    /**
     * Starts a new order tracking.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     *
     * @param c            The context that should be used.
     * @param orderId      This identifies this order as an unique ID.
     * @param customerId   A string with the customer email or customer ID.
     * @param orderPrice   The price of the order.
     * @param currencyCode A String with the price's currency (EUR, GBP, USD)
     * @param coupon       A String with the coupon applied to the order. Empty string if not used.
     */
    public static void startOrder(Context c, String orderId, String customerId, float orderPrice, String currencyCode, String coupon) {
        startOrder(c, orderId, customerId, orderPrice, currencyCode, coupon, null);
    }

    /**
     * Starts a new order tracking.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     *
     * @param c           The context that should be used.
     * @param orderId     This identifies this order as an unique ID.
     * @param customerId  A string with the customer email or customer ID.
     * @param orderPrice  The price of the order.
     */
    public static void startOrder(Context c, String orderId, String customerId, float orderPrice) {
        startOrder(c, orderId, customerId, orderPrice, null, null);
    }

    /**
     * Starts a new order tracking without the order's customer ID.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     * The customer ID will be retrieved using {@link #loginUserID(Context, String, String)} or {@link #registerUserID(Context, String, String)} if they were called.
     *
     * @param c          The context that should be used.
     * @param orderId    This identifies this order as an unique ID.
     * @param orderPrice The price of the order.
     */
    public static void startOrder(Context c, String orderId, float orderPrice) {
        startOrder(c, orderId, null, orderPrice, null, null);
    }

    /**
     * Starts a new order tracking without the order's customer ID.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     * The customer ID will be retrieved using {@link #loginUserID(Context, String, String)} or {@link #registerUserID(Context, String, String)} if they were called.
     *
     * @param c             The context that should be used.
     * @param orderId       This identifies this order as an unique ID.
     * @param orderPrice    The price of the order.
     * @param currencyCode  A String with the price's currency (EUR, GBP, USD)
     * @param coupon        A String with the coupon applied to the order. Empty string if not used.
     * @param eMMaOrderData A dictionary with user extra information you may want eMMa to store.
     */
    public static void startOrder(Context c, String orderId, float orderPrice, String currencyCode, String coupon, Map<String, String> eMMaOrderData) {
        startOrder(c, orderId, null, orderPrice, currencyCode, coupon, eMMaOrderData);
    }

    /**
     * Starts a new order tracking without the order's customer ID.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     * The customer ID will be retrieved using {@link #loginUserID(Context, String, String)} or {@link #registerUserID(Context, String, String)} if they were called.
     *
     * @param c            The context that should be used.
     * @param orderId      This identifies this order as an unique ID.
     * @param orderPrice   The price of the order.
     * @param currencyCode A String with the price's currency (EUR, GBP, USD)
     * @param coupon       A String with the coupon applied to the order. Empty string if not used.
     */
    public static void startOrder(Context c, String orderId, float orderPrice, String currencyCode, String coupon) {
        startOrder(c, orderId, null, orderPrice, currencyCode, coupon, null);
    }

    /**
     * Starts a new order tracking without the order's customer ID.
     * This method will create a new empty order and you can then add products to it using addProduct.
     * This order will only be tracked on eMMa once you call trackOrder.
     * Calling again this method will remove any not tracked order and it will set the new one as current order.
     * The customer ID will be retrieved using {@link #loginUserID(Context, String, String)} or {@link #registerUserID(Context, String, String)} if they were called.
     *
     * @param c             The context that should be used.
     * @param orderId       This identifies this order as an unique ID.
     * @param orderPrice    The price of the order.
     * @param eMMaOrderData A dictionary with user extra information you may want eMMa to store.
     */
    public static void startOrder(Context c, String orderId, float orderPrice, Map<String, String> eMMaOrderData) {
        startOrder(c, orderId, null, orderPrice, null, null, eMMaOrderData);
    }

    /**
     * Adds a product to the current active order
     *
     * @param productId     The new product's ID
     * @param productName   product's name
     * @param productQty    product's quantity
     * @param productPrice  product's price
     * @param eMMaProductID A dictionary with extra product information you may want eMMa to store.
     */
    public static void addProduct(String productId, String productName, float productQty, float productPrice, Map<String, String> eMMaProductID) {
        if (isEnabledeMMa(context, false)) {
            if (currentOrder != null) {
                currentOrder.addProduct(productId, productName, productQty, productPrice, eMMaProductID);
                Log("Product added. CurrentOrder:" + currentOrder.toMap().toString());
            } else {
                Log("Error: Order not started");
            }
        }
    }

    /**
     * Adds a product to the current active order
     *
     * @param productId    The new product's ID
     * @param productName  product's name
     * @param productQty   product's quantity
     * @param productPrice product's price
     */
    public static void addProduct(String productId, String productName, float productQty, float productPrice) {
        addProduct(productId, productName, productQty, productPrice, null);
    }

    /**
     * Sets the order's currency code.
     * Only EUR, USD and GBP. EUR by default.
     *
     * @param currencyCode A String with the price's currency string (EUR, GBP, USD)
     */
    public static void setCurrency(String currencyCode) {
        if (isEnabledeMMa(context, false)) {
            if (currentOrder != null) {
                currentOrder.setCurrency(currencyCode);
                Log("Set Currency:" + currencyCode);
            } else {
                Log("Error: Order not started");
            }
        }
    }

    /**
     * Sends the current active order to the eMMa webservice
     *
     * @param c The context that called this method.
     */
    public static void trackOrder(Context c) {
        if (isEnabledeMMa(context, false)) {
            context = c;
            String udid = getUUID(c);
            String deviceid = getDeviceID(c);
            String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put("udid", udid);
            dic.put("emma_device_id", deviceid);
            dic.put("device", model);
            dic.put("emma_timestamp", getTimeStamp());

            // When no order is current, the request is still sent, without order fields. The
            // current order stays set after sending; only startOrder replaces it.
            Map<String, Object> orderDic = parseOrderToMap();
            if (orderDic != null) {
                dic.putAll(orderDic);
            }

            // Reading the seen push ids deletes their file, so each id goes out with one order
            // only.
            ArrayList<String> pushId = getUserPushId(c);
            if (pushId != null && pushId.size() > 0) {
                dic.put("pushId", new JSONArray(pushId));
            }

            if (latitude != 0 || longitude != 0) {
            	dic.put("latitude", String.valueOf(latitude));
            	dic.put("longitude", String.valueOf(longitude));
            }
            if (city != null) {
            	dic.put("emma_city", city);
            }
            if (country != null) {
            	dic.put("emma_country", country);
            }
            if (state != null) {
            	dic.put("emma_state", state);
            }

            Log("Add order (ID=" + kAddPurchase + ") withParam:" + dic.toString());

            if (geolocation != null) {
                dic.put("emma_geolocation", geolocation);
            }

            JSONObject json = new JSONObject(dic);

            Map<String, String> param = new HashMap<String, String>();
            param.put("apiUser", apiUser);
            param.put("apiKey", apiKey);
            param.put("operation", "addpurchase");
            param.put("json", json.toString());

            // Sent as a status request, so a purchase is persisted and retried until the server
            // returns a 2xx code.
            callURL(param, eMMaStatusResponse, null, kAddPurchase);
        }
    }

    /**
     * Cancels an already sent order.
     *
     * @param c       The context that called this method.
     * @param orderId This identifies this order as an unique ID.
     */
    public static void cancelOrder(Context c, String orderId) {
        if (isEnabledeMMa(context, false)) {
            context = c;
            // Comprobamos si tenemos el usuario
            String emailAndCustomerId[] = getUserMailAndID(c);
            // Si no hay usuario terminamos el envio
            if (!emailAndCustomerId[1].equals("Undefined")) {
                // Si existe usuario, recogemos parametros
                String customerId = emailAndCustomerId[1];
                String udid = getUUID(c);
                String deviceid = getDeviceID(c);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("orderid", orderId);
                dic.put("customerid", customerId);
                dic.put("estado", "1");
                dic.put("emma_timestamp", getTimeStamp());

                // Montamos el JSON con los parametros
                JSONObject json = new JSONObject(dic);

                // Creamos el mapa de parametros
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "updatepurchase");
                param.put("json", json.toString());

                // Enviamos la peticion
                Log("Canceling order (ID=" + kUpdatePurchase + ") withParam:" + dic.toString());

                // A status request, persisted and retried like a purchase. It is sent only when a
                // customer id is stored.
                callURL(param, eMMaStatusResponse, null, kUpdatePurchase);
            }
        }
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext    The context that called this method.
     * @param button      Button to be used to close the webview promo. Can be null
     * @param screenLabel strip to be used to check for. Can be null
     */
    public static void checkForWebview(Context activityContext, Button button, String screenLabel, Map<String, String> params) {
        checkForWebview(activityContext, button, screenLabel, params, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     */
    public static void checkForWebview(Context activityContext) {
        checkForWebview(activityContext, null, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     */
    public static void checkForWebview(Context activityContext, Button button) {
        checkForWebview(activityContext, button, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForWebview(Context activityContext, String screenLabel) {
        checkForWebview(activityContext, null, screenLabel, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForWebview(Context activityContext, Map<String, String> params) {
        checkForWebview(activityContext, null, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForWebview(Context activityContext, Button button, String screenLabel) {
        checkForWebview(activityContext, button, screenLabel, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForWebview(Context activityContext, Button button, Map<String, String> params) {
        checkForWebview(activityContext, button, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForWebview(Context activityContext, String screenLabel, Map<String, String> params) {
        checkForWebview(activityContext, null, screenLabel, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     */
    @Deprecated
    public static void checkForWebviewWithCustomCloseButton(Context activityContext, Button button) {
        checkForWebview(activityContext, button, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForWebview(Context activityContext, Button button, String screenLabel, Map<String, String> params, eMMaWebViewInterface delegate) {
        // The check uses the stored context, so before any context is stored it passes.
        if (isEnabledeMMa(context, false)) {

            // activityContext must be an Activity, or the cast throws ClassCastException.
            ViewGroup v = (ViewGroup) ((Activity) activityContext).findViewById(android.R.id.content);

            Log("Init checking for promo on WebView");
            if (v == null) {
                Log("Null ViewGroup. Quitting");
            } else {
                context = activityContext;
                webviewDelegate = delegate;

                String udid = getUUID(activityContext);
                String deviceid = getDeviceID(activityContext);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("emma_timestamp", getTimeStamp());

                if (screenLabel != null) {
                    dic.put("emma_webview_label", screenLabel);
                }
                String emailAndCustomerId[] = getUserMailAndID(activityContext);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    String customerId = emailAndCustomerId[1];
                    dic.put("customerid", customerId);
                }

                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "checkwebview");
                param.put("json", json.toString());

                Log("CheckingWebView (ID=" + kWebView + ") withParam:" + dic.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                if (button != null) {
                    extrasFinal.put("customButtonWebView", button);
                }
                // The content view travels in userInfo because the promo is attached to it only
                // when the answer is treated.
                extrasFinal.put("viewLayout", v);

                if (params != null) {
                    String paramsURL = "";
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Pairs are joined as given, without URL encoding, in map iteration order.
                        // Example: a=1 and b=2 give "a=1&b=2". The string is appended to the promo
                        // URL when the answer is treated.
                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                    }

                    paramsURL = paramsURL.substring(1); // eliminamos el primer &

                    extrasFinal.put("webviewParams", paramsURL);
                }
                callURL(param, eMMaJSONResponse, extrasFinal, kWebView);

                // Cleared after sending, so a rich push shown earlier does not block this promo. A
                // rich push opened before the answer arrives still does.
                richPushShown = false;

            }
        }
    }

    /**
     * Removes of window any webView or promo shown
     */
    public static boolean closeWebview() {
        // Same teardown as the close button. Returns false when nothing is shown or the SDK is
        // disabled.
        if (isEnabledeMMa(context, false) && rl != null && webview != null) {
            rl.setVisibility(View.GONE);
            rl.removeAllViews();
            eMMaWebView.campaignId = null;
            webview.destroy();

            rl = null;
            webview = null;
            return true;
        }

        return false;
    }

    /**
     * Checks if there is any promo active for the current TabHost
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost) {
        // The context is set before delegating because the private overload checks isEnabledeMMa
        // against it.
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, null, false, null, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, Map<String, String> params) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, null, false, null, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param backInterface   interface where you can handle the closure of the promo view
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, eMMaOnBackInterface backInterface) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, null, false, backInterface, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param backInterface   interface where you can handle the closure of the promo view
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, eMMaOnBackInterface backInterface, Map<String, String> params) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, null, false, backInterface, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, null, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, Map<String, String> params) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, null, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param backInterface   interface where you can handle the closure of the promo view
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, eMMaOnBackInterface backInterface) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, backInterface, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param backInterface   interface where you can handle the closure of the promo view
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, eMMaOnBackInterface backInterface, Map<String, String> params) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, backInterface, null, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param backInterface   interface where you can handle the closure of the promo view
     * @param topBar          Determines if the TabHost has a TopBar
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, eMMaOnBackInterface backInterface, int topBar) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, backInterface, topBar, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param backInterface   interface where you can handle the closure of the promo view
     * @param topBar          Determines if the TabHost has a TopBar
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, eMMaOnBackInterface backInterface, int topBar, Map<String, String> params) {
        context = activityContext;
        checkForPromoOnTabHost(activityContext, mTabHost, spec, false, backInterface, topBar, params);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     * This method is prepared to work on the eMMaPromoFragment
     *
     * @param ctx The context that called this method. (should be an instance of your eMMaPromoFragmentInterface class instance)
     */
    public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx) {
        // Fragment hosts pass no TabHost; the answer goes to fragmentDelegate.onAddeMMaTab.
        if (ctx instanceof Context) {
            context = (Context) ctx;
            fragmentDelegate = ctx;

            checkForPromoOnTabHost(context, null, null, true, null, null, null);
        } else {
            Log("checkForPromoFragment: ctx is not a Context class");
        }
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     * This method is prepared to work on the eMMaPromoFragment
     *
     * @param ctx    The context that called this method. (should be an instance of your eMMaPromoFragmentInterface class instance)
     * @param params Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForPromoFragment(eMMaPromoFragmentInterface ctx, Map<String, String> params) {
        if (ctx instanceof Context) {
            context = (Context) ctx;
            fragmentDelegate = ctx;

            checkForPromoOnTabHost(context, null, null, true, null, null, params);
        } else {
            Log("checkForPromoFragment: ctx is not a Context class");
        }
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param mTabHost        TabHost from where we check if there are active promos
     * @param spec            TabSpec with the button to access the promo later
     * @param forFragment     boolean parameter. Determines if the request is for a Fragment or a TabHost
     * @param backInterface   interface where you can handle the closure of the promo view
     * @param topBar          Determines if the TabHost has a TopBar
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    private static void checkForPromoOnTabHost(Context activityContext, TabHost mTabHost, TabSpec spec, boolean forFragment, eMMaOnBackInterface backInterface, Integer topBar, Map<String, String> params) {
        if (isEnabledeMMa(context, false)) {

            Log("Init checking for promo on TabHost");
            // A null TabHost is accepted only for fragment requests.
            if (!forFragment && mTabHost == null) {
                Log("Null TabHost. Quitting");
            } else {
                context = activityContext;

                String udid = getUUID(activityContext);
                String deviceid = getDeviceID(activityContext);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("emma_timestamp", getTimeStamp());
                String emailAndCustomerId[] = getUserMailAndID(activityContext);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    String customerId = emailAndCustomerId[1];
                    dic.put("customerid", customerId);
                }

                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "checktabbar");
                param.put("json", json.toString());

                Log("CheckingTabView (ID=" + kTabBarView + ") withParam:" + dic.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                if (mTabHost != null) {
                    extrasFinal.put("tabHost", mTabHost);
                }
                // Always put, so the response handler can unbox it without a null check.
                extrasFinal.put("forFragment", forFragment);
                if (spec != null) {
                    extrasFinal.put("tabSpec", spec);
                }
                if (backInterface != null) {
                    extrasFinal.put("onBack", backInterface);
                }
                if (topBar != null) {
                    extrasFinal.put("topBar", topBar);
                }
                if (params != null) {
                    String paramsURL = "";
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                    }

                    paramsURL = paramsURL.substring(1); // eliminamos el primer &

                    extrasFinal.put("webviewParams", paramsURL);
                }
                callURL(param, eMMaJSONResponse, extrasFinal, kTabBarView);
            }
        }
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     */
    public static void checkForAdBall(Context activityContext) {
        checkForAdBall(activityContext, null, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForAdBall(Context activityContext, String screenLabel) {
        checkForAdBall(activityContext, screenLabel, null, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForAdBall(Context activityContext, Map<String, String> params) {
        checkForAdBall(activityContext, null, params, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForAdBall(Context activityContext, String screenLabel, Map<String, String> params) {
        checkForAdBall(activityContext, screenLabel, params, null);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     * @param delegate        Delegate to receive information about the behaviour of the ad ball
     */
    public static void checkForAdBall(Context activityContext, String screenLabel, Map<String, String> params, eMMaWebViewInterface delegate) {
        if (isEnabledeMMa(context, false)) {

            ViewGroup v = (ViewGroup) ((Activity) activityContext).findViewById(android.R.id.content);

            Log("Init checking for promo on AdBall");
            if (v == null) {
                Log("Null ViewGroup. Quitting");
            } else {
                context = activityContext;
                adBallDelegate = delegate;

                String udid = getUUID(activityContext);
                String deviceid = getDeviceID(activityContext);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("emma_timestamp", getTimeStamp());

                if (screenLabel != null) {
                    dic.put("emma_adball_label", screenLabel);
                }
                String emailAndCustomerId[] = getUserMailAndID(activityContext);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    String customerId = emailAndCustomerId[1];
                    dic.put("customerid", customerId);
                }

                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "checkadball");
                param.put("json", json.toString());

                Log("CheckingAdBall (ID=" + kAdBall + ") withParam:" + dic.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                extrasFinal.put("viewLayout", v);

                if (params != null) {
                    String paramsURL = "";
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                    }

                    paramsURL = paramsURL.substring(1); // eliminamos el primer &

                    extrasFinal.put("webviewParams", paramsURL);
                }
                callURL(param, eMMaJSONResponse, extrasFinal, kAdBall);
            }
        }
    }

    /**
     * Removes of window any webView or ad Ball shown
     */
    public static boolean closeAdBall() {

        // The stored context must be an Activity here. The ad ball is removed from its content
        // view, closed, and the slot cleared.
        if (adBall != null) {
            ViewGroup v = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (v != null) {
                v.removeView(adBall);
            }

            adBall.setVisibility(View.GONE);
            adBall.close();
            adBall.removeAllViews();
            adBall = null;
            return true;
        }

        return false;
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     */
    public static void checkForBanner(Context activityContext) {
        checkForBanner(activityContext, null, null, null, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     */
    public static void checkForBanner(Context activityContext, Button button) {
        checkForBanner(activityContext, button, null, null, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForBanner(Context activityContext, String screenLabel) {
        checkForBanner(activityContext, null, screenLabel, null, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForBanner(Context activityContext, Map<String, String> params) {
        checkForBanner(activityContext, null, null, params, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForBanner(Context activityContext, Button button, String screenLabel) {
        checkForBanner(activityContext, button, screenLabel, null, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     */
    public static void checkForBanner(Context activityContext, Button button, String screenLabel, int topMarginY, int bottomMarginY) {
        checkForBanner(activityContext, button, screenLabel, null, null, topMarginY, bottomMarginY);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForBanner(Context activityContext, Button button, Map<String, String> params) {
        checkForBanner(activityContext, button, null, params, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForBanner(Context activityContext, String screenLabel, Map<String, String> params) {
        checkForBanner(activityContext, null, screenLabel, params, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     */
    public static void checkForBanner(Context activityContext, Button button, String screenLabel, Map<String, String> params) {
        checkForBanner(activityContext, button, screenLabel, params, null, 0, 0);
    }

    /**
     * Checks in eMMa if there is any active promo to be shown
     *
     * @param activityContext The context that called this method.
     * @param button          Button to be used to close the webview promo. Can be null
     * @param screenLabel     strip to be used to check for. Can be null
     * @param params          Map of keys and values that contain extra data to be sent to the webView page
     * @param delegate        Delegate to receive information about the behaviour of the banner
     */
    public static void checkForBanner(Context activityContext, Button button, String screenLabel, Map<String, String> params, eMMaWebViewInterface delegate,
                                      int topMarginY, int bottomMarginY) {
        if (isEnabledeMMa(context, false)) {

            ViewGroup v = (ViewGroup) ((Activity) activityContext).findViewById(android.R.id.content);

            Log("Init checking for promo on Banner");
            if (v == null) {
                Log("Null ViewGroup. Quitting");
            } else {
                context = activityContext;
                bannerDelegate = delegate;

                String udid = getUUID(activityContext);
                String deviceid = getDeviceID(activityContext);
                String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

                Map<String, String> dic = new HashMap<String, String>();
                dic.put("udid", udid);
                dic.put("emma_device_id", deviceid);
                dic.put("device", model);
                dic.put("emma_timestamp", getTimeStamp());

                if (screenLabel != null) {
                    dic.put("emma_banner_label", screenLabel);
                }
                String emailAndCustomerId[] = getUserMailAndID(activityContext);
                if (!emailAndCustomerId[1].equals("Undefined")) {
                    String customerId = emailAndCustomerId[1];
                    dic.put("customerid", customerId);
                }

                JSONObject json = new JSONObject(dic);
                Map<String, String> param = new HashMap<String, String>();
                param.put("apiUser", apiUser);
                param.put("apiKey", apiKey);
                param.put("operation", "checkbanner");
                param.put("json", json.toString());

                Log("Checking Banner (ID=" + kBanner + ") withParam:" + dic.toString());

                Map<String, Object> extrasFinal = new HashMap<String, Object>();
                if (button != null)
                    extrasFinal.put("customButtonBanner", button);
                extrasFinal.put("viewLayout", v);

                // Positions
                extrasFinal.put("topMarginY", topMarginY);
                extrasFinal.put("bottomMarginY", bottomMarginY);

                if (params != null) {
                    String paramsURL = "";
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        paramsURL += "&" + entry.getKey() + "=" + entry.getValue();
                    }

                    paramsURL = paramsURL.substring(1); // eliminamos el primer &

                    extrasFinal.put("webviewParams", paramsURL);
                }
                callURL(param, eMMaJSONResponse, extrasFinal, kBanner);
            }
        }
    }

    /**
     * Removes of window any ad Banner shown
     */
    public static boolean closeBanner() {

        // Same teardown as closeAdBall, for the banner slot.
        if (adBanner != null) {
            ViewGroup v = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (v != null) {
                v.removeView(adBanner);
            }

            adBanner.setVisibility(View.GONE);
            adBanner.close();
            adBanner.removeAllViews();
            adBanner = null;
            return true;
        }

        return false;
    }

    /**
     * Starts the service system. GCM is used by default
     * The current class will be set as the receiver for intents.
     * It will launch a new instance when a notification is clicked.
     *
     * @param activityContext The context that called this method.
     */
    public static void startPushSystem(Context activityContext) {
        // Uses the application icon by default.
        startPushSystem(activityContext, activityContext.getApplicationInfo().icon, null, false);
    }

    /**
     * Starts the service system. GCM is used by default
     * The current class will be set as the receiver for intents.
     * It will launch a new instance when a notification is clicked.
     *
     * @param activityContext The context that called this method.
     * @param icon            Resource to be used on the message icon
     */
    public static void startPushSystem(Context activityContext, int icon) {
        startPushSystem(activityContext, icon, null, false);
    }

    /**
     * Starts the service system. GCM is used by default
     * The current class will be set as the receiver for intents.
     * It will launch a new instance when a notification is clicked.
     *
     * @param activityContext    The context that called this method.
     * @param icon               Resource to be used on the message icon
     * @param customNotification If true, no default alert is shown for incoming messages
     */
    public static void startPushSystem(Context activityContext, int icon, boolean customNotification) {
        startPushSystem(activityContext, icon, null, customNotification);
    }

    /**
     * Starts the service system. GCM is used by default
     * The current class will be set as the receiver for intents.
     * It will launch a new instance when a notification is clicked.
     *
     * @param activityContext The context that called this method.
     * @param icon            Resource to be used on the message icon
     */
    public static void startPushSystem(Context activityContext, int icon, eMMaWebViewInterface ewvi, boolean customNotification) {
        if (isEnabledeMMa(activityContext, false)) {
            // Push needs an Activity, because its class is saved and relaunched when a
            // notification is opened.
            if (activityContext instanceof Activity) {

                pushviewDelegate = ewvi;

                context = activityContext;

                if (activityContext instanceof eMMaNotificationInterface) {
                    delegate = (eMMaNotificationInterface) activityContext;
                }

                if (activityContext instanceof eMMaGCMRegistrationInterface) {
                    gcmRegisterDelegate = (eMMaGCMRegistrationInterface) activityContext;
                }

                // The class object is serialised to a file because onMessageReceived may run when
                // no activity is open.
                saveObject(activityContext, keMMaC2DMStartClassFile, activityContext.getClass());

                Log("Enabling push");

                SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editI = sp.edit();
                // Stored by resource entry name, because resource ids can change between builds.
                // onMessageReceived turns the name back into an id.
                editI.putString(keMMaIconNotification, resourceIdToString(activityContext, icon));
                editI.putBoolean(keMMaShowCustomNotification, customNotification);
                editI.commit();
                // Registration continues in continueStartPushSystem only after the server returns
                // the sender id.
                getGCMProjectID(activityContext);

            } else {
                Log("Push not enabled. Context should be an instance of your main Activity");
            }
        }
    }

    /**
     * Example: the id of R.drawable.ic_push gives "ic_push"; the package and type are dropped.
     */
    private static String resourceIdToString(Context activityContext, int resourceId) {
        return activityContext.getResources().getResourceEntryName(resourceId);
    }

    /**
     * Looks only among drawables; a name that is not found gives 0.
     */
    private static int resourceStringToId(Context activityContext, String resourceString) {
        return activityContext.getResources().getIdentifier(resourceString, "drawable", activityContext.getPackageName());
    }

    /**
     * Runs after the sender id answer. When the device is not registered, it registers with GCM if
     * a network exists and a sender id is stored. When it is registered, a pending push is
     * handled, either from the launch intent or by asking the server for the last one.
     */
    private static void continueStartPushSystem() {

        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        if (!isDeviceRegisteredForPush(context)) {
            if (isNetworkAvailable(context)) {
                String senderId = sp.getString(keMMaGCMSenderId, "");
                // An empty sender id means none was received, so nothing is registered.
                if (senderId.length() > 0) {
                    GCMessaging.register(context, senderId);
                }
            }
        } else {
            Log("Push already enabled");

            boolean startFromNotification = false;

            SharedPreferences.Editor editI = sp.edit();

            if (context instanceof Activity) {
                Intent intent = ((Activity) context).getIntent();
                startFromNotification = intent.getBooleanExtra(keMMaStartFromNotification, false);
                // The extra is removed, so a later read of this intent does not handle the push a
                // second time.
                intent.removeExtra(keMMaStartFromNotification);
            } else {
                Log("Error: continue push Context should be an instance of Activity");
            }

            boolean isPending = sp.getBoolean(keMMaPushPending, false);
            // The pending flag is cleared before handling, so each push is handled once.
            editI.putBoolean(keMMaPushPending, false);
            editI.commit();
            if (isPending) {
                eMMaNotificationService.cancel(context);

                if (startFromNotification) {
                    String message = sp.getString(keMMaNotificationMessage, "");
                    String pushId = sp.getString(keMMaNotificationId, "");
                    String name = sp.getString(keMMaNotificationProductId, "");
                    String url = sp.getString(keMMaNotificationUrl, null);
                    String richPictureUrl = sp.getString(keMMaNotificationRichPictureUrl, null);

                    editI.remove(keMMaNotificationMessage);
                    editI.remove(keMMaNotificationId);
                    editI.remove(keMMaNotificationProductId);
                    editI.remove(keMMaNotificationUrl);
                    editI.remove(keMMaNotificationRichPictureUrl);

                    boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

                    treatPushWithMessage(message, name, pushId, url, richPictureUrl, customNotification);
                } else {
                    // When the app was not opened from the notification, the stored payload is
                    // left in place and the server is asked for the last push instead.
                    getLastPushNotifications(context);
                }
            }

        }

    }

    /**
     * New notification coming. It should be called from onNewIntent
     *
     * @param activityContext The context that called this method.
     * @param intent          new intent that called us
     */
    public static void onNewNotification(Context activityContext, Intent intent) {
        // The check and the preferences use the stored context, so it must already be set. A push
        // is handled only when one is pending and the intent came from its notification.
        if (isEnabledeMMa(context, false)) {
            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

            boolean startFromNotification = intent.getBooleanExtra(keMMaStartFromNotification, false);
            intent.removeExtra(keMMaStartFromNotification);

            boolean isPending = sp.getBoolean(keMMaPushPending, false);
            if (isPending && startFromNotification) {
                SharedPreferences.Editor editI = sp.edit();

                eMMaNotificationService.cancel(activityContext);
                editI.putBoolean(keMMaPushPending, false);

                String message = sp.getString(keMMaNotificationMessage, "");
                String pushId = sp.getString(keMMaNotificationId, "");
                String name = sp.getString(keMMaNotificationProductId, "");
                String url = sp.getString(keMMaNotificationUrl, null);
                String richPictureUrl = sp.getString(keMMaNotificationRichPictureUrl, null);

                editI.remove(keMMaNotificationMessage);
                editI.remove(keMMaNotificationId);
                editI.remove(keMMaNotificationProductId);
                editI.remove(keMMaNotificationUrl);
                editI.remove(keMMaNotificationRichPictureUrl);

                editI.commit();

                boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

                treatPushWithMessage(message, name, pushId, url, richPictureUrl, customNotification);
            }
        }
    }

    /**
     * The device counts as registered only when a GCM registration id exists and the server has
     * confirmed the token.
     */
    private static boolean isDeviceRegisteredForPush(Context context) {
        String resultRegistrationId = GCMessaging.getRegistrationId(context);
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        boolean registeredeMMa = sp.getBoolean(keMMaPushTokenRegistered, false);

        if (resultRegistrationId.length() > 0 && registeredeMMa) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any active network counts, connected or not; isOnline is stricter.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The delegate hears the id before the server has accepted it.
     */
    static void onDeviceRegistered(Context ctx, String registrationId) {
        Map<String, Object> extra = new HashMap<String, Object>();
        if (gcmRegisterDelegate != null) {
            gcmRegisterDelegate.onGCMRegister(registrationId);
        }
        // "token" makes setTokenRegisteredIfNecessary mark the device registered once this
        // updateuser succeeds.
        extra.put("token", registrationId);
        extra.put("gcmenabled", "1");

        updateUserWithExtras(ctx, extra, false);
    }

    /**
     * Called on message arrival, possibly with no activity open.
     */
    static void onMessageReceived(Context ctx, String message, String idPush, String productID, String url, String richPictureUrl) {

        SharedPreferences sp = ctx.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

        // Falls back to the application icon when startPushSystem never stored a name.
        String iconResourceString = sp.getString(keMMaIconNotification, null);
        int icon = ctx.getApplicationInfo().icon;
        if (iconResourceString != null) {
            icon = resourceStringToId(ctx, iconResourceString);
        }

        SharedPreferences.Editor editI = sp.edit();
        // The payload is stored so that continueStartPushSystem or onNewNotification can handle it
        // when the activity opens. A newer push overwrites one not yet handled.
        editI.putBoolean(keMMaPushPending, true);
        editI.putString(keMMaNotificationMessage, message);
        editI.putString(keMMaNotificationId, idPush);
        editI.putString(keMMaNotificationProductId, productID);
        editI.putString(keMMaNotificationUrl, url);
        editI.putString(keMMaNotificationRichPictureUrl, richPictureUrl);
        editI.commit();

        // Without a saved start class no notification is shown, but the payload stays stored.
        Class<?> classToBeCalled = (Class<?>) loadObject(ctx, keMMaC2DMStartClassFile);
        if (classToBeCalled != null) {
            Intent intent = new Intent(ctx, classToBeCalled);
            intent.putExtra(keMMaStartFromNotification, true);

            eMMaNotificationService.customIntentNotification(ctx, message, getApplicationLabel(ctx), message, richPictureUrl, icon, intent).show();
        }
    }

    private static void testNotification(Context ctx) {
        Intent intent = new Intent(ctx, (Class<?>) loadObject(ctx, keMMaC2DMStartClassFile));
        intent.putExtra(keMMaStartFromNotification, true);

        eMMaNotificationService.customIntentNotification(ctx,
                "message 1", getApplicationLabel(ctx), "message 2",
                "http://scm-l3.technorati.com/10/06/07/13637/ghostryders3.jpg",
                android.R.drawable.ic_notification_overlay, intent).show();
    }

    private static boolean checkPermission(String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /* Private interfaces */

    private static Object loadObject(Context context, String filename) {
        FileInputStream fis;
        Object obj;
        try {
            // Any failure, a missing file included, returns null.
            fis = context.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);
            obj = is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            obj = null;
        }

        return obj;
    }

    private static void saveObject(Context context, String filename, Object obj) {
        FileOutputStream fos;
        try {
            // Errors are swallowed, so callers cannot tell whether the write happened.
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(obj);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    private static void removeFile(Context context, String filename) {
        File file = new File(context.getFilesDir(), filename);
        file.delete();
    }

    /**
     * Looks up a string resource named app_name in the app package; without one the label is "".
     */
    private static String getApplicationLabel(Context context) {
        CharSequence appName = "";

        try {
            Resources appR = context.getResources();
            appName = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
        } catch (Exception e) {
            return "";
        }

        return appName.toString();
    }

    private static Map<String, Object> parseOrderToMap() {
        if (currentOrder == null) {
            return null;
        } else {
            return currentOrder.toMap();
        }
    }

    private static boolean isAlreadyStarted(Context context) {
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        return sp.getBoolean(keMMaAlreadyStarted, false);
    }

    /**
     * Sends the first-run user request with device, app, network, referrer and location fields,
     * and asks the server for the user's id and data.
     */
    private static void newUser(Context c) {
        if (isEnabledeMMa(c, false)) {
            String udid = getUUID(c);
            String deviceid = getDeviceID(c);
            String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
            String appVersion = "Undefined";
            try {
                appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            String firmware = String.valueOf(android.os.Build.VERSION.SDK_INT);
            if (firmware == null) {
                firmware = "Android undefined";
            } else {
                firmware = "Android " + firmware;
            }

            Map<String, String> dic = new HashMap<String, String>();
            dic.put("udid", udid);
            dic.put("emma_device_id", deviceid);
            dic.put("device", model);
            dic.put("app_version", appVersion);
            dic.put("os_version", firmware);
            dic.put("emma_build", String.valueOf(keMMaBuild));

            TelephonyManager telephonyManager = (TelephonyManager) c
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String operatorName = telephonyManager.getNetworkOperatorName();
            dic.put("emma_carrier", operatorName);

            ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == DetailedState.CONNECTED) {
                dic.put("emma_connection", "wifi");
            } else {
                NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == DetailedState.CONNECTED) {
                    dic.put("emma_connection", "3g");
                } else {
                    dic.put("emma_connection", "undefined");
                }
            }
            // Set before sending, so getUserID and getUserInfo wait for this answer instead of
            // sending their own request.
            askingeMMaData = true;

            String referrerId = eMMaReferralReceiver.getReferrerId(c);

            // "-1" counts as no referrer. It stays out of the stored data but is still sent.
            if (referrerId != null && !referrerId.equals("-1")) {
                dic.put("emma_referrer_id", referrerId);

                String emma_utm_term = eMMaReferralReceiver.getReferrerTerm(c);
                String emma_utm_content = eMMaReferralReceiver.getReferrerContent(c);

                if (emma_utm_term != null) {
                    dic.put("emma_utm_term", emma_utm_term);
                }

                if (emma_utm_content != null) {
                    dic.put("emma_utm_content", emma_utm_content);
                }
            }

            if (latitude != 0 || longitude != 0) {
            	dic.put("latitude", String.valueOf(latitude));
            	dic.put("longitude", String.valueOf(longitude));
            }
            if (city != null) {
            	dic.put("emma_city", city);
            }
            if (country != null) {
            	dic.put("emma_country", country);
            }
            if (state != null) {
            	dic.put("emma_state", state);
            }

            Log("New user (ID=" + kNewUser + ") withParam:" + dic.toString());

            JSONObject eMMaUserInfo = new JSONObject(dic);

            // Stored before the timestamp, geolocation, the "-1" referrer and emma_retrieve are
            // added, so those never enter the stored user info.
            saveInternalData(c, eMMaUserInfo);

            if (referrerId != null && referrerId.equals("-1")) {
                dic.put("emma_referrer_id", referrerId);
            }
            dic.put("emma_timestamp", getTimeStamp());
            if (geolocation != null) {
                dic.put("emma_geolocation", geolocation);
            }
            // Asks the server to return the user's id and data, which treatDataResponse then
            // saves.
            dic.put("emma_retrieve", "yes");

            JSONObject json = new JSONObject(dic);

            Map<String, String> param = new HashMap<String, String>();
            param.put("apiUser", apiUser);
            param.put("apiKey", apiKey);
            param.put("operation", "newuser");
            param.put("json", json.toString());

            Map<String, Object> userInfo = new HashMap<String, Object>();
            // "newUser" makes setSessionStartedIfNecessary mark the app as started once the server
            // accepts.
            userInfo.put("newUser", "1");

            callURL(param, eMMaJSONResponse, userInfo, kNewUser);
        }
    }

    /**
     * A fresh formatter is made each call, because SimpleDateFormat is not thread-safe. The result
     * is local time on a 24-hour clock, without a zone.
     */
    private static String getTimeStamp() {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return df.format(date);
    }

    /**
     * Raw offset in whole hours, truncated toward zero and ignoring daylight saving. UTC+1 gives
     * "+1", UTC-5 gives "-5", UTC+5:30 gives "+5", and UTC gives "0".
     */
    private static String getTimeZone() {
        String localTime = "";
        int timeZoneOffset = (TimeZone.getDefault().getRawOffset()) / 1000 / 60 / 60;

        if (timeZoneOffset > 0) {
            localTime = localTime + "+" + timeZoneOffset;
        } else {
            localTime = Integer.toString(timeZoneOffset);
        }

        return localTime;
    }

    private static void updateUser(Context c, boolean retrieveInfo) {
        updateUserWithExtras(c, null, retrieveInfo);
    }

    static void updateUserWithExtras(Context c, Map<String, Object> extras, boolean retrieveInfo) {
        // The check uses the stored context before it is replaced with c.
        if (isEnabledeMMa(context, false)) {
            context = c;
            String udid = getUUID(context);
            String deviceid = getDeviceID(context);
            String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);
            String appVersion = "Undefined";
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            String firmware = String.valueOf(android.os.Build.VERSION.SDK_INT);
            if (firmware == null) {
                firmware = "Android undefined";
            } else {
                firmware = "Android " + firmware;
            }

            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put("udid", udid);
            dic.put("emma_device_id", deviceid);
            dic.put("device", model);
            dic.put("app_version", appVersion);
            dic.put("os_version", firmware);
            dic.put("emma_build", String.valueOf(keMMaBuild));
            dic.put("emma_timezone", getTimeZone());
            // Session time arrives in milliseconds and is sent in seconds, so 90500 becomes
            // "90.5".
            dic.put("emma_session_time", new Double(eMMaSessionManager.getInstance().getUserSessionTime(c).doubleValue() / 1000.0).toString());

            // Extra values must be Strings; any other type throws ClassCastException in the loop
            // below.
            if (extras != null) {
                dic.putAll(extras);
                for (Map.Entry<String, Object> entry : extras.entrySet()) {
                    String key = entry.getKey();
                    String value = (String) entry.getValue();

                    if (value != null && value.length() > 0) {
                        dic.put(key, value);
                    } else {
                        Log("Tag " + key + " has an invalid value.");
                    }
                }

            }

            // Comprobamos si tenemos el usuario
            String emailAndCustomerId[] = getUserMailAndID(context);
            if (!emailAndCustomerId[1].equals("Undefined")) {
                dic.put("customerid", emailAndCustomerId[1]);
            }

            String referrerId = eMMaReferralReceiver.getReferrerId(c);

            if (referrerId != null && !referrerId.equals("-1")) {
                dic.put("emma_referrer_id", referrerId);

                String emma_utm_term = eMMaReferralReceiver.getReferrerTerm(c);
                String emma_utm_content = eMMaReferralReceiver.getReferrerContent(c);

                if (emma_utm_term != null) {
                    dic.put("emma_utm_term", emma_utm_term);
                }

                if (emma_utm_content != null) {
                    dic.put("emma_utm_content", emma_utm_content);
                }
            }

            if (latitude != 0 || longitude != 0) {
            	dic.put("latitude", String.valueOf(latitude));
            	dic.put("longitude", String.valueOf(longitude));
            }
            if (city != null) {
            	dic.put("emma_city", city);
            }
            if (country != null) {
            	dic.put("emma_country", country);
            }
            if (state != null) {
            	dic.put("emma_state", state);
            }

            Log("Updating user (ID=" + kUpdateUser + ") withParam:" + dic.toString());

            JSONObject eMMaUserInfo = new JSONObject(dic);

            // As in newUser, the data is stored before the fields that are only sent are added.
            saveInternalData(c, eMMaUserInfo);

            if (referrerId != null && referrerId.equals("-1")) {
                dic.put("emma_referrer_id", referrerId);
            }
            dic.put("emma_timestamp", getTimeStamp());
            if (geolocation != null) {
                dic.put("emma_geolocation", geolocation);
            }

            int responseType = eMMaStatusResponse;
            // Without a server id, or when retrieveInfo is set, the server must send user data
            // back, which needs a JSON answer; such requests are not persisted. Otherwise this is
            // a status request and is persisted.
            if (!loadInternalID(c) || retrieveInfo) {
                askingeMMaData = true;
                dic.put("emma_retrieve", "yes");
                responseType = eMMaJSONResponse;
            }

            JSONObject json = new JSONObject(dic);

            Map<String, String> param = new HashMap<String, String>();
            param.put("apiUser", apiUser);
            param.put("apiKey", apiKey);
            param.put("operation", "updateuser");
            param.put("json", json.toString());

            // extras doubles as userInfo, so a "token" key in it marks push as registered on
            // success.
            callURL(param, responseType, extras, kUpdateUser);
        }
    }

    /**
     * Has no enabled check of its own. It is called only from continueStartPushSystem.
     */
    private static void getLastPushNotifications(Context c) {
        // Recogemos los valores necesarios
        String udid = getUUID(c);
        String deviceid = getDeviceID(c);
        String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put("udid", udid);
        dic.put("emma_device_id", deviceid);
        dic.put("device", model);
        dic.put("emma_timestamp", getTimeStamp());

        // Comprobamos si tenemos el usuario
        String emailAndCustomerId[] = getUserMailAndID(c);
        if (!emailAndCustomerId[1].equals("Undefined")) {
            dic.put("customerid", emailAndCustomerId[1]);
        }

        // Montamos el JSON con los parametros
        JSONObject json = new JSONObject(dic);

        // Creamos el mapa de parametros
        Map<String, String> param = new HashMap<String, String>();
        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);
        param.put("operation", "getlastpushnotification");
        param.put("json", json.toString());

        // Enviamos la peticion
        Log("Getting last push (ID=" + kGetLastPush + ") withParam:" + dic.toString());

        callURL(param, eMMaJSONResponse, null, kGetLastPush);
    }

    /**
     * Only the push id is sent, without device fields.
     */
    private static void setPushViewed(Context c, String idPush) {

        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put("pushId", idPush);

        // Montamos el JSON con los parametros
        JSONObject json = new JSONObject(dic);

        // Creamos el mapa de parametros
        Map<String, String> param = new HashMap<String, String>();
        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);

        param.put("operation", "setviewed");
        param.put("json", json.toString());

        // Enviamos la peticion
        Log("Setting push viewed (ID=" + kSetPushViewed + ") withParam:" + dic.toString());

        callURL(param, eMMaStatusResponse, null, kSetPushViewed);
    }

    /**
     * No json parameter; only the key pair identifies the app.
     */
    private static void getGCMProjectID(Context c) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);

        param.put("operation", "getgcmprojectid");

        // Enviamos la peticion
        Log("Getting project ID (ID=" + kGetGCMProjectID + ")");

        callURL(param, eMMaJSONResponse, null, kGetGCMProjectID);
    }

    /**
     * Only unregisters on the GCM side. unregistereMMaPush is what tells the server.
     */
    public static void unregisterPushService(Context c) {
        GCMessaging.unregister(c);
    }

    static void unregistereMMaPush(Context c) {
        Map<String, Object> dic = new HashMap<String, Object>();
        dic.put("os", "1");
        dic.put("token", GCMessaging.getRegistrationId(c));

        // Montamos el JSON con los parametros
        JSONObject json = new JSONObject(dic);

        // Creamos el mapa de parametros
        Map<String, String> param = new HashMap<String, String>();
        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);

        param.put("operation", "deletetoken");
        param.put("json", json.toString());

        // Enviamos la peticion
        Log("Deleting GCM registration id (ID=" + kDeleteToken + ") withParam:" + dic.toString());

        callURL(param, eMMaStatusResponse, null, kDeleteToken);
    }

    /**
     * Requests the webservice with all the data stored
     *
     * @param parameters request parameters
     * @param type       expected response type; status requests are persisted until completed
     * @param userInfo   extra data handed back when the response is treated
     * @param idws       webservice identifier
     */
    private static void callURL(Map<String, String> parameters, int type, Map<String, Object> userInfo, int idws) {

        // The id is taken and persisted before sending, so it stays unique across restarts. It is
        // also the key of the request in the pending file.
        int newIdRequest = getNewIdRequest();

        // The server-side user id is attached whenever it is known. Before the first successful
        // newuser or updateuser answer it is missing.
        if (loadInternalID(context)) {
            parameters.put("eMMaUserID", String.valueOf(eMMaInternalID));
        }

        // Only status requests are written to the pending file before sending, so only they
        // survive a process kill and are replayed by repeatPendingRequests. JSON requests (promo
        // checks, user data, coupon queries, push lookups) are not written to disk.
        if (type != eMMaJSONResponse) {
            saveRequestURL(parameters, type, newIdRequest, idws);
        }

        // userInfo is handed back on completion, so the response handlers know which views, flags
        // and callbacks belong to this answer.
        new eMMaCustomRequest(new eMMaRequestDetails(parameters, type, idws, newIdRequest), userInfo, Process.THREAD_PRIORITY_BACKGROUND).execute();
    }

    /**
     * The id is recorded first, so it goes out with the next order. The built-in dialog appears
     * only for plain pushes when customNotification is false; a push with a url opens the rich
     * view instead.
     */
    private static void treatPushWithMessage(String message, String name, String idPush, String url, String richPictureUrl, boolean customNotification) {
        addPushIdSeen(idPush);

        if (!customNotification && url == null) {
            String titulo = getApplicationLabel(context);

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(titulo);
            alertDialog.setMessage(message);
            // The empty listener just lets OK dismiss the dialog.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }

        // Treat the push
        // First check if it carries any url.
        if (url != null) {
            richPushShown = true;
            openRichPush(url);
        } else {
            richPushShown = false;
        }

        // Now send the notification
        if (delegate != null) {
            // The delegate is told about every push, dialog or not: tag first, then message.
            delegate.pushTag(name);
            delegate.pushMessage(message);
        }

        // Reported as viewed even when only the delegate was told.
        setPushViewed(context, idPush);
    }

    /**
     * context must be an Activity, because the view is attached to its content view. The rich push
     * uses the same static rl and webview slots as promos.
     */
    private static void openRichPush(String url) {

        ViewGroup v = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

        rl = new RelativeLayout(context);
        rl.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Passes null as the promo id, unlike promos from checkForWebview.
        webview = eMMaWebView.getWebView(context, url, pushviewDelegate, true, true, null);
        rl.addView(webview, 0);

        rl.setVisibility(View.INVISIBLE);

        Button b = new Button(context);
        b.setText("X");
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A second click finds the slots already null and changes nothing.
                if (rl != null && webview != null) {
                    rl.setVisibility(View.GONE);
                    rl.removeAllViews();
                    eMMaWebView.campaignId = null;
                    webview.destroy();
                }
                rl = null;
                webview = null;
            }
        });

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlp.setMargins(0, 5, 5, 0);
        b.setLayoutParams(rlp);

        rl.addView(b);

        v.addView(rl, 0);
        if (!(v instanceof LinearLayout)) {
            rl.bringToFront();
        }
    }

    /**
     * Duplicates are ignored. The list grows until getUserPushId deletes the file.
     */
    private static void addPushIdSeen(String pushId) {
        ArrayList<String> ids = (ArrayList<String>) loadObject(context, keMMaidPushSeen);

        if (ids == null) {
            ids = new ArrayList<String>();
        }

        if (!ids.contains(pushId)) {
            ids.add(pushId);
        }

        saveObject(context, keMMaidPushSeen, ids);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> getUserPushId(Context c) {
        ArrayList<String> ids = (ArrayList<String>) loadObject(c, keMMaidPushSeen);
        removeFile(c, keMMaidPushSeen);

        return ids;
    }

    /**
     * Each entry carries its save time, so repeatPendingRequests can drop entries older than about
     * 20.8 days. A key already present keeps its first entry.
     */
    private static void saveRequestURL(Map<String, String> parameters, int type, int idRequest, int idws) {

        eMMaRequestDetails erd = new eMMaRequestDetails(parameters, type, idws, idRequest);
        erd.timestamp = new Date().getTime();

        if (pendingRequests == null) {
            pendingRequests = new eMMaPendingRequests();
        }

        if (!pendingRequests.containsKey(String.valueOf(idRequest))) {
            pendingRequests.put(String.valueOf(idRequest), erd);
        }

        // Written at once, so the request is on disk before the transfer starts.
        savePending();
    }

    /**
     * Computed once and cached in preferences. The "Undefined" default doubles as the
     * not-yet-computed marker.
     */
    private static String getUUID(Context c) {

        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        String uuid = sp.getString(keMMaUUID, "Undefined");

        if (uuid.equals("Undefined")) {
            // Save up to 4 possible values to generate a UUID
            String m_szImei = null;
            String m_szDevIDShort = null;
            String m_szAndroidID = null;
            String m_szWLANMAC = null;

            try {
                TelephonyManager TelephonyMgr = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                m_szImei = TelephonyMgr.getDeviceId(); // Requires
                // READ_PHONE_STATE
            } catch (Exception e) {
            }

            try {
                // A 15-character string: "35" followed by the last digit of the length of each of
                // 13 build fields. Example: BOARD "msm8960" has length 7 and adds "7".
                m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
                        + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                        + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
                        + (Build.HOST.length() % 10) + (Build.ID.length() % 10)
                        + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                        + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
                        + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
            } catch (Exception e) {
            }

            try {
                m_szAndroidID = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }

            try {
                WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
            }

            // A missing part joins as the text "null", so the hash still gets input when every
            // source failed.
            String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC;

            uuid = md5(m_szLongID);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(keMMaUUID, uuid);
            editor.commit();
        }

        return uuid;
    }

    /**
     * Hex MD5 of s, always 32 upper-case characters.
     */
    @SuppressLint("DefaultLocale")
    private static String md5(final String s) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(s.getBytes(), 0, s.length());
        byte p_md5Data[] = m.digest();

        String m_szUniqueID = new String();
        for (int i = 0; i < p_md5Data.length; i++) {
            // Masks the signed byte to 0..255. Values up to 0xF get a leading zero, so 0x0A
            // becomes "0A" after upper-casing.
            int b = (0xFF & p_md5Data[i]);
            if (b <= 0xF)
                m_szUniqueID += "0";
            m_szUniqueID += Integer.toHexString(b);
        }
        m_szUniqueID = m_szUniqueID.toUpperCase();
        return m_szUniqueID;
    }

    /**
     * Cached in preferences like the UUID.
     */
    private static String getDeviceID(Context c) {
        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        String deviceId = sp.getString(keMMaDeviceID, "Undefined");

        if (deviceId.equals("Undefined")) {
            String androidId = Secure.getString(c.getContentResolver(), Secure.ANDROID_ID);
            // ANDROID_ID is skipped when missing or equal to this fixed value. The telephony
            // device id is tried next, then getUUID.
            if (androidId == null || "9774d56d682e549c".equals(androidId)) {
                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                androidId = tm.getDeviceId();

                if (androidId == null) {
                    androidId = getUUID(c);
                }
            }

            deviceId = androidId;

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(keMMaDeviceID, deviceId);
            editor.commit();
        }

        return deviceId;
    }

    /**
     * Index 0 is the mail and index 1 the customer id; "Undefined" means nothing is stored. Both
     * are written only by setUserAndMailIfNecessary.
     */
    private static String[] getUserMailAndID(Context c) {
        String ret[] = new String[2];

        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        ret[0] = sp.getString(keMMaUserMail, "Undefined");
        ret[1] = sp.getString(keMMaUserID, "Undefined");

        return ret;
    }

    private static void disableeMMa(Context c) {
        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(keMMaActive, false);
        // The key pair is remembered, so a later start with the same pair stays disabled and one
        // with another pair re-enables.
        ed.putString(keMMaLastDisabledApi, apiUser + apiKey);
        ed.commit();

        // Remove any pending requests
        removePendingRequests();

        // Null lists mark the disabled state; addFailRequest recreates them when needed.
        failedRequests = null;
        temporalFailedRequests = null;
    }

    /**
     * Enabled by default, and a null context also counts as enabled. Re-enabling happens only when
     * tryToEnable is true and the key pair differs from the disabled one.
     */
    private static boolean isEnabledeMMa(Context c, boolean tryToEnable) {
        if (c != null) {
            SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            boolean enabled = sp.getBoolean(keMMaActive, true);

            if (!enabled && tryToEnable) {
                String lastDisabledAPI = sp.getString(keMMaLastDisabledApi, null);
                if (lastDisabledAPI == null || !lastDisabledAPI.equals(apiUser + apiKey)) {
                    enableeMMa(c);
                    enabled = true;
                }
            }

            if (!enabled) {
                Log("eMMa is disabled!");
            }

            return enabled;
        } else {
            return true;
        }
    }

    /**
     * Requests the coupons available for this device.
     *
     * @param ctx context implementing eMMaCouponsInterface
     */
    public static void getCoupons(Context ctx) {
        // The stored context is replaced even when ctx is rejected below.
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> param = new HashMap<String, String>();

            param.put("operation", "checkcoupons");

            String udid = getUUID(ctx);
            HashMap<String, String> dic = new HashMap<String, String>();
            dic.put("udid", udid);
            dic.put("emma_timestamp", getTimeStamp());

            param.put("json", new JSONObject(dic).toString());

            param.put("apiUser", apiUser);
            param.put("apiKey", apiKey);
            // One handler serves all coupon calls: the latest caller receives every coupon answer
            // that arrives afterwards.
            couponsResponseHandler = (eMMaCouponsInterface) ctx;

            callURL(param, eMMaJSONResponse, null, kGetCoupons);
        } else {
            Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * Redeem the coupon with the ID passed.
     *
     * @param couponId
     */
    public static void redeemCoupon(Context ctx, int couponId) {
        context = ctx;
        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            // Coupon calls send only the coupon id, without device fields.
            json.put("emma_coupon_id", String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", "redeemcoupon");
            params.put("json", jsonObject.toString());
            params.put("apiKey", apiKey);
            params.put("apiUser", apiUser);

            couponsResponseHandler = (eMMaCouponsInterface) ctx;
            // A status request, persisted and retried until 2xx. The exception is a failing
            // status, which calls onCouponRedemption(false) and is dropped.
            callURL(params, eMMaStatusResponse, null, kRedeemCoupon);
        } else {
            Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * Cancels one redemption of the coupon with the ID passed.
     *
     * @param couponId
     */
    public static void cancelCoupon(Context ctx, int couponId) {
        cancelCoupon(ctx, couponId, 1);
    }

    /**
     * Cancels the redemption of the coupon with the ID passed. If count is greater than 1, then that couponId will be cancelled count times.
     * Count must be a positive integer.
     *
     * @param couponId
     * @param count    must be a positive integer
     */
    public static void cancelCoupon(Context ctx, int couponId, int count) {
        context = ctx;

        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            json.put("emma_coupon_id", String.valueOf(couponId));
            // count is sent as given; nothing here checks that it is positive.
            json.put("emma_cancel_count", String.valueOf(count));
            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", "cancelcoupon");
            params.put("json", jsonObject.toString());
            params.put("apiKey", apiKey);
            params.put("apiUser", apiUser);

            couponsResponseHandler = (eMMaCouponsInterface) ctx;
            callURL(params, eMMaStatusResponse, null, kCancelCoupon);
        } else {
            Log("getCoupons: context is not an eMMaCouponsInterface!");
        }

    }

    /**
     * Gets info about the coupon with the ID passed, and all it's associated redeems. If you want to know how many times you can redeem the coupon, consider getCouponValidRedeems.
     *
     * @param couponId
     */
    public static void getCoupon(Context ctx, int couponId) {
        context = ctx;

        if (ctx instanceof eMMaCouponsInterface) {
            HashMap<String, String> json = new HashMap<String, String>();
            json.put("emma_coupon_id", String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", "getcoupon");
            params.put("json", jsonObject.toString());
            params.put("apiKey", apiKey);
            params.put("apiUser", apiUser);

            couponsResponseHandler = (eMMaCouponsInterface) ctx;
            callURL(params, eMMaJSONResponse, null, kGetCoupon);
        } else {
            Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * Gets how many times you can redeem the coupon with the ID passed.
     *
     * @param couponId
     */
    public static void getCouponValidRedeems(Context ctx, int couponId) {
        context = ctx;

        if (ctx instanceof eMMaCouponsInterface) {

            HashMap<String, String> json = new HashMap<String, String>();
            json.put("emma_coupon_id", String.valueOf(couponId));
            JSONObject jsonObject = new JSONObject(json);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("operation", "getcouponvalidredeems");
            params.put("json", jsonObject.toString());
            params.put("apiKey", apiKey);
            params.put("apiUser", apiUser);

            couponsResponseHandler = (eMMaCouponsInterface) ctx;
            callURL(params, eMMaJSONResponse, null, kGetCouponValidRedeems);
        } else {
            Log("getCoupons: context is not an eMMaCouponsInterface!");
        }
    }

    /**
     * Checks in eMMa if there is any active strip to be shown
     *
     * @param activityContext The context that called this method.
     */
    public static void checkForStrip(Activity activityContext) {
        checkForStrip(activityContext, null);
    }

    /**
     * Checks in eMMa if there is any active strip to be shown
     *
     * @param activityContext The context that called this method.
     * @param screenLabel     strip to be used to check for. Can be null
     */
    public static void checkForStrip(Activity activityContext, String screenLabel) {
        context = activityContext;

        // Creamos el mapa de parametros
        HashMap<String, String> param = new HashMap<String, String>();

        param.put("operation", "checktextbanner");

        // Recogemos los valores necesarios
        String udid = getUUID(activityContext);
        String deviceid = getDeviceID(activityContext);
        String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("udid", udid);
        dic.put("emma_device_id", deviceid);
        dic.put("device", model);
        // The timestamp is a top-level parameter here, while other requests put it inside json.
        param.put("emma_timestamp", getTimeStamp());

        if (screenLabel != null)
            dic.put("emma_strip_label", screenLabel);

        param.put("json", new JSONObject(dic).toString());

        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);
        // Mandar peticion con JSON
        callURL(param, eMMaJSONResponse, null, kCheckForStrip);
    }

    /**
     * Reports an interaction with a communication of the given campaign.
     */
    protected static void onCommunicationClicked(int promoId, String campaignId) {
        // Creamos el mapa de parametros
        HashMap<String, String> param = new HashMap<String, String>();

        // Uses the stored context. This is a status request, persisted until it gets a 2xx answer.
        param.put("operation", "setcommunicationinteract");

        // Recogemos los valores necesarios
        String udid = getUUID(context);
        String deviceid = getDeviceID(context);
        String model = (Build.MODEL == null ? "Undefined" : Build.MODEL);

        HashMap<String, String> dic = new HashMap<String, String>();
        dic.put("udid", udid);
        dic.put("emma_device_id", deviceid);
        dic.put("device", model);
        dic.put("emma_communication_id", Integer.toString(promoId));
        dic.put("emma_campaign_id", campaignId);

        param.put("json", new JSONObject(dic).toString());
        param.put("apiUser", apiUser);
        param.put("apiKey", apiKey);

        callURL(param, eMMaStatusResponse, null, kCommunicationClicked);
    }

    /**
     * Enables eMMa.
     *
     * @param c
     */
    private static void enableeMMa(Context c) {
        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(keMMaActive, true);
        ed.remove(keMMaLastDisabledApi);
        ed.commit();
    }

    static void Log(String text) {
        if (enableLog) {
            Log.d("eMMa", text);
        }
    }

    /**
     * The key must have at least 10 characters. The last 9 become apiKey and the rest apiUser, so
     * "abcde123456789" gives apiUser "abcde" and apiKey "123456789". A shorter key leaves both
     * unset.
     */
    private static void generateApiKeyAndApiUserFrom(String apiKey) {
        if (apiKey.length() < 10) {
            // AppKey not valid
            Log("AppKey is not valid");
        } else {
            // Each half is set only once per process.
            if (eMMa.apiUser == null) {
                eMMa.apiUser = apiKey.substring(0, apiKey.length() - 9);
            }
            if (eMMa.apiKey == null) {
                eMMa.apiKey = apiKey.substring(apiKey.length() - 9);
            }
        }
    }

    /**
     * If a newUser flag is found in the given info, we save in preferences that the application has already been started.
     */
    private static void setSessionStartedIfNecessary(Map<String, Object> info) {
        if (info != null) {
            // Only newUser puts this flag.
            if (info.containsKey("newUser")) {
                // Guardamos que ya hemos iniciado para otra vez.

                SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(keMMaAlreadyStarted, true);
                editor.commit();
            }
        }
    }

    /**
     * If a login/register flag and e-mail, userID are given in info dictionary, this method saves them.
     */
    private static void setUserAndMailIfNecessary(Map<String, Object> info) {
        if (info != null) {
            if (info.containsKey("login") || info.containsKey("register")) {
                // Tenemos que actualizar los datos
                String mail = (String) info.get("mail");
                String userId = (String) info.get("userId");
                // Mail and id are stored only when both are present.
                if (mail != null && userId != null) {
                    SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(keMMaUserMail, mail);
                    editor.putString(keMMaUserID, userId);
                    editor.commit();

                    // Comprobamos si tenemos Extras para enviar
                    if (info.containsKey("extras")) {
                        // Lanzamos otro envio con los extras para que esten guardados
                        updateUserWithExtras(context, (Map<String, Object>) info.get("extras"), false);
                    }
                }
            }
        }
    }

    /**
     * If through info dic we have a token, we save the fact that we have a registered token already.
     */
    private static void setTokenRegisteredIfNecessary(Map<String, Object> info) {
        if (info != null) {
            // Any userInfo with "token" counts. In this class only onDeviceRegistered's updateuser
            // carries one.
            if (info.containsKey("token")) {
                SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(keMMaPushTokenRegistered, true);
                editor.commit();
            }
        }
    }

    /**
     * Queues a failed request so that the timer retries it later.
     */
    private static void addFailRequest(eMMaCustomRequest ecr) {
        if (ecr.details.idws != kErrorWebservice) { // No reportamos los errores de los errores por ahora  (error_ws = 8)
            if (failedRequests == null) {
                failedRequests = new ArrayList<eMMaCustomRequest>();
            }
            if (temporalFailedRequests == null) {
                temporalFailedRequests = new ArrayList<eMMaCustomRequest>();
            }

            // A request already waiting in failedRequests is not queued twice. New failures go to
            // the temporary list because restartFailed may be iterating failedRequests on the
            // timer thread.
            if (!failedRequests.contains(ecr)) {
                temporalFailedRequests.add(ecr);
            }

            // Check timer state
            checkTimerStatus();
            Log("Request failed added with count " + failedRequests.size() + temporalFailedRequests.size());
        }
    }

    /**
     * Obtenemos un nuevo ID y lo guardamos en persistencia
     */
    private static int getNewIdRequest() {
        // The counter is persisted on every call, so ids keep growing after a restart and never
        // reuse a key still in the pending file.
        idRequest += 1;
        SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(keMMaIdRequest, idRequest);
        editor.commit();

        return idRequest;
    }

    /**
     * Recuperamos las peticiones pendientes guardadas en disco
     */
    private static eMMaPendingRequests loadPendingRequests() {
        FileInputStream fis;
        eMMaPendingRequests obj = null;
        try {
            fis = context.openFileInput(kPendingFileName);
            ObjectInputStream is = new ObjectInputStream(fis);
            obj = (eMMaPendingRequests) is.readObject();
            is.close();
            fis.close();

            // Recuperamos el ultimo idRequest
            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            // The last id is restored only when the pending file was read. Without a file nothing
            // can collide, so numbering restarts at 0.
            idRequest = sp.getInt(keMMaIdRequest, 0);

        } catch (Exception e) {
            // El archivo no existe
            idRequest = 0;
            // Any read failure yields an empty map and id 0. That includes a missing file, an
            // unreadable file, or one holding another type.
            obj = new eMMaPendingRequests();
        }

        // Covers a file that deserialised to null.
        if (obj == null) {
            idRequest = 0;
            obj = new eMMaPendingRequests();
        }

        return obj;
    }

    /**
     * Guardamos en disco las peticiones pendientes
     */
    private static void savePending() {
        FileOutputStream fos;
        try {
            // The whole map is rewritten on every change. Each saveRequestURL and each finished
            // request therefore costs a full write of all pending entries.
            fos = context.openFileOutput(kPendingFileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(pendingRequests);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Eliminamos el fichero de los parametros pendientes
     */
    private static void removePendingRequests() {
        // Leaves pendingRequests null. Code that uses it afterwards must recreate it, as
        // saveRequestURL does.
        pendingRequests = null;
        context.deleteFile(kPendingFileName);
    }

    /**
     * Inicializa el timer con el intervalo correspondiente.
     */
    private static void initTimer() {
        // The first retry run comes after 300000 ms (5 min), then one every keMMaTimerInterval,
        // 60000 ms (1 min).
        timer = new Timer();
        timer.schedule(new timerClass(), 300000, keMMaTimerInterval);
    }

    /**
     * Comprueba si el timer tiene que arrancar o parar
     */
    private static void checkTimerStatus() {

        // Both failure lists must be non-null here; addFailRequest creates them before calling.
        int count = failedRequests.size() + temporalFailedRequests.size();
        // With nothing left to retry the timer is stopped. The next failure starts a new one,
        // again with the 5 min initial delay.
        if (count == 0 && timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        } else if (count > 0 && timer == null) {
            initTimer();
        }
    }

    private static class timerClass extends TimerTask {
        public void run() {
            restartFailed();
        }
    }

    /**
     * Se ejecuta cada vez que el timer salta y repetimos los fallidos
     */
    private static void restartFailed() {
        // Timer callback body. First the failures found since the last tick are merged in, then
        // every queued request is replayed once, and then the queue is emptied. A replay that
        // fails again comes back through addFailRequest into the temporary list.
        eMMaCustomRequest ecr = null;

        // addFailRequest only appends to temporalFailedRequests, so the list iterated below is not
        // changed by a failure reported during the loop.
        failedRequests.addAll(temporalFailedRequests);
        temporalFailedRequests.clear();

        Log("Restarting failed:" + failedRequests.toString());

        for (Iterator<eMMaCustomRequest> iterator = failedRequests.iterator(); iterator.hasNext(); ) {
            ecr = iterator.next();

            repeatRequest(ecr);
        }

        // Replayed requests leave this list. If one fails again, it is added as a fresh entry
        // through addFailRequest.
        failedRequests.clear();

        // Check if we still need the timer
        checkTimerStatus();
    }

    /**
     * Intentamos repetir una peticion
     */
    private static void repeatRequest(eMMaCustomRequest ecr) {
        // numError lives in details, which the replay shares, so the count carries across replays.
        // A request is replayed at most three times (numError 1, 2, 3), and its fourth failure
        // reaches the report branch.
        int numError = ecr.details.numError;
        if (numError < 3) {
            numError += 1;
            ecr.details.numError = numError;

            Log("Restarting request failed (" + ecr.details.numError + ")");

            eMMaCustomRequest necr = new eMMaCustomRequest(ecr.details, ecr.userInfo, Process.THREAD_PRIORITY_LOWEST);
            necr.execute();

            // The old request object is cancelled only after its replacement has been started.
            ecr.cancel(true);
        } else {
            // With a known error type, the report is only sent while isOnline returns false; with
            // error type 0 it is always sent. Either way the request is not queued again and drops
            // out when restartFailed clears the list.
            if (ecr.details.errorType != 0) {
                Log("Request failed with error:" + ecr.details.errorType);

                if (!isOnline()) {
                    sendErrorForWS(ecr.details.idws, ecr.details.errorType);
                }

            } else {
                Log("Request failed with unspecified error");
                sendErrorForWS(ecr.details.idws, ecr.details.errorType);
            }
        }
    }

    /**
     * Se ejecuta al arranque de la aplicacion y repetimos todas las peticiones pendientes de ejecutarse correctamente.
     */
    private static void repeatPendingRequests() {
        // Replays the requests left in the pending file by an earlier process. Must run after
        // loadPendingRequests, because pendingRequests must not be null here.
        ArrayList<eMMaRequestDetails> erds = pendingRequests.requests();
        for (eMMaRequestDetails ecd : erds) {
            // Discard requests that are too old
            if (new Date().getTime() - ecd.timestamp < 1800000000) {
                // Promo checks are not repeated
                if (ecd.idws != kWebView && ecd.idws != kTabBarView) {
                    // Replays get null userInfo. Flags such as "newUser", "login" or "token" are
                    // therefore not applied when a replay succeeds.
                    eMMaCustomRequest newRequest = new eMMaCustomRequest(ecd, null, Process.THREAD_PRIORITY_LOWEST);
                    newRequest.execute();
                }
            }
        }

        // The map is emptied whether or not the replays succeed. The file on disk keeps the old
        // entries until the next savePending writes this map over it.
        pendingRequests.clear();
    }

    /**
     * Check si el cliente tiene conexion o no. Para los errores del WebService.
     */
    private static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Manda informe de error_ws para determinar cuando falla donde, cuantas y a que cliente
     */
    private static void sendErrorForWS(int idws, int errorType) {
        // lastTimeError is read from preferences only while the in-memory value is 0: once per
        // process, or on every call if no report was ever sent.
        if (lastTimeError == 0) {
            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);

            // Recuperamos el tiempo del ultimo error mandado
            lastTimeError = sp.getLong(kLastTimeKey, 0);
        }
        // No hemos mandado nunca un informe de error, o el tiempo desde el ultimo error ha pasado mas de 1 hora
        if ((lastTimeError != 0 && new Date().getTime() - lastTimeError > 3600000) || lastTimeError == 0) {
            // A failing error report is never reported in turn.
            if (idws != kErrorWebservice) {
                // IDWS|ERRORTYPE|DATE|APIUSER APIKEY
                String errorS = idws + "|" + errorType + "|" + new Date() + "|" + apiUser + apiKey;

                // Generamos el HashMap
                Map<String, String> dic = new HashMap<String, String>();
                dic.put("error", errorS);

                Log("Sending error (ID=" + kErrorWebservice + ")");

                // Enviamos los datos del error.
                callURL(dic, eMMaStatusResponse, null, kErrorWebservice);

                // Guardamos la hora del envio
                SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                SharedPreferences.Editor e = sp.edit();
                // Stored as epoch milliseconds, so the one-hour spacing (3600000 ms) between
                // reports holds across restarts.
                e.putLong(kLastTimeKey, new Date().getTime());
                e.commit();
            }
        }
    }

    /* Private methods */

    static boolean isAdTrackerEnabled() {
        return adTrackerEnabled;
    }

    /**
     * 0 means no server id yet. Once an id is found it stays cached in the static field and
     * preferences are not read again.
     */
    private static boolean loadInternalID(Context c) {
        if (eMMaInternalID != 0) {
            return true;
        } else {
            SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            eMMaInternalID = sp.getInt(keMMaInternalID, 0);
            if (eMMaInternalID != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The id is kept in memory and in preferences, so loadInternalID finds it after a restart.
     */
    private static void saveInternalID(Context c, int ID) {
        eMMaInternalID = ID;
        SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(keMMaInternalID, ID);
        ed.commit();
    }

    /**
     * Same caching rule as loadInternalID. null means no user data has been stored.
     */
    private static boolean loadInternalUserInfo(Context c) {
        if (eMMaInternalData != null) {
            return true;
        } else {
            SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            eMMaInternalData = sp.getString(keMMaInternalData, null);
            if (eMMaInternalData != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Merges info into the stored JSON object. Keys in info overwrite stored ones, stored keys
     * missing from info are kept, and putOpt skips null values. Example: stored {"a":"1","b":"2"}
     * plus {"b":"3","c":"4"} gives {"a":"1","b":"3","c":"4"}.
     */
    private static void saveInternalData(Context c, JSONObject info) {
        if (info != null) {
            SharedPreferences sp = c.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();

            String internalData = sp.getString(keMMaInternalData, null);

            try {
                JSONObject newJson;
                if (internalData != null) {
                    newJson = new JSONObject(internalData);
                } else {
                    newJson = new JSONObject();
                }

                Iterator<String> it = info.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    newJson.putOpt(key, info.opt(key));
                }

                eMMaInternalData = newJson.toString();
                ed.putString(keMMaInternalData, eMMaInternalData);
                ed.commit();
            } catch (JSONException e) {
                // On a JSON error nothing is written, and eMMaInternalData keeps its previous
                // value.
                e.printStackTrace();
            }

        }
    }

    /**
     * Catch the currentThread generated when it finishes correctly a request.
     */
    static void onRemoteCallComplete(eMMaCustomRequest ecr) {
        // Runs when a request returns a body. The response type, and for JSON answers the result
        // of treatDataResponse, decide whether the request is finished or must be retried. A
        // finished request is removed from the pending file and the flags its caller put into
        // userInfo are applied. A request to retry goes to the failed queue that the timer works
        // through.
        boolean break_application = false;

        // Depending on the idws and the result we will do different things.
        switch (ecr.details.responseType) {
            case eMMaJSONResponse: {
                Log("JSON response:" + ecr.details.response + " forID:" + ecr.details.idws);

                JSONObject json = null;
                boolean error_json = false;

                try {
                    json = new JSONObject(ecr.details.response);
                } catch (JSONException e) {
                    // When the body does not parse, only "666" from a newuser or updateuser
                    // request is special. Any other unparsable body counts as a JSON error and is
                    // retried.
                    if ((ecr.details.idws == kNewUser || ecr.details.idws == kUpdateUser) && "666".equals(ecr.details.response)) {
                        // The server asks to stop using this SDK
                        disableeMMa(context);
                        break_application = true;

                        // The server asked the SDK to stop, so this request must not go to the
                        // retry queue. disableeMMa has already dropped both retry lists.
                        ecr.details.needToRepeat = false;
                    } else {
                        error_json = true;
                    }
                }

                // A body that parses but carries the error_eMMa key is handled exactly like an
                // unparsable one.
                error_json = error_json || json == null || json.has("error_eMMa");

                if (!error_json) {
                    try {
                        // A false result from treatDataResponse means the server answered but the
                        // content could not be used, so the request is retried. A JSONException
                        // thrown while treating the answer leaves needToRepeat as it was before
                        // this call.
                        if (treatDataResponse(json, ecr.details.idws, ecr.userInfo)) {
                            // No need to repeat Request
                            ecr.details.needToRepeat = false;
                        } else {
                            // idpromo inexistente o error en el treat
                            ecr.details.needToRepeat = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!break_application) {
                        ecr.details.needToRepeat = true;
                        // repeatRequest uses a non-zero errorType to decide when an error report
                        // is sent.
                        ecr.details.errorType = eMMaErrorJSONInvalid;
                    }
                }
            }
            break;

            case eMMaStatusResponse: {
                Log("Status response:" + ecr.details.response + " forID:" + ecr.details.idws);

                // Check error code
                ecr.details.response = ecr.details.response.trim();
                int value = 0;

                try {
                    value = Integer.parseInt(ecr.details.response);
                } catch (Exception ex) {
                }
                // checkStatus returns true for codes that need a retry, so this branch is the
                // failure branch.
                if (checkStatus(value)) {
                    switch (ecr.details.idws) {
                        // A failed coupon status is reported to the handler with false and is not
                        // retried. The handler is cleared after this one callback.
                        case kRedeemCoupon:
                            if (couponsResponseHandler != null)
                                couponsResponseHandler.onCouponRedemption(false);
                            couponsResponseHandler = null;
                            ecr.details.needToRepeat = false;
                            break;

                        case kCancelCoupon:
                            if (couponsResponseHandler != null)
                                couponsResponseHandler.onCouponCancelled(false);
                            couponsResponseHandler = null;
                            ecr.details.needToRepeat = false;
                            break;

                        default:
                            ecr.details.needToRepeat = true;
                            // The status code itself becomes errorType. A request that keeps
                            // failing with 500 is therefore reported with 500 once its retries run
                            // out.
                            ecr.details.errorType = value;
                            break;
                    }
                } else {

                    // 299 is still inside 200..299, so the purchase counts as stored and is not
                    // retried; only a warning is logged.
                    if (ecr.details.idws == kAddPurchase && value == 299) {
                        Log("WARNING: Currency Code not accepted. The Order has been tracked with EUR currency code instead.");
                    }

                    ecr.details.needToRepeat = false;

                }
            }
            break;

            default:
                break;
        }

        // Remove the pending notifications if they were managed
        if (ecr.details.needToRepeat) {
            // A status request that is retried keeps its entry in the pending file. It is replayed
            // again at the next session start even if none of the timer retries succeed.
            addFailRequest(ecr);
            Log("Request finished with ID:" + ecr.details.idws + " and FAIL flag");
        } else {
            if (!break_application) {
                // removeKey uses the tag, which must equal the id that saveRequestURL stored the
                // entry under. JSON-type requests were never stored, so for them the removal does
                // nothing. A disable while this request was out has dropped the map.
                if (pendingRequests == null) {
                    pendingRequests = new eMMaPendingRequests();
                }
                pendingRequests.removeKey(String.valueOf(ecr.details.tag));
                savePending();

                // These three read flags the caller put into userInfo ("newUser", "login" or
                // "register", "token"). They therefore only take effect once the server has
                // accepted the request.
                setSessionStartedIfNecessary(ecr.userInfo);
                setUserAndMailIfNecessary(ecr.userInfo);
                setTokenRegisteredIfNecessary(ecr.userInfo);

                Log("Request finished with ID:" + ecr.details.idws);

                switch (ecr.details.idws) {
                    case kRedeemCoupon:
                        // Coupon success callbacks come only from here, after the pending entry is
                        // gone. The handler stays set for the next coupon call.
                        if (couponsResponseHandler != null)
                            couponsResponseHandler.onCouponRedemption(true);
                        break;
                    case kCancelCoupon:
                        if (couponsResponseHandler != null)
                            couponsResponseHandler.onCouponCancelled(true);
                        break;
                }
            }
        }
    }

    /**
     * Called when the transport itself failed. Such requests are always retried, and errorType 2
     * (eMMaErrorHTTP) marks them for repeatRequest.
     */
    static void onRemoteCallFailed(eMMaCustomRequest ecr) {
        ecr.details.needToRepeat = true;
        ecr.details.errorType = eMMaErrorHTTP;

        if (ecr.details.needToRepeat) {
            addFailRequest(ecr);
        }
        
        Log("Request failed with ID:" + ecr.details.idws);

        // A newuser or updateuser request may fail while getUserID or getUserInfo is waiting.
        // askingeMMaData is then cleared so the next such call sends a fresh request. The pending
        // flags stay set and are answered by whichever user request succeeds first.
        if ((ecr.details.idws == kNewUser || ecr.details.idws == kUpdateUser) && (pendingUserInfo || pendingUserID)) {
            askingeMMaData = false;
            Log("No data was available for this user. Next Start Session will retry to get it");
        }
    }

    /**
     * Returns true when the status means the request must be retried. Only 200 to 299 counts as
     * done; 0 (a body that was not a number), 5xx and every other code are retried.
     */
    private static boolean checkStatus(int value) {
        if (value == 0) {
            // Should not happen with the webservice or the SDK.
            return true;
        } else {
            if (value >= 200 && value < 300) {
                // Puede que no se haya podido guarda la compra, o se haya guardado correctamente.
                return false;
            }

            if (value >= 500 && value < 600) {
                // Error devuelto por HTTP, vamos a repetirla.
                return true;
            }

            // Otros errores, pueden o no ser recuperables, pero habra que revisarlos uno a uno
            return true;
        }
    }

    /**
     * Acts on a parsed JSON answer, chosen by webservice id. Returning false makes
     * onRemoteCallComplete retry the request. A JSONException from a missing required field
     * propagates to the caller.
     */
    private static boolean treatDataResponse(JSONObject info, int idws, Map<String, Object> userInfo) throws JSONException {

        boolean response = true;
        // Classify the cases where we can continue automatically
        switch (idws) {
            case kNewUser:
            case kUpdateUser: {
                // error "0" is success: the user id and info are saved, and each waiting getUserID
                // or getUserInfo callback fires once. "deprecated" disables the SDK. Any other
                // value returns false, so the request is retried.
                String error = info.getString("error");

                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");
                    JSONObject jsonInfo = resp.getJSONObject("info");
                    int userId = resp.getInt("ideMMaUser");

                    saveInternalID(context, userId);
                    saveInternalData(context, jsonInfo);
                    // Cleared before the callbacks run, so a callback that calls getUserID or
                    // getUserInfo again can start a new request.
                    askingeMMaData = false;

                    if (userInfoDelegate != null) {
                        if (pendingUserInfo) {
                            pendingUserInfo = false;
                            userInfoDelegate.OnGetUserInfo(new JSONObject(eMMaInternalData));
                        }

                        if (pendingUserID) {
                            pendingUserID = false;
                            userInfoDelegate.OnGetUserID(userId);
                        }
                    }
                } else if (error != null && error.equals("deprecated")) {
                    disableeMMa(context);
                } else {
                    response = false;
                }

            }
            break;

            case kWebView: {
                // userInfo must be the map built by checkForWebview, which always holds
                // viewLayout.
                ViewGroup v = (ViewGroup) userInfo.get("viewLayout");

                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");

                    String url = resp.getString("URL");

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    // canClose is required: getInt throws JSONException when it is missing, and no
                    // promo is shown.
                    int canClose = resp.getInt("canClose");
                    String idPromo = "0";
                    if (resp.has("id")) {
                        idPromo = resp.getString("id");
                    }
                    String stringTimes = "0";

                    if (resp.has("times")) {
                        stringTimes = resp.getString("times");
                    }

                    // times must be a decimal string. A missing field gives "0", which means no
                    // limit.
                    int promoTimes = Integer.valueOf(stringTimes);
                    boolean promoShouldShow = true;

                    // FILTER_INFO is ignored while a rich push is on screen. Each filter that is
                    // present narrows display. With AND true (the default) the device must match
                    // the filter; with AND false it must not. The filters run in the order
                    // OS_VERSION, APP_VERSION, COUNTRY, CITY and stop at the first one that fails.
                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (!richPushShown && filterInfo != null) {
                        // check conditions
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean correct = true;

                        JSONArray osVersion = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersion != null) {
                            promoShouldShow = false;

                            // OS versions are compared as "Android " plus the SDK level, so
                            // SDK_INT 19 gives "Android 19". The server list must use exactly that
                            // form.
                            String versionString = String.valueOf(android.os.Build.VERSION.SDK_INT);
                            if (versionString == null) {
                                versionString = "Android undefined";
                            } else {
                                versionString = "Android " + versionString;
                            }

                            for (int i = 0; i < osVersion.length() && !promoShouldShow; i++) {
                                String value = osVersion.optString(i);
                                if (value.equals(versionString)) {
                                    promoShouldShow = true;
                                }
                            }

                            // correct stays true for AND true with a match, or AND false without
                            // one. Example: AND false with ["Android 19"] on an SDK 19 device sets
                            // correct to false.
                            correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                        }

                        if (correct) {
                            JSONArray appVersion = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersion != null) {
                                promoShouldShow = false;

                                String versionString = "Undefined";
                                try {
                                    // APP_VERSION entries are compared to versionName exactly. If
                                    // the lookup fails, "Undefined" is compared instead.
                                    versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }


                                for (int i = 0; i < appVersion.length() && !promoShouldShow; i++) {
                                    String value = appVersion.optString(i);
                                    if (value.equals(versionString)) {
                                        promoShouldShow = true;
                                    }
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCountry = filterInfo.optJSONObject("COUNTRY");

                            if (jsonCountry != null) {
                                String countryName = jsonCountry.optString("NAME");

                                promoShouldShow = false;

                                // country is null until a location lookup fills it, so a COUNTRY
                                // filter never matches before then. CITY behaves the same way.
                                if (countryName.equals(country)) {
                                    promoShouldShow = true;
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCity = filterInfo.optJSONObject("CITY");

                            if (jsonCity != null) {
                                String cityName = jsonCity.optString("NAME");

                                promoShouldShow = false;

                                if (cityName.equals(city)) {
                                    promoShouldShow = true;
                                }
                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }
                        // The promo follows the combined result of the filters.
                        promoShouldShow = correct;
                    }

                    // With no filters promoShouldShow stays true. The tab, ad ball and banner
                    // handlers below follow the same pattern.
                    if (promoShouldShow && !richPushShown) {
                        if (promoTimes == 0) { // promoTimes == no limits
                            Log("Showing webView with url:" + url);

                            // rl and webview are single static slots. Showing a promo overwrites
                            // them, and closeWebview and the close button act on whatever they
                            // hold at that moment.
                            rl = new RelativeLayout(context);
                            rl.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                            webview = eMMaWebView.getWebView(context, url, webviewDelegate, true, true, idPromo);
                            rl.addView(webview, 0);

                            rl.setVisibility(View.INVISIBLE);

                            // Only canClose 1 adds a close button. Any other value leaves the
                            // promo without one.
                            if (canClose == 1) {
                                Button b = null;

                                if (userInfo.containsKey("customButtonWebView")) {
                                    // A caller-supplied button is reused, and its click listener
                                    // is replaced here, so a listener the caller set on it is
                                    // lost.
                                    b = (Button) userInfo.get("customButtonWebView");
                                } else {
                                    b = new Button(context);
                                    b.setText("X");
                                }

                                b.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (rl != null && webview != null) {
                                            rl.setVisibility(View.GONE);
                                            rl.removeAllViews();
                                            eMMaWebView.campaignId = null;
                                            webview.destroy();
                                        }
                                        rl = null;
                                        webview = null;
                                    }
                                });

                                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The button sticks to the parent's right edge with a 5 px top and
                                // right margin.
                                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                rlp.setMargins(0, 5, 5, 0);
                                b.setLayoutParams(rlp);

                                rl.addView(b);
                            }

                            // Added at index 0 and then brought to front, so the promo lies above
                            // the other content in a frame-like parent. In a LinearLayout
                            // bringToFront would move it to the end, so there it stays the first
                            // child.
                            v.addView(rl, 0);
                            if (!(v instanceof LinearLayout)) {
                                rl.bringToFront();
                            }

                        } else {
                            // A limited promo is counted per promo in preferences. Example with
                            // times 3: the first check stores 1 and shows, the next two store 2
                            // and 3 and show, and the fourth finds 3, which is not below 3, and
                            // shows nothing.
                            promoShouldShow = false;

                            // Check that we have not reached the limit of times seen.
                            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                            int timesWatched;
                            // Counters are kept per promo id and per promo kind. A promo without
                            // "id" shares the key of id "0".
                            String idPromoTreated = "eMMa_promoview_" + idPromo;

                            if (sp.contains(idPromoTreated)) {
                                // we have the promo register
                                timesWatched = sp.getInt(idPromoTreated, 0);

                                if (timesWatched < promoTimes) {
                                    timesWatched++;
                                    promoShouldShow = true;
                                }
                            } else {
                                timesWatched = 1;
                                promoShouldShow = true;
                            }

                            if (promoShouldShow) {
                                // save the new value
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesWatched);
                                e.commit();

                                Log("Showing webView with url:" + url);

                                rl = new RelativeLayout(context);
                                rl.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                                webview = eMMaWebView.getWebView(context, url, webviewDelegate, true, true, idPromo);
                                rl.addView(webview, 0);

                                rl.setVisibility(View.INVISIBLE);

                                if (canClose == 1) {
                                    Button b = null;

                                    if (userInfo.containsKey("customButtonWebView")) {
                                        b = (Button) userInfo.get("customButtonWebView");
                                    } else {
                                        b = new Button(context);
                                        b.setText("X");
                                    }

                                    b.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (rl != null && webview != null) {
                                                rl.setVisibility(View.GONE);
                                                rl.removeAllViews();
                                                eMMaWebView.campaignId = null;
                                                webview.destroy();
                                            }
                                            rl = null;
                                            webview = null;
                                        }
                                    });

                                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                    rlp.setMargins(0, 5, 5, 0);
                                    b.setLayoutParams(rlp);

                                    rl.addView(b);
                                }

                                v.addView(rl, 0);
                                if (!(v instanceof LinearLayout)) {
                                    rl.bringToFront();
                                }
                            }
                        }
                    }
                }

            }
            break;

            case kTabBarView: {
                // add the new Spec
                TabHost mTabHost = null;
                // checkForPromoOnTabHost always puts forFragment, so the unboxing never meets
                // null.
                boolean forFragment = (Boolean) userInfo.get("forFragment");
                if (userInfo.containsKey("tabHost")) {
                    mTabHost = (TabHost) userInfo.get("tabHost");
                    // setup() must run before addTab on a TabHost that is not hosted by a
                    // TabActivity. It is called before the error check, so it also runs when no
                    // promo comes back.
                    mTabHost.setup();
                }

                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");
                    String url = resp.getString("URL");

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    String title = null;
                    String image = null;

                    if (resp.has("tab_name")) {
                        title = resp.getString("tab_name");
                    }
                    if (resp.has("tab_image")) {
                        image = resp.getString("tab_image");
                    }
                    // An empty tab_name or tab_image counts as absent.
                    if (title != null && title.length() <= 0) {
                        title = null;
                    }
                    if (image != null && image.length() <= 0) {
                        image = null;
                    }
                    String idPromo = "0";
                    if (resp.has("id")) {
                        idPromo = resp.getString("id");
                    }
                    String stringTimes = "0";

                    if (resp.has("times")) {
                        stringTimes = resp.getString("times");
                    }

                    int promoTimes = Integer.valueOf(stringTimes);
                    boolean promoShouldShow = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        // check conditions
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean correct = true;

                        JSONArray osVersion = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersion != null) {
                            promoShouldShow = false;

                            String versionString = String.valueOf(android.os.Build.VERSION.SDK_INT);
                            if (versionString == null) {
                                versionString = "Android undefined";
                            } else {
                                versionString = "Android " + versionString;
                            }

                            for (int i = 0; i < osVersion.length() && !promoShouldShow; i++) {
                                String value = osVersion.optString(i);
                                if (value.equals(versionString)) {
                                    promoShouldShow = true;
                                }
                            }

                            correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                        }

                        if (correct) {
                            JSONArray appVersion = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersion != null) {
                                promoShouldShow = false;

                                String versionString = "Undefined";
                                try {
                                    versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }


                                for (int i = 0; i < appVersion.length() && !promoShouldShow; i++) {
                                    String value = appVersion.optString(i);
                                    if (value.equals(versionString)) {
                                        promoShouldShow = true;
                                    }
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCountry = filterInfo.optJSONObject("COUNTRY");

                            if (jsonCountry != null) {
                                String countryName = jsonCountry.optString("NAME");

                                promoShouldShow = false;

                                if (countryName.equals(country)) {
                                    promoShouldShow = true;
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCity = filterInfo.optJSONObject("CITY");

                            if (jsonCity != null) {
                                String cityName = jsonCity.optString("NAME");

                                promoShouldShow = false;

                                if (cityName.equals(city)) {
                                    promoShouldShow = true;
                                }
                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }
                        // The promo follows the combined result of the filters.
                        promoShouldShow = correct;
                    }

                    if (promoShouldShow) {
                        if (promoTimes == 0) { // promoTimes == no limits
                            Intent intent;

                            if (forFragment) {
                                Log("Sending webview for fragment with url:" + url);
                                eMMaFragmentWebView.promoId = idPromo;
                                // Fragment hosts receive the url, title and image and build the
                                // tab themselves. mTabHost may be null on this path.
                                fragmentDelegate.onAddeMMaTab(url, title, image);
                            } else {
                                Log("Showing TabHostWebView with url:" + url);

                                intent = new Intent(context, eMMaTabWebView.class);
                                intent.putExtra("url", url);
                                if (userInfo.containsKey("onBack")) {
                                    intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
                                }
                                if (userInfo.containsKey("topBar")) {
                                    intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
                                }
                                intent.putExtra("promoId", idPromo);

                                TabSpec spec = null;

                                if (userInfo.containsKey("tabSpec")) {
                                    spec = (TabSpec) userInfo.get("tabSpec");
                                }

                                // Without a title or image the tab is labelled "PROMO", unless the
                                // caller supplied a spec, whose own indicator is kept. With a
                                // title or image the indicator is always set here.
                                if (title == null && image == null) {
                                    if (spec == null) {
                                        // mTabHost is non-null here, because a request that is not
                                        // for a fragment was only sent with a TabHost.
                                        spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                        spec.setIndicator("PROMO", null);
                                    }
                                } else {
                                    if (spec == null) {
                                        spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                    }

                                    Drawable dr = null;

                                    if (image != null)
                                        dr = getDrawableFromURL(image);

                                    spec.setIndicator(title, dr);
                                }
                                spec.setContent(intent);
                                // Each call adds another tab tagged "TAG_PROMO_EMMA"; nothing here
                                // removes an earlier one.
                                mTabHost.addTab(spec);
                            }
                        } else {
                            promoShouldShow = false;

                            // Check that we have not reached the limit of times seen.
                            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                            int timesWatched;
                            // Tab promos count under their own key prefix, separate from the
                            // webview and ad ball counters for the same id.
                            String idPromoTreated = "eMMa_promoTabview_" + idPromo;

                            if (sp.contains(idPromoTreated)) {
                                // we have the promo register
                                timesWatched = sp.getInt(idPromoTreated, 1);

                                if (timesWatched < promoTimes) {
                                    timesWatched++;
                                    promoShouldShow = true;
                                }
                            } else {
                                timesWatched = 1;
                                promoShouldShow = true;
                            }

                            if (promoShouldShow) {
                                // save the new value
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesWatched);
                                e.commit();

                                if (forFragment) {
                                    Log("Sending webview for fragment with url:" + url);
                                    fragmentDelegate.onAddeMMaTab(url, title, image);
                                } else {
                                    Intent intent;
                                    Log("Showing TabHostWebView with url:" + url);

                                    intent = new Intent(context, eMMaTabWebView.class);
                                    intent.putExtra("url", url);
                                    if (userInfo.containsKey("onBack")) {
                                        intent.putExtra("onBack", (Serializable) userInfo.get("onBack"));
                                    }
                                    if (userInfo.containsKey("topBar")) {
                                        intent.putExtra("topBar", (Serializable) userInfo.get("topBar"));
                                    }

                                    TabSpec spec = null;

                                    if (userInfo.containsKey("tabSpec")) {
                                        spec = (TabSpec) userInfo.get("tabSpec");
                                    }

                                    if (title == null && image == null) {
                                        if (spec == null) {
                                            spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                            spec.setIndicator("PROMO", null);
                                        }
                                    } else {
                                        if (spec == null) {
                                            spec = mTabHost.newTabSpec("TAG_PROMO_EMMA");
                                        }

                                        Drawable dr = null;

                                        if (image != null) {
                                            dr = getDrawableFromURL(image);
                                        }

                                        spec.setIndicator(title, dr);
                                    }
                                    spec.setContent(intent);
                                    mTabHost.addTab(spec);
                                }
                            }
                        }
                    }
                }
            }
            break;

            case kAdBall: {
                ViewGroup v = (ViewGroup) userInfo.get("viewLayout");

                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");

                    String url = resp.getString("URL");
                    // IMAGE_URL is required. Without it getString throws and no ad ball is shown.
                    String imageUrl = resp.getString("IMAGE_URL");

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    String idPromo = "0";
                    if (resp.has("id")) {
                        idPromo = resp.getString("id");
                    }
                    String stringTimes = "0";

                    if (resp.has("times")) {
                        stringTimes = resp.getString("times");
                    }

                    int promoTimes = Integer.valueOf(stringTimes);
                    boolean promoShouldShow = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        // check conditions
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean correct = true;

                        JSONArray osVersion = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersion != null) {
                            promoShouldShow = false;

                            String versionString = String.valueOf(android.os.Build.VERSION.SDK_INT);
                            if (versionString == null) {
                                versionString = "Android undefined";
                            } else {
                                versionString = "Android " + versionString;
                            }

                            for (int i = 0; i < osVersion.length() && !promoShouldShow; i++) {
                                String value = osVersion.optString(i);
                                if (value.equals(versionString)) {
                                    promoShouldShow = true;
                                }
                            }

                            correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                        }

                        if (correct) {
                            JSONArray appVersion = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersion != null) {
                                promoShouldShow = false;

                                String versionString = "Undefined";
                                try {
                                    versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }


                                for (int i = 0; i < appVersion.length() && !promoShouldShow; i++) {
                                    String value = appVersion.optString(i);
                                    if (value.equals(versionString)) {
                                        promoShouldShow = true;
                                    }
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCountry = filterInfo.optJSONObject("COUNTRY");

                            if (jsonCountry != null) {
                                String countryName = jsonCountry.optString("NAME");

                                promoShouldShow = false;

                                if (countryName.equals(country)) {
                                    promoShouldShow = true;
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCity = filterInfo.optJSONObject("CITY");

                            if (jsonCity != null) {
                                String cityName = jsonCity.optString("NAME");

                                promoShouldShow = false;

                                if (cityName.equals(city)) {
                                    promoShouldShow = true;
                                }
                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }
                        // The promo follows the combined result of the filters.
                        promoShouldShow = correct;
                    }

                    if (promoShouldShow) {
                        if (promoTimes == 0) { // promoTimes == no limits
                            Log("Showing adBall with url:" + url);
                            // Only one ad ball exists at a time: the previous one is taken off the
                            // content view before the new one is created.
                            closeAdBall();

                            adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
                            // Added as a full-size child of the content view, at index 0, then
                            // brought to front except in a LinearLayout.
                            v.addView(adBall, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            if (!(v instanceof LinearLayout)) {
                                adBall.bringToFront();
                            }
                        } else {
                            promoShouldShow = false;

                            // Check that we have not reached the limit of times seen.
                            SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                            int timesWatched;
                            String idPromoTreated = "eMMa_adball_" + idPromo;

                            if (sp.contains(idPromoTreated)) {
                                // we have the promo register
                                timesWatched = sp.getInt(idPromoTreated, 0);

                                if (timesWatched < promoTimes) {
                                    timesWatched++;
                                    promoShouldShow = true;
                                }
                            } else {
                                timesWatched = 1;
                                promoShouldShow = true;
                            }

                            if (promoShouldShow) {
                                // save the new value
                                SharedPreferences.Editor e = sp.edit();
                                e.putInt(idPromoTreated, timesWatched);
                                e.commit();

                                Log("Showing adBall with url:" + url);
                                closeAdBall();

                                adBall = new eMMaAdBall(context, idPromo, url, imageUrl, adBallDelegate);
                                v.addView(adBall, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                                if (!(v instanceof LinearLayout)) {
                                    adBall.bringToFront();
                                }

                            }
                        }
                    }
                }
            }
            break;

            case kBanner: {
                ViewGroup v = (ViewGroup) userInfo.get("viewLayout");

                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");

                    String url = resp.getString("URL");
                    String url_banner_sp = resp.optString("emma_url_banner_sp", null);
                    String url_banner_tb = resp.optString("emma_url_banner_tb", null);

                    // Missing numeric fields read as 0 through optInt. Their use is up to
                    // eMMaBanner.
                    int timesMax = resp.optInt("emma_banner_max");
                    int timeFor = resp.optInt("emma_banner_time");
                    int timeBetween = resp.optInt("emma_banner_poll");
                    int positionY = resp.optInt("emma_position");
                    int showOn = resp.optInt("emma_show_on");

                    int topMarginY = 0;
                    int bottomMarginY = 0;

                    if (userInfo.containsKey("webviewParams")) {
                        String webviewParams = (String) userInfo.get("webviewParams");
                        if (url.contains("?")) {
                            url += "&" + webviewParams;
                        } else {
                            url += "?" + webviewParams;
                        }
                    }

                    String idPromo = "0";
                    if (resp.has("id")) {
                        idPromo = resp.getString("id");
                    }

                    // Banners have no display counter here; only the filters decide.
                    boolean promoShouldShow = true;

                    JSONObject filterInfo = info.optJSONObject("FILTER_INFO");
                    if (filterInfo != null) {
                        // check conditions
                        boolean andFilter = filterInfo.optBoolean("AND", true);

                        boolean correct = true;

                        JSONArray osVersion = filterInfo.optJSONArray("OS_VERSION");
                        if (osVersion != null) {
                            promoShouldShow = false;

                            String versionString = String.valueOf(android.os.Build.VERSION.SDK_INT);
                            if (versionString == null) {
                                versionString = "Android undefined";
                            } else {
                                versionString = "Android " + versionString;
                            }

                            for (int i = 0; i < osVersion.length() && !promoShouldShow; i++) {
                                String value = osVersion.optString(i);
                                if (value.equals(versionString)) {
                                    promoShouldShow = true;
                                }
                            }

                            correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                        }

                        if (correct) {
                            JSONArray appVersion = filterInfo.optJSONArray("APP_VERSION");
                            if (appVersion != null) {
                                promoShouldShow = false;

                                String versionString = "Undefined";
                                try {
                                    versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                } catch (Exception e) {
                                }


                                for (int i = 0; i < appVersion.length() && !promoShouldShow; i++) {
                                    String value = appVersion.optString(i);
                                    if (value.equals(versionString)) {
                                        promoShouldShow = true;
                                    }
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }

                        if (correct) {
                            JSONObject jsonCountry = filterInfo.optJSONObject("COUNTRY");

                            if (jsonCountry != null) {
                                String countryName = jsonCountry.optString("NAME");

                                promoShouldShow = false;

                                if (countryName.equals(country)) {
                                    promoShouldShow = true;
                                }

                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }

                        }

                        if (correct) {
                            JSONObject jsonCity = filterInfo.optJSONObject("CITY");

                            if (jsonCity != null) {
                                String cityName = jsonCity.optString("NAME");

                                promoShouldShow = false;

                                if (cityName.equals(city)) {
                                    promoShouldShow = true;
                                }
                                correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                            }
                        }
                        // The promo follows the combined result of the filters.
                        promoShouldShow = correct;
                    }

                    if (promoShouldShow) {

                        Log("Showing Banner with url:" + url);
                        // Any banner already shown is removed before the new one is created.
                        closeBanner();

                        Button closeButton = null;
                        if (userInfo.containsKey("customButtonBanner")) {
                            closeButton = (Button) userInfo.get("customButtonBanner");
                        }

                        // The margins are always present, because every public checkForBanner puts
                        // them, with 0 when not given.
                        if (userInfo.containsKey("topMarginY")) {
                            topMarginY = (Integer) userInfo.get("topMarginY");
                        }
                        if (userInfo.containsKey("bottomMarginY")) {
                            bottomMarginY = (Integer) userInfo.get("bottomMarginY");
                        }

                        adBanner = new eMMaBanner(context, url, url_banner_sp, url_banner_tb, closeButton,
                                bannerDelegate, timeFor, timeBetween, timesMax, positionY, showOn, bottomMarginY, topMarginY, idPromo);

                        // adBanner is kept even when shouldShow is false, so closeBanner still
                        // finds it and tears it down.
                        if (adBanner.shouldShow) {
                            v.addView(adBanner, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                            if (!(v instanceof LinearLayout)) {
                                adBanner.bringToFront();
                            }
                        }
                    }
                }
            }
            break;

            case kGetLastPush: {
                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    JSONObject resp = info.getJSONObject("response");
                    // productId, id and text are required. url and richPicture are optional and
                    // stay null when absent.
                    String productId = resp.getString("productId");
                    String idPush = resp.getString("id");
                    String message = resp.getString("text");

                    String url = null;
                    if (resp.has("url")) {
                        url = resp.optString("url", null);
                    }

                    String richPictureUrl = null;
                    if (resp.has("richPicture")) {
                        richPictureUrl = resp.optString("richPicture", null);
                    }

                    SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                    boolean customNotification = sp.getBoolean(keMMaShowCustomNotification, false);

                    // A push fetched from the server is handled exactly like one opened from its
                    // notification.
                    treatPushWithMessage(message, productId, idPush, url, richPictureUrl, customNotification);
                }
            }
            break;

            case kGetGCMProjectID: {
                String error = info.getString("error");
                if (error != null && error.equals("0")) {
                    // The project id is stored under keMMaGCMSenderId and later passed to
                    // GCMessaging.register.
                    String projectId = info.getString("response");
                    SharedPreferences sp = context.getSharedPreferences(keMMaFilesName, Context.MODE_PRIVATE);
                    String senderId = sp.getString(keMMaGCMSenderId, "");

                    // When the value differs, any previous registration is dropped and the
                    // registered flag cleared, so continueStartPushSystem registers again with the
                    // new value.
                    if (!senderId.equals(projectId)) {
                        if (senderId.length() > 0) {
                            Log("Unregistering previous id");
                            GCMessaging.unregister(context);
                        }

                        Log("Registering new project ID: " + projectId);

                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean(keMMaPushTokenRegistered, false);
                        edit.putString(keMMaGCMSenderId, projectId);
                        edit.commit();
                    }

                    // Push setup continues only after a successful answer. On error "1" only a log
                    // line is written.
                    continueStartPushSystem();
                } else {
                    if (error != null && error.equals("1")) {
                        Log("You need to provide to eMMa your Project ID for the GCM servers.");
                    }
                }
            }
            break;

            case kCheckForStrip: {
                eMMaStripManager.parseStripResponse(context, info);
            }
            break;

            case kGetCoupons: {
                // The handler is not cleared after JSON coupon answers. It stays set until a later
                // coupon call replaces it.
                if (couponsResponseHandler != null) {
                    if (info != null) {
                        couponsResponseHandler.onCouponsReceived(eMMaCouponsManager.parseCouponsResponse(context, info));
                    } else {
                        response = false;
                        couponsResponseHandler.onCouponsFailure();
                    }
                }
            }
            break;

            case kGetCoupon: {
                if (couponsResponseHandler != null) {
                    // Only status 214 counts as a coupon found; anything else reports null.
                    if (info != null && info.getInt("status") == 214) {
                        couponsResponseHandler.onSingleCouponReceived(eMMaCouponsManager.parseCoupon(context, info.getJSONObject("response")));
                    } else {
                        couponsResponseHandler.onSingleCouponReceived(null);
                    }
                }
            }
            break;

            case kGetCouponValidRedeems: {
                if (couponsResponseHandler != null) {
                    // Only status 213 yields a count. Otherwise the result is -1, which is also
                    // what a missing "response" gives.
                    if (info != null && info.getInt("status") == 213) {
                        couponsResponseHandler.onCouponValidRedeemsReceived(info.optInt("response", -1));
                    } else {
                        couponsResponseHandler.onCouponValidRedeemsReceived(-1);
                    }
                }
            }
            break;

            default:
                break;
        }
        return response;
    }

    //Function that receives an url and returns a Drawable
    private static Drawable getDrawableFromURL(String src) {
        // Blocking download on the calling thread. Any failure, including a body that is not an
        // image, gives null.
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            if (myBitmap == null) {
                return null;
            } else {
                return new BitmapDrawable(context.getResources(), myBitmap);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex digest helper.
     */
    private static class Encryption {
        /**
         * Lower-case hex with two digits per byte: the bytes 0x0a and 0xff give "0aff".
         */
        private static String toHexadecimal(byte[] digest) {
            String hash = "";
            for (byte aux : digest) {
                int b = aux & 0xff;
                if (Integer.toHexString(b).length() == 1) hash += "0";
                hash += Integer.toHexString(b);
            }
            return hash;
        }

        /**
         * Hashes message in the platform default encoding.
         */
        public static String getStringMessageDigest(String message, String algorithm) {
            byte[] digest = null;
            byte[] buffer = message.getBytes();
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                messageDigest.reset();
                messageDigest.update(buffer);
                digest = messageDigest.digest();
            } catch (NoSuchAlgorithmException ex) {
                System.out.println("Error creando Digest");
            }
            return toHexadecimal(digest);
        }
    }

    /**
     * Same filter rules as the inline checks in treatDataResponse. The result is true when every
     * filter evaluated passed, and true for null filterInfo. Example: AND false with OS_VERSION ["Android 19"] on an SDK 21 device returns
     * true.
     */
    protected static boolean checkFilterInfo(JSONObject filterInfo) {
        if (filterInfo != null) {
            boolean andFilter = filterInfo.optBoolean("AND", true);
            boolean promoShouldShow = true;
            boolean correct = true;

            JSONArray osVersion = filterInfo.optJSONArray("OS_VERSION");
            if (osVersion != null) {
                promoShouldShow = false;

                String versionString = String.valueOf(android.os.Build.VERSION.SDK_INT);
                if (versionString == null) {
                    versionString = "Android undefined";
                } else {
                    versionString = "Android " + versionString;
                }

                boolean validValue = false;

                for (int i = 0; i < osVersion.length() && !validValue; i++) {
                    String value = osVersion.optString(i);
                    if (value.equals(versionString)) {
                        validValue = true;
                    }
                }

                correct = (andFilter && validValue || !andFilter && !validValue);
            }

            if (correct) {
                JSONArray appVersion = filterInfo.optJSONArray("APP_VERSION");
                if (appVersion != null) {
                    promoShouldShow = false;

                    String versionString = "Undefined";
                    try {
                        versionString = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }


                    boolean validValue = false;

                    for (int i = 0; i < appVersion.length() && !validValue; i++) {
                        String value = appVersion.optString(i);
                        if (value.equals(versionString)) {
                            validValue = true;
                        }
                    }

                    correct = (andFilter && validValue || !andFilter && !validValue);
                }
            }

            if (correct) {
                JSONObject jsonCountry = filterInfo.optJSONObject("COUNTRY");

                if (jsonCountry != null) {
                    String countryName = jsonCountry.optString("NAME");

                    promoShouldShow = false;

                    if (countryName.equals(country)) {
                        promoShouldShow = true;
                    }

                    correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                }
            }

            if (correct) {
                JSONObject jsonCity = filterInfo.optJSONObject("CITY");

                if (jsonCity != null) {
                    String cityName = jsonCity.optString("NAME");

                    promoShouldShow = false;

                    if (cityName.equals(city)) {
                        promoShouldShow = true;
                    }
                    correct = (andFilter && promoShouldShow || !andFilter && !promoShouldShow);
                }
            }

            return correct;
        } else {
            return true;
        }

    }

    /* Private attributes */
    private static final String keMMaVersion = "2.0";
    /**
     * Sent as emma_build with newuser and updateuser.
     */
    private static final int keMMaBuild = 22;

    /**
     * Holds the eMMaPendingRequests map written with ObjectOutputStream.
     */
    private static final String kPendingFileName = "pending.plist";

    private static final String keMMaIdRequest = "eMMa_idRequest";
    /**
     * Name of the SharedPreferences file that holds the SDK's state: ids, flags, push payload and
     * promo counters.
     */
    static final String keMMaFilesName = "keMMaFilesName";
    private static final String keMMaUUID = "eMMa_UUID";
    private static final String keMMaDeviceID = "eMMa_DeviceID";
    private static final String keMMaAlreadyStarted = "eMMa_Already_Started";
    private static final String keMMaUserID = "eMMa_UserID";
    private static final String keMMaUserMail = "eMMa_User_Mail";
    private static final String keMMaError = "error_eMMa";
    private static final String kLastTimeKey = "eMMa_LastTime_Key";

    private static final String keMMaInternalData = "eMMa_Internal_Data";
    private static final String keMMaInternalID = "eMMa_Internal_ID";

    private static final String keMMaActive = "eMMa_Is_Active";
    private static final String keMMaLastDisabledApi = "eMMa_Last_Disabled_API";

    private static final String keMMaPushTokenRegistered = "eMMa_Push_Token_Registered";
    private static final String keMMaGCMSenderId = "eMMaGCMSenderId";

    /**
     * Holds the serialised Class of the activity that called startPushSystem; onMessageReceived
     * builds its launch intent from it.
     */
    private static final String keMMaC2DMStartClassFile = "eMMaC2DMStartClass.cl";

    private static final String keMMaPushPending = "eMMaPushPending";
    private static final String keMMaStartFromNotification = "eMMaStartFromNotification";

    private static final String keMMaNotificationMessage = "eMMaNotificationMessage";
    private static final String keMMaNotificationId = "eMMaNotificationId";
    private static final String keMMaNotificationProductId = "eMMaNotificationProductId";
    private static final String keMMaNotificationUrl = "eMMaNotificationUrl";
    private static final String keMMaNotificationRichPictureUrl = "eMMaNotificationRichPictureUrl";
    private static final String keMMaIconNotification = "eMMaNotificationIdIconString";
    private static final String keMMaShowCustomNotification = "eMMaShowCustomNotification";

    /**
     * Serialised list of push ids seen. It is sent with the next order and then deleted.
     */
    private static final String keMMaidPushSeen = "eMMa_id_Push_Seen.list";

    private static final long keMMaTimerInterval = 60000;  // 1 min

    /**
     * Webservice ids. The response switches route on them, and each pending request stores its id
     * on disk, so changing a value changes how stored requests are handled on replay. Replay skips
     * 5 and 9, and 8 is never queued for retry.
     */
    private static final int kNewUser = 1;
    private static final int kNewRegister = 2;
    private static final int kFirstLogin = 3;
    private static final int kUpdateUser = 4;
    private static final int kWebView = 5;
    private static final int kAddPurchase = 6;
    private static final int kUpdatePurchase = 7;
    static final int kErrorWebservice = 8;
    private static final int kTabBarView = 9;
    private static final int kGetLastPush = 10;
    private static final int kSetPushViewed = 11;
    private static final int kGetGCMProjectID = 12;
    private static final int kDeleteToken = 13;
    private static final int kTrackEvent = 14;
    private static final int kAdBall = 15;
    private static final int kBanner = 16;
    private static final int kGetCoupons = 17;
    private static final int kRedeemCoupon = 18;
    private static final int kCheckForStrip = 19;

    private static final int kCancelCoupon = 20;
    private static final int kGetCoupon = 21;
    private static final int kGetCouponValidRedeems = 22;

    private static final int kCommunicationClicked = 23;

    /**
     * Response types. Only eMMaStatusResponse requests are persisted. eMMaErrorJSONInvalid shares
     * the value 1 but is an errorType, which is a different field.
     */
    static final int eMMaJSONResponse = 0;
    static final int eMMaStatusResponse = 1;
    private static final int eMMaErrorJSONInvalid = 1;
    private static final int eMMaErrorHTTP = 2;

    private static String apiUser;
    /**
     * Set once per process by generateApiKeyAndApiUserFrom and sent with nearly every request.
     */
    private static String apiKey;
    private static boolean enableLog;
    private static boolean richPushShown;

    /**
     * The most recent context passed into the SDK. Almost every public call overwrites it, and the
     * asynchronous handlers use whatever it holds when they run. It must be an Activity wherever
     * views, dialogs or push handling use it.
     */
    static Context context;

    /**
     * The timer iterates failedRequests, while new failures are staged in temporalFailedRequests
     * and merged at the next tick. Both are null while the SDK is disabled.
     */
    private static ArrayList<eMMaCustomRequest> failedRequests;
    private static ArrayList<eMMaCustomRequest> temporalFailedRequests;

    /**
     * In-memory copy of the pending file, keyed by the request id as a string.
     */
    private static eMMaPendingRequests pendingRequests;
    private static int idRequest;
    private static Timer timer;
    private static long lastTimeError;

    private static eMMaOrder currentOrder;

    private static eMMaNotificationInterface delegate;
    private static eMMaGCMRegistrationInterface gcmRegisterDelegate;
    private static eMMaUserInfoInterface userInfoDelegate;
    private static eMMaPromoFragmentInterface fragmentDelegate;
    private static eMMaWebViewInterface webviewDelegate;
    private static eMMaWebViewInterface adBallDelegate;
    private static eMMaWebViewInterface bannerDelegate;
    private static eMMaWebViewInterface pushviewDelegate;
    /**
     * Single slots for the promo or rich push web view; closing it nulls both.
     */
    private static RelativeLayout rl;
    private static WebView webview;
    /**
     * At most one ad ball and one banner; showing a new one closes the old first.
     */
    private static eMMaAdBall adBall;
    private static eMMaBanner adBanner;

    /**
     * 0 for both means no fix, so a real position at 0,0 is never sent. city, country, state and
     * geolocation are only read in this class; null leaves them out of requests.
     */
    static double latitude;
    static double longitude;
    private static boolean trackLocation = true;
    static String city;
    static String country;
    static String state;
    static String geolocation;

    /**
     * 0 means no server id. askingeMMaData is true while a newuser or updateuser that asks for
     * user data is outstanding. pendingUserID and pendingUserInfo record getUserID and getUserInfo
     * callers waiting for that answer.
     */
    private static int eMMaInternalID;
    private static String eMMaInternalData;
    private static boolean askingeMMaData;
    private static boolean pendingUserID;
    private static boolean pendingUserInfo;

    // Ad Tracker apis
    private static boolean adTrackerEnabled = false;

    // Reserved keys
    private static String reservedStrings[] = {
        "gcmenabled", "emma_referrer_id", "emma_device_id", "operation",
        "apiUser", "apiKey", "androidid", "email", "customerid", "token",
        "device", "app_version", "os_version", "mktc", "udid",
        "fastdove_id", "login", "id", "created_at", "updated_at", "registred_at",
        "first_login", "last_login", "user_extras_id", "cupon",
        "price", "order_id", "orderid", "json", "estado",
        "userid", "userID", "userId", "user_id", "product_name",
        "product_id", "quantity", "rated", "emma_build", "longitude",
        "latitude", "emma_city", "emma_country", "emma_state", "emma_geolocation", "os"
    };

    // Coupons
    private static eMMaCouponsInterface couponsResponseHandler = null;
}
