/*
 * Builds browse-list entries either from a media-store cursor row or from a plain file path or a
 * given path and title. The cursor constructor fills title, path, id, MIME type, content URI,
 * modification time and artist from whichever columns exist. The other two constructors leave
 * contentUri null, and isFile uses that to tell file rows from folder rows. On Android Q and
 * later, the cursor constructor needs the static volumeNames map to be filled before any row is
 * read.
 */
package app.player.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A non-null contentUri marks a playable file; null marks a folder-like entry.
 */
public class MediaEntry extends BrowseEntry {
	public String filePath = "";
	public long dateModified = 0;

	public Uri contentUri = null;

	public MediaEntry(Cursor mediaCursor) {
		final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
		int column_index = mediaCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
		// A missing DISPLAY_NAME column gives the title "error" rather than failing.
		String value = (column_index < 0) ? "error" : mediaCursor.getString(column_index);

		title = value;

		// Q and later use volume plus relative path, because the DATA column is not relied on
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			value = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH));
			final String volumeName = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.Media.VOLUME_NAME));
			// The volume name is looked up in the static map, so it must already hold this volume;
			// a missing key gives null, which concatenates as the text "null".
			final String volumeUuid = volumeNames.get(volumeName);
			filePath = volumeUuid + "/" + value + title;
		} else {
			value = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
			filePath = value;
		}

		{
			column_index = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
			id = mediaCursor.getLong(column_index);
		}
		{
			column_index = mediaCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
			value = (column_index < 0) ? "" : mediaCursor.getString(column_index);
			mimeType = value;
			// Any MIME type not starting with "audio", including the empty type from a missing
			// column, is mapped to the video collection.
			final Uri contentProvider	= value.startsWith("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			contentUri = ContentUris.withAppendedId(contentProvider, id);
		}
		{
			column_index = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
			// Media-store modification times are in seconds, hence the times 1000 below.
			dateModified = (column_index < 0) ? 0 : mediaCursor.getLong(column_index);
		}
		{
			column_index = mediaCursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
			long size = (column_index < 0) ? 0 : mediaCursor.getLong(column_index);
		}
		{
			column_index = mediaCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			value = (column_index < 0) ? "" : mediaCursor.getString(column_index);
			// The media store's unknown-artist placeholder and a null value both become an empty
			// artist.
			artist = (value == null || value.equals(MediaStore.UNKNOWN_STRING)) ? "" : value;
		}

		column_index = mediaCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		value = (column_index < 0) ? "" : mediaCursor.getString(column_index);

		// 結果は使用しない
		final Date dt = new Date(dateModified * 1000);
		final String strDt = dateFormat.format(dt);
	}

	/**
	 * Maps a media-store volume name to the text used as the first path segment on Q and later.
	 */
	public static Map<String, String> volumeNames = new HashMap<>();
	public MediaEntry(Context context, String fileOrFolder) {
		final String volumeUuid = MediaStoreUtils.findVolume(context, fileOrFolder).label;
		final File file = new File(fileOrFolder);
		this.title = file.getName();
		// A directory keeps its own absolute path; a file is given its parent folder as path.
		this.filePath = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
		this.contentUri = null;
		this.dateModified = 0;
	}

	public MediaEntry(String path, String title) {
		this.title = title;
		this.contentUri = null;
		this.filePath = path;
		this.dateModified = 0;
	}

	@Override
	public String getPath() {
		return filePath;
	}
	@Override
	public Boolean isFile() {
		// True only for entries built from a cursor, since both other constructors set contentUri
		// to null.
		return contentUri != null;
	}
}
