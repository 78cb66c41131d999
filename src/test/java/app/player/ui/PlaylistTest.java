/*
 * Robolectric tests that drive the playlist tab of MainActivity through a simulated Device and
 * check the resulting playlist state. Each test builds a Device, writes three small media files
 * under its storage root, then launches the activity. The test selects tab index 1 to reach the
 * PlaylistFragment and lays out its RecyclerView so row views exist. It then clicks rows, buttons
 * and popup-menu items, calling device.idle() after each action so main-looper work and started
 * services run. Outcomes are read back from playlist.txt in the app's files directory, from the
 * "playlist_index" setting and from other AppSettings keys.
 */
package app.player.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    Device device;
    MainActivity activity;
    String a, b, c;

    @Before
    public void phone() throws Exception {
        // The Device must exist before media() is called, because media() builds its paths under
        // device.storage.
        device = new Device();
        a = media("Music/a.mp3");
        b = media("Music/b.mp3");
        c = media("Music/c.mp3");
        activity = device.launch();
    }

    /**
     * Writes a three-byte placeholder file at the given path below the storage root, creating
     * missing folders, and returns its path as a string; tests compare playlist entries against
     * these strings.
     */
    String media(String name) throws Exception {
        File f = new File(device.storage, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{0, 1, 2});
        return f.getPath();
    }

    /**
     * Each call selects the tab again and idles, so it also returns the fragment after a relaunch
     * or a menu action.
     */
    PlaylistFragment tab() {
        return device.tab(activity, 1, PlaylistFragment.class);
    }

    RecyclerView list() {
        // Without this fixed 480x2000 layout the RecyclerView has no bound view holders, and row
        // lookups would return null.
        return Device.laidOut((RecyclerView) tab().rootView.findViewById(R.id.listView_playlist));
    }

    /**
     * Throws a NullPointerException if row i has not been laid out, so callers go through list(),
     * which lays the rows out again on every call.
     */
    View row(int i) {
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The idle call lets the click's posted work, popups and any service intents complete before
     * the test asserts.
     */
    void click(int id) {
        tab().rootView.findViewById(id).performClick();
        device.idle();
    }

    /** Picks a shown item of the popup menu; a hidden one fails. */
    void pick(int id) {
        Device.clickPopupItem(id);
        device.idle();
    }

    void longPress(int i, int item) {
        // A long click on the row's text area opens its context popup, and idle lets it show
        // before pick() searches the latest popup window.
        row(i).findViewById(R.id.layout_text).performLongClick();
        device.idle();
        pick(item);
    }

    void check(int... rows) {
        // Clicks every requested checkbox first and idles only once after all of them.
        for (int i : rows) row(i).findViewById(R.id.checkBox2).performClick();
        device.idle();
    }

    List<String> stored() throws Exception {
        // The first line of the file is skipped as a header; the backup test writes "0" there. The
        // file must have at least one line, or subList(1, 0) throws.
        List<String> all = Files.readAllLines(new File(activity.getFilesDir(), "playlist.txt").toPath());
        return all.subList(1, all.size());
    }

    int index() {
        // The default of -9 tells a missing key apart from -1, which the tests store and expect as
        // a real value.
        return AppSettings.instance.getInt("playlist_index", -9);
    }

    @Test
    public void tapRowPlaysItInPlaylistMode() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b));
        row(1).findViewById(R.id.layout_text).performClick();
        // Waits up to 20 s of real time for playback, because the player is started from another
        // thread.
        device.until(() -> b.equals(PlayerBase.currentPath) && RadioPlayerService.playing);
        assertEquals(1, index());
        assertTrue(AppSettings.instance.getBoolean("playlist_mode", false));
    }

    @Test
    public void sortDragAndMoveCheckedKeepOrderAndIndex() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b, c));
        click(R.id.imageButton_option);
        // Turning on sort mode both stores use_playlist_sort and shows a drag handle on each row.
        pick(R.id.menu_item_sortable);
        assertTrue(AppSettings.instance.getBoolean("use_playlist_sort", false));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_handle).getVisibility());
        // Dragging row 0 onto row 1 swaps the first two entries: a,b,c becomes b,a,c.
        drag(0, 1);
        assertEquals(asList(b, a, c), stored());
        // Index 0 now marks b as the current item, so the following moves can show that the index
        // follows b.
        AppSettings.instance.putInt("playlist_index", 0);
        check(2);
        // Moving checked c to the top gives c,b,a, and the index follows b from 0 to 1.
        click(R.id.imageButton_top);
        assertEquals(asList(c, b, a), stored());
        assertEquals(1, index());
        check(0, 1);
        // Moving checked c and b to the bottom keeps their relative order, giving a,c,b; b is now
        // at 2, so the index is 2.
        click(R.id.imageButton_bottom);
        assertEquals(asList(a, c, b), stored());
        assertEquals(2, index());
    }

    void drag(int from, int to) {
        RecyclerView rv = list();
        View item = rv.findViewHolderForAdapterPosition(from).itemView;
        // The touch starts two pixels right of the handle's left edge at the source row's vertical
        // middle. It ends one pixel above the target row's bottom, so the drop lands inside the
        // target row.
        float x = item.findViewById(R.id.layout_handle).getLeft() + 2, y = item.getTop() + item.getHeight() / 2f;
        float y2 = rv.findViewHolderForAdapterPosition(to).itemView.getBottom() - 1;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, spaced 20 ms apart, each cover a tenth of the distance. For example, with
            // y=50 and y2=199, move 5 is at y 124.5.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 10, 0));
            // The list is laid out again after each move, so rows that were swapped mid-drag have
            // their new positions before the next event arrives.
            list();
        }
        // Lifting at 300 ms, after the last move at 200 ms, ends the drag; idle then lets the
        // reordered list be saved.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y2, 0));
        device.idle();
    }

    @Test
    public void rowMenuStarsInfoAndRemoves() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b, c));
        longPress(1, R.id.menu_item_playlist_star);
        // The star item sets flag bit 1 for b's path.
        assertEquals(1, AppSettings.instance.getFlags(b, 1));
        longPress(1, R.id.menu_item_playlist_context_info);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("metadata") instanceof MetadataDialog);
        ((MetadataDialog) activity.getSupportFragmentManager().findFragmentByTag("metadata")).dismiss();
        // Idling after dismiss() completes the dialog's removal before the next long press opens a
        // popup.
        device.idle();
        longPress(0, R.id.menu_item_playlist_context_delete_from_playlist);
        assertEquals(asList(b, c), stored());
        // Row 0 held a, so deleting it leaves b and c in both the file and the adapter.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void newSaveAsOpenAndOverwrite() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b));
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2Flist.m3u8");
        List<ByteArrayOutputStream> writes = new ArrayList<>();
        // Each open of doc for writing gets a fresh buffer that is recorded, so writes.size()
        // counts how many times the document was written.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(doc, () -> {
            writes.add(new ByteArrayOutputStream());
            return writes.get(writes.size() - 1);
        });
        click(R.id.imageButton_save);
        pick(R.id.menu_item_playlist_file_saveas);
        // Returns the picker request that the app started and answers it with doc, as the user
        // choosing that file would.
        Intent request = device.answer(activity, doc);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).endsWith(".m3u8"));
        String text = writes.get(0).toString();
        // Save As writes an #EXTM3U header, then an "#EXTINF:-1," line before each path; split
        // drops the trailing empty string left by the final newline.
        assertEquals(asList("#EXTM3U", "#EXTINF:-1,", a, "#EXTINF:-1,", b), asList(text.split("\n")));
        // The document Uri is recorded under the file path that its percent-decoded id
        // "primary:Music/list.m3u8" names on the primary volume.
        assertEquals(doc.toString(), AppSettings.instance.getCuelist(device.storage + "/Music/list.m3u8"));
        click(R.id.imageButton_save);
        pick(R.id.menu_item_playlist_file_new);
        assertEquals(asList(), stored());
        assertNull(AppSettings.instance.getString("playlist_path", null));
        // The blank line between c and a must be skipped when the list is opened, giving c,a.
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new java.io.ByteArrayInputStream(("#EXTM3U\n" + c + "\n\n" + a + "\n").getBytes()));
        click(R.id.imageButton_save);
        pick(R.id.menu_item_playlist_file_open);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, device.answer(activity, doc).getAction());
        assertEquals(asList(c, a), stored());
        click(R.id.imageButton_save);
        pick(R.id.menu_item_playlist_file_save);
        // A second buffer shows that Save wrote to doc again without any picker being answered.
        assertEquals(2, writes.size());
        assertTrue(writes.get(1).toString().endsWith(c + "\n#EXTINF:-1,\n" + a + "\n"));
    }

    @Test
    public void importFromBrowserResolvesAndPlays() throws Exception {
        String list = media("x.pls");
        // The .pls file sits at the storage root. File1 uses a backslash and is relative, so it
        // resolves to Music/b.mp3, which is b. File2 is absolute. File3 names a missing file and
        // is dropped.
        Files.write(new File(list).toPath(), ("[playlist]\nFile1=Music\\b.mp3\nFile2=" + c + "\nFile3=gone.mp3\n").getBytes());
        tab();
        browser().notifyCallbackWithPath(304, list);
        device.idle();
        assertEquals(asList(b, c), stored());
        // Importing also records the source file as playlist_path and starts playing the first
        // entry, b.
        assertEquals(list, AppSettings.instance.getString("playlist_path", null));
        device.until(() -> RadioPlayerService.playing && b.equals(PlayerBase.currentPath));
        assertEquals(2, list().getAdapter().getItemCount());
    }

    /**
     * Returns the first BrowserFragment held by the activity and fails the test if none exists.
     */
    BrowserFragment browser() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BrowserFragment) return (BrowserFragment) f;
        throw new AssertionError("no browser");
    }

    @Test
    public void storedPlaylistSurvivesRestartWithBackup() throws Exception {
        PlaylistFragment.addToPlaylist(a);
        PlaylistFragment.addToPlaylist(b);
        assertEquals(asList(a, b), stored());
        // The backup holds the list as it was before the latest write, so after adding b it still
        // lists only a.
        List<String> backup = Files.readAllLines(new File(activity.getFilesDir(), "playlist.txt.backup").toPath());
        assertEquals(asList(a), backup.subList(1, backup.size()));
        // A new Device resets process-wide statics, including PlaylistFragment.playlistCache, so
        // the relaunched activity must rebuild the list from the stored files.
        device = new Device();
        activity = device.launch();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(b, ((PlaylistAdapter) list().getAdapter()).items.get(1).path);
    }

    @Test // Checked-row menus (check all/starred/complete, reset, delete from playlist, confirm delete from disk) and the index rules
    public void checkedMenusAndDeleteKeepIndex() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b, c));
        AppSettings s = AppSettings.instance;
        // Each path gets a record with 9000, a gets position 4000, and c gets flag bit 1, which
        // the star test sets. Current index 2 and current_path both point at c.
        for (String p : asList(a, b, c)) s.insertIfAbsent(p, 9000);
        s.setPosition(a, 4000);
        s.updateFlags(c, 1, ~1);
        s.putInt("playlist_index", 2);
        s.putString("current_path", c);
        PlaylistFragment pf = tab();
        check(0, 1);
        click(R.id.imageButton_checked_option);
        pick(R.id.menu_item_check_all);
        // With rows 0 and 1 checked, choosing check-all leaves every enabled flag false, and the
        // normal button group shows again.
        assertEquals(asList(false, false, false), checks(pf));
        assertEquals(View.VISIBLE, pf.rootView.findViewById(R.id.group_button_normal).getVisibility());
        check(2);
        click(R.id.imageButton_checked_option);
        pick(R.id.menu_item_check_star_on);
        assertEquals(asList(false, false, true), checks(pf));
        check(1);
        click(R.id.imageButton_checked_option);
        pick(R.id.menu_item_check_complete);
        assertEquals(asList(false, true, true), checks(pf));
        // checkedCount is a static on PlaylistFragment; it must agree with the two true flags.
        assertEquals(2, PlaylistFragment.checkedCount);
        click(R.id.imageButton_checked_option);
        pick(R.id.menu_item_checked_cancel);
        assertEquals(asList(false, false, false), checks(pf));
        longPress(0, R.id.menu_item_playlist_context_reset);
        // Reset clears a's stored position from 4000 to 0.
        assertEquals(0, s.getPosition(a));
        check(0, 2);
        click(R.id.imageButton_delete);
        pick(R.id.menu_item_playlist_delete_from_playlist);
        assertEquals(asList(b), stored());
        // Removing a and c, where c was current, leaves only b. The index drops from 2 to 0 and
        // current_path moves to b.
        assertEquals(0, index());
        assertEquals(b, s.getString("current_path", null));
        longPress(0, R.id.menu_item_playlist_context_delete_from_disk);
        // Deleting from disk first shows a confirmation dialog whose message starts with the file
        // name and a newline.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("b.mp3\n"));
    }

    List<Boolean> checks(PlaylistFragment pf) {
        List<Boolean> out = new ArrayList<>();
        // Collects each adapter item's enabled flag, which these assertions treat as the row's
        // check state.
        for (ListItem item : pf.adapter.items) out.add(item.enabled);
        return out;
    }

    @Test // .m3u charset detection and MS932, relative and backslash paths, missing files, [playlist] sections, other suffixes
    public void playlistFileParsing() throws Exception {
        String jp = media("Music/\u65e5\u672c\u8a9e\u306e\u66f2\u540d.mp3");
        media("Music/sub/d.mp3");
        String list = media("Music/x.m3u");
        // Written in MS932 with CRLF line ends. The #EXTINF title and the blank line are not
        // entries. The backslash path resolves below Music, and none.mp3 is missing and dropped,
        // leaving jp, sub/d.mp3 and a.
        Files.write(new File(list).toPath(), ("#EXTM3U\r\n#EXTINF:-1,\u3042\u3044\u3046\u3048\u304a\r\n\u65e5\u672c\u8a9e\u306e\u66f2\u540d.mp3\r\n\r\nsub\\d.mp3\r\n" + a + "\r\nnone.mp3\r\n").getBytes(Charset.forName("MS932")));
        tab();
        browser().notifyCallbackWithPath(304, list);
        device.idle();
        assertEquals(asList(jp, device.storage + "/Music/sub/d.mp3", a), stored());
        String list8 = media("Music/y.m3u8");
        // A UTF-8 .m3u8 whose second line is commented out with '#'. Opening it replaces the
        // previous list.
        Files.write(new File(list8).toPath(), ("../Music/\u65e5\u672c\u8a9e\u306e\u66f2\u540d.mp3\n#" + a + "\n").getBytes(StandardCharsets.UTF_8));
        browser().notifyCallbackWithPath(304, list8);
        device.idle();
        // The "../" segment is kept as written rather than normalised.
        assertEquals(asList(device.storage + "/Music/../Music/\u65e5\u672c\u8a9e\u306e\u66f2\u540d.mp3"), stored());
        String pls = media("Music/z.pls");
        // Entries in the [other] section are ignored. NumberOfEntries and Title1 are not paths,
        // and spaces around '=' are allowed, so the result is c and sub/d.mp3.
        Files.write(new File(pls).toPath(), "[other]\nFile1=a.mp3\n[playlist]\nNumberOfEntries=2\nFile1 = c.mp3\nTitle1=c\nFile2=sub/d.mp3\n".getBytes());
        browser().notifyCallbackWithPath(304, pls);
        device.idle();
        assertEquals(asList(c, device.storage + "/Music/sub/d.mp3"), stored());
        String upper = media("Music/w.M3U");
        browser().notifyCallbackWithPath(304, upper);
        device.idle();
        // A .M3U file holding only media()'s three bytes leaves the stored list unchanged.
        assertEquals(asList(c, device.storage + "/Music/sub/d.mp3"), stored());
    }

    @Test // An empty playlist.txt falls back to its .backup; the index follows next/previous to the ends
    public void storedListBackupAndIndexSteps() throws Exception {
        PlaylistFragment.addAllToPlaylist(asList(a, b));
        // The backup's first line "0" is its header; the entries c and a follow.
        Files.write(new File(activity.getFilesDir(), "playlist.txt.backup").toPath(), ("0\n" + c + "\n" + a + "\n").getBytes());
        Files.write(new File(activity.getFilesDir(), "playlist.txt").toPath(), new byte[0]);
        // Clearing the cache forces loadPlaylistData to read the files, so the emptied
        // playlist.txt falls back to the backup.
        PlaylistFragment.playlistCache = null;
        assertEquals(asList(c, a), PlaylistFragment.loadPlaylistData(AppSettings.instance));
        assertEquals(asList("0"), AppSettings.instance.loadList("none.txt"));
        AppSettings.instance.putInt("playlist_index", -1);
        assertEquals(c, PlaylistFragment.getCurrentTrack());
        // Starting from -1, the current track is the first entry. Stepping next reaches a, and the
        // following step returns null with the index left at -1.
        assertEquals(a, PlaylistFragment.getNextTrack());
        assertNull(PlaylistFragment.getNextTrack());
        assertEquals(-1, index());
        AppSettings.instance.putInt("playlist_index", 5);
        // Index 5 is past the end; stepping back yields a, then c, then null at the start.
        assertEquals(a, PlaylistFragment.getPreviousTrack());
        assertEquals(c, PlaylistFragment.getPreviousTrack());
        assertNull(PlaylistFragment.getPreviousTrack());
        PlaylistFragment.removeFromPlaylist(asList(c));
        assertEquals(asList(a), stored());
        // Removing c leaves a, and the index stays -1.
        assertEquals(-1, index());
    }
}
