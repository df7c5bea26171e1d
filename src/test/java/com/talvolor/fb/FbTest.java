/*
 * Drives Fb's sign-in and share flows: Fb starts a screen for a result, answer returns a chosen
 * result code and Intent to MainActivity, which passes it on to Fb, and the test then awaits
 * toasts, Recorder answers or the profile the GameServer stored. Sign-in state lives in the static
 * AccessToken, so order within a test matters: later steps see the token earlier ones set.
 */
package com.talvolor.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.talvolor.TestHost;
import com.talvolor.app.App;
import com.talvolor.jumpybird.G;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FbTest extends TestHost {
    private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");

    private final Fb fb = Fb.getInstance(TAG);

    /** Answers the screen the code started last, as the sign-in or share screen would. */
    private Intent answer(String action, int resultCode, Intent data) {
        // Takes and removes the oldest unanswered start, so each call answers one screen and a
        // later null check sees none left.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(activity).receiveResult(started, resultCode, data);
        return started;
    }

    private static Intent signedIn() {
        // A sign-in result carrying the test profile; LoginManager stores the parsed profile in
        // the new token.
        return new Intent().putExtra(LoginManager.EXTRA_PROFILE, PROFILE);
    }

    private static boolean toastShown(String key) {
        return G.translate(key).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doLoginUploadsProfileThenSkipsWhenSignedIn() throws Exception {
        fb.doLogin(PERMISSIONS, activity);
        // OK with a profile: the token holds it, so the profile request succeeds and the upload
        // can reach the server.
        Intent signIn = answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, signedIn());
        assertEquals(PERMISSIONS, signIn.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        // Waiting on the toast lets the asynchronous sign-in finish before the server's user table
        // is read.
        await(() -> toastShown("fb_login_success"));
        assertEquals("Ana Marija", server.users.get(App.getInstance(TAG).getAppId(activity)).get("first_name"));
        assertTrue(fb.isLoggedIn());

        // With a valid token no sign-in screen starts, yet a second toast is shown.
        fb.doLogin(PERMISSIONS, activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void doLoginLogsOutWhenProfileRequestFailsOrServerRefuses() throws Exception {
        fb.doLogin(PERMISSIONS, activity);
        // No profile extra: the token has none, so the profile request answers without JSON, the
        // error toast shows and the user ends signed out.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent());
        await(() -> toastShown("fb_login_error"));
        assertFalse(fb.isLoggedIn());

        // An id the server never issued makes it refuse the profile upload.
        App.getInstance(TAG).getSharedPreferences(activity).edit().putString("app_id", "unknown").commit();

        fb.doLogin(PERMISSIONS, activity);
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, signedIn());
        await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(toastShown("fb_login_error"));
        assertFalse(fb.isLoggedIn());
    }

    @Test
    public void doLoginWithCallbackReportsCancelFailedProfileServerAnswerAndSignedIn() throws Exception {
        Recorder cancelled = new Recorder();
        fb.doLoginWithCallback(PERMISSIONS, activity, cancelled);
        // Cancelling records exactly one failure, and it is null.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.failures.size());
        assertNull(cancelled.failures.get(0));

        Recorder noProfile = new Recorder();
        fb.doLoginWithCallback(PERMISSIONS, activity, noProfile);
        // OK without a profile gives a non-null failure and leaves the user signed out.
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, new Intent());
        await(noProfile::answered);
        assertNotNull(noProfile.failures.get(0));
        assertFalse(fb.isLoggedIn());

        Recorder uploaded = new Recorder();
        fb.doLoginWithCallback(PERMISSIONS, activity, uploaded);
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK, signedIn());
        await(uploaded::answered);
        assertEquals("ok", uploaded.maps.get(0).get("status"));
        assertEquals("42", uploaded.maps.get(0).get("id"));

        Recorder already = new Recorder();
        fb.doLoginWithCallback(PERMISSIONS, activity, already);
        // Already signed in: success with a null map and no screen started.
        assertNull(already.maps.get(0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareLinkNativeReportsPostOrCancel() throws Exception {
        // a share without a callback, before any sign-in made a callback manager
        Field callbackManager = Fb.class.getDeclaredField("mCallbackManager");
        callbackManager.setAccessible(true);
        // mCallbackManager is cleared so this share runs with neither a callback nor a manager;
        // the test only needs the result to be handled without throwing.
        callbackManager.set(fb, null);
        fb.shareLinkNative("Title", "Desc", "http://game.example/level", null, activity);
        answer(ShareDialog.ACTION_SHARE, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-0"));

        Recorder shared = new Recorder();
        fb.shareLinkNative("Title", "Desc", "http://game.example/level", shared, activity);
        Intent share = answer(ShareDialog.ACTION_SHARE, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-1"));
        assertEquals("Title", share.getStringExtra(ShareDialog.EXTRA_TITLE));
        assertEquals("Desc", share.getStringExtra(ShareDialog.EXTRA_DESCRIPTION));
        assertEquals("http://game.example/level", share.getStringExtra(ShareDialog.EXTRA_URL));
        assertEquals("post-1", shared.shares.get(0).getPostId());

        Recorder cancelled = new Recorder();
        fb.shareLinkNative("Title", "Desc", "http://game.example/level", cancelled, activity);
        answer(ShareDialog.ACTION_SHARE, Activity.RESULT_CANCELED, null);
        // Cancelling the share calls onCancel once.
        assertEquals(1, cancelled.cancels);
    }

    @Test
    public void loginShareAndAppChecks() throws Exception {
        assertFalse(fb.isLoggedIn());
        // A token that expired 1 ms ago counts as signed out; one valid for another minute counts
        // as signed in.
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(PROFILE), System.currentTimeMillis() - 1));
        assertFalse(fb.isLoggedIn());
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject(PROFILE), System.currentTimeMillis() + 60_000));
        assertTrue(fb.isLoggedIn());

        assertTrue(fb.canShowShareDialog());

        // Reads false until installFacebookApp adds the package to the shadow package manager.
        assertFalse(fb.isAppInstalled(activity));
        installFacebookApp();
        assertTrue(fb.isAppInstalled(activity));
    }
}
