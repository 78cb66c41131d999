/*
 * Per-path record of flags, position, duration, modified date and cue list text.
 */
package jp.gr.java_conf.dbit.cndplayer;

public class HistoryObject {
	public String path;
	public int flags;
	public float position;
	public float duration;
	public long modified_date;
	public String cuelist;
}
