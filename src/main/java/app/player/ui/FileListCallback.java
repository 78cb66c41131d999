package app.player.ui;

import android.content.Intent;
import android.widget.Toast;

import jp.gr.java_conf.dbit.cndplayer.DirInfo;

public class FileListCallback implements PlaybackListener {
    public final BrowserFragment owner;
    /** The level whose folder this load lists. */
    public final DirInfo target;

    public FileListCallback(BrowserFragment owner) {
        this.owner = owner;
        this.target = owner.dirInfoStack.get(owner.dirInfoStack.size() - 1);
        }

    @Override
    public void onPlay() {
        }

    @Override
    public void onPause() {
        owner.driveBusy=false;
        owner.hideProgress();
        }

    @Override
    public void onProgress(int pos) {
        }

    @Override
    public void onTrackChanged(TrackInfo info) {
        // Cleared before the isAdded() check, so the flag is reset even when the rest is skipped. A null
        // info is reported as a connect error.
        owner.driveBusy = false;
        if (!owner.isAdded())
            return;
        owner.hideProgress();
        if (info == null) {
            Toast.makeText(owner.activity, "connect error", Toast.LENGTH_SHORT).show();
            return;
            }
        // An authorization request carries the Intent to start in tag.
        if (info.title.equals("REQUEST_AUTHORIZATION")) {
            // 認証画面を表示する
            Intent intent = (Intent) info.tag;
            owner.activity.startActivityForResult(intent, 11102);
        } else {
            // A list for a folder left while it loaded is dropped.
            if (!owner.stillShown(target)) return;
            BrowserFragment.sortFiles(owner.currentList = info.entries);
            // The list is cached at the top index of dirInfoStack, so dirInfoStack must not be empty here.
            int cur = owner.dirInfoStack.size() - 1;
            BrowserFragment.cachedLists.set(cur, owner.currentList);
            DirInfo dinfo = owner.dirInfoStack.get(cur);
            owner.showEntries(FileEntry.lastPathSegment(dinfo.name), null);
            }
        }
    }
