package com.talvolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.talvolor.app.App;
import com.talvolor.jumpybird.G;
import com.talvolor.jumpybird.MainActivity;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game-server stand-in, points App's URLs at it and launches MainActivity, which registers. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {
    protected static final String TAG = "jumpyBirdLog";

    protected GameServer server;
    protected MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new GameServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        AccessToken.setCurrentAccessToken(null);
        G.lang = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> App.getInstance(TAG).getAppId(activity) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper, where Volley and the stand-ins deliver, until done holds, within ten seconds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
