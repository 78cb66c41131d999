package jp.gr.java_conf.dbit.cndplayer;

import c.c.d.b0.a_2;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Bundles favorites, playlist, history and a settings string under a single version number.
 */
public class ExportStruct {
	public static Type objectType = (new a_2<ExportStruct>(){}).b;
	public int version;
	public String name;
	public List<String> favorites;
	public List<String> playlist;
	public ExportHistory history;
	public String setting;
}
