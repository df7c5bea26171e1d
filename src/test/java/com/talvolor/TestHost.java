/*
 * Common base for the Robolectric tests: before each test it starts a GameServer, routes HTTP
 * through it as a proxy and HTTPS through its tunnel with its SSL context, clears the static
 * sign-in token and some G fields, then launches MainActivity and waits until registration has
 * stored an app id. Tests wait on asynchronous answers with await, which idles the main looper,
 * and collect callback results in a Recorder. The server is stopped after every test.
 */
package com.talvolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.talvolor.app.App;
import com.talvolor.app.interfaces.AppRequestCallback;
import com.talvolor.fb.interfaces.FbRequestCallback;
import com.talvolor.jumpybird.G;
import com.talvolor.jumpybird.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game-server stand-in, points App's URLs at it and launches MainActivity, which registers. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {
    /**
     * Same TAG as MainActivity, so tests call getInstance with the argument the activity used.
     */
    protected static final String TAG = "jumpyBirdLog";
    /** A profile shaped as the Graph "me" answer. */
    protected static final String PROFILE = "{\"id\":\"42\",\"first_name\":\"Ana Marija\",\"last_name\":\"Bo & Co\","
            + "\"picture\":{\"data\":{\"url\":\"http://pic.example/a?b=c\"}},\"email\":\"ana@mail.example\","
            + "\"gender\":\"female\",\"age_range\":{\"min\":21}}";

    protected GameServer server;
    protected MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new GameServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HTTPS goes to a separate tunnel port; AppTest checks through cleartextPaths that
        // set_user never travels as plain HTTP.
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        // HTTPS connections then accept the test server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
        // The token is static, so without this a sign-in from one test would carry into the next.
        AccessToken.setCurrentAccessToken(null);
        G.lang = null;
        G.showAdsTime = 0;
        // setup() runs create, start and resume, so onCreate's registration and onResume's
        // G.loggedIn update both happen here; that is why G.loggedIn needs no reset above.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> App.getInstance(TAG).getAppId(activity) != null);
    }

    /** Installs the Facebook app, as isAppInstalled looks for it. */
    protected void installFacebookApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, where Volley and the stand-ins deliver, until done holds, within ten seconds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten seconds; the assert below fails the test if done still
        // does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Records what the code hands its callbacks. */
    public static class Recorder implements AppRequestCallback, FbRequestCallback, FacebookCallback<Sharer.Result> {
        public final List<HashMap<String, String>> maps = new ArrayList<>();
        public final List<Sharer.Result> shares = new ArrayList<>();
        public final List<Exception> failures = new ArrayList<>();
        public int cancels;

        @Override
        public void onSuccess(HashMap<String, String> res) {
            maps.add(res);
        }

        @Override
        public void onFail(VolleyError error) {
            failures.add(error);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            shares.add(result);
        }

        @Override
        public void onCancel() {
            cancels++;
        }

        @Override
        public void onError(FacebookException error) {
            failures.add(error);
        }

        /**
         * True after the first answer of any kind; a null map or null error still counts, since
         * the lists accept null, so tests can assert that the first entry is null.
         */
        public boolean answered() {
            return maps.size() + shares.size() + failures.size() + cancels > 0;
        }
    }
}
