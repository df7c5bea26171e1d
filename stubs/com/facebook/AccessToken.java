// Stand-in for the Facebook SDK's access token: the signed-in user's profile and when it expires.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    private final JSONObject profile;
    private final long expires;

    public AccessToken(JSONObject profile, long expires) {
        this.profile = profile;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    JSONObject getProfile() {
        return profile;
    }
}
