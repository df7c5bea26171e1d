/*
 * Reports results from App: a string map on success, a Volley error on failure.
 */
package com.talvolor.app.interfaces;

import com.android.volley.VolleyError;

import java.util.HashMap;

public interface AppRequestCallback {
    void onSuccess(HashMap<String, String> res);

    void onFail(VolleyError volleyError);
}
