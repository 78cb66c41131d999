/*
 * Static ad unit identifiers and app key; only the key is final.
 */
package jp.gr.java_conf.dbit.admanager;

public class AdParams {
	public static String ADMOB_UNIT_ID_BANNER = "YOUR_ADMOB_BANNER_UNIT_ID";
	public static String ADMOB_UNIT_ID_REWARD = "YOUR_ADMOB_REWARD_UNIT_ID";
	public static final String AMAZON_APP_KEY = "YOUR_AMAZON_APP_KEY";
}
