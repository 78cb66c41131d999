/*
 * Shows an information dialog for one media file and reports the user's edits back to whoever
 * opened it. newInstance passes the path and check flag as fragment arguments. onCreateDialog
 * reads those arguments, records the initial star and playlist state and calls fillMetadata, which
 * fills tag fields through MediaMetadataRetriever and reads the comment. The comment and the
 * chapter list both come from a hand parser for MP4 atoms built on findAtom. On OK or cancel,
 * finishWithResult compares the checkboxes with the recorded state, writes only the changes and
 * delivers the result to the target fragment or else to the activity.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import jp.gr.java_conf.dbit.cndplayer.R;

public class MetadataDialog extends androidx.fragment.app.DialogFragment {
	/**
	 * Inflated view; finishWithResult reads the checkboxes from it.
	 */
	public View dialogView;
	public String path = "";
	/**
	 * These three values are the state when the dialog opened; finishWithResult acts only on
	 * checkboxes that differ from them.
	 */
	public boolean checkOnSave = false;
	public boolean starred = false;
	public boolean inPlaylist = false;

	/**
	 * Arguments rather than fields carry path and flag, so onCreateDialog can read them again when
	 * the fragment is recreated.
	 */
	public static void newInstance(androidx.appcompat.app.AppCompatActivity activity, Fragment target, int requestCode, String path, boolean checkOnSave) {
		MetadataDialog dialog = new MetadataDialog();

		// Supply path and check flag as arguments.
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putBoolean("check", checkOnSave);
		dialog.setArguments(args);

		dialog.setTargetFragment(target, requestCode);
		dialog.show(activity.getSupportFragmentManager(), "metadata");
	}

	/**
	 * Scans sibling MP4 atoms from the current stream position, each an 8-byte header of 4-byte
	 * big-endian size and 4-byte name. On a match it returns that size and leaves the stream just
	 * after the header, so the next call searches the atom's children. For example, a 24-byte
	 * "free" atom is passed by skipping 16 bytes. It returns 0 when a size is 0, a skip falls
	 * short or reading fails.
	 */
	public static int findAtom(DataInputStream dis, String query) {
		try {
			while (true) {
				final long lsize =	(((((((dis.readUnsignedByte()) << 8)
						+ dis.readUnsignedByte()) << 8)
						+ dis.readUnsignedByte()) << 8)
						+ dis.readUnsignedByte());
				int size = (int)lsize;
				if (size == 0) break;
				byte[] buf = new byte[4];
				final String name = (dis.read(buf) == buf.length) ? new String(buf) : "";
				if (name.equals(query)) return size;
				final long skip = dis.skip(size - 8);
				if (skip != size - 8) break;
			}
		} catch(Exception e) {
			// 読み込みに失敗した場合は 0 を返す
		}
		return 0;
	}

	/**
	 * Reads chapter marks from a chpl atom under moov and udta. It returns an empty list for an
	 * empty path, missing settings, cloud entries, non-MP4 documents or any parse failure.
	 */
	public static List<CueListFragment.Cue> readChapters(Context context, String path) {
		List<CueListFragment.Cue>	chapters = new ArrayList<>();

		if (path == null || path.isEmpty()) return chapters;

		// On Q and later an absolute path is swapped for its media URI when one is found, so it is
		// opened through the content resolver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (path.startsWith("/")) {
				Uri uri = MediaStoreUtils.findMediaUri(AppSettings.appContext, path);
				if (uri != null) {
					path = uri.toString();
				}
			}
		}

		if (AppSettings.instance == null) return chapters;
		final FileEntry entry = new FileEntry(path);
		if (entry.isCloud()) return chapters;

		DataInputStream dis = null;
		if (entry.isDocument()) {
			// .mp4ファイルのみ対象
			final String name = entry.getName();
			// The name only has to contain one of these extensions, not end with it.
			if (name.lastIndexOf(".mp4") < 0 && name.lastIndexOf(".m4a") < 0 && name.lastIndexOf(".m4v") < 0) return chapters;

			try {
				final InputStream is = context.getContentResolver().openInputStream(entry.getUri());
				dis = new DataInputStream(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				final FileInputStream fis = new FileInputStream(path);
				dis = new DataInputStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (dis != null)  try {
			// Only version 1 of the chapter atom is parsed; the three bytes and the int that
			// follow are skipped.
			if (findAtom(dis, "moov") > 0 && findAtom(dis, "udta") > 0 && findAtom(dis, "chpl") > 0 && (dis.readUnsignedByte() == 1)) {
				dis.readByte();	// skip
				dis.readByte();
				dis.readByte();
				dis.readInt();

				final int count = dis.readUnsignedByte();
				byte[][] buf = new byte[count][];
				org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
				for (int i = 0; i < count; i++) {
					// Each start time is an 8-byte big-endian count of 100 ns units; for example
					// 600,000,000 becomes 60,000 ms.
					final long lsize =	((((((((((((((((long) dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte()) << 8)
							+ dis.readUnsignedByte());
					final long position = lsize / 10000;	// 100ns → msec に変換
					final int bigsize =	dis.readUnsignedByte();
					buf[i] = new byte[bigsize];
					if (bigsize > 0 && dis.read(buf[i]) == bigsize) {
						// All titles are fed to one detector, so a single charset is chosen for
						// every title; UTF-8 is used if detection does not finish.
						detector.handleData(buf[i], 0, bigsize);
						detector.dataEnd();
					}
					// Cues are added with empty text first and given their decoded titles in the
					// second loop.
					chapters.add(new CueListFragment.Cue((int) position, ""));
				}

				String readCharset = StandardCharsets.UTF_8.name();
				if (detector.isDone()) {
					readCharset = detector.getDetectedCharset();
				}
				for (int i = 0; i < count; i++) {
					if (buf[i].length > 0)
						chapters.get(i).comment = new String(buf[i], readCharset);
				}
			}
		} catch (Exception e) {
			// 読み込みエラーは無視する
		} finally {
			try	{ dis.close();	}
			catch(Exception e)	{}
		}
		return chapters;
	}

	/**
	 * Night-mode value the cached template was loaded for; loadTemplate compares it to decide
	 * whether to reload.
	 */
	public static boolean lastNightMode;
	public static String detailTemplate;

	/**
	 * Fills the dialog view for a path and works even on a view that is not inside a dialog. Tag
	 * fields whose value is empty are hidden. A comment that contains br, div or a tags is shown
	 * as HTML in the WebView; other comments are shown as plain text. Retriever errors are
	 * swallowed, and the retriever is released in every case.
	 */
	public static void fillMetadata(Activity activity, View dialogView, String path) {
		final AppSettings appSettings = AppSettings.instance;
		if (appSettings == null) return;

		loadTemplate(activity);
		String readPath = path;
		if (path != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (path.startsWith("/")) {
				Uri uri = MediaStoreUtils.findMediaUri(AppSettings.appContext, path);
				if (uri != null) {
					readPath = uri.toString();
				}
			}
		}
		final android.media.MediaMetadataRetriever	retriever = new android.media.MediaMetadataRetriever();
		try {
			// A file the retriever cannot read still shows its path, date and comment.
			try {
				// Cloud URIs get no data source, so every tag row for them is hidden.
				if (FileEntry.isContentUri(readPath))
					retriever.setDataSource(activity, Uri.parse(readPath));
				else if (!FileEntry.isCloudUri(readPath))
					retriever.setDataSource(readPath);
			} catch (Exception e) {}
			((TextView)dialogView.findViewById(R.id.textView_fullpath)).setText(path != null ? path : "");
			final FileEntry entry = (path != null) ? new FileEntry(path) : null;
			// A null path gives a date of 0, which is shown as the epoch.
			final Date fileDate = new Date( (entry != null) ? entry.getLastModified() : 0 );
			((TextView)dialogView.findViewById(R.id.textView_date_value)).setText(DateFormat.getDateTimeInstance().format(fileDate.getTime()));
			setMetaField(dialogView, retriever, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, R.id.tabRow_header_title, R.id.textView_meta_title);
			setMetaField(dialogView, retriever, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, R.id.tabRow_header_artist, R.id.textView_meta_artist);
			setMetaField(dialogView, retriever, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, R.id.tabRow_header_album, R.id.textView_meta_album);
			setMetaField(dialogView, retriever, android.media.MediaMetadataRetriever.METADATA_KEY_GENRE, R.id.tabRow_header_genre, R.id.textView_meta_genre);
			setMetaField(dialogView, retriever, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, R.id.tabRow_header_year, R.id.textView_meta_year);
			String comment = readComment(activity, readPath);
			boolean exists = comment != null && !comment.isEmpty();
			dialogView.findViewById(R.id.tabRow_header_comment).setVisibility(exists ? View.VISIBLE : View.GONE);
			dialogView.findViewById(R.id.tabRow_header_comment2).setVisibility(exists ? View.VISIBLE: View.GONE);
			dialogView.findViewById(R.id.tabRow_header_comment_html).setVisibility(View.GONE);
			if (exists) {
				if (Pattern.compile("<\\s*(br|BR|div|DIV|a|A)\\s*/?\\s*>").matcher(comment).find()) {
					dialogView.findViewById(R.id.tabRow_header_comment2).setVisibility(View.GONE);
					dialogView.findViewById(R.id.tabRow_header_comment_html).setVisibility(View.VISIBLE);
					// The '#' is escaped so the data URL passed to loadData is not cut at it;
					// theme 0 selects the day style.
					final String html = detailTemplate.replace("%content%", comment).replace("%daynight%", appSettings.getInt("theme", 0) == 0 ? "day" : "night").replace("#", "%23");
					final WebView myWebView = dialogView.findViewById(R.id.webview);
					myWebView.setBackgroundColor(Color.TRANSPARENT);
					myWebView.loadData(html, "text/html", "utf-8");
				} else {
					((TextView) dialogView.findViewById(R.id.textView_meta_comment)).setText(comment);
				}
			}
				}
		catch(Exception e)	{
			// 取得エラーは無視する
		}
		try	{ retriever.release();	}
		catch(Exception e)	{}
	}

	/**
	 * Returns the comment text of an MP4 file, or an empty string when none is found.
	 */
	public static String readComment(Activity activity, String path) {
		if (path == null || path.isEmpty()) return "";
		final AppSettings appSettings = AppSettings.instance;
		if (appSettings == null) return "";
		// A comment saved in settings for this same path takes priority over the file's own tag.
		if (path.equals(appSettings.getString("comment_path", null))) {
			return appSettings.getString("comment_text", "");
		}
		final FileEntry entry = new FileEntry(path);
		if (entry.isCloud()) return "";

		DataInputStream dis = null;
		if (entry.isDocument()) {
			// .mp4ファイルのみ対象
			final String name = entry.getName();
			if (name.lastIndexOf(".mp4") < 0 && name.lastIndexOf(".m4a") < 0 && name.lastIndexOf(".m4v") < 0) return "";

			try {
				final InputStream is = activity.getContentResolver().openInputStream(entry.getUri());
				dis = new DataInputStream(is);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				final FileInputStream fis = new FileInputStream(path);
				dis = new DataInputStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (dis == null) return "";
		try {
			// The meta atom is followed by 4 bytes that are skipped before its children are
			// searched.
			if (findAtom(dis, "moov") > 0 && findAtom(dis, "udta") > 0 && findAtom(dis, "meta") > 0) {
				dis.readInt();	// skip
				if (findAtom(dis, "ilst") > 0) {
					final byte[] copyrightSign = { (byte) 0xa9 };
					// The comment atom's name is the single byte 0xa9 followed by "cmt".
					if  (findAtom(dis, new String(copyrightSign) + "cmt") > 0) {
						int	bigsize =	findAtom(dis, "data");
						if (bigsize > 0) {
							dis.readInt();	// skip
							dis.readInt();	// skip
							// The data size includes its 8-byte header plus the 8 bytes just
							// skipped; for example, a 40-byte data atom leaves 24 bytes of text.
							bigsize -= 16;
							if (bigsize > 0) {
								final byte[] buf = new byte[bigsize];
								final int realSize = dis.read(buf);
								if (realSize == bigsize) {
									org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
									detector.handleData(buf, 0, realSize);
									detector.dataEnd();
									String charsetName = StandardCharsets.UTF_8.name();
									if (detector.isDone()) charsetName = detector.getDetectedCharset();
									return new String(buf, charsetName);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// 読み込みエラーは無視する
		} finally {
			try	{ dis.close();	}
			catch(Exception e)	{}
		}
		return "";
	}

	/**
	 * Reads the raw detail template into a static cache and reloads it only when the night-mode
	 * resource value changes. Lines are joined without newlines.
	 */
	public static void loadTemplate(Context context) {
		final boolean isNight = context.getResources().getBoolean(R.bool.isNight);
		if (detailTemplate != null && lastNightMode == isNight) return;
		lastNightMode = isNight;
		final InputStream inputStream = context.getResources().openRawResource(R.raw.detail);
		final BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		try {
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			detailTemplate = total.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try	{ r.close();	}
			catch(Exception e)	{}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		dialogView = View.inflate(getActivity(), R.layout.dialog_meta_info, null);

		loadTemplate(getContext());

		final Bundle args = getArguments();
		path = args.getString("path");
		final AppSettings appSettings = AppSettings.instance;
		checkOnSave = args.getBoolean("check");
		// Flag 1 nonzero means the path is starred.
		int flags = appSettings.getFlags(path, 1);
		starred = (flags != 0);
		inPlaylist = PlaylistFragment.loadPlaylistData(appSettings).contains(path);

		fillMetadata(getActivity(), dialogView, path);

		if (appSettings != null) {
			flags = appSettings.getFlags(path, 1);
			((CheckBox) dialogView.findViewById(R.id.checkBox_star)).setChecked(flags != 0);
			final List<String> playlist = PlaylistFragment.loadPlaylistData(appSettings);
			CheckBox playlistBox = dialogView.findViewById(R.id.checkBox_playlist);
			playlistBox.setChecked(playlist.contains(path));
			// Opened from the playlist screen, the playlist box is hidden; its unchanged state
			// then makes finishWithResult skip the playlist.
			if (getTargetFragment() instanceof PlaylistFragment) {
				// PlaylistFragment からの呼び出しではチェックボックスを非表示にする
				playlistBox.setVisibility(View.GONE);
			}

			final CheckBox checkView = dialogView.findViewById(R.id.checkBox_check);
			checkView.setChecked(checkOnSave);
		}
		builder.setView(dialogView);
		// Add action buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finishWithResult(Activity.RESULT_OK);
			}
		});
		return builder.create();
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// タッチ外、"Back" も含むキャンセルはここ
		finishWithResult(Activity.RESULT_CANCELED);
	}
	/**
	 * The intent always carries the path. Only RESULT_OK applies the changes: "check" is added
	 * only when it changed, and the star and playlist are written directly to settings and the
	 * playlist.
	 */
	public final void finishWithResult(int result) {
		final Intent intent = new Intent();
		intent.putExtra("path", path);
		if (result == Activity.RESULT_OK) {
			{	// チェック取得
				final boolean newvalue = ((CheckBox)dialogView.findViewById(R.id.checkBox_check)).isChecked();
				if (checkOnSave != newvalue)
					intent.putExtra("check", newvalue);
			}
			{	// ★取得
				final boolean newvalue = ((CheckBox)dialogView.findViewById(R.id.checkBox_star)).isChecked();
				if (starred != newvalue) {
					final AppSettings appSettings = AppSettings.instance;
					appSettings.updateFlags(path, newvalue ? 1 : 0, -2);
				}
			}
			{	// プレイリスト取得
				final boolean newvalue = ((CheckBox)dialogView.findViewById(R.id.checkBox_playlist)).isChecked();
				if (inPlaylist != newvalue) {
					if (newvalue)
						PlaylistFragment.addToPlaylist(path);
					else {
						final ArrayList<String> remove = new ArrayList<>();
						remove.add(path);
						PlaylistFragment.removeFromPlaylist(remove);
					}
				}
			}
		}
		// The result goes to the target fragment when one is set. Otherwise it goes to the
		// activity as a one-shot pending result under the same request code.
		if (getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), result, intent);
		else {
			final Activity activity = getActivity();
			if (activity == null) return;
			PendingIntent pendingIntent = activity.createPendingResult(getTargetRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
			try {
				pendingIntent.send(result);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Hides the header row when the retriever has no value for the key. The data view's text is
	 * set only when a value exists.
	 */
	public static void setMetaField(View dialogView, android.media.MediaMetadataRetriever retriever, int metadataKeyItem, int headerView, int dataView) {
		String value = retriever.extractMetadata(metadataKeyItem);
		final boolean exists = value != null && !value.isEmpty();
		dialogView.findViewById(headerView).setVisibility(exists ? View.VISIBLE : View.GONE);
		if (exists) {
			final TextView textView = dialogView.findViewById(dataView);
			textView.setText(value);
		}
	}
}
