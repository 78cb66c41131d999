/*
 * Search criteria: a word, a subfolder flag, size bounds, and star, history and date filters, with
 * static string constants named for each filter's values. objectType gives Gson this class's Type.
 */
package jp.gr.java_conf.dbit.cndplayer;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FindStracture {
	public static Type objectType = (new TypeToken<FindStracture>(){}).getType();
	public static String filter_star_none = "none";
	public static String filter_star_on = "on";
	public static String filter_star_off = "off";
	public static String filter_histrory_none = "none";
	public static String filter_histrory_new = "new";
	public static String filter_histrory_complete = "complete";
	public static String filter_histrory_incomplete = "incomplete";
	public static String filter_date_none = "none";
	public static String filter_date_after = "after";
	public static String filter_date_before = "before";
	public boolean subfolder;
	public String word;
	public int size_min = -1;	//-1=なし
	/**
	 * Also starts at -1, like size_min.
	 */
	public int size_max = -1;
	public String filter_star;
	public String filter_histrory;
	public String filter_date;	//none,after,before
	public long date;
	public boolean previous_date;
}
