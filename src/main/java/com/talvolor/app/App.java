/*
 * Talks to the game server over HTTP GET through one shared Volley queue, and schedules a reminder
 * alarm. Each request method reads app_id from the preferences file, builds a URL, queues a
 * StringRequest and reports back through an AppRequestCallback. register is the method here that
 * writes app_id, when the server answers with status save. The queue is created lazily from the
 * first caller's application context and then reused. createScheduledNotification does not call
 * the server; it hands AlarmManager a broadcast aimed at AppAlarm.
 */
package com.talvolor.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talvolor.app.interfaces.AppRequestCallback;
import com.talvolor.app.utils.AppAlarm;
import com.talvolor.jumpybird.G;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class App {
    private static App instance;

    /**
     * Name of the preferences file that holds app_id; every method here reads and writes this same
     * file.
     */
    private final String PREFERENCES_NAME = "com.talvolor.jb.preferences";

    private final String TAG;

    private RequestQueue requestQueue;

    private App(String tag) {
        TAG = tag;
    }

    /**
     * Returns the single instance, creating it on the first call; the tag passed to any later call
     * is ignored.
     */
    public static App getInstance(String tag) {
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null)
                    instance = new App(tag);
            }
        }
        return instance;
    }

    /**
     * Registers this install, sending the stored app_id. On a first run that value is null, and
     * String.format writes it into the URL as the text null. A reply such as
     * {"status":"save","app_id":"abc"} stores abc for later requests; ok or any other status
     * leaves the preferences unchanged.
     */
    public void register(final AppRequestCallback callback, final Activity caller) {
        RequestQueue queue = getRequestQueue(caller);

        SharedPreferences preferences = getSharedPreferences(caller);
        String appId = preferences.getString("app_id", null);
        final String url = String.format("http://game-server.example/app/register?app_id=%s", appId);


        Log.i(TAG, "Requested: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i(TAG, "Response: " + response);
                        // Once any HTTP reply arrives, onSuccess always gets status ok, even when
                        // the body cannot be parsed.
                        HashMap<String, String> res = new HashMap<>();
                        res.put("status", "ok");

                        try {
                            JSONObject jObject = new JSONObject(response);

                            if(!jObject.get("status").toString().equals("ok")) {
                                if (jObject.get("status").toString().equals("save")) {
                                    SharedPreferences.Editor editor = getSharedPreferences(caller).edit();
                                    editor.putString("app_id", jObject.getString("app_id"));
                                    // commit writes synchronously and returns whether the write
                                    // succeeded, so the log line appears only after a successful
                                    // save.
                                    if(editor.commit())
                                        Log.d(TAG,"Saved app_id: " + jObject.getString("app_id"));
                                }
                            }
                        }
                        catch(JSONException ex){
                            Log.e(TAG,"Error parsing JSON", ex);
                        }

                        if(callback != null)
                            callback.onSuccess(res);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "Error: " + error);
                if(callback != null)
                    callback.onFail(error);
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Sends progress: the game language plus the difficulty, level, points and tries entries of
     * data go into the query unencoded, and a missing key is sent as null. The reply body is
     * ignored, and onSuccess receives null instead of a map.
     */
    public void uploadStatus(HashMap<String,String> data, final AppRequestCallback callback, Activity caller) {
        RequestQueue queue = getRequestQueue(caller);

        String appId = getSharedPreferences(caller).getString("app_id", null);
        final String url = String.format("http://game-server.example/app/upload_status?app_id=%s&lang=%s&difficulty=%s&level=%s&points=%s&tries=%s", appId, G.getLanguage(), data.get("difficulty"), data.get("level"), data.get("points"), data.get("tries"));


        Log.d(TAG, "Requested: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(callback != null)
                            callback.onSuccess(null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        });

        queue.add(stringRequest);
    }

    public void uploadAchievement(HashMap<String,String> data, final AppRequestCallback callback, Activity caller) {
        RequestQueue queue = getRequestQueue(caller);

        String appId = getSharedPreferences(caller).getString("app_id", null);
        final String url = String.format("http://game-server.example/app/upload_achievement?app_id=%s&lang=%s&difficulty=%s&level=%s&points=%s&tries=%s", appId, G.getLanguage(), data.get("difficulty"), data.get("level"), data.get("points"), data.get("tries"));


        Log.d(TAG, "Requested: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Defaults handed to onSuccess: status ok and the server's root link; they
                        // are kept when the reply cannot be parsed.
                        HashMap<String, String> res = new HashMap<>();
                        res.put("status", "ok");
                        res.put("link", "http://game-server.example");

                        try {
                            JSONObject jObject = new JSONObject(response);
                            // Fields are read in order and the first missing one throws. A reply
                            // with a title but no description therefore yields the title and the
                            // default link, with no description key.
                            res.put("title", jObject.getString("title"));
                            res.put("description", jObject.getString("description"));
                            res.put("link", jObject.getString("link"));
                        } catch (JSONException ex) {
                            Log.e(TAG,"Error parsing JSON", ex);
                        }
                        if(callback != null)
                            callback.onSuccess(res);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)
                    callback.onFail(error);
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Sends a profile object over HTTPS. It needs id, first_name, last_name, email, gender,
     * age_range and picture.data.url. A null object or any absent field throws JSONException
     * before anything is queued, and the caller then gets onFail with a VolleyError that wraps the
     * exception.
     */
    public void uploadUserInfo(final JSONObject jObject, final AppRequestCallback callback, final Activity caller) {
        Log.d(TAG, "Uploading user info...");

        try {
            if (jObject == null)
                throw new JSONException("No user info");

            RequestQueue queue = getRequestQueue(caller);

            // Each profile value goes through encode so that reserved characters cannot split the
            // query; app_id is inserted exactly as stored.
            final String url = String.format("https://game-server.example/app/set_user?app_id=%s&id=%s&first_name=%s&last_name=%s&photo_url=%s&email=%s&gender=%s&age_range=%s",
                    getAppId(caller),
                    encode(jObject.getString("id")),
                    encode(jObject.getString("first_name")),
                    encode(jObject.getString("last_name")),
                    encode(jObject.getJSONObject("picture").getJSONObject("data").getString("url")),
                    encode(jObject.getString("email")),
                    encode(jObject.getString("gender")),
                    encode(jObject.getString("age_range")));

            Log.d(TAG, "Request: " + url);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "Response: " + response);
                            HashMap<String, String> res = new HashMap<>();

                            // Starts as fail, and each key of the server's JSON is copied over it
                            // as a string. The map therefore reads ok only when the server sends
                            // status ok, and an unparseable reply leaves only status fail.
                            res.put("status", "fail");

                            try {
                                JSONObject jObject = new JSONObject(response);

                                Iterator<String> itr = jObject.keys();
                                while (itr.hasNext()) {
                                    String key = itr.next();
                                    res.put(key, jObject.get(key).toString());
                                }
                            } catch (JSONException ex) {
                                Log.e(TAG, "Error parsing JSON", ex);
                            }

                            if (callback != null)
                                callback.onSuccess(res);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null)
                        callback.onFail(error);
                }
            });

            queue.add(stringRequest);
        }
        catch (JSONException ex) {
            Log.d(TAG, "uploadUserInfo error", ex);
            callback.onFail(new VolleyError(ex));
        }
    }

    // Encodes a value for use as a URL query parameter.
    private static String encode(String value) {
        // URLEncoder turns a space into + and other reserved characters into %XX escapes using
        // UTF-8 bytes.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Pings the server without an app_id. Any HTTP reply gives onSuccess(null), and a failure
     * gives onFail(null) rather than the Volley error.
     */
    public void checkServerAvailability(final AppRequestCallback callback, Activity caller) {
        RequestQueue queue = getRequestQueue(caller);

        final String url = "http://game-server.example/app/ping";

        Log.d(TAG, "Request: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Response: " + response);
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(callback != null)
                    callback.onFail(null);
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Schedules one reminder 24*days hours ahead; for example, days 3 adds 72 hours to the current
     * time.
     */
    public void createScheduledNotification(int days, Activity caller) {
        // Set the alarm here.

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR_OF_DAY, 24*days);

        Context context = caller.getApplicationContext();

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(caller.getApplicationContext(), AppAlarm.class);
        // The fixed request code 13 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
        // every call, so AlarmManager replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(caller.getApplicationContext(), 13, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP is measured against wall-clock time and wakes the device to deliver the
        // broadcast to AppAlarm.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Uses the application context, so the long-lived queue does not hold on to the first calling
     * activity.
     */
    private RequestQueue getRequestQueue(Activity caller) {
        if(requestQueue == null)
            requestQueue = Volley.newRequestQueue(caller.getApplicationContext());

        return requestQueue;
    }

    /**
     * Returns null when no app_id has been saved yet.
     */
    public String getAppId(Activity caller) {
        return getSharedPreferences(caller).getString("app_id", null);
    }

    public SharedPreferences getSharedPreferences(Activity caller) {
        return caller.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
    }
}
