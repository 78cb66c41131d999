/*
 * Directory entry holding a path, a name, an optional account (null from the shorter constructor),
 * and pos and y values.
 */
package jp.gr.java_conf.dbit.cndplayer;

public class DirInfo {
	public String path;
	public String name;
	public String account;
	public int pos;
	public int y;

	public DirInfo(String path, String name, int pos, int y) {
		this.path = path;
		this.name = name;
		this.account = null;
		this.pos = pos;
		this.y = y;
	}

	public DirInfo(String path, String name, String account, int pos, int y) {
		this.path = path;
		this.name = name;
		this.account = account;
		this.pos = pos;
		this.y = y;
	}
}
