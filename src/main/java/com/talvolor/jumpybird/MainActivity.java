/*
 * Sets up the game at start: stores the display's pixel size, density and size in
 * density-independent units in G's static fields, registers through App and asks for a reminder
 * three days out, per MainActivityTest. Each resume refreshes G.loggedIn from Fb, and activity
 * results go to Fb, which is how FbTest's sign-in and share screens report back.
 */
package com.talvolor.jumpybird;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.talvolor.app.App;
import com.talvolor.fb.Fb;

public class MainActivity extends Activity {
    private static final String TAG = "jumpyBirdLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        G.display_w = metrics.widthPixels;
        G.display_h = metrics.heightPixels;
        G.scale = metrics.density;
        // E.g. 1080 px at density 3.0 gives 360.
        G.width = G.display_w / G.scale;
        G.height = G.display_h / G.scale;

        App.getInstance(TAG).register(null, this);
        App.getInstance(TAG).createScheduledNotification(3, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.loggedIn = Fb.getInstance(TAG).isLoggedIn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fb.getInstance(TAG).processOnActivityResult(requestCode, resultCode, data);
    }
}
