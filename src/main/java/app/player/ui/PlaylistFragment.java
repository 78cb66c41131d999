/*
 * Shows and edits an ordered list of media paths. The list is stored through AppSettings under
 * "playlist.txt", kept in a static in-memory cache, and the "playlist_index" setting marks the
 * current entry. Static methods let other code step through tracks and add or remove paths; they
 * raise playlistChanged so the next refreshList rebuilds the RecyclerView adapter instead of
 * updating rows in place. A row's enabled flag is its check mark; checkedCount mirrors it, and
 * updateButtons uses it to swap the two toolbar groups. Playlists are read from and written to M3U
 * text by plain file path or by content URI picked through the system document UI, with picker
 * results arriving in onActivityResult.
 */
package app.player.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 *
 * 再生リスト
 */

public class PlaylistFragment extends DocumentPickerFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * Shared across instances and static callers: when true, the next refreshList discards the
     * adapter and rebuilds every row from the stored playlist; when false it only patches badges,
     * sizes and stars on the rows that already exist.
     */
    public static boolean playlistChanged;
    /**
     * Row under the last long-press menu; the context menu entries and the metadata dialog result
     * (request 100002) act on it.
     */
    public ListItem contextItem = null;

    /**
     * Set only by the rebuild branch of refreshList; the top-button handler reads its items
     * directly, while most other methods fetch the adapter from the RecyclerView.
     */
    public PlaylistAdapter adapter;
    /**
     * Kept between rebuilds so the scroll position can be read before a new adapter is installed;
     * onDestroyView clears it so the next view gets a new manager.
     */
    public LinearLayoutManager layoutManager;
    /**
     * Number of rows whose enabled flag is set; zero or less makes updateButtons show the normal
     * button group, anything above shows the selection group.
     */
    public static int checkedCount;
    public Drawable newMarkIcon;
    public Drawable playingMarkIcon;
    public Drawable folderIcon;
    public Drawable videoIcon;
    public Drawable fileIcon;

    /**
     * Cache of the stored list. loadPlaylistData returns this very instance, so a caller that adds
     * or removes entries changes the cache at once, before savePlaylistData writes it out.
     */
    public static List<String> playlistCache;
    /**
     * Held around the load, modify and save sequences in the add, remove, reorder, drag and delete
     * paths so two of them cannot interleave on the shared cache.
     */
    public final static Object playlistLock = new Object();
    /**
     * Static so the first visible row and its pixel offset survive a destroyed view and are
     * restored by the next rebuild in refreshList.
     */
    public static int scrollPosition;
    public static int scrollOffset;

    /**
     * The three abstract listener bases only add an owner reference to the enclosing fragment;
     * refreshList attaches anonymous subclasses of them to each new adapter.
     */
    public abstract class ItemClickListener implements PlaylistAdapter.ClickListener
    {
        public final PlaylistFragment owner = PlaylistFragment.this;
    }

    public abstract class ItemLongClickListener implements PlaylistAdapter.LongClickListener
    {
        public final PlaylistFragment owner = PlaylistFragment.this;
    }

    public abstract class ItemDragListener implements PlaylistAdapter.DragListener
    {
        public final PlaylistFragment owner = PlaylistFragment.this;
    }

    /**
     * Returns the entry at the stored index, treating -1 as the first entry and saving that index.
     * Example: three entries with index -1 yields entry 0 and stores 0; an index of 3 or more
     * resets the index to -1 and returns null.
     */
    public static String getCurrentTrack ()
    {
        AppSettings prefs = AppSettings.instance;
        List<String> playlist = loadPlaylistData(prefs);
        if (playlist.size() == 0) {
            return null;
        }

        int playlistIndex = prefs.getInt("playlist_index", -1);
        if (playlistIndex < 0) {
            playlistIndex = 0;
        }
        if (playlist.size() <= playlistIndex) {
            prefs.putInt("playlist_index", -1);
            prefs.save();
            return null;
        }
        String path = playlist.get(playlistIndex);

        prefs.putInt("playlist_index", playlistIndex);
        prefs.save();
        return path;
    }

    // リストの最後に来たら->nullを返す
    public static String getNextTrack ()
    {
        AppSettings prefs = AppSettings.instance;
        List<String> playlist = loadPlaylistData(prefs);
        // Adds one to the stored index before any check, so a stored -1 starts at entry 0.
        // Example: three entries at index 2 gives 3, which is out of range, so the index goes back
        // to -1 and the next call starts over at entry 0.
        int playlistIndex = prefs.getInt("playlist_index", -1) + 1;
        if (playlist.size() == 0) {
            return null;
        }

        if (playlist.size() <= playlistIndex) {
            prefs.putInt("playlist_index", -1);
            prefs.save();
            return null;
        }
        String path = playlist.get(playlistIndex);

        prefs.putInt("playlist_index", playlistIndex);
        prefs.save();
        return path;
    }

    public static String getPreviousTrack ()
    {
        AppSettings prefs = AppSettings.instance;
        // A stored index of 0 or -1 gives a negative result, so there is no previous track and
        // nothing is saved. An index past the end of a list that has shrunk is pulled back to the
        // last entry.
        int playlistIndex = prefs.getInt("playlist_index", -1) - 1;
        if (playlistIndex < 0) {
            return null;
        }

        List<String> playlist = loadPlaylistData(prefs);
        if (playlist.size() == 0) {
            return null;
        }
        if (playlist.size() <= playlistIndex) {
            playlistIndex = playlist.size() - 1;
        }
        String path = playlist.get(playlistIndex);

        prefs.putInt("playlist_index", playlistIndex);
        prefs.save();
        // Set here because the playing row moves; the next refreshList rebuilds so the playing
        // badge follows.
        playlistChanged = true;
        return path;
    }

    public static void addToPlaylist (String path)
    {
        AppSettings prefs = AppSettings.instance;
        // The cached list is modified in place and then saved, so the lock covers the whole read,
        // add and write sequence.
        synchronized (PlaylistFragment.playlistLock) {
            List<String> playlist = PlaylistFragment.loadPlaylistData(prefs);
            playlist.add(path);
            PlaylistFragment.savePlaylistData(prefs, playlist);
            prefs.save();
        }
        playlistChanged = true;
    }

    /**
     * Same sequence as addToPlaylist, but the given paths are appended in their order in a single
     * save.
     */
    public static void addAllToPlaylist (List<String> list)
    {
        AppSettings prefs = AppSettings.instance;
        synchronized (PlaylistFragment.playlistLock) {
            List<String> playlist = PlaylistFragment.loadPlaylistData(prefs);
            playlist.addAll(list);
            PlaylistFragment.savePlaylistData(prefs, playlist);
            prefs.save();
        }
        playlistChanged = true;
    }

    // 削除
    public static void removeFromPlaylist (List<String> deleteList)
    {
        AppSettings prefs = AppSettings.instance;
        // Read before the loop; each removed entry at or before the current position pulls the
        // index back by one.
        int playlistIndex = prefs.getInt("playlist_index", -1);

        synchronized (PlaylistFragment.playlistLock) {
            List<String> playlist = PlaylistFragment.loadPlaylistData(prefs);
            // Walks from the end so removing an entry never shifts the ones not yet visited.
            // Example: [a,b,c,d] at index 2 with b and c removed: c at 2 drops the index to 1, b
            // at 1 drops it to 0, leaving [a,d] with index 0 on a. Removing the current entry
            // therefore moves the index to the entry before it, or to -1 when that was the first.
            for (int i = playlist.size() - 1; i >= 0; i--) {
                String path = playlist.get(i);
                if (deleteList.contains(path)) {
                    playlist.remove(i);
                    if (i <= playlistIndex) {
                        playlistIndex--;
                    }
                }
            }
            PlaylistFragment.savePlaylistData(prefs, playlist);
            // Clamps to the last entry in case the index still lies past the shortened list; an
            // empty list stores -1.
            prefs.putInt("playlist_index", (playlistIndex >= playlist.size()) ? playlist.size() - 1 : playlistIndex);
            prefs.save();
        }
        playlistChanged = true;
    }

    // 名前つけて保存
    public final void savePlaylistFile (boolean isInteractive)
    {
        // On API 23 and later without storage write permission it only asks for it under request
        // code 21 and returns; onRequestPermissionsResult then calls this method again in the
        // interactive form.
        boolean canWrite = true;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            int permissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 21);
                canWrite = false;
            }
        }

        if (!canWrite) {
            return;
        }

        AppSettings prefs = AppSettings.instance;
        String playlistPath = prefs.getString("playlist_path", null);
        // A non-interactive call with a remembered path overwrites that path directly; otherwise
        // the user picks a new document.
        if (!isInteractive && playlistPath != null && !playlistPath.isEmpty()) {
            savePlaylist(playlistPath);
            return;
        }

        // The picker answers with request code 1005, which records the chosen URI as the playlist
        // path and then writes the file; the suggested title is the date-based default name plus
        // ".m3u8".
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-mpegURL");
        String filename = buildDefaultFileName();
        intent.putExtra(Intent.EXTRA_TITLE, filename + ".m3u8");
        startActivityForResult(intent, 1005);
    }

    /**
     * Every popup opened here reports its choice to onMenuItemClick on this fragment.
     */
    public final void showPopupMenu (View view, int menuRes)
    {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    public final void savePlaylist (String playlistPath)
    {
        // Builds the whole M3U text first: an "#EXTM3U" header, then for each entry an
        // "#EXTINF:-1," line followed by the entry's path, each line ended by the platform line
        // separator.
        final String br = System.getProperty("line.separator");
        StringBuilder buf = new StringBuilder();
        buf.append("#EXTM3U").append(br);
        AppSettings prefs = AppSettings.instance;
        List<String> playlist = loadPlaylistData(prefs);
        for (String path : playlist) {
            FileEntry f = new FileEntry(path);
            buf.append("#EXTINF:-1,").append(br).append(f.getPath()).append(br);
        }

        Writer writer;
        // A path starting with '/' is written as an ordinary file; anything else is parsed as a
        // content URI and written through the content resolver.
        if (playlistPath.indexOf('/') == 0) {
            // ファイルとして存在
            try {
                File fp = new File(playlistPath);
                writer = new FileWriter(fp);
            } catch (IOException e) {
                // A file that cannot be opened is reported, and the title is left as it was.
                e.printStackTrace();
                notifyCallbackWithPath(22, "playlistの保存に失敗しました");
                return;
            }
        } else {
            Uri uri = Uri.parse(playlistPath);

            OutputStream out;
            try {
                // Opening through the document provider needs the URI permission taken in
                // onActivityResult; a missing stream or file returns without a message and without
                // changing the title.
                androidx.documentfile.provider.DocumentFile documentFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(activity, uri);
                out = activity.getContentResolver().openOutputStream(documentFile.getUri());
                if (out == null) {
                    return;
                }
            } catch (FileNotFoundException e) {
                return;
            }

            writer = new OutputStreamWriter(out);
        }
        BufferedWriter bw = new BufferedWriter(writer);
        final PrintWriter pw = new PrintWriter(bw);
        pw.write(buf.toString());
        // Closing flushes the buffered text, so write failures only show up in checkError after
        // this call.
        pw.close();
        // PrintWriter keeps write and close errors (such as a full disk) to itself.
        if (pw.checkError()) {
            notifyCallbackWithPath(22, "playlistの保存に失敗しました");
            return;
        }
        updateTitle();
    }

    // 読み込み
    public final void loadPlaylist (String uri, String charset, boolean fromRadiko)
    {
        // The folder holding the list file; relative entries in the file are resolved against it.
        String listDir = new FileEntry(uri).getParentPath();
        AppSettings prefs = AppSettings.instance;

        // The stored playlist is emptied and the index reset before reading, so a file that fails
        // halfway leaves an empty playlist rather than the old one; the new path is stored right
        // away.
        List<String> playlistData = new ArrayList<>();
        savePlaylistData(prefs, playlistData);
        prefs.putInt("playlist_index", -1);
        prefs.putString("playlist_path", uri);

        InputStream is = null;
        try {
            BufferedReader br;

            // Absolute paths are opened as files; everything else goes through the content
            // resolver, which needs an attached context. When the fragment has none it returns
            // early, so the emptied playlist is not marked changed and the settings are not saved.
            if (uri != null && uri.startsWith("/")) {
                is = new FileInputStream(uri);
            } else {
                Context context;
                if ((context = getContext()) == null) {
                    return;
                }
                is = context.getContentResolver().openInputStream(Uri.parse(uri));
            }
            br = new BufferedReader(new InputStreamReader(is, charset));

            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines starting with '#' (M3U directives such as "#EXTINF") and blank lines carry
                // no path and are skipped.
                if (line.indexOf('#') == 0) {
                    continue;
                } else if (line.isEmpty()) {
                    continue;
                }
                // Backslash separators are turned into '/'. Example: for a list in /music, the
                // line "sub\x.mp3" becomes "sub/x.mp3", which is relative and so resolves to
                // "/music/sub/x.mp3".
                line = line.replace('\\', '/');
                FileEntry item;

                if (line.indexOf('/') == 0) {
                    item = new FileEntry(line);
                } else {
                    item = new FileEntry(listDir + "/" + line);
                }

                // Entries whose file does not exist are dropped, so the loaded list can be shorter
                // than the file.
                if (item.exists()) {
                    playlistData.add(item.getPath());
                }
            }
            savePlaylistData(prefs, playlistData);

            // Callback code 5 is sent only for lists loaded from the Radiko flow.
            if (fromRadiko) {
                notifyCallback(5);
            }

            // onActivityResult stores a mapping from a file path to the document URI chosen when
            // saving; if this path has one, the URI becomes the stored playlist path.
            String cuelist = prefs.getCuelist(uri);
            if (!cuelist.isEmpty()) {
                prefs.putString("playlist_path", cuelist);
            }
        } catch (Exception e) {
            // 開けなかった、列挙できなかった
            notifyCallbackWithPath(22, "playlistの読み込みに失敗しました");
            // Any read or charset failure is reported with callback code 22 and the playlist is
            // emptied through clearPlaylist.
            clearPlaylist();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        playlistChanged = true;
        prefs.save();
        updateTitle();
    }

    public final void clearPlaylist ()
    {
        // Empties the stored list, drops the file path and resets the index under the lock, then
        // redraws the list, the buttons and the title.
        AppSettings prefs = AppSettings.instance;
        synchronized (playlistLock) {
            savePlaylistData(prefs, new ArrayList<String>());
            prefs.putString("playlist_path", null); // オンメモリ状態
            prefs.putInt("playlist_index", -1);
            prefs.save();
            playlistChanged = true;
        }
        refreshList();
        updateButtons();
        updateTitle();
    }

    public final void updateTitle ()
    {
        // Starts from the resource name for a new, unsaved list, which stays in place when no path
        // is stored or its name cannot be found.
        String filename = getResources().getString(R.string.playlist_file_new_name);
        AppSettings prefs = AppSettings.instance;
        String playlistPath = prefs.getString("playlist_path", null);
        if (playlistPath != null && !playlistPath.isEmpty()) {
            try {
                // A file path shows its file name only if the file still exists; a content URI is
                // asked for its display name column.
                if (playlistPath.indexOf('/') == 0) {
                    File file = new File(playlistPath);
                    if (file.exists()) {
                        filename = file.getName();
                    }
                } else {
                    Uri uri = Uri.parse(playlistPath);
                    Cursor cursor = null;
                    try {
                        String[] columns = {
                            OpenableColumns.DISPLAY_NAME
                        };
                        // A query that returns no cursor or no row leaves the default name.
                        cursor = activity.getContentResolver().query(uri, columns, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                filename = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                // A path that throws while being resolved is forgotten; this change is only kept
                // in memory until something calls save.
                prefs.putString("playlist_path", null);
            }
        }

        TextView textView = rootView.findViewById(R.id.textView_subtitle);
        textView.setText(filename);
    }

    /**
     * Reads the stored list once and serves the cache afterwards; savePlaylistData replaces the
     * cache, so later reads see the saved list without reading again.
     */
    public static List<String> loadPlaylistData (AppSettings prefs)
    {
        if (playlistCache != null) {
            return playlistCache;
        }
        playlistCache = prefs.loadList("playlist.txt");
        // The first stored entry is always dropped from what was read.
        if (playlistCache.size() > 0) {
            playlistCache.remove(0);
        }
        // Empty entries are removed from the end backwards so the remaining indices stay valid
        // during removal.
        for (int i = playlistCache.size() - 1; i >= 0; --i) {
            String entry = playlistCache.get(i);
            if (entry.isEmpty()) {
                playlistCache.remove(i);
            }
        }
        return playlistCache;
    }

    public static void savePlaylistData (AppSettings prefs, List<String> playlist)
    {
        // The given list itself becomes the cache, so the caller should not go on changing it
        // unless it means to change the playlist.
        playlistCache = playlist;
        prefs.saveList("playlist.txt", playlist, 101);
    }

    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Icons are loaded once here and reused by buildItem and the in-place update branch of
        // refreshList.
        folderIcon = ContextCompat.getDrawable(activity, R.drawable.icon_folder);
        fileIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file);
        videoIcon = ContextCompat.getDrawable(activity, R.drawable.icon_video);
        newMarkIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file_new_mark);
        playingMarkIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file_playing_mark);

        rootView.findViewById(R.id.textView_subtitle);
        rootView.findViewById(R.id.imageButton_delete).setOnClickListener(this);
        rootView.findViewById(R.id.imageButton_top).setOnClickListener(this);
        rootView.findViewById(R.id.imageButton_bottom).setOnClickListener(this);
        rootView.findViewById(R.id.imageButton_checked_option).setOnClickListener(this);
        rootView.findViewById(R.id.imageButton_save).setOnClickListener(this);
        rootView.findViewById(R.id.imageButton_option).setOnClickListener(this);

        RecyclerView listView = rootView.findViewById(R.id.listView_playlist);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        listView.addItemDecoration(dividerItemDecoration);

        // Forces the rebuild branch of refreshList, so the RecyclerView gets its adapter before
        // any handler casts it.
        playlistChanged = true;
        refreshList();
        updateTitle();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or dialog changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1005:
                // 保存
                AppSettings prefs = AppSettings.instance;
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                String path = uri.getPath();
                if (path == null) {
                    return;
                }

                // For a document path such as "/document/primary:Music/list.m3u8", the part after
                // the first ':' is joined to the external storage root, giving
                // "<root>/Music/list.m3u8", and that file path is mapped to the URI so
                // loadPlaylist can find the URI again.
                if (path.indexOf("/document/") == 0) {
                    String[] p = path.split(":", 2);
                    if (p.length == 2) {
                        File dirPath = Environment.getExternalStorageDirectory();
                        p[0].substring("/document/".length());
                        prefs.insertOrUpdateCuelist(dirPath.getAbsolutePath() + "/" + p[1], uri.toString());
                    }
                }

                // permanent_permissionしときます
                ContentResolver contentResolver = activity.getContentResolver();
                // Taking persistable read and write permission lets later overwrites through the
                // same URI work after the app restarts.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                String playlistPath = uri.toString();
                prefs.putString("playlist_path", playlistPath);
                prefs.save();
                savePlaylist(playlistPath);
                break;
            case 1006:
                // 読み込み
                uri = data.getData();
                if (uri == null) {
                    return;
                }

                // Lists picked for opening are always decoded as UTF-8.
                loadPlaylist(uri.toString(), "UTF8", false);
                break;
            case 100002:
                // MetadataDialogで付けたフラグが渡ってくる
                Bundle extras = data.getExtras();
                // Adjusts checkedCount by one along with the row's check mark, then rebuilds or
                // patches the list and reports code 100.
                if (extras.containsKey("check")) {
                    boolean check = extras.getBoolean("check", false);
                    contextItem.enabled = check;
                    checkedCount = (check) ? checkedCount + 1 : checkedCount - 1;
                    updateButtons();
                }
                refreshList();
                notifyCallback(100);
                break;
            case 100001:
                // ファイル名の取得
                String filename = data.getStringExtra("filename");
                String basepath = getLastDirectory();
                // With no last folder the file goes to the top of the external storage.
                if (basepath == null) {
                    basepath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                prefs = AppSettings.instance;
                // The name typed by the user is saved as an .m3u8 file in the last browsed folder,
                // and that path becomes the stored playlist path.
                playlistPath = basepath + "/" + filename + ".m3u8";

                prefs.putString("playlist_path", playlistPath);
                prefs.save();
                savePlaylist(playlistPath);
                break;
        }
    }

    public final String buildDefaultFileName ()
    {
        // Calendar months start at 0, so one is added; Locale.US keeps the digits ASCII whatever
        // the device language.
        Calendar calendar = Calendar.getInstance();
        String format = getResources().getString(R.string.default_filename);
        return String.format(Locale.US, format, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public final String getLastDirectory ()
    {
        AppSettings prefs = AppSettings.instance;

        // Decodes the JSON list of DirInfo saved under "dir_info" and uses the path of its last
        // element.
        String dirString = prefs.getString("dir_info", null);
        if (dirString != null && !dirString.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<DirInfo>>() {
            }.getType();

            try {
                List<DirInfo> lastDir = gson.fromJson(dirString, type);
                if (lastDir.size() > 0) {
                    // A null, empty or "recent"-prefixed path all give null, as do an empty list
                    // and any parse error.
                    String path = lastDir.get(lastDir.size() - 1).path;
                    if (path == null) {
                        path = null;
                    } else if (path.isEmpty()) {
                        path = null;
                    } else if (path.indexOf("recent") == 0) {
                        path = null;
                    }
                    return path;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateView(inflater, container, R.layout.fragment_playlist);
    }

    @Override
    public void onPause ()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 21:
                // Retries the save only when the first result is a grant; a denial leaves nothing
                // saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePlaylistFile(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // Only when the fragment is showing: forces a full rebuild so changes made while paused
        // appear.
        if (visible) {
            playlistChanged = true;
            updateButtons();
            refreshList();
        }
    }

    @Override
    public void onDestroyView ()
    {
        // Records the first visible row and how far its top sits below the list's padding, so the
        // next view scrolls back to the same spot.
        if (layoutManager != null) {
            RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);
            if (recyclerView != null) {
                scrollPosition = layoutManager.findFirstVisibleItemPosition();
                View topView = recyclerView.getChildAt(0);
                scrollOffset = (topView == null) ? 0 : topView.getTop() - recyclerView.getPaddingTop();
                // Dropped so refreshList creates a new manager for the new RecyclerView rather
                // than reusing one bound to the old view.
                layoutManager = null;
            }
        }
        super.onDestroyView();
    }

    public void refreshList ()
    {
        // Nothing to draw before the view exists.
        if (rootView == null) {
            return;
        }

        // In-place update: assumes the adapter already exists from an earlier rebuild and that its
        // rows match the stored playlist.
        if (!playlistChanged) {
            checkedCount = 0;
            final AppSettings prefs = AppSettings.instance;
            int playlistIndex = prefs.getInt("playlist_index", -1);
            String currentPath = prefs.getString("current_path", null);
            // The playing row is only marked when a current path is set and playlist mode is on;
            // otherwise -1 matches no row.
            if (currentPath == null) {
                playlistIndex = -1;
            }
            if (!prefs.getBoolean("playlist_mode", false)) {
                playlistIndex = -1;
            }
            RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            List<ListItem> items = adapter.items;
            for (int i = 0; i < items.size(); i++) {
                ListItem p = items.get(i);
                if (p.enabled) {
                    ++checkedCount;
                }
                boolean refresh;

                // Each setter appears to return whether the row changed, and only changed rows are
                // redrawn.
                refresh = p.setBadge(playlistIndex == i, playingMarkIcon);
                if (playlistIndex == i) {
                    // The playing row takes its position and length live from the player service;
                    // the others read the stored values for their path.
                    if (p.setSize(RadioPlayerService.getCurrentPosition(), RadioPlayerService.getCurrentLength())) {
                        refresh = true;
                    }
                } else {
                    int[] r = new int[2];
                    prefs.getPositionAndDuration(p.path, r);
                    if (p.setSize(r[0], r[1])) {
                        refresh = true;
                    }
                }

                // Flag bit 1 marks a starred path.
                boolean isStar = prefs.getFlags(p.path, 1) != 0;
                if (p.setFlags(false, isStar)) {
                    refresh = true;
                }
                if (p.pinned != p.enabled) {
                    refresh = true;
                }
                if (refresh) {
                    adapter.refreshItem(i);
                }
                if (p.active) {
                    p.path.equals(currentPath);
                }
            }
            updateButtons();
        } else {
            // Rebuild branch: clears the flag first so a later call goes back to in-place updates.
            playlistChanged = false;

            final RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
            if (playlistView == null) {
                return;
            }
            // Saves the current scroll before the adapter is replaced, so the rebuilt list keeps
            // its place.
            if (layoutManager != null) {
                scrollPosition = layoutManager.findFirstVisibleItemPosition();
                View topView = playlistView.getChildAt(0);
                scrollOffset = (topView == null) ? 0 : topView.getTop() - playlistView.getPaddingTop();
            }

            List<ListItem> playlistItems;

            AppSettings prefs = AppSettings.instance;
            List<String> playlist = loadPlaylistData(prefs);
            checkedCount = 0;
            playlistItems = new ArrayList<>();

            // Same rule as the in-place branch for which row is marked as playing.
            int playlistIndex = prefs.getInt("playlist_index", -1);
            if (prefs.getString("current_path", null) == null) {
                playlistIndex = -1;
            }
            if (!prefs.getBoolean("playlist_mode", false)) {
                playlistIndex = -1;
            }
            int i = 0;
            for (String path : playlist) {
                FileEntry entry = new FileEntry(path);
                boolean playing = false;
                boolean focused = false;
                // Folder entries are never shown as playing or starred.
                if (!entry.isDirectory()) {
                    playing = (playlistIndex == i);

                    focused = prefs.getFlags(path, 1) != 0;
                }
                buildItem(playlistItems, entry, playing, false, focused);
                i++;
            }
            int listItemBackgroundColor = ContextCompat.getColor(activity, R.color.playlist_sort_bg);

            // A new manager is made only after onDestroyView has cleared the old one.
            if (layoutManager == null) {
                layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            }
            // Assigns the field, so other handlers reading this.adapter see the rebuilt rows.
            adapter = new PlaylistAdapter(playlistItems, playlistView, listItemBackgroundColor);
            playlistView.setAdapter(adapter);
            playlistView.setHasFixedSize(true);
            playlistView.setLayoutManager(layoutManager);
            // Restores the position saved here or in onDestroyView.
            layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
            adapter.dragListener = new ItemDragListener()
            {
                @Override
                public void onStartDrag (int dragPosition)
                {
                }

                @Override
                public void onContinueDrag (int dragPosition, int dropPosition)
                {
                }

                // ドラッグ終了
                @Override
                public void onStopDrag (int dragPosition)
                {
                    // After a drag the stored playlist is rewritten in the adapter's row order;
                    // the stored index is not changed here.
                    synchronized (playlistLock) {
                        List<String> files = new ArrayList<>();
                        for (ListItem p : adapter.items) {
                            files.add(p.path);
                        }
                        savePlaylistData(prefs, files);
                        prefs.save();
                    }
                    updateButtons();
                }
            };
            adapter.longClickListener = new ItemLongClickListener()
            {
                @Override
                public boolean onLongClick (ListItem item, int position)
                {
                    PopupMenu popup = new PopupMenu(activity, rootView.findViewById(R.id.listView_playlist));
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_playlist_context, popup.getMenu());

                    popup.setOnMenuItemClickListener(PlaylistFragment.this);
                    popup.show();
                    // Remembered for onMenuItemClick, which runs only after the user picks an
                    // entry.
                    contextItem = item;
                    return false;
                }
            };
            adapter.clickListener = new ItemClickListener()
            {
                @Override
                public boolean onClick (int position)
                {
                    int index = prefs.getInt("playlist_index", -1); // 現在のindex

                    // Tapping the track that is already playing while the service runs does
                    // nothing.
                    if (isRadioServiceRunning() && index == position) {
                        return false;
                    }

                    // Stores the tapped row as current and reports code 100.
                    prefs.putInt("playlist_index", position);
                    prefs.putString("current_path", adapter.items.get(position).path);
                    prefs.save();

                    notifyCallback(100);
                    return false;
                }
            };
            updateButtons();
        }
    }

    public final void buildItem (
        List<ListItem> playlistItems,
        FileEntry entry,
        boolean playing,
        boolean chosen,
        boolean focused)
    {
        // Builds one row and appends it; the caller's list order sets the row order.
        String itemPath = entry.getPath();
        String itemTitle = entry.getName();
        Drawable image = folderIcon;
        Drawable badge = null;
        boolean isFile = entry.isFile();
        // Width and height stay -1 for folders; for files they take the two values filled in by
        // getPositionAndDuration for the path.
        int width = -1;
        int height = -1;
        if (isFile) {
            int[] r = new int[2];
            AppSettings.instance.getPositionAndDuration(itemPath, r);
            width = r[0];
            height = r[1];

            // A negative first value marks the file as new; otherwise the playing row gets the
            // playing mark and other rows get no badge.
            if (width < 0) {
                badge = newMarkIcon;
            } else if (playing) {
                badge = playingMarkIcon;
            }
            image = fileIcon;
            // Video files get the video icon; other files keep the generic file icon.
            if (MediaTypes.getMediaType(itemTitle) == MediaTypes.MediaType.VIDEO) {
                // 動画
                image = videoIcon;
            }
        }
        ListItem item = new ListItem(
            itemTitle,
            image,
            badge,
            itemPath,
            width,
            height,
            isFile,
            chosen,
            playing);
        item.focused = focused;
        playlistItems.add(item);
    }

    public final void toggleStarOnChecked ()
    {
        AppSettings prefs = AppSettings.instance;

        RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        List<ListItem> items = adapter.items;

        // Counts checked rows that were not yet starred and stars them. Example: checked A
        // (starred) and B (not) gives 1, so B is starred and A stays starred.
        int star = 0;
        for (ListItem item : items) {
            if (item.enabled) {
                if (prefs.getFlags(item.path, 1) == 0) {
                    star++;
                    prefs.updateFlags(item.path, 1, 0xfffffffe);
                    item.focused = true;
                }
            }
        }
        // Every checked row is unchecked. Only when no checked row was newly starred are their
        // stars all removed, so a selection that is already all starred gets unstarred.
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.enabled) {
                item.enabled = false;
                if (star == 0) {
                    prefs.updateFlags(item.path, 0, 0xfffffffe);
                    item.focused = false;
                }
                adapter.refreshItem(i);
            }
        }
        checkedCount = 0;
        updateButtons();
        notifyCallback(100);
    }

    public final void updateButtons ()
    {
        // A count of zero or below shows the normal group; any checked row shows the selection
        // group instead.
        boolean initial = (checkedCount <= 0);
        rootView.findViewById(R.id.group_button_normal).setVisibility(initial ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.group_button_select).setVisibility(initial ? View.GONE : View.VISIBLE);
    }

    public final List<ListItem> getCheckedItems ()
    {
        RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        List<ListItem> items = adapter.items;
        List<ListItem> checkedItems = new ArrayList<>();
        // Collects the checked rows in list order and unchecks each one, so callers get rows whose
        // enabled flag is already false.
        for (ListItem item : items) {
            if (item.enabled) {
                checkedItems.add(item);
                item.enabled = false;
            }
        }
        adapter.notifyDataSetChanged();
        return checkedItems;
    }

    public final void setCheckedByStar (boolean on)
    {
        RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        List<ListItem> items = adapter.items;
        checkedCount = 0;
        AppSettings prefs = AppSettings.instance;

        // Checks every row whose star state equals the argument and counts it; rows that do not
        // match keep their check state.
        for (int i = 0; i < items.size(); i++) {
            ListItem p = items.get(i);
            boolean isStar = (prefs.getFlags(p.path, 1) != 0);
            if (isStar == on) {
                p.enabled = true;
                checkedCount++;
                adapter.refreshItem(i);
            }
        }
        updateButtons();
    }

    public final void deleteFromHistory (List<ListItem> items)
    {
        AppSettings prefs = AppSettings.instance;
        // Removes each path's stored record through deletePost, then sets playlistChanged so the
        // next refreshList rebuilds the rows without the old positions.
        for (ListItem item : items) {
            prefs.deletePost(item.path);
        }
        checkedCount = 0;
        notifyCallback(100);
        playlistChanged = true;
    }

    public final void resetPlaybackPosition (List<ListItem> items)
    {
        AppSettings prefs = AppSettings.instance;
        List<String> checked = new ArrayList<>();

        for (ListItem item : items) {
            checked.add(item.path);
            int position = prefs.getPosition(item.path);
            // Only paths with a position above zero are written.
            if (position > 0) {
                prefs.setPosition(item.path, 0);
            }
        }
        RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        List<ListItem> rows = adapter.items;

        for (int i = 0; i < rows.size(); i++) {
            ListItem p = rows.get(i);
            // Matches rows by path, since getCheckedItems has already cleared their check marks; a
            // width of 0 shows the reset position.
            if (p.enabled || checked.contains(p.path)) {
                p.enabled = false;
                p.width = 0;
                adapter.refreshItem(i);
            }
        }
        checkedCount = 0;
        updateButtons();
        notifyCallback(100);
    }

    public final void deleteCheckedFromDisk ()
    {
        List<String> deleteFiles = new ArrayList<>();

        RecyclerView recyclerView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        List<ListItem> items = adapter.items;

        // enabled以外は無視する
        for (ListItem item : items) {
            // Collects the paths of checked rows only; showDeleteConfirm answers through
            // onDeleteFinished or onDeleteCancelled.
            if (item.enabled) {
                deleteFiles.add(item.path);
            }
        }

        showDeleteConfirm(deleteFiles);
    }

    public final void deleteCheckedFromPlaylist ()
    {
        AppSettings prefs = AppSettings.instance;
        int index = -1;
        int playlistIndex = prefs.getInt("playlist_index", -1);
        RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        List<ListItem> items = adapter.items;
        if (isRadioServiceRunning() && playlistIndex >= 0 && playlistIndex < items.size()) {
            boolean delete = items.get(playlistIndex).enabled;
        }
        synchronized (playlistLock) {
            List<String> playlist = loadPlaylistData(prefs);
            // Walks from the end, removing by the same index from the rows and the stored list,
            // which relies on both being in the same order.
            for (int i = items.size() - 1; i >= 0; i--) {
                ListItem item = items.get(i);
                if (item.enabled) {
                    items.remove(i);
                    adapter.removeItem(i);
                    playlist.remove(i);
                    // When the current entry is removed, the index moves to the entry before it
                    // and, with no running service, current_path follows it or becomes null.
                    // Example: [a,b,c,d] at index 2 with b and c checked: c sets the index to 1,
                    // then b sets it to 0 and current_path to a.
                    if (i == playlistIndex) {
                        playlistIndex--;
                        if (!isRadioServiceRunning()) {
                            if (playlistIndex >= 0) {
                                prefs.putString("current_path", items.get(playlistIndex).path);
                            } else {
                                prefs.putString("current_path", null);
                            }
                        }
                    }
                    // 再生位置に関する判断
                    if (i < playlistIndex) {
                        playlistIndex--;
                    }
                    index = i;
                }
            }
            PlaylistFragment.savePlaylistData(prefs, playlist);
            // Clamps the index to the shortened list before saving.
            prefs.putInt("playlist_index", (playlistIndex >= playlist.size()) ? playlist.size() - 1 : playlistIndex);
            if (index >= 0) {
                // Redraws from the lowest removed position to the end of the list.
                adapter.notifyItemRangeRemoved(index, adapter.getItemCount() - index);
            }
            prefs.save();
        }
        checkedCount = 0;
        updateButtons();
    }

    @Override
    public void onClick (View v)
    {
        switch (v.getId()) {
            case R.id.imageButton_option:
                // オプション
                PopupMenu moreButtonMenu = new PopupMenu(activity, v);
                MenuInflater moreButtonInflater = moreButtonMenu.getMenuInflater();
                moreButtonInflater.inflate(R.menu.menu_playlist_normal_option, moreButtonMenu.getMenu());

                AppSettings prefs = AppSettings.instance;
                boolean sort = prefs.getBoolean("use_playlist_sort", false);
                // The sort entry's check mark reflects the stored setting when the menu opens.
                moreButtonMenu.getMenu().findItem(R.id.menu_item_sortable).setChecked(sort);

                moreButtonMenu.setOnMenuItemClickListener(this);
                moreButtonMenu.show();
                break;
            case R.id.imageButton_save:
                PopupMenu buttonMenu = new PopupMenu(activity, v);
                MenuInflater buttonInflater = buttonMenu.getMenuInflater();
                buttonInflater.inflate(R.menu.menu_playlist_file, buttonMenu.getMenu());

                prefs = AppSettings.instance;
                String playlistPath = prefs.getString("playlist_path", null);

                boolean visible = false;
                // The plain overwrite entry is shown only for a content URI path; lists with no
                // path or a file path only offer save as.
                if (playlistPath == null || playlistPath.isEmpty()) {
                    visible = false;
                } else if (playlistPath.indexOf("content:") == 0) {
                    visible = true;
                }
                if (!visible) {
                    buttonMenu.getMenu().findItem(R.id.menu_item_playlist_file_save).setVisible(false);
                }

                buttonMenu.setOnMenuItemClickListener(this);
                buttonMenu.show();
                break;
            case R.id.imageButton_checked_option:
                showPopupMenu(v, R.menu.menu_check_context);
                break;
            case R.id.imageButton_delete:
                // チェック削除
                showPopupMenu(v, R.menu.menu_playlist_delete_select);
                break;
            case R.id.imageButton_bottom:
                prefs = AppSettings.instance;
                RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                List<ListItem> items = adapter.items;
                int position = -1;

                List<String> playlist = loadPlaylistData(prefs);
                int playlistIndex = prefs.getInt("playlist_index", -1);
                synchronized (playlistLock) {
                    LinkedList<String> temps = new LinkedList<>();
                    List<ListItem> tempItems = new ArrayList<>();
                    // Walks from the end and inserts each checked row at the front of the holding
                    // lists, so the moved block keeps its original order.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        ListItem p = items.get(i);
                        if (p.enabled) {
                            p.enabled = false;
                            tempItems.add(0, p);
                            items.remove(i);
                            temps.add(0, playlist.get(i));
                            playlist.remove(i);
                            // position stays -1 until the current entry is met among the moved
                            // rows; then it counts the moved rows before it. Before that, moved
                            // rows above the current one pull its index back. Example: [a,b,c,d,e]
                            // at index 2 with b, c and e checked: e changes nothing, c sets
                            // position 0, b makes it 1.
                            if (position < 0) {
                                // index handling
                                if (i == playlistIndex) {
                                    playlistIndex = -1;
                                    position = 0;
                                } else if (i < playlistIndex) {
                                    playlistIndex--;
                                }
                            } else {
                                position++;
                            }
                        }
                    }
                    // The block is appended after the rows that stay. In the example the staying
                    // rows are [a,d], so offset is 2 and c ends at 1+2=3.
                    int offset = playlist.size();
                    playlist.addAll(offset, temps);
                    adapter.items.addAll(offset, tempItems);
                    PlaylistFragment.savePlaylistData(prefs, playlist);
                    // With no current entry, meaning index -1 and no moved current row, the stored
                    // index is left alone.
                    if (playlistIndex >= 0 || position >= 0) {
                        prefs.putInt("playlist_index", (position >= 0) ? position + offset : playlistIndex);
                    }
                    prefs.save();
                    adapter.notifyDataSetChanged();
                    playlistView.scrollToPosition(playlist.size() - 1);
                }
                checkedCount = 0;
                updateButtons();
                return;
            case R.id.imageButton_top:
                prefs = AppSettings.instance;
                playlistView = rootView.findViewById(R.id.listView_playlist);
                // Same gathering as the bottom button; the rows come from the field adapter set by
                // the last rebuild.
                items = this.adapter.items;
                position = -1;

                playlist = loadPlaylistData(prefs);
                playlistIndex = prefs.getInt("playlist_index", -1);
                synchronized (playlistLock) {
                    LinkedList<String> temps = new LinkedList<>();
                    List<ListItem> tempItems = new ArrayList<>();
                    for (int i = items.size() - 1; i >= 0; i--) {
                        ListItem p = items.get(i);
                        if (p.enabled) {
                            p.enabled = false;
                            tempItems.add(0, p);
                            items.remove(i);
                            temps.add(0, playlist.get(i));
                            playlist.remove(i);
                            // index handling
                            if (position < 0) {
                                if (i == playlistIndex) {
                                    playlistIndex = -1;
                                    position = 0;
                                } else if (i < playlistIndex) {
                                    playlistIndex--;
                                }
                            } else {
                                position++;
                            }
                        }
                    }
                    // The block goes to the front. Example: [a,b,c,d,e] at index 3 with b and e
                    // checked: b pulls the index to 2, giving [b,e,a,c,d]. Adding the block size
                    // gives 4, which is d again.
                    playlist.addAll(0, temps);
                    this.adapter.items.addAll(0, tempItems);
                    PlaylistFragment.savePlaylistData(prefs, playlist);
                    if (playlistIndex >= 0 || position >= 0) {
                        prefs.putInt("playlist_index", (position >= 0) ? position : playlistIndex + temps.size());
                    }
                    prefs.save();
                    this.adapter.notifyDataSetChanged();
                    playlistView.scrollToPosition(0);
                }
                checkedCount = 0;
                updateButtons();
                return;
        }
    }

    @Override
    public boolean onMenuItemClick (MenuItem item)
    {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_playlist_file_new:
                clearPlaylist();
                return true;
            case R.id.menu_item_playlist_file_open:
                // The chosen file comes back to onActivityResult as request 1006 and is loaded as
                // UTF-8.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/x-mpegurl");
                startActivityForResult(intent, 1006);
                return true;
            case R.id.menu_item_playlist_file_save:
                // 上書き
                savePlaylistFile(false);
                return true;

            case R.id.menu_item_playlist_file_saveas:
                // 名前をつけて保存
                savePlaylistFile(true);
                return true;
            case R.id.menu_item_playlist_delete_from_playlist:
                deleteCheckedFromPlaylist();
                return true;
            case R.id.menu_item_playlist_delete_from_disk:
                deleteCheckedFromDisk();
                return true;
            case R.id.menu_item_checked_reset_playbackposition:
                resetPlaybackPosition(getCheckedItems());
                return true;
            case R.id.menu_item_checked_delete_playbackhistory:
                deleteFromHistory(getCheckedItems());
                return true;
            case R.id.menu_item_checked_cancel:
                RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
                if (playlistView == null) {
                    return true;
                }
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter == null) {
                    return true;
                }
                List<ListItem> items = adapter.items;
                for (int i = 0; i < items.size(); i++) {
                    ListItem listItem = items.get(i);
                    if (listItem.enabled) {
                        listItem.enabled = false;
                        adapter.refreshItem(i);
                    }
                }
                checkedCount = 0;
                updateButtons();
                return true;

            case R.id.menu_item_check_complete:
                playlistView = rootView.findViewById(R.id.listView_playlist);
                if (playlistView == null) {
                    break;
                }
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter == null) {
                    break;
                }
                items = adapter.items;
                checkedCount = 0;
                AppSettings prefs = AppSettings.instance;

                for (int i = 0; i < items.size(); i++) {
                    ListItem p = items.get(i);
                    // Rows whose returned value for the path is 0 are checked; any earlier checks
                    // are not cleared, though the count restarts from zero.
                    int position = prefs.getPositionAndDuration(p.path, null);
                    if (position == 0) {
                        p.enabled = true;
                        checkedCount++;
                        adapter.refreshItem(i);
                    }
                }
                updateButtons();
                break;
            case R.id.menu_item_checked_star:
                toggleStarOnChecked();
                updateButtons();
                notifyCallback(300);
                break;

            case R.id.menu_item_playlist_context_delete_from_playlist:
                // The context entries mark the long-pressed row as checked and reuse the
                // checked-row operations, so rows that were already checked are included as well.
                contextItem.enabled = true;
                deleteCheckedFromPlaylist();
                break;
            case R.id.menu_item_playlist_context_delete_from_disk:
                contextItem.enabled = true;
                deleteCheckedFromDisk();
                break;
            case R.id.menu_item_playlist_context_reset:
                List<ListItem> contextItems = new ArrayList<>();
                contextItems.add(contextItem);
                resetPlaybackPosition(contextItems);
                break;
            case R.id.menu_item_playlist_context_delete_from_history:
                contextItems = new ArrayList<>();
                contextItems.add(contextItem);
                deleteFromHistory(contextItems);
                return true;
            case R.id.menu_item_playlist_context_info:
                // The dialog returns its result as request 100002, which updates this row's check
                // mark.
                MetadataDialog
                    .newInstance(activity, this, 100002, contextItem.path, contextItem.enabled);
                break;
            case R.id.menu_item_playlist_star:
                contextItem.enabled = true;
                toggleStarOnChecked();
                break;

            case R.id.menu_item_check_all:
                playlistView = rootView.findViewById(R.id.listView_playlist);
                if (playlistView == null) {
                    break;
                }
                adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter == null) {
                    break;
                }
                items = adapter.items;
                // Acts as a toggle: if any row is checked, all are unchecked; only when none was
                // checked are all rows checked.
                boolean flag = false;
                for (ListItem p : items) {
                    if (p.enabled) {
                        p.enabled = false;
                        flag = true;
                    }
                }
                checkedCount = 0;
                if (!flag) {
                    for (ListItem p : items) {
                        p.enabled = true;
                        checkedCount++;
                    }
                }
                updateButtons();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_item_check_star_on:
                setCheckedByStar(true);
                break;
            case R.id.menu_item_check_star_off:
                setCheckedByStar(false);
                break;
            case R.id.menu_item_sortable:
                // Flips the entry's check mark and stores it, then forces a rebuild so the list
                // picks up the new sort setting.
                item.setChecked(!item.isChecked());
                boolean check = item.isChecked();

                prefs = AppSettings.instance;
                prefs.putBoolean("use_playlist_sort", check, check);
                prefs.save();

                // このリストの設定をON/OFFする
                playlistChanged = true;
                refreshList();
                break;
            case R.id.menu_item_onair_time:
                item.setChecked(!item.isChecked());
                check = item.isChecked();
                prefs = AppSettings.instance;
                prefs.putBoolean("use_show_onair_time", check, check);
                prefs.save();
                notifyCallback(1001);
                return true;

        }
        return false;
    }

    @Override
    public void onDeleteFinished (List<String> rmList)
    {
        AppSettings prefs = AppSettings.instance;

        RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        List<ListItem> items = adapter.items;
        int index = -1;
        int playlistIndex = prefs.getInt("playlist_index", -1);

        synchronized (playlistLock) {
            int change = 0;
            checkedCount = 0;

            // 削除
            for (int i = items.size() - 1; i >= 0; i--) {
                ListItem p = items.get(i);
                if (rmList.contains(p.path)) {
                    // Removed rows before the current one pull the index back by one; walking from
                    // the end keeps the indices still to be visited valid.
                    if (i < playlistIndex) {
                        playlistIndex--;
                    }
                    items.remove(i);
                    adapter.removeItem(i);
                    change = i;
                } else {
                    if (p.enabled) {
                        checkedCount++;
                    }
                }
            }

            // The stored playlist is rebuilt from the paths of the rows that remain, in their
            // order.
            List<String> files = new ArrayList<>();
            for (ListItem p : items) {
                files.add(p.path);
            }
            savePlaylistData(prefs, files);
            prefs.save();

            adapter.notifyItemRangeRemoved(change, files.size());
        }
        if (playlistIndex >= -1) {
            index = playlistIndex;
        }
        prefs.putInt("playlist_index", (index >= items.size()) ? items.size() - 1 : index);
        updateButtons();
        notifyCallback(100);
    }

    @Override
    public void onDeleteCancelled ()
    {
        RecyclerView playlistView = rootView.findViewById(R.id.listView_playlist);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        List<ListItem> items = adapter.items;

        // The confirm was declined, so rows stay checked; the count is taken again from the rows
        // and the buttons match it.
        checkedCount = 0;
        for (ListItem p : items) {
            if (p.enabled) {
                checkedCount++;
            }
        }
        updateButtons();
    }

}
