/*
 * Dispatches popup menu choices by item id. Deleting a file, resetting the playback position and
 * removing from history are wrapped in runnables and handed to BrowserFragment.runAfterStop. The
 * other ids act at once, changing stored settings, the playlist, adapter rows or the fragment's
 * callback.
 */
package app.player.ui;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.MyRecyclerView;
import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Handles the item popup menu in the browser. Each action works on browser.browseItem; returning
 * false leaves ids it does not handle unconsumed.
 */
public class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final BrowserFragment browser;

    public ItemMenuListener(BrowserFragment browser) { this.browser = browser; }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // On the favorites root id 200 removes a favorite instead of deleting the file. Stored
        // favorites, checkedPaths, the adapter row and currentList all drop the item before the
        // toolbar refreshes.
        if(browser.isFavoriteRoot() && id == 200) { // お気に入り削除
            AppSettings store = AppSettings.instance;
            List<String> favorites = BrowserFragment.loadFavorites(store);
            favorites.remove(browser.browseItem.path);
            BrowserFragment.saveFavorites(store, favorites);
            BrowserFragment.checkedPaths.remove(browser.browseItem.path);
            MyRecyclerView listView = browser.rootView.findViewById(R.id.listView_browser);
            FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
            ListItem row = browser.browseItem;
            assert adapter != null;
            adapter.removeItems(new ArrayList<>(Collections.singletonList(row)));
            browser.currentList.remove(browser.browseItem.source);
            browser.updateToolbar();
            return true;
        }
        switch(id) {
        case 200: // ファイルを削除
            // The runnable reads browseItem when it runs, not when the menu was clicked.
            Runnable deleteTask = new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(browser.browseItem.path);
                    browser.showDeleteConfirm(paths);
                }
            };
            BrowserFragment.runAfterStop(browser, deleteTask);
            return true;
        case 101:
        {
            // Sends the path to the callback with code 302, then marks the first adapter row with
            // the same path as selected and redraws only that row.
            browser.notifyCallbackWithPath(302, browser.browseItem.path);
            MyRecyclerView listView = browser.rootView.findViewById(R.id.listView_browser);
            FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
            String path = browser.browseItem.path;
            List<ListItem> items = adapter.items;
            for(int i=0;i<items.size();i++) {
                ListItem row = items.get(i);
                if(row.path.equals(path)) {
                    row.selected = true;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            return true;
        }
        case 102:
            // Id 102 only forwards the path with callback code 3.
            browser.notifyCallbackWithPath(3, browser.browseItem.path);
            return true;
        case 103: // 再生位置初期化
            Runnable resetTask = new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(browser.browseItem.path);
                    browser.resetPlaybackPosition(paths);
                }
            };
            BrowserFragment.runAfterStop(browser, resetTask);
            return true;
        case 104: // 履歴から削除
            Runnable removeTask = new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(browser.browseItem.path);
                    browser.removeFromHistory(paths);
                }
            };
            BrowserFragment.runAfterStop(browser, removeTask);
            return true;
        case 300: // ファイル情報を表示
            // Ids 300 and 500 make the same MetadataDialog call with the same arguments.
            MetadataDialog.newInstance(browser.activity, browser, 22247, browser.browseItem.path, browser.browseItem.enabled);
            return true;
        case 400:
        {
            // Queues only plain files from the listing, leaving out directories, playlists and cue
            // files, then notifies the callback with 300.
            List<FileEntry> files = BrowserFragment.listFiles(browser.browseItem.path, false, true);
            ArrayList<String> plainFiles = new ArrayList<>();
            for(FileEntry file: files) {
                if(!file.isDirectory() &&
                        file.getType() != MediaTypes.MediaType.PLAYLIST &&
                        file.getType() != MediaTypes.MediaType.CUEFILE)
                    plainFiles.add(file.getPath());
            }
            PlaylistFragment.addAllToPlaylist(plainFiles);
            browser.notifyCallback(300);
            return true;
        }
        case 500: // メタデータを編集
            MetadataDialog.newInstance(browser.activity, browser, 22247, browser.browseItem.path, browser.browseItem.enabled);
            return true;
        case 501: // フォーカスON/OFF
        {
            String path = browser.browseItem.path;
            AppSettings store = AppSettings.instance;
            int mask = 1;
            int flags = store.getFlags(path, mask);
            // Bit 0 of the path's flags is the focus mark: a result of 0 sets it to 1, and any
            // other value sets it to 0.
            int newFocus = flags == 0 ? 1 : 0;
            store.updateFlags(path, newFocus, ~mask);
            List<String> playlist = PlaylistFragment.loadPlaylistData(store);
            // The row's selected and focused states are read again from the saved playlist and
            // flags; the row's position is not looked up here, so every row is redrawn.
            browser.browseItem.selected = playlist.contains(browser.browseItem.path);
            browser.browseItem.focused = store.getFlags(browser.browseItem.path, mask) != 0;
            MyRecyclerView listView = browser.rootView.findViewById(R.id.listView_browser);
            ((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
            browser.notifyCallback(300);
            return true;
        }
        }
        // Any other id is returned unconsumed.
        return false;
    }
}
