/*
 * Shows, edits and saves a list of cue points (millisecond positions with comments) for the track
 * whose path is stored under "current_path". Static fields hold the cue cache, the loaded path,
 * scroll position and repeat/auto-skip state, so the static helpers and every fragment instance
 * see the same values. loadCues fills the cache lazily and resetPlayback clears it. Edits change
 * the cached list, write it back through saveCues and rebuild or patch the CueAdapter rows.
 * Adding, deleting and repeat changes also send the player service a "repeat_point" command for
 * the cue range around the current position. Cues are exported and imported as text, one per line:
 * milliseconds, then an optional tab and comment.
 */
package app.player.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class CueListFragment extends DocumentPickerFragment implements View.OnClickListener, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
	/**
	 * Background for the row whose index equals playingIndex; read from resources in
	 * onActivityCreated.
	 */
	public int cursorBgColor;
	/**
	 * While true, refreshList skips capturing the list's current scroll, so the saved or reset
	 * scrollPosition/scrollOffset is applied instead; the first refresh clears it.
	 */
	public boolean firstLoad = true;
	/**
	 * Number of checked rows. Above zero, it switches the button group and makes row taps toggle
	 * checks instead of seeking. Reset by the CueAdapter constructor, delete and cancel.
	 */
	public int selectedCount = 0;

	// static data
	public static List<Cue> cues;
	/**
	 * Row index highlighted by CueAdapter.getView; -1 highlights no row and is restored by
	 * resetPlayback.
	 */
	public static int playingIndex = -1;
	/**
	 * Set true in onCreateView and false at the start of refreshList, so onResume rebuilds the
	 * list only once after a view is inflated.
	 */
	public static boolean viewActive;
	/**
	 * Path the cache was loaded for; while null, the static range helpers return early.
	 */
	public static String currentPath;

	public static boolean needsReload = true;
	/**
	 * Scroll state saved in onDestroyView or refreshList and re-applied with setSelectionFromTop
	 * when the adapter is rebuilt.
	 */
	public static int scrollPosition;
	public static int scrollOffset;
	/**
	 * End used for the last cue's duration. It stays 0 when unknown, which makes formatDuration
	 * print nothing for that row.
	 */
	public static int trackEndMs;
	/**
	 * Whole seconds from FileEntry.parseDateAndTime for the path, or -1 when it returns a negative
	 * value; on-air times are shown only when this is non-negative.
	 */
	public static int startOffsetSec;
	public static boolean showOnAirTime;

	// auto skip
	public static SoundPool soundPool;
	/**
	 * Passed into AutoSkipDialogFragment and read back from its result; it is kept only in memory,
	 * not in settings.
	 */
	public static int autoSkipType;
	public static int soundId;

	/**
	 * Mirrors the "cue_repeat" setting (1 means on) and is sent as the "repeat" extra of every
	 * repeat-point command.
	 */
	public static boolean repeatEnabled;

	/**
	 * Volume comes from the "app_volume" percentage, e.g. 80 gives 0.8f for both channels. Nothing
	 * plays until initSoundPool has built the pool.
	 */
	public static void playSe() {
		if (soundPool != null) {
			float volume = (float) AppSettings.instance.getInt("app_volume", 100) / 100.0f;
			soundPool.setVolume(soundId, volume, volume);
			soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
		}
	}

	/**
	 * Walks forward range by range from position until a range is longer than "cue_auto_skip_sec"
	 * (default 120 s) and returns that range's start. Example: cues 0, 30000, 60000, 300000 and
	 * position 10000: [0,30000] and [30000,60000] are short, [60000,300000] is 240000 ms, so 60000
	 * is returned. It returns -1 if the first range is already long, and 0 when a short range is
	 * the last one.
	 */
	public static int findAutoSkipTarget(int position) {
		if (currentPath == null) return -1;

		int targetDur = AppSettings.instance.getInt("cue_auto_skip_sec", 120) * 1000;
		int prevPos = -1;
		int[] ranges;
		while (true) {
			ranges = findCueRange(position);
			if (ranges == null || ranges.length < 4) return prevPos;
			if (ranges[1] == 0) return prevPos;
			if (ranges[1] - ranges[0] > targetDur) break;
			// ranges[2] is the range's cue index and ranges[3] the cue count, so this is true for
			// the last cue's range.
			if (ranges[2] + 1 >= ranges[3]) {
				return 0;  // terminate
			}
			position = ranges[1];
			prevPos = ranges[1];
		}
		return prevPos;
	}

	/**
	 * Returns the cached static list itself when present, so callers that mutate the result mutate
	 * the cache. Without AppSettings or a non-empty "current_path`, a fresh empty list is returned
	 * and nothing is cached. Otherwise it records currentPath and startOffsetSec, then reads
	 * chapters from the file when getPosition is negative, or parses the stored cue string.
	 */
	public static List<Cue> loadCues() {
		List<Cue> cueList = new ArrayList<>();
		final AppSettings settings = AppSettings.instance;
		if (settings == null) return cueList;
		String path = settings.getString("current_path", null);
		if (path == null || path.isEmpty()) return cueList;
		// The cache is not checked against the path here; resetPlayback clears it, so the next
		// call reloads.
		if (cues != null) return cues;
		currentPath = path;
		startOffsetSec = -1;
		long t = FileEntry.parseDateAndTime(currentPath, false);
		if (t >= 0) startOffsetSec = (int)(t / 1000);

		// try internal database
		if (settings.getPosition(currentPath) < 0) {
			// read and write to db
			cueList = MetadataDialog.readChapters(AppSettings.appContext, currentPath);
			// Only a non-empty chapter list is inserted; the empty result is still cached.
			if (cueList.size() > 0) settings.insertOrUpdateCuelist(currentPath, serializeCues(cueList));
			cues = cueList;
			return cues;
		}

		String cuelist = settings.getCuelist(currentPath);
		if (!cuelist.isEmpty()) {
			// Records are "msec:comment" separated by commas, e.g. "0:Intro,90000:News%2c weather"
			// gives two cues, the second commented "News, weather". Limit 2 keeps colons inside
			// comments, and a record that is not a number makes parseInt throw.
			String[] records = cuelist.split(",", 0);
			for (String record : records) {
				String[] fields = record.split(":", 2);
				int msec = Integer.parseInt(fields[0]);
				String comment = fields.length > 1 ? fields[1].replace("%2c", ",") : "";
				cueList.add(new Cue(msec, comment));
			}
		}
		cues = cueList;
		return cues;
	}

	/**
	 * Writes only to the settings store under the current path; the static cache is untouched, so
	 * callers pass the cached list or assign cues first.
	 */
	public static void saveCues(List<Cue> newCues) {
		final AppSettings settings = AppSettings.instance;
		String path = settings.getString("current_path", null);
		if (path == null || path.isEmpty()) return;

		// database
		String cuelist = serializeCues(newCues);
		settings.updateCuelist(path, cuelist);
	}

	// returns { range start, range end, index of the range's cue, cue count }
	public static int[] findCueRange(int position) {
		// prev ends as the last cue at or before position and next as the first cue after it.
		// count reaches that prev cue's index: it is incremented per earlier cue and decremented
		// once on break. Example: cues 0, 30000, 60000 and position 45000 give {30000, 60000, 1,
		// 3}; a position before the first cue gives prev 0 and index -1.
		List<Cue> cueList = loadCues();
		if (currentPath == null) return null;

		int count = 0;
		int prev = 0;
		int next = 0;
		for (Cue cue : cueList) {
			if (cue.msec > position) {
				next = cue.msec;
				count--;
				break;
			}
			prev = cue.msec;
			count++;
		}

		// final track end
		if (next == 0) {
			// With no later cue, the stored duration closes the last range and the index becomes
			// size-1. Example: cues 0, 30000, duration 100000 and position 50000 give {30000,
			// 100000, 1, 2}. A position at or past the duration, or a duration of 0, yields null.
			int[] ranges = new int[2];
			final AppSettings settings = AppSettings.instance;
			settings.getPositionAndDuration(currentPath, ranges);
			int end = ranges[1];
			if (end > position) {
				next = end;
				count = cueList.size() - 1;
			} else {
				return null;
			}
		}

		return new int[] { prev, next, count, cueList.size() };
	}

	/**
	 * Uses the same scan as findCueRange, but for the last range it takes the stored duration
	 * without comparing it to position. It then sends the range, the repeat flag and the position
	 * to the service. Auto-skip changes call it with position 0.
	 */
	public static void sendRepeatPoint(Context context, int position) {
		if (currentPath == null) return;

		// search repeat points
		int startPosition = 0;
		int endPosition = 0;
		List<Cue> cueList = loadCues();
		for (Cue cue : cueList) {
			if (cue.msec > position) {
				endPosition = cue.msec;
				break;
			}
			startPosition = cue.msec;
		}
		if (endPosition == 0) {
			// last range
			int[] length = new int[2];
			final AppSettings settings = AppSettings.instance;
			settings.getPositionAndDuration(currentPath, length);
			endPosition = length[1];
		}

		Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
		intent.putExtra("command", "repeat_point");
		intent.putExtra("start", startPosition);
		intent.putExtra("end", endPosition);
		intent.putExtra("repeat", repeatEnabled);
		intent.putExtra("millisec", position);
		RadioPlayerService.startServiceCompat(context, intent);
	}

	/**
	 * Clears the static cache even when activity is null, so the next loadCues reloads for
	 * whatever "current_path" then holds. It then drops the service's repeat point only if the
	 * service is running, and reports "0" with code 1002 to the activity.
	 */
	public static void resetPlayback(androidx.fragment.app.FragmentActivity activity) {
        needsReload = true;
		cues = null;
		currentPath = null;
		playingIndex = -1;

		if (activity == null)
			return;

		// remove repeat point
		if (isServiceRunning(activity)) {
			Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
			intent.putExtra("command", "repeat_point");
			intent.putExtra("repeat", false);
			RadioPlayerService.startServiceCompat(activity, intent);
		}
		// reset cuesheet
		String value = String.valueOf(0);
		if (activity instanceof ResultHandler)
			((MainActivity) activity).onResult(null, 1002, value, null);
	}

	public static void initSoundPool(Context context) {
		// Built once; the single stream means a new play can take over the one before it. Below
		// Lollipop no pool exists, so playSe stays silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && soundPool == null) {
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();
			soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
			soundId = soundPool.load(context, R.raw.se, 1);
		}
	}

	/**
	 * Persists the flag first, then takes the int returned by notifyCallback(1004) as the current
	 * position and resends the range with the new flag.
	 */
	public final void setRepeat(boolean repeat) {
		AppSettings.instance.putInt("cue_repeat", repeat ? 1 : 0);
		repeatEnabled = repeat;
		int position = notifyCallback(1004);
		sendRepeatPoint(activity, position);
	}

	/**
	 * Enabling persists nothing here. It opens the dialog prefilled from settings, and the result
	 * comes back as request 4100 in onActivityResult, which stores it. Disabling writes false at
	 * once and resends the repeat point at 0.
	 */
	public final void setAutoSkip(boolean enable) {
		AppSettings settings = AppSettings.instance;
		if (enable) {
			androidx.fragment.app.FragmentManager fm = getFragmentManager();
			if (fm == null) return;

			int skipTimeSeconds = settings.getInt("cue_auto_skip_sec", 120);
			boolean playSe = settings.getBoolean("cue_auto_skip_se", false);
			AutoSkipDialogFragment dialog = new AutoSkipDialogFragment();
			dialog.setTargetFragment(this, 4100);
			Bundle args = new Bundle();
			args.putInt("num", skipTimeSeconds);
			args.putInt("type", autoSkipType);
			args.putBoolean("enable", true);
			args.putBoolean("sound_effect", playSe);
			dialog.setArguments(args);
			dialog.show(fm, "edit suto skip");
		} else {
			settings.putBoolean("cue_auto_skip_enable", false, false);
            sendRepeatPoint(activity, 0);
		}
	}

	public final void updateRepeatButtons() {
		// Exactly one of the two buttons is visible; tapping it switches to the other state in
		// onClick.
		repeatEnabled = AppSettings.instance.getInt("cue_repeat", 0) == 1;
		rootView.findViewById(R.id.imageButton_cuelist_repeat).setVisibility(repeatEnabled ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.imageButton_cuelist_repeat_off).setVisibility(repeatEnabled ? View.GONE : View.VISIBLE);
	}

	public final void updateAutoSkipButtons() {
		boolean enabled = AppSettings.instance.getBoolean("cue_auto_skip_enable", false);
		rootView.findViewById(R.id.imageButton_cuelist_auto_skip).setVisibility(enabled ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.imageButton_cuelist_auto_skip_off).setVisibility(enabled ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// rootView must already exist from inflateView in onCreateView. firstLoad is set so the
		// first refreshList restores the saved scroll instead of overwriting it.
		super.onActivityCreated(savedInstanceState);

		final AppSettings settings = AppSettings.instance;

		(rootView.findViewById(R.id.button_cue)).setOnClickListener(new AddCueClickListener(this));
		(rootView.findViewById(R.id.imageButton_delete)).setOnClickListener(this);
		(rootView.findViewById(R.id.imageButton_cancel)).setOnClickListener(this);
		(rootView.findViewById(R.id.imageButton_save)).setOnClickListener(this);
		(rootView.findViewById(R.id.imageButton_cuelist_menu)).setOnClickListener(this);

		updateRepeatButtons();
		(rootView.findViewById(R.id.imageButton_cuelist_repeat)).setOnClickListener(this);
		(rootView.findViewById(R.id.imageButton_cuelist_repeat_off)).setOnClickListener(this);

		updateAutoSkipButtons();
		(rootView.findViewById(R.id.imageButton_cuelist_auto_skip)).setOnClickListener(this);
		(rootView.findViewById(R.id.imageButton_cuelist_auto_skip_off)).setOnClickListener(this);

		cursorBgColor = activity.getResources().getColor(R.color.cuelist_cursor_bg);
		firstLoad = true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) return;

		if (requestCode == 1005) {
			Uri uri = data.getData();
			if (uri == null) return;
			// The persistable grant keeps the picked document writable after this result is
			// handled.
			activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			saveCueFile(uri.toString());
		} else if (requestCode == 100001) {
			String filename = data.getStringExtra("filename");
			// Builds "<last dir>/<name>.txt", and saveCueFile then takes it as a file path because
			// it starts with '/'.
			String path = getLastDirPath() + "/" + filename + ".txt";
			saveCueFile(path);
		} else if (requestCode == 100002) {
			String comment = data.getStringExtra("filename");
			int msec = data.getIntExtra("msec", -1);
			boolean found = false;
			if (msec >= 0) {
				// loadCues returns the cache, so setting the comment here edits the cache too.
				// Only the first cue with exactly this msec is changed, and nothing is saved if
				// none matches.
				List<Cue> cues = loadCues();
				for (int i = 0; i < cues.size(); i++) {
					Cue cue = cues.get(i);
					if (cue.msec == msec) {
						cue.comment = comment;
						cues.set(i, cue);
						found = true;
						break;
					}
				}
				if (found) {
					saveCues(cues);
					if (rootView != null) {
						// Rebuilds every row: each one ends at the next cue's start, and the last
						// ends at trackEndMs.
						List<CueItem> newItems = new ArrayList<>();
						for (int i = 0; i < cues.size(); i++) {
							Cue c = cues.get(i);
							int duration = trackEndMs;
							if (i < cues.size() - 1)
								duration = (cues.get(i + 1)).msec;
							CueItem item = new CueItem(c, duration);
							newItems.add(item);
						}
						// add to list
						ListView listView = rootView.findViewById(R.id.listView);
						CueAdapter adapter = (CueAdapter) listView.getAdapter();
						adapter.clear();
						adapter.addAll(newItems);
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (requestCode == 4100) {
			AppSettings settings = AppSettings.instance;
			boolean enable = data.getBooleanExtra("enable", false);
			settings.putBoolean("cue_auto_skip_enable", enable, enable);
			boolean seEnable = data.getBooleanExtra("sound_effect", false);
			settings.putBoolean("cue_auto_skip_se", seEnable, seEnable);
			settings.putInt("cue_auto_skip_sec", data.getIntExtra("num", 120));
			// Only kept in memory, unlike the other three values, which go to settings.
			autoSkipType = data.getIntExtra("type", 0);
            // Resends the repeat point at position 0 so the service receives the updated settings,
            // then flips the visible button.
            sendRepeatPoint(activity, 0);
			updateAutoSkipButtons();
		} else if (requestCode == 1006) {
			Uri uri = data.getData();
			if (uri == null) return;
			activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			uri = Uri.parse(uri.toString());
			InputStream is = null;
			boolean success = false;
			try {
				androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, uri);
				is = activity.getContentResolver().openInputStream(file.getUri());
				if (is != null) {
					InputStreamReader streamReader = new InputStreamReader(is);
					BufferedReader reader = new BufferedReader(streamReader);
					String line;
					ArrayList<Cue> newCues = new ArrayList<>();
					// Each line is trimmed and split at the first tab, e.g. "90000\tNews" gives
					// Cue(90000, "News"). Blank or non-numeric lines throw inside the inner try
					// and are skipped.
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						String[] fields = line.split("\t", 2);
						try {
							int pos = Integer.valueOf(fields[0]);
							String comment = fields.length > 1 ? fields[1] : "";
							newCues.add(new Cue(pos, comment));
						} catch (Exception e) {
							// skip invalid line
						}
					}
					reader.close();
					success = true;
					// update
					cues = newCues;
					saveCues(cues);
					firstLoad = true;
					scrollPosition = 0;
					scrollOffset = 0;
					refreshList();
				}
			} catch (IOException e) {
				// skip
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignored) {
					}
				}
			}
			// success is set only after the whole stream was read; an IOException or a null stream
			// reports the failure text.
			notifyCallbackWithPath(22, activity.getString(success ? R.string.toast_loaded : R.string.toast_load_failed));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Lets the next onResume rebuild the list for this new view.
		viewActive = true;
		return inflateView(inflater, container, R.layout.fragment_cuelist);
	}

	@Override
	public void onDestroyView() {
		// Saves the scroll into static fields so a recreated view can restore it through
		// refreshList.
		ListView listView = activity.findViewById(R.id.listView);
		if (listView != null) {
			// save scroll position
			scrollPosition = listView.getFirstVisiblePosition();
			scrollOffset = (listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0).getTop();
		}
		super.onDestroyView();
	}

	/**
	 * Writes the cached cues one per line: milliseconds, then a tab and the comment when it is
	 * non-empty, ended by the platform separator. Cue(90000, "News") becomes "90000\tNews", the
	 * format the 1006 loader reads. A path starting with '/' is written as a file; anything else
	 * is parsed as a content URI.
	 */
	public final void saveCueFile(String path) {
		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		for (Cue cue : cues) {
			sb.append(cue.msec);
			String comment = cue.comment;
			if (comment != null && !comment.isEmpty()) {
				sb.append("\t");
				sb.append(cue.comment);
			}
			sb.append(newline);
		}
		String data = sb.toString();

		// save file
		if (path.indexOf('/') == 0) {
			try {
				File file = new File(path);
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
				PrintWriter writer = new PrintWriter(bufferWriter);
				writer.write(data);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// saf
			Uri uri = Uri.parse(path);
			OutputStream os;
			try {
				androidx.documentfile.provider.DocumentFile file = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, uri);
				os = activity.getContentResolver().openOutputStream(file.getUri());
			} catch (FileNotFoundException e) {
				return;
			}
			// openOutputStream can return null, in which case nothing is written.
			if (os == null) return;
			OutputStreamWriter streamWriter = new OutputStreamWriter(os);
			BufferedWriter bufferWriter = new BufferedWriter(streamWriter);
			PrintWriter writer = new PrintWriter(bufferWriter);
			writer.write(data);
			writer.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 21 comes from requestSaveAs; when granted, the save-as flow restarts, and a denial
		// does nothing.
		if (requestCode == 21) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestSaveAs();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// viewActive is true only after a view was inflated since the last refresh, so other
		// resumes keep the existing adapter.
		if (viewActive) refreshList();
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		// Each checked row removes the first cache cue with the same msec. Rows are removed
		// afterwards, not during the loop over adapter.items, to avoid changing the list being
		// iterated.
		if (id == R.id.imageButton_delete) {
			ListView listView = rootView.findViewById(R.id.listView);
			CueAdapter adapter = (CueAdapter) listView.getAdapter();
			List<CueItem> items = adapter.items;
			List<Cue> cueList = loadCues();
			List<CueItem> removeItems = new ArrayList<>();
			for (CueItem item : items) {
				if (item.checked) {
					// delete for 'items'
					int msec = item.msec;
					// delete for database
					Cue targetCue = null;
					for (Cue cue : cueList) {
						if (cue.msec == msec) {
							targetCue = cue;
							break;
						}
					}
					cueList.remove(targetCue);
					removeItems.add(item);
				}
			}
			for (CueItem item : removeItems)
				adapter.remove(item);
			// Neighbouring rows change their end when a cue goes away, so durations are recomputed
			// before saving and resending the range.
			adapter.updateDurations(trackEndMs);
			saveCues(cueList);
			int position = notifyCallback(1004);
			sendRepeatPoint(activity, position);
			// clear selection
			selectedCount = 0;
			updateSelectionButtons();
		} else if (id == R.id.imageButton_cancel) {
			// reset selection
			ListView listView = rootView.findViewById(R.id.listView);
			CueAdapter adapter = (CueAdapter) listView.getAdapter();
			List<CueItem> items = adapter.items;
			for (int i = 0; i < items.size(); i++) {
				CueItem item = items.get(i);
				if (item.checked) {
					item.checked = false;
					// Changing the data model fires no checkbox listener; invalidateViews makes
					// getView rebind every checkbox from item.checked.
					items.set(i, item);  // not fired onCheckedChanged()
				}
			}
			selectedCount = 0;
			listView.invalidateViews();  // get checked from data
			updateSelectionButtons();
		} else if (id == R.id.imageButton_save) {
			androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_cuelist_file, popup.getMenu());
			popup.setOnMenuItemClickListener(this);
			popup.show();
		} else if (id == R.id.imageButton_cuelist_auto_skip) {
			// The "auto_skip" button is the one shown while enabled, so tapping it disables; the
			// "off" button opens the dialog instead.
			setAutoSkip(false);
			updateAutoSkipButtons();
		} else if (id == R.id.imageButton_cuelist_auto_skip_off) {
			setAutoSkip(true);
		} else if (id == R.id.imageButton_cuelist_repeat) {
			setRepeat(false);
			updateRepeatButtons();
		} else if (id == R.id.imageButton_cuelist_repeat_off) {
			setRepeat(true);
			updateRepeatButtons();
		} else if (id == R.id.imageButton_cuelist_menu) {
			// option menu
			AppSettings settings = AppSettings.instance;
			final androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(activity, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_cuelist_option, popup.getMenu());
			// The check mark reflects "cue_button" == 1; onMenuItemClick flips it.
			popup.getMenu().findItem(R.id.menu_item_cuelist_add_button)
					.setChecked(settings.getInt("cue_button", 0) == 1);
			popup.setOnMenuItemClickListener(this);
			popup.show();
		}
	}

	/**
	 * index ends as the count of cues below insertMsec, which keeps the list sorted, e.g. cues 0,
	 * 30000, 60000 and 45000 give index 2. An exact duplicate position is ignored. The cache and
	 * the adapter get the same index, so rows stay aligned with cues.
	 */
	public void addCue(int insertMsec) {
		List<Cue> cueList = loadCues();
		int index = 0;
		Cue targetCue = null;
		for (Cue cue : cueList) {
			if (cue.msec == insertMsec) {
				return;  // do not add same position cue
			} else if (cue.msec > insertMsec) {
				break;
			}
			index++;
		}

		// add to 'cues'
		targetCue = new Cue(insertMsec, "");  // blank comment
		cueList.add(index, targetCue);

		// add to list
		ListView listView = rootView.findViewById(R.id.listView);
		CueAdapter adapter = (CueAdapter) listView.getAdapter();
		// The end of 0 is a placeholder: updateDurations sees it differs and sets the real end and
		// text.
		adapter.insert(new CueItem(targetCue, 0), index);
		adapter.updateDurations(trackEndMs);

		// update database
		saveCues(cueList);

		int position = notifyCallback(1004);
		sendRepeatPoint(activity, position);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The add-button toggle stores "cue_button" and notifies the host with 1005. "New" empties
		// the cache and saves it; "load" opens a text picker answered as 1006, and "save as" goes
		// through requestSaveAs.
		switch (item.getItemId()) {
			case R.id.menu_item_cuelist_add_button: {
				boolean enable = !item.isChecked();
				item.setChecked(enable);
				AppSettings.instance.putInt("cue_button", enable ? 1 : 0);
				notifyCallback(1005);
				return true;
			}
			case R.id.menu_item_cuelist_file_new:
				// Clearing the cache in place matters because loadCues returns a non-null cache as
				// is, so refreshList then shows an empty list.
				if (cues == null) cues = new ArrayList<>();
				cues.clear();
				saveCues(cues);
				refreshList();
				return true;
			case R.id.menu_item_cuelist_file_loadas: {
	            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	            intent.addCategory(Intent.CATEGORY_OPENABLE);
	            intent.setType("text/plain");
	            startActivityForResult(intent, 1006);
	            return true;
	        }
			case R.id.menu_item_cuelist_file_saveas:
				requestSaveAs();
				return true;
		}
		return false;
	}

    public final void requestSaveAs() {
        // On M and later the storage permission is checked first; a request comes back through
        // onRequestPermissionsResult with code 21, which calls this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean grant = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			if (!grant) {
				String[] perms = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
				requestPermissions(perms, 21);
				return;
			}
		}
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        String s = defaultCueFileName() + ".txt";
        intent.putExtra(Intent.EXTRA_TITLE, s);
        // The picked document comes back as request 1005 and is saved through its URI.
        startActivityForResult(intent, 1005);
    }

	public final String defaultCueFileName() {
		Calendar now = Calendar.getInstance();
		String format = getResources().getString(R.string.default_cuelist_filename);
		// Calendar months are 0-based, hence +1. The resource format receives year, month, day,
		// hour and minute in that order.
		return String.format(Locale.US, format, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/**
	 * Parses "dir_info" JSON into DirInfo entries and uses the last entry's path. Returns null
	 * when the value is missing or empty, the path is empty or starts with "recent", or parsing
	 * throws.
	 */
	public final String getLastDirPath() {
		final AppSettings settings = AppSettings.instance;
		List<DirInfo> dirs;
		String json = settings.getString("dir_info", null);
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			com.google.gson.Gson gson = new com.google.gson.Gson();
			Type type = new com.google.gson.reflect.TypeToken<List<DirInfo>>() {}.getType();
			dirs = gson.fromJson(json, type);
			if (dirs.size() > 0) {
				DirInfo dir = dirs.get(dirs.size() - 1);
				String path = dir.path;
				if (path == null || path.isEmpty()) {
					return null;
				} else {
					if (path.indexOf("recent") == 0) return null;
				}
				return path;
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public final void updateSelectionButtons() {
		boolean select = selectedCount > 0;
		// Shows the selection button group while any row is checked and the normal group
		// otherwise.
		rootView.findViewById(R.id.group_button_normal).setVisibility(select ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.group_button_select).setVisibility(select ? View.VISIBLE : View.GONE);
	}


	/**
	 * Rebuilds the whole adapter from loadCues, which also resets selectedCount. When
	 * notifyCallback(1000) returns 0, trackEndMs comes from the stored duration of "current_path";
	 * otherwise from RadioPlayerService.getCurrentLength.
	 */
	public final void refreshList() {
		if (rootView == null) return;
        viewActive = false;
        List<Cue> cueList = loadCues();

		showOnAirTime = AppSettings.instance.getBoolean("use_show_onair_time", false);

		ListView listView = activity.findViewById(R.id.listView);
		if (listView == null) return;
		if (firstLoad) {
			firstLoad = false;
		} else {
			// save scroll position
			scrollPosition = listView.getFirstVisiblePosition();
			scrollOffset = (listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0).getTop();
		}

		// get track end time
		trackEndMs = 0;
		final AppSettings settings = AppSettings.instance;
		int playbackSource = notifyCallback(1000);
		if (playbackSource == 0) {
			String path = settings.getString("current_path", null);
			if (path != null && !path.isEmpty()) {
				int[] len = new int[2];
				settings.getPositionAndDuration(path, len);
				if (len[1] > 0) trackEndMs = len[1];
			}
		} else {
			RadioPlayerService.getCurrentPosition();
			trackEndMs = RadioPlayerService.getCurrentLength();
		}

		// add to list
		List<CueItem> items = new ArrayList<>();
		for (int i = 0; i < cueList.size(); i++) {
			Cue cue = cueList.get(i);
			int duration = trackEndMs;
			if (i < cueList.size() - 1)
				duration = (cueList.get(i + 1)).msec;
			CueItem item = new CueItem(cue, duration);
			items.add(item);
		}

		// apply adapter
		CueAdapter adapter = new CueAdapter(activity, R.layout.cuelist, items);
		listView.setAdapter(adapter);
		// Applied after setAdapter so the new rows are in place to scroll to.
		listView.setSelectionFromTop(scrollPosition, scrollOffset);

		// listeners
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				CueAdapter adapter = (CueAdapter) ((ListView) parent).getAdapter();
				List<CueItem> items = adapter.items;
				if (selectedCount > 0) {
					// toggle check box
					CheckBox checkBox = v.findViewById(R.id.checkBox);
					CueItem item = items.get(position);
					boolean checked = item.toggleChecked();
					checkBox.setChecked(checked);
				} else {
					int targetMsec = items.get(position).msec;
					notifyCallbackWithPath(1003, String.valueOf(targetMsec));
					if (notifyCallback(1000) == 0) {
						RadioPlayerService.sendCommand(activity, RadioPlayerService.ACTION_PLAY);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				CueAdapter adapter = (CueAdapter) ((ListView) parent).getAdapter();
				CueItem item = adapter.items.get(position);
				FilenameDialog dialog = new FilenameDialog();
				dialog.setTargetFragment(CueListFragment.this, 100002);
				Bundle args = new Bundle();
				args.putInt("msec", item.msec);
				args.putString("folder", item.startText);
				args.putString("filename", item.comment);
				dialog.setArguments(args);
				dialog.show(activity.getSupportFragmentManager(), "edit comment");
				return true;
			}
		});
    }
	
	/**
	 * One cue point: an offset into the track in milliseconds and a free-text comment.
	 */
	public static class Cue {
        public int msec;
        public String comment;
        public Cue(int msec, String comment) {
        	this.msec = msec;
        	this.comment = comment;
        }
        
        /**
         * An end of 0 means unknown and prints nothing. Seconds round up: 0 to 83456 ms gives
         * (83456+999)/1000 = 84, so "(1:24)".
         */
        public static String formatDuration(int startMsec, int endMsec) {
        	if (endMsec == 0) return "";
        	int duration = endMsec - startMsec;
        	duration = (duration + 999) / 1000;
        	int minute = duration / 60;
        	int sec = duration % 60;
        	return String.format(Locale.US, "(%d:%02d)", minute, sec);
        }

		public String serialize() {
        	// Commas are escaped as "%2c" because a comma separates records in the stored string.
        	return msec + ":" + comment.replace(",", "%2c");
		}
    }

	/**
	 * Joins the records with commas; an empty list gives "", which loadCues reads back as no cues.
	 */
	public static String serializeCues(List<Cue> cues) {
		final StringBuilder sb = new StringBuilder();
		if (cues.size() > 0) sb.append(cues.get(0).serialize());
		for (int i = 1; i < cues.size(); i++) {
			sb.append(",");
			sb.append(cues.get(i).serialize());
		}
		return sb.toString();
	}

	/**
	 * ArrayAdapter keeps the given list as its backing list, so insert, remove and clear through
	 * the adapter are visible through items.
	 */
	public class CueAdapter extends ArrayAdapter<CueItem> {
		public List<CueItem> items;
		public LayoutInflater inflater;

		public CueAdapter(Context context, int textViewResourceId, List<CueItem> objects) {
			super(context, textViewResourceId, objects);
			items = objects;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// A new adapter starts with all rows unchecked, so the shared selection count restarts
    		// at 0.
    		selectedCount = 0;
        }

		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
            if (view == null) view = inflater.inflate(R.layout.cuelist, parent, false);
			CueItem item = items.get(position);
			TextView textView;
            if (startOffsetSec >= 0 && showOnAirTime) {
            	textView = view.findViewById(R.id.textView);
            	textView.setText(item.onAirText);
			} else {
				textView = view.findViewById(R.id.textView);
				textView.setText(item.startText);
			}

			textView = view.findViewById(R.id.textView_duration);
            textView.setText(item.durationText);
			textView = view.findViewById(R.id.textView_comment);
            textView.setText(item.comment);
			if (position == playingIndex) {
				view.setBackgroundColor(cursorBgColor);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			CheckBox checkBox = view.findViewById(R.id.checkBox);
			// unregist listener
			checkBox.setOnCheckedChangeListener(null);
			// mapping data model
			checkBox.setChecked(item.checked);
			// Not focusable, so taps on the row body still reach the ListView's item listeners.
			checkBox.setFocusable(false);
			checkBox.setClickable(true);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					items.get(position).checked = isChecked;
					if (isChecked) {
						selectedCount++;
						// Buttons are redrawn only on the 0→1 and 1→0 transitions, the only ones
						// that change which group is shown.
						if (selectedCount == 1) updateSelectionButtons();
					} else {
						selectedCount--;
						if (selectedCount == 0) updateSelectionButtons();
					}
				}
			});

            return view;
        }

		/**
		 * Sets each row's end to the next row's msec, or to lastDuration for the last row. It
		 * notifies the view only when at least one end changed.
		 */
		public void updateDurations(int lastDuration) {
			int count = items.size();
			boolean needsRefresh = false;
			for (int i = 0; i < count; i++) {
				CueItem cueItem = items.get(i);
				int duration = lastDuration;
				if (i < count - 1)
					duration = (items.get(i + 1)).msec;
				if (cueItem.endMs != duration) {
					cueItem.endMs = duration;
					cueItem.durationText = Cue.formatDuration(cueItem.msec, cueItem.endMs);
					needsRefresh = true;
				}
			}
			if (needsRefresh) notifyDataSetChanged();
		}
	}

	/**
	 * Display model for one row, with its texts computed once in the constructor.
	 */
	public class CueItem {
		public String startText;
		public String onAirText;
		public int msec;
		public int endMs;
		public String durationText;
		public String comment;
		/**
		 * A boxed Boolean, set to false in the constructor so toggleChecked never unboxes null.
		 */
		public Boolean checked;

		public CueItem(Cue cue, int endMs) {
			msec = cue.msec;
			this.endMs = endMs;
			durationText = Cue.formatDuration(msec, endMs);
			comment = cue.comment;
			int hour, min, sec, tenths;

			// Example: 83456 ms gives "1:23.4". Minutes are not wrapped into hours.
			min  = msec / (60 * 1000);
			sec  = msec / 1000 % 60;
			tenths = msec / 100 % 10;
			startText = String.format(Locale.US, "%d:%02d.%1d", min, sec, tenths);

			// on-air time of the cue
			int totalSec = msec / 1000 + CueListFragment.startOffsetSec;
			hour = totalSec / (60 * 60);
			min  = totalSec / 60 % 60;
			sec  = totalSec % 60;
			onAirText = String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
			checked = false;
		}

		public boolean toggleChecked() {
			checked = !checked;
			return checked;
		}
	}
}
