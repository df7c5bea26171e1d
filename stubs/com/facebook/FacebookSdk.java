// Stand-in for the Facebook SDK, a sign-in and sharing service that is not rebuilt: only what Fb calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // The stand-in has nothing to set up.
    }
}
