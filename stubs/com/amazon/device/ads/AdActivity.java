// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
// Full-screen page of a shown interstitial: a grey page marked "Ad"; leaving it dismisses the ad.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        InterstitialAd.dismissed();
        super.onDestroy();
    }
}
