// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which is not served by
// the registry; ad services are not rebuilt.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
