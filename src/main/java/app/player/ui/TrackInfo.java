package app.player.ui;

import java.util.List;

/**
 * Plain holder of a track's path, title, length, entries and an untyped tag. No field is
 * initialised.
 */
public class TrackInfo
{
	public String path;
	public String title;
	public long length;
	public List<FileEntry> entries;
	public Object tag;
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
