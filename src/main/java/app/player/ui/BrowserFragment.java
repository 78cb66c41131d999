/*
 * Shows a navigable file list backed by a stack of DirInfo levels, where each level records the
 * path opened at that depth and its scroll position. The static cachedLists holds one entry list
 * per level. Navigation pushes or pops a level and calls loadDirectory. With needReload false,
 * loadDirectory only refreshes badges on the rows already shown. Otherwise it fetches entries
 * through listFiles, a FolderSearchTask for cloud folders, collectFiltered for a find level, the
 * favorites list or the play history, then hands them to showEntries, which builds a new
 * FileListAdapter. The static checkedPaths drives the toolbar that updateToolbar shows and the
 * menus that act on checked rows, and the stack is kept as JSON under dir_info so
 * onActivityCreated can restore it.
 */
package app.player.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.player.ui.MediaTypes.MediaType;
import jp.gr.java_conf.dbit.cndplayer.DirInfo;
import jp.gr.java_conf.dbit.cndplayer.FindStracture;
import jp.gr.java_conf.dbit.cndplayer.MyRecyclerView;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * The static fields cachedLists, checkedPaths, needReload and favoriteCache outlive any one
 * instance, so a recreated fragment finds the previous level cache and check set. Instance fields
 * hold the DirInfo stack, the entries now listed, the row icons loaded in onActivityCreated, the
 * storage awaiting an access grant, the find filter, and browseItem, the row whose long-press menu
 * or detail screen is open. Index i of cachedLists matches level i of dirInfoStack, and a null
 * slot means that level must be fetched again.
 */
