/*
 * Opens the browser's storage popup menu and turns each choice into a new browsing position for
 * BrowserFragment. One menu item is added per known storage volume, with ids that map back to the
 * volume index. Each navigation choice rebuilds the fragment's dirInfoStack and the static
 * cachedLists together, keeping one cache slot per stack level with null meaning not yet loaded.
 * It then saves the stack and starts a directory load. The playing entry works out the folder of
 * the current track separately for cloud, content-tree and plain file paths.
 */
package app.player.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;
import jp.gr.java_conf.dbit.cndplayer.R;

public class StorageMenuClickListener implements View.OnClickListener {
    public final BrowserFragment browserFragment;

    @SuppressLint("RestrictedApi")
    @Override
    public void onClick(View v) {
        final PopupMenu popupMenu = new PopupMenu(browserFragment.activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_browser_storage, popupMenu.getMenu());
        final Menu menu = popupMenu.getMenu();
        // Any storage items defined in the menu resource are removed so the group holds only the
        // volumes listed now.
        menu.removeGroup(R.id.browse_storage_group);
        // Volume items get id 1000 + index and order 200 + index; the default case below subtracts
        // 1000 to find the volume again.
        for (int i = 0; i < DocumentPickerFragment.volumes.size(); i++) {

            // 項目を追加する
            final MenuItem item = menu.add(R.id.browse_storage_group, 1000 + i, 200 +i, DocumentPickerFragment.volumes.get(i).label);

            item.setIcon(R.drawable.baseline_sd_storage_white_24);
        }

        // With the VLC library in use, the cloud entry is removed from the menu.
        if (PlayerBase.isVlcLibrary()) {
            menu.removeItem(R.id.browse_strage_cloud);
        }

        // メニュー項目クリック時の処理
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();

                switch (id) {
                    case R.id.browse_strage_favorite: {
                        // The favorite entry returns the browser to its root through resetToRoot.
                        browserFragment.resetToRoot();
                        return true;
                    }

                    case R.id.browse_strage_recent: {
                        // The recent list becomes the single stack level, with one empty cache
                        // slot to match it.
                        BrowserFragment.needReload = true;
                        BrowserFragment.checkedPaths.clear();
                        browserFragment.dirInfoStack.clear();
                        browserFragment.dirInfoStack.add(new DirInfo("recent", "", 0, 0));
                        browserFragment.saveDirStack();
                        BrowserFragment.cachedLists.clear();
                        // cachedLists keeps one entry per dirInfoStack level, and null means not loaded
                        // yet.
                        BrowserFragment.cachedLists.add(null);
                        browserFragment.loadDirectory(null);
                        return true;
                    }

                    case R.id.browse_strage_playing: {

                        // 再生中のファイルを取得する
                        final String playingPath = AppSettings.instance.getString("current_path", null);
                        // 親ディレクトリのパスを作成する
                        if (playingPath != null && !playingPath.equals("")) {
                            // Nothing is reset when no current path is stored; the click is still
                            // reported as handled.
                            BrowserFragment.needReload = true;
                            BrowserFragment.checkedPaths.clear();
                            // A cloud track restarts browsing at the cloud root folder built from
                            // the entry's cloudRoot, a single stack level.
                            if (FileEntry.isCloudUri(playingPath)) {
                                final FileEntry fileItem = new FileEntry(playingPath);
                                browserFragment.dirInfoStack.clear();
                                final String cloudRoot = fileItem.cloudRoot;
                                final String cloudUri = FileEntry.buildCloudUri(cloudRoot,
                                        "root", cloudRoot, "application/vnd.google-apps.folder");
                                browserFragment.dirInfoStack.add(new DirInfo(cloudUri, cloudRoot, cloudRoot, 0, 0));
                                BrowserFragment.cachedLists.clear();
                            } else if (FileEntry.isContentUri(playingPath)) {
                                FileEntry fileItem = new FileEntry(playingPath);

                                // ツリーにファイルがない場合ルートに戻る
                                DocumentFile doc = DocumentFile.fromTreeUri(AppSettings.appContext, Uri.parse(playingPath));
                                doc.findFile(fileItem.getName());
                                // When the tree document has no children the browser falls back to
                                // its root instead of rebuilding the stack.
                                if (doc.listFiles().length == 0) {
                                    browserFragment.resetToRoot();
                                    return true;
                                }

                                String storageName = null;
                                final DocumentFile currentDoc = fileItem.documentFile;
                                if (currentDoc != null) {
                                    // ストレージ名を抽出
                                    final String uriPath = currentDoc.getUri().getPath();

                                    // Takes the first path segment that ends in a colon as the
                                    // storage name, e.g. "/tree/primary:Music/a.mp3" gives
                                    // "primary".
                                    final Pattern pattern = Pattern.compile("/([^/]+):");
                                    final Matcher matcher = pattern.matcher(uriPath);
                                    if (matcher.find() && matcher.groupCount() >= 1) {
                                        storageName = matcher.group(1);
                                    }
                                }

                                // currentDocからSDカード直下のStorageVolumeを取得する
                                for (StorageEntry volume : DocumentPickerFragment.volumes) {
                                    // Only a volume with a granted tree (customPath) whose root
                                    // path equals the storage name is used.
                                    if (volume.customPath != null &&
                                            volume.getRootPath().equals(storageName)) {
                                        DocumentFile folder = DocumentFile.fromTreeUri(AppSettings.appContext,
                                                Uri.parse(volume.customPath));

                                        // Collects the folders between the storage name and the
                                        // file, e.g. ".../primary:Music/Album/a.mp3" splits to
                                        // [..., primary, Music, Album, a.mp3] and yields [Music,
                                        // Album].
                                        final String[] dirs = Uri.parse(playingPath).getPath().split("[:/]");
                                        final ArrayList<String> dirList = new ArrayList<>();
                                        // Starts at the second-to-last segment, so the file name
                                        // itself is never added.
                                        for ( int i = dirs.length - 1; --i >= 0; ) {
                                            if (dirs[i].equals(storageName)) {
                                                break;
                                            }
                                            dirList.add(0, dirs[i]);
                                        }
                                        String name;
                                        // Descends from the volume's document one folder at a
                                        // time. It stops at the first step that fails the checks,
                                        // leaving folder at the deepest one reached.
                                        for (final Iterator<String> it = dirList.iterator(); it.hasNext(); ) {
                                            name = it.next();
                                            final DocumentFile child = folder.findFile(name);
                                            if (child == null || !child.exists() || !child.isDirectory()) {
                                                break;
                                            }
                                            folder = child;
                                        }
                                        // Only reached for a matching volume; otherwise fileItem
                                        // stays the entry for the playing path.
                                        fileItem = new FileEntry(folder);
                                    }
                                }

                                // Content tracks get two levels: the storage root and the folder
                                // found above, with one cache slot added here and one below.
                                browserFragment.dirInfoStack.clear();
                                browserFragment.dirInfoStack.add(new DirInfo("", "", 0, 0));
                                browserFragment.dirInfoStack.add(new DirInfo(fileItem.getPath(), fileItem.getName(), 0, 0));
                                BrowserFragment.cachedLists.clear();
                                BrowserFragment.cachedLists.add(null);
                            } else {    // ファイルシステム

                                // Plain files open their parent folder, e.g. "/sdcard/Music/a.mp3"
                                // gives "/sdcard/Music", as the second stack level.
                                final String parentFilePath = playingPath.substring(0, playingPath.lastIndexOf("/"));
                                final FileEntry parentFile = new FileEntry(parentFilePath);
                                browserFragment.dirInfoStack.clear();
                                browserFragment.dirInfoStack.add(new DirInfo("", "", 0, 0));
                                browserFragment.dirInfoStack.add(new DirInfo(parentFile.getPath(), parentFile.getName(), 0, 0));
                                BrowserFragment.cachedLists.clear();
                                BrowserFragment.cachedLists.add(null);
                            }
                            // This final slot makes the cache count equal the stack depth: one for
                            // the cloud branch, two for the others.
                            BrowserFragment.cachedLists.add(null);
                            browserFragment.saveDirStack();
                            // The playing path is passed to the load, unlike the recent entry,
                            // which passes null.
                            browserFragment.loadDirectory(playingPath);
                        }
                        return true;
                    }

                    case R.id.browse_strage_cloud: {

                        // Android 6.0 以上の場合アカウント情報の実行時パーミッションを要求する
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From Android 6.0 GET_ACCOUNTS must be granted at runtime before an
                            // account can be chosen.
                            int permissionState = browserFragment.activity.checkSelfPermission(
                                    Manifest.permission.GET_ACCOUNTS);
                            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                                // アカウント情報取得のパーミッションが許可されていない場合許可を要求する
                                browserFragment.requestPermissions(
                                        new String[]{Manifest.permission.GET_ACCOUNTS},
                                        22);
                                // The request uses code 22 and returns without opening the account
                                // chooser.
                                return true;
                            }
                        }

                        browserFragment.chooseDriveAccount();
                        return true;
                    }

                    case R.id.browse_strage_reload: {
                        // Reload forces a fresh listing and clears the playback cache while
                        // keeping the current scroll position.
                        BrowserFragment.needReload = true;
                        browserFragment.resetPlaybackCache();
                        browserFragment.saveScrollAndRefresh();
                        return true;
                    }

                    default:

                        // Only ids in the range given to the added volume items open a storage;
                        // other ids fall through.
                        if (id >= 1000 && id < 1000 + DocumentPickerFragment.volumes.size()) {
                            browserFragment.openStorage(id - 1000);
                            return true;
                        }
                        break;
                }

                // Returning false reports the item as not handled here.
                return false;
            }
        });

        popupMenu.show();
    }

    public StorageMenuClickListener(BrowserFragment browserFragment) {
        this.browserFragment = browserFragment;
    }

}
