// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which is not served by
// the registry; ad services are not rebuilt. Consent states in the library's order (callers switch on ordinal()).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
