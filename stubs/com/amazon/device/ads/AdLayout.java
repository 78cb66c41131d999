// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
// A banner here is a plain view: a grey box marked "Ad". A load reports success to the listener on the main
// looper and shows the view.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View implements Ad {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener = new DefaultAdListener();

    public AdLayout(Activity activity) {
        super(activity);
        setVisibility(GONE);
    }

    public void setListener(AdListener listener) {
        this.listener = listener != null ? listener : new DefaultAdListener();
    }

    public boolean loadAd(AdTargetingOptions options) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
                invalidate();
                listener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(50 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 2f);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.7f, paint);
    }
}
