// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
package com.amazon.device.ads;

public final class AdError {
    /** Declaration order matters: callers switch on ordinal(). */
    public enum ErrorCode {
        NETWORK_ERROR, NETWORK_TIMEOUT, NO_FILL, INTERNAL_ERROR, REQUEST_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
