/*
 * Checks G's translation, show rules and display center, with MainActivity already launched by
 * TestHost; the locale test restores the default locale and G.lang in finally so later tests are
 * unaffected.
 */
package com.talvolor.jumpybird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;

import com.talvolor.TestHost;

import java.util.Locale;

import org.cocos2d.types.CGPoint;
import org.junit.Test;

public class GTest extends TestHost {
    @Test
    public void translateFollowsDefaultLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("Yes", G.translate("yes"));
            // An unknown key gives null, not the key.
            assertNull(G.translate("no_such_key"));

            Locale.setDefault(new Locale("hr", "HR"));
            G.lang = null;
            // A Croatian locale maps to the "_rs" language.
            assertEquals("_rs", G.getLanguage());
            assertEquals("Da", G.translate("yes"));
        } finally {
            Locale.setDefault(saved);
            G.lang = null;
        }
    }

    @Test
    public void showShareAndShowLoginFollowSignInAppAndAdWindow() {
        // Signed out, app not installed: share expected, login not; installing the app swaps them,
        // and signing in brings share back.
        assertTrue(G.showShare(activity));
        assertFalse(G.showLogin(activity));

        installFacebookApp();
        assertFalse(G.showShare(activity));
        assertTrue(G.showLogin(activity));

        G.loggedIn = true;
        assertTrue(G.showShare(activity));
        assertFalse(G.showLogin(activity));

        // An ad time 23 hours back hides share again even while signed in.
        G.showAdsTime = System.currentTimeMillis() - 23 * 60 * 60 * 1000;
        assertFalse(G.showShare(activity));
    }

    @Test
    public void displayCenterIsHalfTheScaledDisplay() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        CGPoint center = G.displayCenter();
        // Half the display in density-independent units, within 0.01.
        assertEquals(metrics.widthPixels / metrics.density / 2f, center.x, 0.01f);
        assertEquals(metrics.heightPixels / metrics.density / 2f, center.y, 0.01f);
    }
}
