// Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth, not served here).
// google-api-client-android 1.31.5 (GoogleAccountCredential, GoogleAuthIOException) links this class.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