public class BrowserFragment extends DocumentPickerFragment implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
    /** フォルダ階層ごとのファイル一覧キャッシュ */
    public static final List<List<FileEntry>> cachedLists = new ArrayList<>();

    /** チェックされている項目 */
    public static final List<String> checkedPaths = new LinkedList<>();
    /** フォルダ再取得フラグ */
    public static boolean needReload = false;
    /** お気に入りをキャッシュするメモリ */
    public static List<String> favoriteCache = null;

    /** フォルダ階層スタック */
    public List<DirInfo> dirInfoStack = new ArrayList<>();

    //表示するドキュメント一覧
    public List<FileEntry> currentList = new ArrayList<>();

    /** 戻るボタン */
    public ImageButton backButton;

    //カレントフォルダ名表示用
    public TextView folderText;

    // ファイル一覧用アイコン
    public Drawable folderIcon, fileIcon, videoIcon, playlistIcon, cueIcon, newMarkIcon, playingMarkIcon;

    /** アクセス許可を要求中のストレージ */
    public StorageEntry pendingStorage;

    /** 検索条件 */
    public FindStracture findFilter = null;

    // 並び替えのメニューID
    public final int[] sortMenuIds = { R.id.menu_item_sort_by_name, R.id.menu_item_sort_by_time, R.id.menu_item_sort_by_title };

    /** 詳細画面を開いた項目 */
    public ListItem browseItem = null;

    /**
     * エントリをソートする
     */
    public static void sortFiles(List<FileEntry> files) {
        // The sort settings are read on every call. file_sort_type picks the key: 0 is the path, 1
        // the modified time, 2 the name, and any other value falls back to the path.
        // file_sort_reverse is 0 or 1 and is flipped by the sort menu in onMenuItemClick.
        AppSettings store = AppSettings.instance;
        int sortType = store.getInt("file_sort_type", 0);
        int sortIsReverse = store.getInt("file_sort_reverse", 0);

        // ソート用comparator
        final class SortByName implements Comparator<FileEntry>{
            /**
             * Holds the direction chosen when the comparator is built; 0 means forward, and any
             * other value reverses.
             */
            public int reverse;

            public SortByName(int reverse) {
                this.reverse = reverse;
            }

            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                // Reversal swaps the two operands instead of negating the result, so the same
                // comparison method serves both directions.
                if (reverse == 0) {
                    // SortByName orders by the full path through compareByPath, while SortByTitle
                    // orders by compareByName.
                    return (lhs.compareByPath(rhs));
                } else {
                    return (rhs.compareByPath(lhs));
                }
            }
        }

        // Same shape as SortByName, but ordering by compareByModified.
        final class SortByDate implements Comparator<FileEntry>{
            public int reverse;

            public SortByDate(int reverse) {
                this.reverse = reverse;
            }

            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                if (reverse == 0) {
                    return (lhs.compareByModified(rhs));
                } else {
                    return (rhs.compareByModified(lhs));
                }
            }
        }

        // Same shape again, but ordering by compareByName.
        final class SortByTitle implements Comparator<FileEntry>{
            public int reverse;

            public SortByTitle(int reverse) {
                this.reverse = reverse;
            }

            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                if (reverse == 0) {
                    return (lhs.compareByName(rhs));
                } else {
                    return (rhs.compareByName(lhs));
                }
            }
        }

        Comparator<FileEntry> comparator;
        // Example: type 1 with reverse 1 gives a SortByDate that compares rhs against lhs, which
        // inverts whatever order compareByModified gives.
        if (sortType == 0) {
            comparator = new SortByName(sortIsReverse);
        } else if (sortType == 1) {
            comparator = new SortByDate(sortIsReverse);
        } else if (sortType == 2) {
            comparator = new SortByTitle(sortIsReverse);
        } else {
            comparator = new SortByName(sortIsReverse);
        }
        // Sorts the caller's list in place. Cached lists passed in by loadDirectory are reordered
        // this way, so a changed sort setting reaches a cached level without a fetch.
        Collections.sort(files, comparator);
    }

    /**
     * 検索条件で再帰探索
     */
    public static void collectFiltered(List<FileEntry> list, String path, FindStracture filter) {
        // Appends the matching files to list in place, recursing depth first into subfolders when
        // filter.subfolder is set. Folders themselves are never added. Each test below drops the
        // file as soon as it fails, and a file that passes them all is appended.
        AppSettings store = AppSettings.instance;

        String[] words = new String[0];
        boolean isWordEnabled = !filter.word.isEmpty();
        if (isWordEnabled) {
            String target = filter.word.replace("\u3000", " ");
            words = target.split("\\s+");
        }

        // Entries are listed unsorted and with mediaOnly false, so playlists and cue files can
        // match too; listFiles has already dropped OTHER and RAWAUDIO files.
        List<FileEntry> subentries = listFiles(path, false, false);
        for (FileEntry entry: subentries) {
            // サブフォルダ取得のオプション有効時
            if (entry.isDirectory()) {
                if (filter.subfolder) {
                    collectFiltered(list, entry.getPath(), filter);
                }
                continue;
            }

            // ファイル名 AND 検索
            if (words.length > 0) {
                // The match is an AND of substrings and is case sensitive: every word must appear
                // somewhere in the name.
                String name = entry.getName();
                boolean isHit = true;
                for (String word: words) {
                    if (!name.contains(word)) {
                        isHit = false;
                        break;
                    }
                }
                if (!isHit) {
                    continue;
                }
            }

            // Star filter: a nonzero getFlags(path, 1) counts as starred. filter_star_on keeps
            // only starred files and filter_star_off only unstarred ones, while null or
            // filter_star_none skips the test.
            if (filter.filter_star != null && !filter.filter_star.equals(FindStracture.filter_star_none)) {
                boolean has = store.getFlags(entry.getPath(), 1) != 0;
                if ((filter.filter_star.equals(FindStracture.filter_star_on) && !has)
                        || (filter.filter_star.equals(FindStracture.filter_star_off) && has)) {
                    continue;
                }
            }
            if (filter.filter_histrory != null && !filter.filter_histrory.equals(FindStracture.filter_histrory_none)) {
                // History filter on the value getPositionAndDuration returns. filter_histrory_new
                // keeps only negative values, filter_histrory_incomplete only positive ones, and
                // filter_histrory_complete only zero.
                int position = store.getPositionAndDuration(entry.getPath(), null);
                if ((filter.filter_histrory.equals(FindStracture.filter_histrory_new) && position >= 0)
                        || (filter.filter_histrory.equals(FindStracture.filter_histrory_incomplete) && position <= 0)
                        || (filter.filter_histrory.equals(FindStracture.filter_histrory_complete) && position != 0)) {
                    continue;
                }
            }
            // filter_date_before drops files modified after filter.date, and filter_date_after
            // drops those modified before it. A file whose time equals the date passes both.
            if (filter.filter_date != null && !filter.filter_date.equals(FindStracture.filter_date_none)
                    && ((filter.filter_date.equals(FindStracture.filter_date_before) && entry.getLastModified() > filter.date)
                    || (filter.filter_date.equals(FindStracture.filter_date_after) && entry.getLastModified() < filter.date))) {
                continue;
            }
            // Sizes are whole megabytes of 1,000,000 bytes, and the maximum covers the whole of
            // its last megabyte. Example: size_min 2 with size_max 5 keeps files from 2,000,000 to
            // 5,999,999 bytes.
            long sizeMinByte = filter.size_min * 1000L * 1000L;
            long sizeMaxByte = (filter.size_max + 1L) * 1000L * 1000L - 1L;
            long fileSize = entry.getSize();
            // A negative bound switches off that side of the size test.
            if ((filter.size_min >= 0 && sizeMinByte > fileSize) || (filter.size_max >= 0 && sizeMaxByte < fileSize)) {
                continue;
            }

            list.add(entry);
        }
    }

    /////////////////////////////////////////
    // ファイル一覧取得
    // 空のリストを返す場合、すべてのエントリが表示されないのと同じなので、それ自体が正常な場合がある

    /**
     * ファイル一覧をすべて取得
     */
    public static List<FileEntry> listFiles(String path, boolean mediaOnly, boolean sort) {
        final MediaType UNINITIALIZE = MediaType.UNINITIALIZE;
        final MediaType CUEFILE = MediaType.CUEFILE;
        final MediaType PLAYLIST = MediaType.PLAYLIST;
        final MediaType RAWAUDIO = MediaType.RAWAUDIO;
        final MediaType OTHER = MediaType.OTHER;

        Context context = AppSettings.appContext;
        List<FileEntry> result = new ArrayList<>();
        if (path.startsWith("content://")) {
            // フォルダ以下のディレクトリをすべて取得
            try {
                Uri uri = Uri.parse(path);
                // The requested URI path is compared with the tree root's path. When it differs,
                // the part after the root and one slash is walked folder by folder. Example: a
                // root of /tree/A and a target of /tree/A/B/C leave B/C, so findFile is called for
                // B and then for C.
                String target = uri.getPath();

                DocumentFile tree = DocumentFile.fromTreeUri(context, uri);
                String treePath = tree.getUri().getPath();
                int index = treePath.indexOf(target);

                if (index == 0 || treePath.equals(target)) {
                    // 既に一致している
                } else {
                    target = target.substring(treePath.length() + 1);      // "/"分を含める
                    String[] nodes = target.split("/");
                    for (String folder: nodes) {
                        if (folder.isEmpty()) continue;
                        // If a segment is not found, findFile gives null and the next call throws;
                        // the catch below then returns an empty list.
                        tree = tree.findFile(folder);
                    }
                }
                // A URI that names a file lists its parent folder, so the file's siblings are
                // returned.
                if (tree.isFile()) {
                    tree = tree.getParentFile();
                    if (tree == null) return new ArrayList<>();
                }

                DocumentFile[] allFiles = tree.listFiles();
                if (allFiles.length == 0) return new ArrayList<>();

                for (DocumentFile document: allFiles) {
                    MediaType type;
                    if (document.isFile()) {
                        type = MediaTypes.getMediaType(document.getName());
                        if (type == OTHER || type == RAWAUDIO
                                || (mediaOnly && type == PLAYLIST)
                                || (mediaOnly && type == CUEFILE)) continue;
                    } else {
                        if (mediaOnly) continue;
                        // Folders get UNINITIALIZE as their type, while files are typed by their
                        // document name.
                        type = UNINITIALIZE;
                    }
                    FileEntry entry = new FileEntry(document);
                    entry.type = type;
                    result.add(entry);
                }
            } catch (Exception e) {
                // Any failure while resolving or listing the tree yields an empty list instead of
                // an exception.
                return new ArrayList<>();
            }
        } else if (FileEntry.isCloudUri(path)) {
            // キャッシュを使う
            List<FileEntry> found = null;
            // Cloud folders are not fetched here. cachedLists is scanned from the deepest level up
            // for a list holding an entry whose path equals path, and that whole list is then
            // filtered. If no cached level holds such an entry, the result is empty.
            synchronized (cachedLists) {
                for (int i=cachedLists.size()-1; i>=0; --i) {
                    List<FileEntry> temp = cachedLists.get(i);
                    if (temp == null) continue;
                    for (FileEntry entry: temp) {
                        if (entry.getPath().equals(path)) {
                            found = temp;
                            break;
                        }
                    }
                    if (found != null) break;
                }
            }
            if (found != null) {
                // Cached entries keep the type they already have and are added as the same
                // objects, so any changes made to them also show in the cache.
                for (int i=0; i<found.size(); ++i) {
                    FileEntry entry = found.get(i);
                    if (entry.isFile()) {
                        MediaType type = entry.getType();
                        if (type == OTHER || type == RAWAUDIO
                                || (mediaOnly && type == PLAYLIST)
                                || (mediaOnly && type == CUEFILE)) continue;
                    } else {
                        if (mediaOnly) continue;
                    }
                    result.add(entry);
                }
            }
        } else {
            File dir = new File(path);
            // A file path is widened to its parent folder, and a file with no parent gives an
            // empty list.
            if (dir.isFile()) dir = dir.getParentFile();
            if (dir == null) return new ArrayList<>();
            FileItem source = new FileItem(dir);

            List<BrowseEntry> children = null;
            // When the source is a MediaEntry, and on Android 10 (Q) or later in every case,
            // children come from MediaStore audio and video queries for the folder instead of a
            // directory listing.
            if ((Object) source instanceof MediaEntry) {
                children = new ArrayList<>();
                MediaEntry mediaSource = (MediaEntry) (Object) source;
                MediaStoreUtils.StorageVolumes.collectMediaEntries(context, mediaSource, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, children);
                MediaStoreUtils.StorageVolumes.collectMediaEntries(context, mediaSource, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, children);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStoreからデータを収集
                children = new ArrayList<>();
                // A MediaEntry is built from the folder's absolute path, so the same MediaStore
                // collection runs for a plain folder.
                MediaEntry mediaSource = new MediaEntry(context, source.file.getAbsolutePath());
                MediaStoreUtils.StorageVolumes.collectMediaEntries(context, mediaSource, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, children);
                MediaStoreUtils.StorageVolumes.collectMediaEntries(context, mediaSource, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, children);
            } else {
                // Below Android 10 the folder is read directly through listChildren, and a null
                // result is treated as empty.
                children = source.listChildren();
            }
            if (children == null) children = new ArrayList<>();

            for (int i=0; i<children.size(); ++i) {
                BrowseEntry item = children.get(i);

                MediaType type;
                if (item.isFile()) {
                    // Files are typed by their title here, not by their path.
                    type = MediaTypes.getMediaType(item.title);
                    if (type == OTHER || type == RAWAUDIO
                            || (mediaOnly && type == PLAYLIST)
                            || (mediaOnly && type == CUEFILE)) continue;
                } else {
                    if (mediaOnly) continue;
                    type = UNINITIALIZE;
                }
                FileEntry entry = new FileEntry(item.getPath());
                entry.type = type;
                result.add(entry);
            }
        }

        // ソート
        if (sort) {
            // Only loadFileList asks for sorting. collectFiltered lists every folder unsorted and
            // sorts once at the end.
            sortFiles(result);
        }
        return result;
    }

    /**
     * 再生中のファイルがチェックされていれば再生を止めてから処理を実行する
     */
    public static void runAfterStop(BrowserFragment fragment, Runnable runnable) {
        // Stops playback first only when the playing file is checked and the player is playing.
        // The task is then handed to WaitForFragmentRunnable on a new thread. Otherwise the task runs on
        // the UI thread right away.
        String currentPath = AppSettings.instance.getString("current_path", null);
        // current_path is the same setting showEntries uses to mark the playing row. The stop
        // intent carries cancel=true.
        if (currentPath != null && checkedPaths.contains(currentPath) && fragment.isRadioRunning()) {
            Intent intent = new Intent(RadioPlayerService.ACTION_STOP);
            intent.putExtra("cancel", true);
            RadioPlayerService.startServiceCompat(fragment.getContext(), intent);
            new Thread(new WaitForFragmentRunnable(fragment, runnable)).start();
        } else {
            // On the UI thread, runOnUiThread runs the task at once, so the task can touch views
            // in either case.
            fragment.activity.runOnUiThread(runnable);
        }
    }

    /** ストレージ名の短縮表示 */
    public final String toDisplayPath(String path) {
        // Replaces the first matching storage display path with the volume label. For example,
        // "/storage/emulated/0/Music" with display path "/storage/emulated/0" and label "Internal"
        // becomes "Internal/Music". Volumes are tried in volumes order, and a path with no
        // match comes back unchanged.
        for (int i=0; i<volumes.size(); ++i) {
            StorageEntry volume = volumes.get(i);
            String storagePath = volume.getDisplayPath();
            if (path.indexOf(storagePath) == 0) {
                // 先頭一致
                path = volume.label + path.substring(storagePath.length());
                break;
            }
        }
        return path;
    }

    /**
     * 一つ上のフォルダに戻る
     */
    @Override
    public boolean onBackPressed() {
        // Returns false at the root level so the caller can handle Back itself. Otherwise it pops
        // the top level and its cache slot, saves the stack and loads the parent. Checks are
        // cleared because they belong to the folder being left.
        int size = dirInfoStack.size();
        if (size < 2) {
            return false;
        }
        needReload = true;
        checkedPaths.clear();
        int level = size - 1;
        dirInfoStack.remove(level);
        saveDirStack();
        // The size check stops a shorter cache list from throwing; afterwards cachedLists and
        // dirInfoStack have the same length again.
        if (cachedLists.size() > level) {
            cachedLists.remove(level);
        }
        // needReload was set above, so loadDirectory fetches instead of only refreshing badges. A
        // parent whose list is still cached is shown from that cache.
        loadDirectory(null);
        return true;
    }

    /**
     * True while target is the level shown. A load for a level left meanwhile is dropped, and the
     * level shown now, whose load was skipped while that one ran, is loaded.
     */
    boolean stillShown(DirInfo target) {
        // Levels are compared by identity, so a level that was popped and then pushed again with
        // equal values still counts as left.
        if (dirInfoStack.get(dirInfoStack.size() - 1) == target) return true;
        needReload = true;
        loadDirectory(null);
        return false;
    }

    /**
     * フォルダを開く
     */
    public void loadDirectory(String updatePath) {
        // Assumes the stack holds at least one level. With needReload false, only the shown rows'
        // badges, positions and marks are refreshed. Otherwise entries are fetched according to
        // the kind of the top level: a cloud account, find, a content URI, or the favorites,
        // recent or plain folder branch.
        int level = dirInfoStack.size() - 1;
        DirInfo dirinfo = dirInfoStack.get(level);

        // The VLC-library player does not open cloud files, so a cloud level resets the stack and
        // cache to the favorites root and forces a fetch below.
        if (PlayerBase.isVlcLibrary() && dirinfo.account != null) {
            // ライブラリではクラウドファイルは扱わない
            Toast.makeText(activity, getString(R.string.not_support_libvlc),
                    Toast.LENGTH_SHORT).show();

            // ルートに戻す
            dirInfoStack.clear();
            dirInfoStack.add(new DirInfo("", "", 0, 0));
            cachedLists.clear();
            cachedLists.add(null);
            level = dirInfoStack.size() - 1;
            dirinfo = dirInfoStack.get(level);
            needReload = true;
        }

        if (!needReload) {
            // アダプタを取り出し、エントリの表示を更新する
            AppSettings store = AppSettings.instance;
            List<String> favItems = PlaylistFragment.loadPlaylistData(store);
            String currentPath = store.getString("current_path", null);

            // 現在のスクロール位置を保存
            MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
            // The scroll position is stored on the level before the rows are touched, so a later
            // rebuild can restore it.
            dirinfo.pos = rv.getFirstVisiblePosition();
            dirinfo.y = rv.getChildTop();

            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            if (adapter != null) {
                List<ListItem> items = adapter.items;
                for (int i=0; i<items.size(); ++i) {
                    ListItem item = items.get(i);

                    boolean changed = false;
                    // The playing row takes its live position and length from the service. Other
                    // rows read their stored position and duration.
                    boolean isCurrent = item.path.equals(currentPath);
                    changed |= item.setBadge(isCurrent, playingMarkIcon);
                    if (isCurrent) {
                        changed |= item.setSize(RadioPlayerService.getCurrentPosition(), RadioPlayerService.getCurrentLength());
                    } else {
                        int[] values = new int[2];
                        store.getPositionAndDuration(item.path, values);
                        changed |= item.setSize(values[0], values[1]);
                    }
                    // favItems holds the playlist paths from loadPlaylistData; it is passed to
                    // setFlags together with the star flag.
                    changed |= item.setFlags(favItems.contains(item.path), store.getFlags(item.path, 1) != 0);

                    // Only rows whose setters report a change are rebound; rows that did not
                    // change are left alone.
                    if (changed) {
                        adapter.notifyItemChanged(i);
                    }
                }
                // This returns only when an adapter exists. With no adapter yet, the call falls
                // through to a full load.
                return;
            }
        }

        // Cleared up front, so each branch below does a full fetch and the next call only
        // refreshes badges unless something sets the flag again.
        needReload = false;
        if (dirinfo.account != null) {
            // driveBusy is shared by the cloud, find and tree branches, so only one background
            // fetch runs at a time, and this call then does nothing.
            if (driveBusy) return;

            List<FileEntry> temp = cachedLists.get(level);
            if (temp != null) {
                currentList = temp;
                // A cached list is re-sorted in place so a changed sort setting applies without a
                // new fetch.
                sortFiles(temp);
                showEntries(FileEntry.lastPathSegment(dirinfo.name), null);
            } else {
                if (!isDriveReady(dirinfo.account)) {
                    // The drive service is set up on demand for the level's account.
                    initDriveService(dirinfo.account);
                }
                String[] parts = FileEntry.splitCloudPath(dirinfo.path);
                // Part 1 of the split path is used as the folder and part 2 as the account name. A
                // path with fewer than three parts loads nothing and leaves driveBusy clear.
                if (parts != null && parts.length >= 3) {
                    String dirName = parts[1];
                    String accountName = parts[2];

                    showProgress(rootView);
                    driveBusy = true;
                    // The result comes back through FileListCallback, and gAccount is passed as
                    // the middle argument.
                    new FolderSearchTask(gService, new FileListCallback(this))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dirName, gAccount, accountName});
                }
            }
        } else if (dirinfo.path.equals("find")) {
            if (findFilter == null) {
                // The filter is restored from the saved find_stracture JSON after the fragment is
                // recreated. With neither a filter nor saved JSON, the find level shows nothing.
                String temp = AppSettings.instance.getString("find_stracture", null);
                if (temp != null) {
                    Gson gson = new Gson();
                    findFilter = gson.fromJson(temp, FindStracture.objectType);
                }
            }
            if (findFilter == null) return;

            if (driveBusy) return;

            List<FileEntry> temp = cachedLists.get(level);
            if (temp != null) {
                currentList = temp;
                sortFiles(temp);
                showEntries(FileEntry.lastPathSegment(dirinfo.name), null);
            } else {
                // The level below the find level gives the folder to search, so a find level at
                // level 0 loads nothing.
                if (level - 1 < 0) return;
                DirInfo info = dirInfoStack.get(level-1);
                final String parentPath = info.path;
                final DirInfo findInfo = dirinfo;

                driveBusy = true;
                if (visible) {
                    showProgress(rootView);
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The search and sort run off the UI thread, since collectFiltered may
                        // recurse through many folders.
                        List<FileEntry> temp = new ArrayList<>();
                        collectFiltered(temp, parentPath, findFilter);
                        sortFiles(temp);

                        // Progress is hidden and driveBusy cleared before the post to the UI
                        // thread, so the next load is free to start even when this result is
                        // dropped.
                        hideProgress();
                        driveBusy = false;

                        // The result is stored in currentList and the level's slot on the UI
                        // thread, and only while the find level is still the one shown.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!stillShown(findInfo)) return;
                                int level = dirInfoStack.size() - 1;
                                DirInfo info = dirInfoStack.get(level);
                                // The result goes into the slot of the level shown now, which
                                // stillShown has just confirmed is this find level.
                                currentList = temp;
                                cachedLists.set(level, currentList);
                                showEntries(info.name, null);
                            }
                        });
                    }
                });
                thread.start();
            }
        } else if (FileEntry.isContentUri(dirinfo.path)) {
            if (driveBusy) return;

            // A document tree that is not cached is read on a worker thread through loadFileList,
            // which also sorts it.
            String path = dirinfo.path;

            List<FileEntry> temp = cachedLists.get(level);
            if (temp != null) {
                currentList = temp;
                sortFiles(temp);
                showEntries(FileEntry.lastPathSegment(dirinfo.name), null);
            } else {
                driveBusy = true;
                if (visible) {
                    showProgress(rootView);
                }
                final String cloudPath = path;
                final DirInfo treeInfo = dirinfo;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<FileEntry> loaded = loadFileList(cloudPath, false);
                        hideProgress();
                        driveBusy = false;

                        // As for a find level: kept and shown only if this folder is still shown.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!stillShown(treeInfo)) return;
                                int level = dirInfoStack.size() - 1;
                                DirInfo info = dirInfoStack.get(level);
                                // The list replaces currentList and fills the level's null slot,
                                // so returning to this level later shows it without reading the
                                // tree again.
                                currentList = loaded;
                                cachedLists.set(level, currentList);
                                showEntries(info.name, null);
                            }
                        });
                    }
                });
                thread.start();
            }
        } else {
            String folderName;
            String path = dirinfo.path;

            // An empty path is the favorites root. Its rows are rebuilt from the favorite paths on
            // every load and never come from cachedLists.
            if (path.isEmpty()) {
                // お気に入り
                folderName = activity.getResources().getString(R.string.filelist_favorite);
                currentList.clear();
                List<String> items = loadFavorites(AppSettings.instance);
                for (String name: items) {
                    currentList.add(new FileEntry(name));
                }
            } else if (path.equals("recent")) {
                // 再生履歴
                folderName = activity.getResources().getString(R.string.filelist_recent);
                AppSettings store = AppSettings.instance;
                List<FileEntry> list = new ArrayList<>();
                // Reads the 100 most recently changed rows of postable, newest first. Paths whose
                // files no longer exist are collected and deleted only after the cursor is closed,
                // so the loop never edits the table it is reading.
                Cursor cursor = store.db.rawQuery("select * from postable order by modified_date desc limit 100", null);
                int count = cursor.getCount();
                int columnIndex = cursor.getColumnIndex("path");
                List<String> missingPaths = new ArrayList<>();
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    String entryPath = cursor.getString(columnIndex);
                    FileEntry entry = new FileEntry(entryPath);
                    if (!entry.exists()) {
                        missingPaths.add(entryPath);
                    } else {
                        list.add(entry);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                // 存在しないファイルは履歴から削除
                for (int i = 0; i < missingPaths.size(); ++i) {
                    store.db.delete("postable", "path=?", new String[]{missingPaths.get(i)});
                }
                currentList = list;
            } else {
                if (path.startsWith("content://")) {
                    // For a content URI the title is the last segment of its path: a URI path of
                    // /a/b/Music gives Music. With no slash, the whole URI is shown.
                    String uriPath = Uri.parse(path).getPath();
                    int separator = uriPath.lastIndexOf('/');
                    if (separator >= 0) {
                        folderName = uriPath.substring(separator + 1);
                    } else {
                        folderName = path;
                    }
                } else {
                    folderName = dirinfo.name;
                }
                // Paths that reach this branch are listed on the calling thread and then sorted.
                currentList = loadFileList(path, false);
            }
            // updatePath, when given, scrolls the list to that file's row.
            showEntries(folderName, updatePath);
        }
    }

    /**
     * フォルダをリストに表示する
     */
    public final void showEntries(String dirName, String updatePath) {
        // Does nothing until the view exists. Otherwise it builds ListItems from currentList,
        // prunes checkedPaths down to the entries still listed, and installs a new FileListAdapter
        // with listeners for checks, taps, long presses and, on the favorites root, drag
        // reordering.
        if (rootView == null) return;

        // フォルダ階層スタックから表示場所を復元する
        int level = dirInfoStack.size() - 1;
        DirInfo dirinfo = dirInfoStack.get(level);

        //フォルダ名表示
        folderText.setText(dirName);
        //戻るボタン
        final boolean atRoot = dirInfoStack.size() < 2;
        // The back button is hidden on the root level, where onBackPressed would return false.
        backButton.setVisibility((atRoot ? View.GONE : View.VISIBLE));

        // The saved position of the level is restored unless updatePath matches a file, in which
        // case that row's index wins. The saved offset applies in both cases.
        int currentScrollIndex = dirinfo.pos;
        int currentScrollOffset = dirinfo.y;

        List<ListItem> items = new ArrayList<>();
        ListItem item = null;
        if (!dirinfo.path.isEmpty()) {
            // 再生中のファイルが表示フォルダにあるときだけ再生中マークを付ける
            AppSettings store = AppSettings.instance;
            String currentPath = store.getString("current_path", null);
            if (currentPath != null) {
                // The playing mark is kept only when the playing file's directory equals this
                // folder. For a cloud level, the folder compared is part 2 of the split cloud
                // path.
                String folder = FileEntry.isCloudUri(dirinfo.path) ? FileEntry.splitCloudPath(dirinfo.path)[2] : dirinfo.path;
                FileEntry currentEntry = new FileEntry(currentPath);
                if (!currentEntry.getDirectory().equals(folder)) {
                    // カレントパスのフォルダが一致しない
                    currentPath = null;
                }
            }

            List<String> favItems = PlaylistFragment.loadPlaylistData(store);

            for (FileEntry entry: currentList) {
                String name = entry.getName();
                if(entry.isDirectory()) {
                    // ディレクトリ
                    item = new ListItem(name, folderIcon, null, entry.getPath(), -1, -1,
                            false, checkedPaths.contains(entry.getPath()));
                    item.source = entry;
                    items.add(item);
                } else {
                    // ファイル
                    String path = entry.getPath();
                    boolean isChecked = checkedPaths.contains(path);
                    MediaType type = entry.getType();
                    Drawable icon = fileIcon;
                    // Videos, playlists and cue files each have their own icon; any other type
                    // uses the file icon.
                    if (type == MediaType.VIDEO) icon = videoIcon;
                    if (type == MediaType.PLAYLIST) icon = playlistIcon;
                    if (type == MediaType.CUEFILE) icon = cueIcon;

                    if (updatePath != null && updatePath.equals(path)) {
                        currentScrollIndex = items.size();
                    }

                    // Badge order: the playing file gets the playing mark. Otherwise a playable
                    // file with a negative stored position gets the new mark, and any other file
                    // gets no badge.
                    if (currentPath != null && currentPath.equals(path)) {
                        // 現在再生中のファイル
                        int[] values = new int[2];
                        store.getPositionAndDuration(path, values);
                        item = new ListItem(name, icon, playingMarkIcon, path, values[0], values[1], true, isChecked, true);
                    } else {
                        int[] values = new int[2];
                        int position = store.getPositionAndDuration(path, values);
                        if (position < 0 && MediaTypes.isPlayable(type)) {
                            // 未再生マーク表示
                            item = new ListItem(name, icon, newMarkIcon, path, values[0], values[1], true, isChecked);
                        } else {
                            item = new ListItem(name, icon, null, path, values[0], values[1], true, isChecked);
                        }
                    }
                    // Playlist membership and the star only apply to audio and video rows.
                    if (type == MediaType.AUDIO || type == MediaType.VIDEO) {
                        item.selected = favItems.contains(path);
                        item.focused = store.getFlags(path, 1) != 0;
                    }
                    item.source = entry;
                    items.add(item);
                }
            }
        } else {
            // ホーム
            for (FileEntry favorite: currentList) {
                // Favorites that are cloud or document URIs show their name. Plain paths show the
                // label form made by toDisplayPath.
                if (favorite.isCloud()) {
                    item = new ListItem(favorite.getName(), folderIcon, null, favorite.getPath(), -1, -1,
                            false, checkedPaths.contains(favorite.getPath()));
                } else if (favorite.isDocument()) {
                    item = new ListItem(favorite.getName(), folderIcon, null, favorite.getPath(), -1, -1,
                            false, checkedPaths.contains(favorite.getPath()));
                } else {
                    String displayPath = toDisplayPath(favorite.getPath());
                    item = new ListItem(displayPath, folderIcon, null, favorite.getPath(), -1, -1,
                            false, checkedPaths.contains(favorite.getPath()));
                }
                item.source = favorite;
                items.add(item);
            }
        }

        // チェックはなるべく残す
        // すでに選択したアイテムがいなくなっている場合は削除
        List<String> deletes = new ArrayList<>();
        // Checks survive a rebuild only for paths still in currentList. For example, files deleted
        // from the folder since the last load drop out of checkedPaths, and updateToolbar at the
        // end reflects the checks that remain.
        for (String path: checkedPaths) {
            boolean exists = false;
            for (FileEntry entry: currentList) {
                if (entry.getPath().equals(path)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                deletes.add(path);
            }
        }
        checkedPaths.removeAll(deletes);

        final int highColor = ContextCompat.getColor(activity, R.color.playlist_sort_bg);
        // selectionMode is false only on the favorites root.
        final boolean selectionMode = !isFavoriteRoot();

        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        FileListAdapter adapter = new FileListAdapter(items, rv, highColor);
        adapter.selectionMode = selectionMode;
        rv.setAdapter(adapter);
        rv.setHasFixedSize(false);  // 変更あり
        // Runs after setAdapter so that the new rows exist to scroll to.
        rv.layoutManager.scrollToPositionWithOffset(currentScrollIndex, currentScrollOffset);

        adapter.checkListener = new FileListAdapter.ItemCheckListener() {
            @Override
            public void onCheckedChanged(int position, boolean isChecked, List<ListItem> rows) {
                // Removing before adding keeps a single copy of the path, even if the listener
                // reports true twice.
                checkedPaths.remove(rows.get(position).path);
                if (isChecked) checkedPaths.add(rows.get(position).path);
                updateToolbar();
            }
        };
        adapter.longClickListener = new FileListAdapter.ItemLongClickListener() {
            @Override
            public void onLongClick(View row, int position, List<ListItem> rows) {
                // Row menu: its ids are the ones ItemMenuListener handles, acting on browseItem.
                browseItem = rows.get(position);
                // The playlist, play-from-start, reset, info and star entries, and the history
                // delete on the recent level, appear only for playable files. A favorite can
                // always be removed. Outside the favorites root, a file can be deleted but a
                // folder cannot. The add-folder entry appears for every row.
                boolean isMedia = !browseItem.source.isDirectory() && MediaTypes.isPlayable(browseItem.source.getType());
                PopupMenu popup = new PopupMenu(activity, row);
                Menu menu = popup.getMenu();
                if (isMedia) {
                    menu.add(0, 101, 0, R.string.browser_item_add_playlist);
                    menu.add(0, 102, 1, R.string.browser_item_play_from_start);
                    menu.add(0, 103, 2, R.string.browser_item_reset_position);
                    if (isRecentDir()) menu.add(0, 104, 3, R.string.browser_item_delete_history);
                    menu.add(0, 300, 5, R.string.browser_item_info);
                    menu.add(0, 501, 7, R.string.browser_item_star);
                }
                if (isFavoriteRoot()) menu.add(0, 200, 4, R.string.browser_item_remove_favorite);
                else if (!browseItem.source.isDirectory()) menu.add(0, 200, 4, R.string.browser_item_delete_file);
                menu.add(0, 400, 6, R.string.browser_item_add_folder);
                popup.setOnMenuItemClickListener(new ItemMenuListener(BrowserFragment.this));
                popup.show();
            }
        };
        adapter.clickListener = new FileListAdapter.ItemClickListener() {
            @Override
            public void onClick(View row, int position, List<ListItem> rows) {
                // A folder is opened as a new level; a file is played or loaded by its type.
                FileEntry entry = rows.get(position).source;
                // Opening a folder saves the current scroll first, then pushes a level at position
                // 0 with a null cache slot, so the two lists stay aligned.
                if (entry.isDirectory()) {
                    saveScrollState();
                    dirInfoStack.add(new DirInfo(entry.getPath(), entry.getName(), entry.cloudRoot, 0, 0));
                    saveDirStack();
                    cachedLists.add(null);
                    needReload = true;
                    loadDirectory(null);
                } else if (entry.getType() == MediaType.PLAYLIST) {
                    // Playlists and cue files go to the host with their own callback codes; any
                    // other file goes with code 1.
                    notifyCallbackWithPath(304, entry.getPath());
                    notifyCallback(305);
                } else if (entry.getType() == MediaType.CUEFILE) {
                    notifyCallbackWithPath(404, entry.getPath());
                } else {
                    notifyCallbackWithPath(1, entry.getPath());
                }
            }
        };
        // Dragging is allowed only on the favorites root, and each reorder rewrites the whole
        // favorites list in row order.
        adapter.dragEnabled = isFavoriteRoot();
        // お気に入り表示中のみ並び替え可能
        if (adapter.dragEnabled) {
            adapter.reorderListener = new FileListAdapter.ReorderListener() {
                @Override
                public void onReordered(List<ListItem> rows) {
                    List<String> favorites = new ArrayList<>();
                    for (ListItem row : rows) favorites.add(row.path);
                    saveFavorites(AppSettings.instance, favorites);
                }
            };
        }

        //ボタンの表示
        updateToolbar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The icons are loaded once here, and showEntries and the badge refresh reuse the same
        // instances.
        folderIcon = ContextCompat.getDrawable(activity, R.drawable.icon_folder);
        fileIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file);
        videoIcon = ContextCompat.getDrawable(activity, R.drawable.icon_video);
        playlistIcon = ContextCompat.getDrawable(activity, R.drawable.icon_playlist);
        cueIcon = ContextCompat.getDrawable(activity, R.drawable.icon_cue);
        newMarkIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file_new_mark);
        playingMarkIcon = ContextCompat.getDrawable(activity, R.drawable.icon_file_playing_mark);

        ImageButton storageButton = rootView.findViewById(R.id.imageButton_browse_select);
        storageButton.setOnClickListener(new StorageMenuClickListener(this));

        folderText = rootView.findViewById(R.id.textView_browser_folder);
        folderText.setOnClickListener(this);
        folderText.setOnLongClickListener(this);

        backButton = rootView.findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(this);
        backButton.setOnLongClickListener(this);
        backButton.setVisibility(View.GONE);

        View button = rootView.findViewById(R.id.imageButton_option);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.imageButton_cancel);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.imageButton_delete);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.imageButton_add_playlist);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.imageButton_checked_option);
        button.setOnClickListener(this);

        // フォルダ復元
        AppSettings store = AppSettings.instance;
        String json = store.getString("dir_info", null);
        // An absent or empty saved stack also drops the static cache, so lists left over from an
        // earlier instance are not shown.
        if (json == null || json.isEmpty()) {
            // デフォルト値ならオンメモリデータクリア
            dirInfoStack = new ArrayList<>();
            cachedLists.clear();
        } else {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<DirInfo>>(){}.getType();
                dirInfoStack = gson.fromJson(json, type);
                // A first level with a null path counts as corrupt and is discarded, just like a
                // parse failure.
                if (dirInfoStack.size() > 0 && dirInfoStack.get(0).path == null) {
                    throw new Exception("invalid dir info");
                }
            } catch (Exception e) {
                dirInfoStack = new ArrayList<>();
            }
            // When the cache length differs from the restored stack, the cache is rebuilt as all
            // null slots. When the lengths match, the lists from the previous instance are reused.
            if (cachedLists.size() != dirInfoStack.size()) {
                // いったん開放
                cachedLists.clear();
                for (int i=0; i<dirInfoStack.size(); ++i) {
                    cachedLists.add(null);
                }
            }
        }
        // An empty stack becomes the favorites root. If there are no favorites, the first storage
        // volume is opened instead.
        if (dirInfoStack.isEmpty()) {
            // この場合、キャッシュもクリアする
            dirInfoStack.clear();
            dirInfoStack.add(new DirInfo("", "", 0, 0));
            cachedLists.clear();
            cachedLists.add(null);
            List<String> items = loadFavorites(store);
            if (items.size() == 0) {
                // お気に入りリストが空→ストレージを表示
                openStorage(0);
            }
            saveDirStack();
        }

        needReload = true;  // データロード時には必ず読み込み
        loadDirectory(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = AppSettings.appContext;
        // Request 11100 comes from chooseDriveAccount. A picked account replaces the whole stack
        // with that account's cloud root folder; any other result falls back to the favorites
        // root.
        if (requestCode == 11100) {
            boolean updated = false;
            if (requestCode == 11100) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        dirInfoStack.clear();
                        String dirPath = FileEntry.buildCloudUri(accountName, "root", accountName, "application/vnd.google-apps.folder");
                        dirInfoStack.add(new DirInfo(dirPath, accountName, accountName, 0, 0));

                        cachedLists.clear();
                        cachedLists.add(null);

                        needReload = true;
                        loadDirectory(null);

                        updated = true;
                    }
                }
                if (!updated) {
                    resetToRoot();
                }
            }
        } else if (requestCode == 11102) {
            // Request 11102 loads the current folder again on success and returns to root
            // otherwise.
            if (resultCode == Activity.RESULT_OK) {
                // フォルダ再読み込み
                loadDirectory(null);
            } else {
                resetToRoot();
            }
        } else if (requestCode == 1100) {
            // ストレージへのアクセス許可の結果
            if (resultCode != Activity.RESULT_OK) {
                // Request 1100 comes from openStorage's access intent, and pendingStorage is the
                // volume that was asked for.
                resetToRoot();
                return;
            }
            Uri treeUri = data.getData();
            treeUri.getPath();
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri rootUri = DocumentFile.fromTreeUri(context, treeUri).getUri();
            // The granted tree URI is kept on the volume and saved under STORAGE: plus the root
            // path, and also under token: when the volume has a directory. Setting customPath
            // means a later openStorage on this same volume object skips the request.
            pendingStorage.customPath = rootUri.toString();

            AppSettings store = AppSettings.instance;
            store.putString("STORAGE:" + pendingStorage.getRootPath(), rootUri.toString());
            if (pendingStorage.directory != null) {
                store.putString("token:" + pendingStorage.getRootPath(), rootUri.toString());
            }
            store.save();

            String rootPath = pendingStorage.getRootPath();
            StorageEntry volume = null;
            // The volume is looked up again in volumes by its root path, and a volume that cannot
            // be found resets to root.
            for (StorageEntry temp : volumes) {
                if (rootPath.equals(temp.getRootPath())) {
                    volume = temp;
                    break;
                }
            }
            if (volume == null) {
                resetToRoot();
                return;
            }
            // Pushed onto the stack that openStorage cleared, with a single null cache slot to
            // match.
            dirInfoStack.add(new DirInfo(volume.getDisplayPath(), volume.label, 0, 0));
            saveDirStack();
            cachedLists.clear();
            cachedLists.add(null);
            loadDirectory(null);
        } else if (requestCode == 22245) {
            // Request 22245 comes from the add-folder menu. The picked tree keeps persistable read
            // and write access, and it is appended to favorites unless it is already there.
            if (resultCode != Activity.RESULT_OK) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            String uriText = DocumentFile.fromTreeUri(context, treeUri).getUri().toString();

            AppSettings store = AppSettings.instance;
            final List<String> items = loadFavorites(store);
            for (String path: items) {
                if (path.equals(uriText)) {
                    // 重複
                    return;
                }
            }
            items.add(uriText);
            saveFavorites(store, items);

            MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();

            // The new favorite row is appended to the shown adapter instead of rebuilding the
            // list, and also to currentList, so both stay in step.
            if (adapter != null) {
                FileEntry entry = new FileEntry(uriText);
                ListItem item;
                if (entry.isCloud()) {
                    item = new ListItem(entry.getName(), folderIcon, null, entry.getPath(), -1, -1,
                            false, false);
                } else if (entry.isDocument()) {
                    item = new ListItem(entry.getName(), folderIcon, null, entry.getPath(), -1, -1,
                            false, false);
                } else {
                    String displayPath = toDisplayPath(entry.getPath());
                    item = new ListItem(displayPath, folderIcon, null, entry.getPath(), -1, -1,
                            false, false);
                }
                item.source = entry;

                // アイテムを追加
                List<ListItem> rows = adapter.items;
                rows.add(item);
                int position = rows.size() - 1;
                adapter.notifyItemRangeInserted(position, 1);

                currentList.add(entry);
            }
        } else if (requestCode == 22246) {
            // Request 22246 comes from FindDialogFragment, and the returned JSON filter replaces
            // findFilter. An existing find level is replaced rather than stacked, so the search
            // always runs in the folder below it.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("find");
                Gson gson = new Gson();
                findFilter = gson.fromJson(result, FindStracture.objectType);

                needReload = true;
                checkedPaths.clear();

                int level = dirInfoStack.size() - 1;
                if (level < 0) return;
                DirInfo dir = dirInfoStack.get(level);
                if (dir.path.equals("find")) {
                    dirInfoStack.remove(level);
                    cachedLists.remove(level);
                    // If the removed find level was the only level, nothing new is pushed.
                    if (level - 1 < 0) return;
                }

                String path = "find";
                String dirName = activity.getResources().getString(R.string.filelist_find);
                dirInfoStack.add(new DirInfo(path, dirName, 0, 0));
                saveDirStack();

                // The null slot makes loadDirectory run collectFiltered for the new level.
                cachedLists.add(null);
                loadDirectory(null);
            }
        } else if (requestCode == 22247) {
            // 詳細画面からの結果
            if (resultCode != Activity.RESULT_OK) return;
            // This is the detail-screen result for browseItem. A changed check state is synced
            // into checkedPaths, then playlist membership and the star are read again and the
            // whole list is rebound.
            Bundle extras = data.getExtras();
            if (extras.containsKey("check")) {
                boolean check = extras.getBoolean("check", false);
                String path = extras.getString("path");
                ListItem plItem = browseItem;
                if (plItem.enabled != check) {
                    plItem.enabled = check;
                    if (check) {
                        checkedPaths.add(path);
                    } else {
                        checkedPaths.remove(path);
                    }
                }
                updateToolbar();
            }
            AppSettings store = AppSettings.instance;
            List<String> paths = PlaylistFragment.loadPlaylistData(store);

            ListItem item = browseItem;
            item.selected = paths.contains(item.path);

            item = browseItem;
            item.focused = store.getFlags(item.path, 1) != 0;

            // アイテムを書き換え
            MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            adapter.notifyDataSetChanged();
            notifyCallback(300);
        }
    }

    @Override
    public void onDeleteCancelled() {
        // チェック状態をリストから取り直す
        List<ListItem> items = ((FileListAdapter) ((MyRecyclerView) rootView.findViewById(R.id.listView_browser)).getAdapter()).items;
        // checkedPaths is rebuilt from the rows that are still marked checked, so it matches what
        // the list shows once the delete is cancelled.
        checkedPaths.clear();
        for (ListItem item : items) {
            if (item.enabled) {
                checkedPaths.add(item.path);
            }
        }
        updateToolbar();
    }

    @Override
    public void onDeleteFinished(List<String> paths) {
        // Deleted paths leave the playlist first. A row is removed only when it was both deleted
        // and checked, and the same entries leave currentList and the level's cache slot so a
        // cached reload does not bring them back.
        PlaylistFragment.removeFromPlaylist(paths);
        // 選択を解除し、リスト更新
        if (hasChecked()) {
            MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
            FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
            List<ListItem> items = adapter.items;
            List<ListItem> endItems = new ArrayList<>();
            for (ListItem item : items) {
                if (paths.contains(item.path)) {
                    if (checkedPaths.contains(item.path)) {
                        checkedPaths.remove(item.path);
                        endItems.add(item);
                        currentList.remove(item.source);
                    }
                }
            }
            adapter.removeItems(endItems);

            // Any failure while updating the cache is ignored, since the rows are already gone
            // from the view.
            try {
                // キャッシュからも削除
                int level = dirInfoStack.size() - 1;
                List<FileEntry> temp = cachedLists.get(level);
                if (temp != null) {
                    for (ListItem item : endItems) {
                        temp.remove(item.source);
                    }
                }
            } catch (Exception e) { }

            updateToolbar();
        }
        notifyCallback(300);
    }

    @Override
    public void onDestroy() {
        // The top level's scroll position is written to the persisted stack when the fragment is
        // destroyed.
        saveScrollState();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume forces a full fetch, which picks up changes made while the fragment was
        // away.
        needReload = true;
        loadDirectory(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 現在のフォルダをお気に入りに追加する
     */
    public final void addFavorite(String path) {
        // A path that is not a folder is replaced by the folder now shown, and duplicates are
        // ignored. loadFavorites returns favoriteCache itself, so adding to items changes the
        // cache before it is saved.
        if (!new FileEntry(path).isDirectory()) {
            int size = dirInfoStack.size();
            path = dirInfoStack.get(size - 1).path;
        }
        AppSettings store = AppSettings.instance;
        List<String> items = loadFavorites(store);
        for (String item : items) {
            if (item.equals(path)) {
                return;
            }
        }
        items.add(path);
        saveFavorites(store, items);
    }

    //　削除したアイテムを履歴から削除する
    public final void removeFromHistory(List<String> paths) {
        AppSettings store = AppSettings.instance;
        store.getString("current_path", null);
        isRadioServiceRunning();

        // Rows whose paths are listed are removed from the adapter and from currentList, and their
        // history records are then deleted through deletePost.
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        List<ListItem> delete = new ArrayList<>();
        for (ListItem item: adapter.items) {
            if (paths.contains(item.path)) {
                delete.add(item);
                currentList.remove(item.source);
            }
        }
        adapter.removeItems(delete);

        for (ListItem item: delete) {
            store.deletePost(item.path);
        }
        // The caller's list is emptied. The callers shown pass checkedPaths itself, so the checks
        // are cleared this way.
        paths.clear();
        PlaylistFragment.playlistChanged = true;

        updateToolbar();
    }

    //　再生位置をリセット
    public final void resetPlaybackPosition(List<String> paths) {
        // A stored positive position is reset to 0, and every listed row then shows position 0
        // with duration -1. The menu hands in a copy of checkedPaths, so clearing the argument
        // leaves the checks for clearChecked to undo.
        AppSettings store = AppSettings.instance;
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        List<ListItem> items = adapter.items;
        for (int i=0; i<items.size(); ++i) {
            ListItem item = items.get(i);
            if (paths.contains(item.path)) {
                if (store.getPosition(item.path) > 0) {
                    store.setPosition(item.path, 0);
                }
                item.setSize(0, -1);
                adapter.notifyItemChanged(i);
            }
        }
        paths.clear();
        PlaylistFragment.playlistChanged = true;
    }

    /**
     * 各ボタンタブイベントリスナー
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Tapping the back button or the folder name goes up one level; a long press on either
        // returns to root through onLongClick.
        if (id == R.id.imageButton_back || id == R.id.textView_browser_folder) {
            onBackPressed();
        } else if (id == R.id.imageButton_option) {
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.menu_browser_option, popup.getMenu());
            Menu menu = popup.getMenu();
            MenuItem item = menu.findItem(R.id.menu_item_continuous_play);
            item.setChecked(AppSettings.instance.getBoolean("use_continuous_play", false));

            //ソートメニューにチェックを入れる
            int sortType = AppSettings.instance.getInt("file_sort_type", 0);
            for (int i=0; i<sortMenuIds.length; ++i) {
                item = menu.findItem(sortMenuIds[i]);
                if (item != null) {
                    item.setChecked(i == sortType);
                }
            }

            // Add to favorites is hidden when getAddableFavorite finds nothing to add.
            if (getAddableFavorite() == null) {
                item = menu.findItem(R.id.menu_item_add_favorite);
                item.setVisible(false);
            }

            if (isFavoriteRoot()) {
                menu.findItem(R.id.menu_browse_option_sort).setVisible(false);
                menu.findItem(R.id.menu_browse_option_check).setVisible(false);
            }

            if (isRecentDir()) {
                menu.findItem(R.id.menu_browse_option_sort).setVisible(false);
            }

            int level = dirInfoStack.size();
            boolean isFind = false;
            if (level != 0) {
                DirInfo lastInfo = dirInfoStack.get(level - 1);
                // Find is offered only on a real folder: not the favorites root, not recent, and
                // not a cloud folder.
                isFind = !lastInfo.path.equals("") && !lastInfo.path.equals("recent") && !new FileEntry(lastInfo.path).isCloud();
            }
            if (!isFind) {
                menu.findItem(R.id.menu_browse_option_find).setVisible(false);
            }

            item = menu.findItem(R.id.menu_browse_option_add_folder);
            // Adding a document-tree folder needs Android 7 (N) or later and is offered only on
            // the favorites root.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isFavoriteRoot()) {
                item.setVisible(false);
            }

            popup.setOnMenuItemClickListener(this);

            popup.show();
        } else if (id == R.id.imageButton_cancel) {
            clearChecked();
        } else if (id == R.id.imageButton_delete) {
            // On the favorites root the delete button removes favorites, not files. Checked rows
            // leave the adapter, currentList and the saved favorites, and removeAll also drops
            // checked paths that had no row.
            if (isFavoriteRoot()) {
                // お気に入りから削除
                AppSettings store = AppSettings.instance;
                List<String> items = loadFavorites(store);
                MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
                FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
                List<ListItem> adapterItems = adapter.items;
                List<ListItem> delete = new ArrayList<>();
                for (ListItem item: adapterItems) {
                    if (item.enabled || checkedPaths.contains(item.path)) {
                        item.enabled = false;
                        delete.add(item);
                        currentList.remove(item.source);
                        items.remove(item.path);
                    }
                }
                adapter.removeItems(delete);
                items.removeAll(checkedPaths);
                saveFavorites(store, items);
                store.save();
                checkedPaths.clear();
                updateToolbar();
            } else if (isRecentDir()) {
                // On the recent level, a popup offers the actions that onMenuItemClick handles for
                // history and file deletion.
                PopupMenu popup = new PopupMenu(activity, view);
                popup.getMenuInflater().inflate(R.menu.menu_browser_recent_delete, popup.getMenu());
                popup.setOnMenuItemClickListener(this);
                popup.show();
            } else {
                // Elsewhere the checked files go to the delete confirmation.
                showDeleteConfirm(checkedPaths);
            }
        } else if (id == R.id.imageButton_add_playlist) {
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.menu_browser_add_playlist, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        } else if (id == R.id.imageButton_checked_option) {
            PopupMenu popup = new PopupMenu(activity, view);
            popup.getMenuInflater().inflate(R.menu.menu_check_context, popup.getMenu());
            Menu menu = popup.getMenu();
            MenuItem item;

            // The history-delete item is made visible only on the recent level; on the favorites
            // root, reset and star are hidden.
            if (isRecentDir()) {
                item = menu.findItem(R.id.menu_item_checked_delete_playbackhistory);
                item.setVisible(true);
            }

            if (isFavoriteRoot()) {
                item = menu.findItem(R.id.menu_item_checked_reset_playbackposition);
                item.setVisible(false);
                item = menu.findItem(R.id.menu_item_checked_star);
                item.setVisible(false);
            }

            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
    }

    /**
     * メニュークリックリスナー
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AppSettings store;
        MyRecyclerView rv;
        FileListAdapter adapter;
        List<ListItem> rows;
        switch (item.getItemId()) {
            case R.id.menu_item_add_favorite:
                // Adding to favorites does nothing when the shown folder is not addable.
                String addPath = getAddableFavorite();
                if (addPath == null) return true;
                addFavorite(addPath);
                return true;
            case R.id.menu_item_browser_add_playlist_bottom:
                // Appends every checked path to the playlist, then clears the checks and notifies
                // the host with code 300.
                PlaylistFragment.addAllToPlaylist(checkedPaths);
                clearChecked();
                notifyCallback(300);
                return false;
            case R.id.menu_item_browser_add_playlist_top:
                // プレイリストの先頭に追加し、再生中の位置をずらす
                List<String> items = checkedPaths;
                store = AppSettings.instance;
                int playlistIndex = store.getInt("playlist_index", -1);
                synchronized (PlaylistFragment.playlistLock) {
                    List<String> playlist = PlaylistFragment.loadPlaylistData(store);
                    playlist.addAll(0, items);
                    PlaylistFragment.savePlaylistData(store, playlist);
                    if (playlistIndex >= 0) {
                        int newIndex = playlistIndex + items.size();
                        store.putInt("playlist_index", newIndex >= playlist.size() ? playlist.size() - 1 : newIndex);
                    }
                    store.save();
                }
                PlaylistFragment.playlistChanged = true;
                clearChecked();
                notifyCallback(300);
                return false;
            case R.id.menu_item_browser_delete_from_disk:
                showDeleteConfirm(checkedPaths);
                return true;
            case R.id.menu_item_browser_delete_from_recent:
                // 再生履歴削除
                removeFromHistory(checkedPaths);
                clearChecked();
                return true;
            case R.id.menu_item_check_all:
                // Every row is checked, folders included, and the whole list is rebound.
                checkedPaths.clear();
                rv = rootView.findViewById(R.id.listView_browser);
                adapter = (FileListAdapter) rv.getAdapter();
                rows = adapter.items;
                for (int i=0; i<rows.size(); ++i) {
                    ListItem row = rows.get(i);
                    row.enabled = true;
                    rows.set(i, row);
                    checkedPaths.add(row.path);
                }
                updateToolbar();
                adapter.notifyDataSetChanged();
                return true;
            case R.id.menu_item_check_complete:
                checkedPaths.clear();
                store = AppSettings.instance;
                rv = rootView.findViewById(R.id.listView_browser);
                adapter = (FileListAdapter) rv.getAdapter();
                rows = adapter.items;
                for (int i = 0; i < rows.size(); ++i) {
                    ListItem row = rows.get(i);
                    // Checks the rows whose stored value is exactly 0, the same value the find
                    // filter treats as complete.
                    if (store.getPositionAndDuration(row.path, null) == 0) {
                        row.enabled = true;
                        checkedPaths.add(row.path);
                        adapter.notifyItemChanged(i);
                    }
                }
                updateToolbar();
                return true;
            case R.id.menu_item_check_star_off:
                checkByStar(false);
                return true;
            case R.id.menu_item_check_star_on:
                checkByStar(true);
                return true;
            case R.id.menu_item_checked_cancel:
                clearChecked();
                return true;
            case R.id.menu_item_checked_delete_playbackhistory:
                removeFromHistory(checkedPaths);
                clearChecked();
                return true;
            case R.id.menu_item_checked_reset_playbackposition:
                resetPlaybackPosition(new ArrayList<>(checkedPaths));
                clearChecked();
                return true;
            case R.id.menu_item_checked_star:
                store = AppSettings.instance;
                rv = rootView.findViewById(R.id.listView_browser);
                adapter = (FileListAdapter) rv.getAdapter();
                rows = adapter.items;

                // チェックしたアイテムにスターを付ける
                int newStars = 0;
                for (int i = 0; i < rows.size(); ++i) {
                    ListItem row = rows.get(i);
                    // A row counts as checked through either its enabled field or checkedPaths. It
                    // is marked enabled here so the second pass sees it.
                    if (row.enabled || checkedPaths.contains(row.path)) {
                        row.enabled = true;
                        if (MediaTypes.isPlayable(row.source.getType())) {
                            if (store.getFlags(row.path, 1) == 0) {
                                newStars++;
                                store.updateFlags(row.path, 1, -2);
                                row.focused = true;
                            }
                        }
                    }
                }
                // 新たにスターが付かなければすべて外す
                for (int i=0; i<rows.size(); ++i) {
                    ListItem row = rows.get(i);
                    if (row.enabled) {
                        row.enabled = false;
                        if (MediaTypes.isPlayable(row.source.getType()) && newStars == 0) {
                            store.updateFlags(row.path, 0, -2);
                            row.focused = false;
                        }
                        adapter.notifyItemChanged(i);
                    }
                }

                checkedPaths.clear();
                updateToolbar();
                notifyCallback(300);
                return false;
            case R.id.menu_item_continuous_play:
                // A popup menu does not flip a checkable item by itself, so the item is flipped
                // here and the new state is saved to use_continuous_play.
                item.setChecked(!item.isChecked());
                boolean checked = item.isChecked();
                AppSettings.instance.putBoolean("use_continuous_play", checked, checked);
                AppSettings.instance.save();
                return true;
            case R.id.menu_item_sort_by_name:
            case R.id.menu_item_sort_by_time:
            case R.id.menu_item_sort_by_title:
                // Choosing the active sort again flips the direction, and choosing another sort
                // resets reverse to 0. Example: with type 0 and reverse 0, choosing name gives
                // reverse 1; choosing time then gives type 1 with reverse 0.
                int index = -1;
                for (int i=0; i<sortMenuIds.length; ++i) {
                    if (item.getItemId() == sortMenuIds[i]) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    store = AppSettings.instance;
                    int sortType = store.getInt("file_sort_type", 0);
                    int sortIsReverse = store.getInt("file_sort_reverse", 0);
                    if (index == sortType) {
                        sortIsReverse = 1 - sortIsReverse;
                    } else {
                        sortIsReverse = 0;
                    }
                    store.putInt("file_sort_type", index);
                    store.putInt("file_sort_reverse", sortIsReverse);
                    store.save();

                    // 表示し直す
                    needReload = true;
                    saveScrollAndRefresh();
                }
                return true;
            case R.id.menu_browse_option_add_folder:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The result comes back as request 22245 in onActivityResult.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 22245);
                }
                return true;
            case R.id.menu_browse_option_find:
                FindDialogFragment dialog = new FindDialogFragment();
                // The dialog reports back to this fragment as request 22246.
                dialog.setTargetFragment(this, 22246);
                dialog.setArguments(new Bundle());
                dialog.show(getActivity().getSupportFragmentManager(), "dialog find");
                break;
        }
        return false;
    }

    /**
     * スクロール位置を保存して表示し直す
     */
    public void saveScrollAndRefresh() {
        // Unlike saveAndRefresh, this clears the checks and does not persist the stack; the
        // position is kept only on the in-memory DirInfo. Whether the rows are rebuilt depends on
        // needReload being set by the caller; otherwise only the badges refresh.
        if (rootView == null) return;
        checkedPaths.clear();
        int size = dirInfoStack.size();
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        int level = size - 1;
        DirInfo info = dirInfoStack.get(level);
        info.pos = rv.getFirstVisiblePosition();
        info.y = rv.getChildTop();
        dirInfoStack.set(level, info);
        loadDirectory(null);
    }

    /**
     * スクロール位置を保存してフォルダを読み直す
     */
    public void saveAndRefresh() {
        // Rows are rebuilt from the folder as it is now; checks stay on the rows that remain.
        if (rootView == null) return;
        // The scroll state is saved and persisted before the forced load, so the rebuilt list
        // returns to the same place.
        saveScrollState();
        needReload = true;
        loadDirectory(null);
    }

    /**
     * ストレージを開く
     */
    public final void openStorage(int num) {
        // Opens volume num as the only level. On Android 7 to 9, a volume with no stored grant
        // (customPath null) first asks for access through StorageVolume.createAccessIntent,
        // matched by UUID, and the level is then pushed in the request 1100 result. The stack has
        // already been cleared at that point.
        StorageEntry volume = volumes.get(num);

        needReload = true;
        checkedPaths.clear();
        dirInfoStack.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // アクセス許可がまだないストレージはアクセス要求を出す
            boolean isPrivileged = volume.directory != null;
            if (isPrivileged && volume.customPath == null) {
                StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume temp: volumes) {
                    String uuid = temp.getUuid();
                    // A volume with a directory is matched to a StorageVolume by its UUID.
                    if (uuid != null && volume.getRootPath().equals(uuid)) {
                        pendingStorage = volume;
                        Intent intent = temp.createAccessIntent(null);
                        startActivityForResult(intent, 1100);
                        return;
                    }
                }
            }
            boolean isMainStorage = volume.path != null;
            if (isMainStorage && volume.customPath == null) {
                StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume temp: volumes) {
                    String uuid = temp.getUuid();
                    // A StorageVolume without a UUID is matched under the root path internal.
                    if (uuid == null) uuid = "internal";
                    if (volume.getRootPath().equals(uuid)) {
                        pendingStorage = volume;
                        Intent intent = temp.createAccessIntent(null);
                        startActivityForResult(intent, 1100);
                        return;
                    }
                }
            }
        }
        // With access already in place, or outside Android 7 to 9, the volume's display path is
        // pushed right away with one null cache slot.
        dirInfoStack.add(new DirInfo(volume.getDisplayPath(), volume.label, 0, 0));
        saveDirStack();

        cachedLists.clear();
        cachedLists.add(null);
        loadDirectory(null);
    }

    /**
     * ルート(お気に入り)に戻る
     */
    public final void resetToRoot() {
        // Clears the checks and replaces the stack with the single favorites level, keeping one
        // null cache slot, and then forces a fetch.
        checkedPaths.clear();
        dirInfoStack.clear();
        DirInfo info = new DirInfo("", "", 0, 0);
        dirInfoStack.add(info);
        saveDirStack();
        cachedLists.clear();
        cachedLists.add(null);
        needReload = true;
        loadDirectory(null);
    }

    /**
     * チェック「すべて外す」
     */
    public final void clearChecked() {
        // Unchecks only the rows marked enabled, rebinding just those, then empties checkedPaths
        // and switches the toolbar back.
        if (!hasChecked()) return;
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        List<ListItem> items = adapter.items;
        for (int i=0; i<items.size(); ++i) {
            ListItem item = items.get(i);
            if (item.enabled) {
                item.enabled = false;
                adapter.notifyItemChanged(i);
            }
        }
        checkedPaths.clear();

        updateToolbar();
    }

    /**
     * 現在のフォルダがお気に入り追加できるか
     */
    public final String getAddableFavorite() {
        // Returns the shown folder's path. It returns null on an empty stack, on the recent or
        // favorites level, or for a folder that is already a favorite.
        int level = dirInfoStack.size();
        if (level == 0) return null;
        DirInfo info = dirInfoStack.get(level-1);
        if (info.path.equals("recent")) return null;
        if (info.path.isEmpty()) return null;
        List<String> items = loadFavorites(AppSettings.instance);
        if (items.contains(info.path)) return null;
        return info.path;
    }

    /**
     * スター付き状態によるチェック
     */
    public final void checkByStar(boolean on) {
        // Replaces the checks with every row whose star flag matches on, folders included,
        // rebinding each row it checks.
        checkedPaths.clear();
        AppSettings store = AppSettings.instance;
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        List<ListItem> items = adapter.items;
        for (int i=0; i<items.size(); ++i) {
            ListItem item = items.get(i);
            int flags = store.getFlags(item.path, 1);
            if ((flags != 0) == on) {
                item.enabled = true;
                checkedPaths.add(item.path);
                adapter.notifyItemChanged(i);
            }
        }

        updateToolbar();
    }

    /**
     * ドライブのアカウントを選択させる
     */
    public void chooseDriveAccount() {
        // Builds the account picker intent by hand. It offers Google accounts only, always
        // prompts, preselects the credential's account and uses the Drive scope. The pick comes
        // back as request 11100.
        gAccount = null;
        gCredential = GoogleAccountCredential.usingOAuth2(activity,
                Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        Account account = gCredential.getSelectedAccount();
        String[] accountTypes = {"com.google"};
        Intent intent = new Intent();
        intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("allowableAccounts", (Serializable) null);
        intent.putExtra("allowableAccountTypes", accountTypes);
        intent.putExtra("addAccountOptions", (Bundle) null);
        intent.putExtra("selectedAccount", account);
        intent.putExtra("alwaysPromptForAccount", true);
        intent.putExtra("descriptionTextOverride", (String) null);
        intent.putExtra("authTokenType", (String) null);
        intent.putExtra("addAccountRequiredFeatures", (String[]) null);
        intent.putExtra("setGmsCoreAccount", false);
        intent.putExtra("overrideTheme", 0);
        intent.putExtra("overrideCustomTheme", 0);
        intent.putExtra("hostedDomainFilter", (String) null);
        startActivityForResult(intent, 11100);
    }

    /**
     * フォルダ階層スタックに保存する
     */
    public final void saveDirStack() {
        // The whole stack, scroll positions included, is written as JSON under dir_info and saved,
        // and onActivityCreated reads it back.
        Gson gson = new Gson();
        String json = gson.toJson(dirInfoStack);
        AppSettings store = AppSettings.instance;
        store.putString("dir_info", json);
        store.save();
    }

    /**
     * お気に入りを保存
     */
    public static void saveFavorites(AppSettings store, List<String> items) {
        // The cache is replaced by the caller's list itself, so later changes to that list also
        // change the cache.
        favoriteCache = items;
        store.saveList("favorite.txt", items, 101);
    }

    // 「content://」「drive://」でコンテンツ取得が変わる
    public static List<FileEntry> loadFileList(String path, boolean mediaOnly) {
        // Always sorted; see listFiles for the three sources.
        return listFiles(path, mediaOnly, true);
    }

    /**
     * お気に入りリストの読み込み
     */
    public static List<String> loadFavorites(AppSettings store) {
        // Loaded once and then served from favoriteCache; callers receive the cached list itself.
        // On the first load, the first element is dropped and every empty line is removed,
        // scanning from the end so the indexes stay valid.
        if (favoriteCache != null) return favoriteCache;

        favoriteCache = store.loadList("favorite.txt");
        if (favoriteCache.size() > 0) {
            favoriteCache.remove(0);
        }
        for (int i=favoriteCache.size()-1; i>=0; --i) {
            if (favoriteCache.get(i).isEmpty()) {
                favoriteCache.remove(i);
            }
        }
        return favoriteCache;
    }

    /** 現在お気に入り表示中？ */
    public final boolean isFavoriteRoot() {
        // An empty stack is not the favorites root; the favorites root is a top level with an
        // empty path.
        int level = dirInfoStack.size() - 1;
        if (level == -1) return false;
        DirInfo info = dirInfoStack.get(level);
        return info.path.isEmpty();
    }

    /** 現在再生履歴表示中？ */
    public final boolean isRecentDir() {
        // True only when the top level's path is recent.
        int level = dirInfoStack.size();
        if (level == 0) return false;
        DirInfo info = dirInfoStack.get(level-1);
        return info.path.equals("recent");
    }

    /**
     * 現在の位置を保存する
     */
    public final void saveScrollState() {
        // Stores the first visible row and its top offset on the top level, then persists the
        // stack. Does nothing on an empty stack.
        MyRecyclerView rv = rootView.findViewById(R.id.listView_browser);

        int level = dirInfoStack.size();
        if (level == 0) return;
        DirInfo info = dirInfoStack.get(level - 1);
        info.pos = rv.getFirstVisiblePosition();
        info.y = rv.getChildTop();
        dirInfoStack.set(level-1, info);
        saveDirStack();
    }

    /**
     * toolbarの表示を切り替える
     */
    public final void updateToolbar() {
        // Any check swaps the normal toolbar for the selection toolbar. While selecting on the
        // favorites root, the add-to-playlist button is hidden.
        boolean isSelecting = hasChecked();
        View toolbar = rootView.findViewById(R.id.group_toolbar_browse_normal);
        toolbar.setVisibility(isSelecting ? View.GONE : View.VISIBLE);
        toolbar = rootView.findViewById(R.id.group_toolbar_browse_select);
        toolbar.setVisibility(isSelecting ? View.VISIBLE : View.GONE);
        // お気に入り表示中はプレイリスト追加ボタンを隠す
        View button;
        if (isSelecting) {
            button = rootView.findViewById(R.id.imageButton_add_playlist);
            button.setVisibility(isFavoriteRoot() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the browser layout; the views in it are looked up in onActivityCreated.
        return inflateView(inflater, container, R.layout.fragment_browser);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a recreated fragment restores it from
        // dir_info.
        saveScrollState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 22 is handled. Only the first permission is checked.
        if (requestCode != 22) {
            return;
        }
        // アカウント権限が許可されたらアカウントを選択させる
        if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.GET_ACCOUNTS) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseDriveAccount();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        // A long press on the back button or the folder name jumps straight to the favorites root.
        if (id == R.id.imageButton_back || id == R.id.textView_browser_folder) {
            // 先頭に戻る
            resetToRoot();
            return true;
        }
        return false;
    }

    /** 現在のフォルダのキャッシュを破棄する */
    public void resetPlaybackCache() {
        // Only the top level's cache slot is cleared, so the next loadDirectory fetches that
        // folder again while the levels below keep their lists. The checks are cleared too.
        needReload = true;
        checkedPaths.clear();
        int level = dirInfoStack.size() - 1;
        if (level < 0) return;
        cachedLists.set(level, null);
    }

    /**
     * チェックされている項目があるか
     */
    public final boolean hasChecked() {
        // Every toolbar and menu decision about selection goes through this count of checkedPaths.
        return checkedPaths.size() != 0;
    }
}
