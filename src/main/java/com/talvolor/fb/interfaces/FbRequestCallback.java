/*
 * Declares the callback pair that receives either string parameters or a Volley error.
 */
package com.talvolor.fb.interfaces;

import com.android.volley.VolleyError;

import java.util.HashMap;

public interface FbRequestCallback {
    void onSuccess(HashMap<String, String> params);
    void onFail(VolleyError error);
}
