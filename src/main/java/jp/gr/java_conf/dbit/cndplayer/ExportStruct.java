/*
 * Data holder for an export bundle; objectType is this class's Type, built with Gson's TypeToken
 * for deserialization.
 */
package jp.gr.java_conf.dbit.cndplayer;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ExportStruct {
	public static Type objectType = (new TypeToken<ExportStruct>(){}).getType();
	public int version;
	public String name;
	public List<String> favorites;
	public List<String> playlist;
	public ExportHistory history;
	public String setting;
}
