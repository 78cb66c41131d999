// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth, not served
// here). google-api-client-android 1.31.5 links it (UserRecoverableAuthIOException.getCause, getIntent).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity intent that lets the user recover (sign in, grant access); a copy, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
