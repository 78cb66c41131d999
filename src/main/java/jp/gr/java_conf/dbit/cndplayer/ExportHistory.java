/*
 * Data holder pairing a version number with a list of HistoryObject records.
 */
package jp.gr.java_conf.dbit.cndplayer;

import java.util.List;

public class ExportHistory {
	public int version;
	public List<HistoryObject> list;
}
