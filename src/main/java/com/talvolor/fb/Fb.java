/*
 * Wraps Facebook SDK login and link sharing in a singleton. A login runs the SDK login flow,
 * fetches the profile with a Graph me request, and passes its JSON to App.uploadUserInfo, logging
 * out again when that upload fails. Both login methods and sharing register on one shared
 * CallbackManager. Those callbacks fire only after the host activity forwards its onActivityResult
 * arguments to processOnActivityResult. doLogin reports through toasts, while doLoginWithCallback
 * reports through an FbRequestCallback.
 */
package com.talvolor.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.talvolor.app.App;
import com.talvolor.app.interfaces.AppRequestCallback;
import com.talvolor.fb.interfaces.FbRequestCallback;
import com.talvolor.jumpybird.G;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Fb {
    private static Fb instance;

    /**
     * Created on demand by getCallbackManager and shared by the login and share callbacks.
     */
    private CallbackManager mCallbackManager;

    private final String TAG;

    private Fb(String tag) {
        TAG = tag;
    }

    /**
     * Returns the single instance; only the tag from the first call is kept.
     */
    public static Fb getInstance(String tag) {
        if (instance == null) {
            synchronized (Fb.class) {
                if (instance == null)
                    instance = new Fb(tag);
            }
        }
        return instance;
    }

    /**
     * True only for a current token that has not expired; an expired token counts as logged out
     * and triggers a new login.
     */
    public boolean isLoggedIn() {
        // Check if user is logged in with Fb
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Starts a login when there is no valid token. Otherwise it only shows the success toast and
     * does not upload the profile again.
     */
    public void doLogin(List<String> permissionNeeds, final Activity caller) {
        Log.d(TAG, "FacebookLogin");

        if (!isLoggedIn()) {
            Log.d(TAG, "Doing loggedIn...");
            FacebookSdk.sdkInitialize(caller);
            mCallbackManager = getCallbackManager();

            // The login result arrives later through the activity's onActivityResult, so
            // registering the callback just after starting the flow still catches it, as long as
            // processOnActivityResult is called.
            LoginManager.getInstance().logInWithReadPermissions(caller, permissionNeeds);
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResults) {
                    Log.d(TAG, "Login successfull!");
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResults.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.v(TAG, "Fb response: " + response.toString());

                                    // Uses the response's JSON rather than the object argument;
                                    // uploadUserInfo calls onFail if that JSON is null or lacks a
                                    // field it reads.
                                    if(response != null) {
                                        App.getInstance(TAG).uploadUserInfo(response.getJSONObject(), new AppRequestCallback() {
                                            @Override
                                            public void onSuccess(HashMap<String, String> res) {
                                                // Only a server status of ok, in any letter case,
                                                // counts as success. Because uploadUserInfo's map
                                                // defaults to fail, an unreadable reply also takes
                                                // the else branch and logs the user out.
                                                if(res.get("status") != null && "ok".equalsIgnoreCase(res.get("status"))) {
                                                    // runOnUiThread runs the toast at once when already
                                                    // on the UI thread and posts it otherwise, so the
                                                    // thread the callback runs on does not matter.
                                                    caller.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(caller, G.translate("fb_login_success"), Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                                else {
                                                    caller.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(caller, G.translate("fb_login_error"), Toast.LENGTH_LONG).show();
                                                        }
                                                    });

                                                    // Logging out clears the token, so the next doLogin
                                                    // runs the full flow again instead of the
                                                    // already-logged-in branch.
                                                    LoginManager.getInstance().logOut();
                                                }
                                            }

                                            @Override
                                            public void onFail(VolleyError volleyError) {
                                                Log.d(TAG, "UploadUserInfo error: " + volleyError, volleyError.getCause());

                                                caller.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(caller, G.translate("fb_login_error"), Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                LoginManager.getInstance().logOut();
                                            }
                                        }, caller);
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // picture.type(large) supplies the nested picture.data.url that uploadUserInfo
                    // reads; removing any field it reads makes the upload fail.
                    parameters.putString("fields", "id, name, picture.type(large), first_name, last_name, email, gender, age_range");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    // Cancel and error are only logged; no toast is shown.
                    Log.e(TAG, "Facebook loggedIn canceled");
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "Facebook loggedIn failed error");
                }
            });
        }
        else {
            Log.d(TAG, "User logged in!");

            caller.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(caller, G.translate("fb_login_success"), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Runs the same flow as doLogin but reports to callback. It sends onSuccess(null) when a valid
     * token already exists, the server's result map after an upload, and onFail(null) on cancel or
     * SDK error.
     */
    public void doLoginWithCallback(List<String> permissionNeeds, final Activity caller, final FbRequestCallback callback) {
        Log.d(TAG, "FacebookLogin");

        if (!isLoggedIn()) {
            Log.d(TAG, "Doing loggedIn...");
            FacebookSdk.sdkInitialize(caller);
            mCallbackManager = getCallbackManager();

            LoginManager.getInstance().logInWithReadPermissions(caller, permissionNeeds);
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResults) {
                    Log.d(TAG, "Login successfull!");
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResults.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.v(TAG, "Fb response: " + response.toString());

                                    if(response != null) {
                                        App.getInstance(TAG).uploadUserInfo(response.getJSONObject(), new AppRequestCallback() {
                                            @Override
                                            public void onSuccess(HashMap<String, String> res) {
                                                // The map is passed on without checking its status,
                                                // and the login is kept even when status is fail;
                                                // checking the status is left to the callback.
                                                callback.onSuccess(res);
                                            }

                                            @Override
                                            public void onFail(VolleyError volleyError) {
                                                Log.d(TAG, "UploadUserInfo error: " + volleyError, volleyError.getCause());
                                                callback.onFail(volleyError);

                                                LoginManager.getInstance().logOut();
                                            }
                                        }, caller);
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id, name, picture.type(large), first_name, last_name, email, gender, age_range");
                    request.setParameters(parameters);
                    request.executeAsync();
                }


                @Override
                public void onCancel() {
                    callback.onFail(null);
                }

                @Override
                public void onError(FacebookException e) {
                    callback.onFail(null);
                }
            });
        }
        else {
            callback.onSuccess(null);
        }
    }

    /**
     * Shows the share dialog only when the device can present it; otherwise it returns without
     * showing anything or calling callback. The callback sits on the shared CallbackManager, so
     * its result also depends on processOnActivityResult.
     */
    public void shareLinkNative(String title, String desc, String link, FacebookCallback<Sharer.Result> callback, Activity caller) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(caller);

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(desc)
                    .setContentUrl(Uri.parse(link))
                    .build();

            if(callback != null) {
                mCallbackManager = getCallbackManager();
                shareDialog.registerCallback(mCallbackManager, callback);
            }

            shareDialog.show(linkContent);
        }
    }

    public boolean canShowShareDialog() {
        return ShareDialog.canShow(ShareLinkContent.class);
    }

    public boolean isAppInstalled(Context caller) {
        boolean app_installed = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // maps to false.
            caller.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public void processOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Going through getCallbackManager means a result that arrives before any login or share
        // still reaches a manager rather than a null field.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    private CallbackManager getCallbackManager() {
        if(mCallbackManager == null)
            mCallbackManager = CallbackManager.Factory.create();

        return mCallbackManager;
    }
}
