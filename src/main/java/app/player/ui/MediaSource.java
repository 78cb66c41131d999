/*
 * Holds one media location as an optional file, an optional URI string, a label and a tag; a null
 * label becomes "internal".
 */
package app.player.ui;

import java.io.File;

public class MediaSource
{
	public File file;
	public String uri;
	public String label;
	public String tag;

	public MediaSource(String label, File file, String uri)
	{
		this.file = file;
		this.uri = uri;
		this.label = label != null ? label : "internal";
		tag = null;
	}

	public MediaSource(String label, File file, String uri, String tag)
	{
		this.file = file;
		this.uri = uri;
		this.label = label != null ? label : "internal";
		this.tag = tag;
	}

	/**
	 * Prefers the file's absolute path, then the URI, then the label.
	 */
	public String getDisplayPath()
	{
		if (file != null)
			return file.getAbsolutePath();

		if (uri != null)
			return uri;

		return label != null ? label : "internal";
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
