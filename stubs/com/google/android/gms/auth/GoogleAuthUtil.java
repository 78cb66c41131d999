// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (play-services-auth, not served here).
// google-api-client-android 1.31.5 (GoogleAccountCredential) links getToken(Context, String, String) and
// clearToken(Context, String). No Google sign-in service exists here, so getToken only returns a token that
// a caller (a test) registered with setToken for that account and scope; otherwise it throws
// GoogleAuthException "no Play services".
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized void setToken(String accountName, String scope, String token) {
        tokens.put(accountName + "\n" + scope, token);
    }

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token = tokens.get(accountName + "\n" + scope);
        if (token == null) {
            throw new GoogleAuthException("no Play services");
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        for (Iterator<String> it = tokens.values().iterator(); it.hasNext(); ) {
            if (it.next().equals(token)) {
                it.remove();
            }
        }
    }
}
