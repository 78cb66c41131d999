/*
 * Rotates between AdAdMob and AdAmazon ad objects inside a caller's layout, and keeps a GDPR
 * value, a reward load count and a reward expiry time in a private SharedPreferences file. The
 * static initialize has to run first: it opens the preferences, which every preference helper
 * dereferences, and starts the ad setup. init then builds the first ad. Each ad's completion
 * schedules initAd, which releases the current ad and builds the next one, chosen from the static
 * adLoadTime shared by all instances.
 */
package jp.gr.java_conf.dbit.admanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Calendar;

public class AdManager implements AdBase.OnAdCompletionListener {

	public interface OnAdCompletionListener {
		void onCompletion();
	}
	private static final String TAG = "[AdManager]";
	public static SharedPreferences sharedPreferences;
	private AdBase adObject = null;
	private static long adLoadTime;
	/**
	 * Static; set by initialize and cleared by uninit, so an AdAdMob setup that finishes after
	 * uninit is not forwarded.
	 */
	private static OnAdCompletionListener mOnAdCompletionListener;

	private static final String preferenceKeyGDPR = "GDPR";
	private static final String preferenceKeyRewardCount = "REWARD_LOAD_COUNT";
	private static final String preferenceKeyRewardExpireTime = "REWARD_EXPIRE_TIME";

	private View layout;
	private Activity act;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static int getAdHeight(Activity act) {
		return AdAdMob.getAdHeight(act);
	}

	private static long getNow() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Under 300 seconds since adLoadTime gives AdAdMob; otherwise AdAmazon is built and the clock
	 * restarts. For example, 200 s gives AdAdMob and 320 s gives AdAmazon. An unset time of 0
	 * counts as 999 s.
	 */
	private void initAd() {

		int sec = 0;
		if (AdAmazon.useAmazonBanner) { //これがfalseなら常にAdMob表示
			if (adLoadTime == 0) {
				sec = 999;
			} else {
				sec = (int) ((getNow() - adLoadTime) / 1000);
			}
		}

		// Only one ad object is held, so the previous one is released before its replacement is
		// created.
		uninitAd();

		if (sec < 300) {
			initAdMob();
		} else {
			adLoadTime = getNow();
			initAmazon();
		}
	}

	private void initAdMob() {
		adObject = new AdAdMob();
		adObject.setOnCompletionListener(this);
		adObject.init(act, layout);
	}

	private void initAmazon() {
		adObject = new AdAmazon();
		adObject.setOnCompletionListener(this);
		adObject.init(act, layout);
	}

	public static void initialize(final Context context, boolean useAmazonTest, OnAdCompletionListener l) {

		mOnAdCompletionListener = l;

		preferencesInit(context);
		AdAdMob.initialize(context, new AdAdMob.OnInitializeCompletionListener() {
			@Override
			public void onInitializeCompletion() {
				if (mOnAdCompletionListener != null) {
					mOnAdCompletionListener.onCompletion();
				}
			}
		});
		if (AdAmazon.useAmazonBanner) {
			AdAmazon.initialize(context, useAmazonTest);
		}
	}

	public static boolean initializeCompleted() {
		if (sharedPreferences == null) {
			return false;
		}
		return AdAdMob.initialize_complete;
	}

	/**
	 * An unexpired time is extended from its current end, otherwise from now. Expiry 10 minutes
	 * ahead plus 30 minutes gives 40 minutes ahead; an expired one gives now plus 30 minutes.
	 */
	public static long preferencesAddExpire(long millis) {
		long expire_time = sharedPreferences.getLong(preferenceKeyRewardExpireTime, 0);
		long now = getNow();
		if (expire_time > now) {
			expire_time += millis;
		} else {
			expire_time = now + millis;
		}
		preferencesSetExpire(expire_time);
		return expire_time;
	}

	/**
	 * An expiry at or before now is stored back as 0, so callers get 0 whenever none is active.
	 */
	public static long preferencesGetExpire() {
		long expire_time = sharedPreferences.getLong(AdManager.preferenceKeyRewardExpireTime, 0);
		if (expire_time <= getNow()) {
			preferencesSetExpire(0);
			expire_time = 0;
		}
		return expire_time;
	}

	public static int preferencesGetGDPR() {
		return sharedPreferences.getInt(preferenceKeyGDPR, 0);
	}

	/**
	 * Returns the count before the increment, so the first call returns 0 and every call advances
	 * the stored count.
	 */
	public static int preferencesGetRewardLoadCount() {
		int count = sharedPreferences.getInt(preferenceKeyRewardCount, 0);
		sharedPreferences.edit().putInt(preferenceKeyRewardCount, count + 1).apply();
		return count;
	}

	public static void preferencesInit(Context context) {
		if (sharedPreferences != null) {
			return;
		}
		sharedPreferences = context.getSharedPreferences("admanager", Context.MODE_PRIVATE);
	}

	public static void preferencesSetExpire(long millis) {
		sharedPreferences.edit().putLong(preferenceKeyRewardExpireTime, millis).apply();
	}

	public static void preferencesSetGDPR(int num) {
		sharedPreferences.edit().putInt(preferenceKeyGDPR, num).apply();
	}

	private void uninitAd() {
		if (adObject != null) {
			adObject.uninit();
			adObject = null;
		}
	}

	public void init(Activity act, View layout) {
		this.act = act;
		this.layout = layout;
		// Setting the clock to now makes the first ad of each init an AdAdMob.
		adLoadTime = getNow();
		initAd();
	}
	@Override
	public void onCompletion(AdBase who) {
		// Finishing an AdAmazon restarts the clock, which gives AdAdMob the next 300 seconds.
		if (who.getClass() == AdAmazon.class) {
			adLoadTime = getNow();
		}
		// Posted to the main thread 10 ms later, so the finishing ad's callback returns before
		// uninitAd releases it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				initAd();
			}
		}, 10);
	}

	public void pause() {
		if (adObject != null) {
			adObject.pause();
		}
	}

	public void resume() {
		if (adObject != null) {
			adObject.resume();
		}
	}

	public void uninit() {
		mOnAdCompletionListener = null;
		// Dropping queued rebuilds keeps initAd from running after act and layout are cleared.
		handler.removeCallbacksAndMessages(null);
		uninitAd();
		act = null;
		layout = null;
	}

}
