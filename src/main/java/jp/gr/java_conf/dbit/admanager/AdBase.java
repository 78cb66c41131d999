/*
 * Base for ad slot controllers, providing a pausable countdown and a completion callback.
 * setTargetTime stores an absolute deadline in milliseconds and setTimer posts timerExpire to the
 * main looper for it. pause cancels the post and records when it began. resume pushes the deadline
 * back by the paused time and reposts. Subclasses override timerExpire and must call super so the
 * deadline is cleared. sendComplete hands this instance to the registered listener.
 */
package jp.gr.java_conf.dbit.admanager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

public class AdBase {
    private static final String TAG = "[AdBase]";
    /**
     * Absolute deadline in epoch milliseconds; 0 means no timer is armed.
     */
    private long target_time = 0;
    private long pause_start_time = 0;
    private Handler handler;
    private OnAdCompletionListener mOnCompletionListener;
    public LinearLayout layout;
    
    private long getNow()
    {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }
    
    /**
     * Zero cancels the countdown. Otherwise the deadline is one second short of the request, so 45
     * fires after about 44 s.
     */
    public void setTargetTime(long seconds)
    {
        if ( seconds == 0 ) {
            target_time = 0;
            if ( handler != null ) handler.removeCallbacksAndMessages(null);
        } else {
            target_time = getNow() + ((seconds - 1) * 1000);
            setTimer();
        }
    }
    
    public void setTimer()
    {
        if ( target_time == 0 ) return;
        
        long delay = target_time - getNow();
        // Deadlines already passed or under one second away still wait a full second.
        if ( delay <= 1000 ) delay = 1000;
        // Pending callbacks are removed before a new handler is made, leaving at most one timer
        // pending.
        if ( handler != null ) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerExpire();
            }
        }, delay);
    }

    public void timerExpire() {
        // Clearing the deadline keeps a later resume from rescheduling an expired timer.
        target_time = 0;
        handler = null;
    }

    public void init(Activity activity, View adArea) {

    }

    public void sendComplete() {
        if ( mOnCompletionListener != null ) mOnCompletionListener.onCompletion(this);
    }

    public void pause() {
        pause_start_time = getNow();
        if ( handler != null ) handler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        // Example: 30 s left when paused and paused for 10 s, so the deadline moves 10 s later and
        // 30 s remain.
        if ( target_time != 0 && pause_start_time != 0 ) {
            long pause_duration = getNow() - pause_start_time;
            target_time += pause_duration;
            pause_start_time = 0;

            setTimer();
        }
    }

    public void uninit() {
        if ( handler != null ) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public interface OnAdCompletionListener
    {
        void onCompletion(AdBase ad);
    }

    public void setOnCompletionListener(OnAdCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }
}
