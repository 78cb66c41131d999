/*
 * Robolectric tests that drive the file browser the way a user would. Each test creates files in
 * the device storage and launches the main activity. It then taps, long-presses and checks rows
 * and picks popup menu items, and asserts on row titles, the folder label, saved settings and the
 * list files the app writes. A shadow media scanner completes every scan at once. A content
 * provider under the "media" authority serves the media index: it rebuilds a SQLite table from the
 * storage on each query, opens and deletes files, and records delete requests. Helpers idle the
 * main looper after each action so posted work is done before any assertion runs.
 */
package app.player.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.app.DatePickerDialog;
import android.media.MediaScannerConnection;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.time.Duration;

import jp.gr.java_conf.dbit.cndplayer.FindStracture;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import android.media.MediaMetadataRetriever;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.MyRecyclerView;
import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tall 1600dp screen keeps the rows laid out, which row() needs because
 * findViewHolderForAdapterPosition only finds laid-out rows. The Scanner shadow replaces the media
 * scanner for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = BrowserTest.Scanner.class)
public class BrowserTest {
    Device device;
    /**
     * Set by launch(); a test that relaunches overwrites it through device.launch().
     */
    MainActivity activity;
    MediaIndex media;

    /**
     * Runs before each test, creating a fresh Device and a newly installed index, so ids and
     * requested URIs start empty for every test.
     */
    @Before
    public void phone() {
        device = new Device();
        media = MediaIndex.install();
    }

    /**
     * The index's db is created lazily by the first query, so it stays null in a test that never
     * queries.
     */
    @After
    public void closeIndex() {
        if (media.db != null) media.db.close();
    }

    @Test // The storage opens when there are no favorites; the last folder comes back on the next start
    public void browsesStorageAndRestoresLastFolder() throws Exception {
        // A folder and a root file give the two rows expected at launch; the folder row is listed
        // before the file row.
        file("Music/a.mp3", 10);
        file("Music/b.mp3", 10);
        file("c.mp4", 10);
        launch();
        assertEquals(asList("Music", "c.mp4"), titles());
        tap("Music");
        assertEquals(asList("a.mp3", "b.mp3"), titles());
        // The second launch reads the saved last folder, so the browser opens in Music without a
        // tap.
        activity = device.launch();
        assertEquals("Music", folder());
        assertEquals(asList("a.mp3", "b.mp3"), titles());
    }

    @Test // Storage menu: recent, folder of the playing file, reload, favorites, volume; no Drive under VLC
    public void storageMenuOpensEachPlace() throws Exception {
        File a = file("Music/a.mp3", 10);
        file("c.mp4", 10);
        launch();
        // A history entry for a.mp3 is what gives the Recent place a row.
        AppSettings.instance.insertIfAbsent(a.getPath(), 5000);
        click(R.id.imageButton_browse_select);
        // The cloud item must be absent from the storage popup, not merely hidden.
        assertNull(popup().findItem(R.id.browse_strage_cloud));
        pick(R.id.browse_strage_recent);
        assertEquals("Recent", folder());
        assertEquals(asList("a.mp3"), titles());
        // current_path gives the playing-file item a folder to open.
        AppSettings.instance.putString("current_path", a.getPath());
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_playing);
        assertEquals("Music", folder());
        // b.mp3 is created after Music was listed, so only the reload makes it appear.
        file("Music/b.mp3", 10);
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_reload);
        assertEquals(asList("a.mp3", "b.mp3"), titles());
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_favorite);
        assertEquals("Favorites", folder());
        assertEquals(asList(), titles());
        click(R.id.imageButton_browse_select);
        // Item id 1000 opens the primary storage, as the root listing asserted next shows.
        pick(1000);
        assertEquals(asList("Music", "c.mp4"), titles());
    }

    @Test // Back goes up one folder, a long press on the title goes home
    public void backGoesUpAndLongPressGoesHome() throws Exception {
        file("Music/Live/a.mp3", 10);
        launch();
        tap("Music");
        tap("Live");
        click(R.id.imageButton_back);
        assertEquals("Music", folder());
        assertEquals(asList("Live"), titles());
        // A long press on the folder label goes home, which is the favorites level, and the back
        // button is hidden there.
        browser().folderText.performLongClick();
        device.idle();
        assertEquals("Favorites", folder());
        assertEquals(View.GONE, browser().backButton.getVisibility());
        // The saved dir_info JSON starts with a level whose path is empty, the home level.
        assertTrue(AppSettings.instance.getString("dir_info", null).startsWith("[{\"path\":\"\""));
    }

    @Test // A tap on a media row plays it
    public void tapPlaysFile() throws Exception {
        File a = file("Music/a.mp3", 10);
        launch();
        tap("Music");
        // tapAndAwaitPlay returns the play request's tag extra, which carries the file path.
        assertEquals(a.getPath(), tapAndAwaitPlay("a.mp3"));
        assertEquals(a.getPath(), AppSettings.instance.getString("current_path", null));
        // a file in the volume's root plays too
        File c = file("c.mp4", 10);
        // Going back relists the root, so c.mp4, created after the first listing, has a row to
        // tap.
        click(R.id.imageButton_back);
        assertEquals(c.getPath(), tapAndAwaitPlay("c.mp4"));
    }

    @Test // The row's long-press menu: playlist, star, reset position, play from start, info, folder to playlist, delete
    public void rowMenuItemsWork() throws Exception {
        File a = file("Music/a.mp3", 10);
        File b = file("Music/b.mp3", 10);
        launch();
        AppSettings store = AppSettings.instance;
        // a.mp3 gets a history entry and a saved position of 3000, so resetting the position has a
        // visible effect.
        store.insertIfAbsent(a.getPath(), 9000);
        store.setPosition(a.getPath(), 3000);
        tap("Music");
        longPress("a.mp3");
        // Row menu ids as these assertions use them: 101 adds to the playlist, 501 stars, 103
        // resets the position, 300 shows info, 102 plays from the start, 400 adds the folder, and
        // 200 deletes.
        pick(101);
        assertEquals(asList(a.getPath()), lines("playlist.txt"));
        longPress("a.mp3");
        pick(501);
        // Flag bit 1 is the star bit; it reads 1 once the row is starred.
        assertEquals(1, store.getFlags(a.getPath(), 1));
        longPress("a.mp3");
        pick(103);
        assertEquals(0, store.getPosition(a.getPath()));
        longPress("a.mp3");
        pick(300);
        // The info item opens a MetadataDialog tagged "metadata", which is dismissed before the
        // next long press.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("metadata") instanceof MetadataDialog);
        ((MetadataDialog) activity.getSupportFragmentManager().findFragmentByTag("metadata")).dismiss();
        device.idle();
        longPress("b.mp3");
        Menu menu = popup();
        // Triggered on the menu directly rather than through pick(), so neither the visibility
        // check nor the idle in pick() runs before awaitPlay.
        menu.performIdentifierAction(102, 0);
        assertEquals(b.getPath(), device.awaitPlay().getStringExtra("tag"));
        click(R.id.imageButton_back);
        longPress("Music");
        pick(400);
        // Adding the Music folder appends a and b after the a added earlier, so a appears twice.
        assertEquals(asList(a.getPath(), a.getPath(), b.getPath()), lines("playlist.txt"));
        tap("Music");
        longPress("b.mp3");
        pick(200);
        // Delete stops at its confirmation dialog, which is left open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test // Browser options: continuous play, sort by time then reversed, add the folder to favorites
    public void optionsMenuSetsAndSorts() throws Exception {
        // Modified times are chosen so that ascending time order is b (1,000,000), c (2,000,000),
        // a (3,000,000).
        file("Music/a.mp3", 10).setLastModified(3_000_000L);
        file("Music/b.mp3", 10).setLastModified(1_000_000L);
        file("Music/c.mp3", 10).setLastModified(2_000_000L);
        launch();
        tap("Music");
        click(R.id.imageButton_option);
        pick(R.id.menu_item_continuous_play);
        assertTrue(AppSettings.instance.getBoolean("use_continuous_play", false));
        click(R.id.imageButton_option);
        pick(R.id.menu_item_sort_by_time);
        assertEquals(asList("b.mp3", "c.mp3", "a.mp3"), titles());
        click(R.id.imageButton_option);
        // Picking sort by time again reverses the order.
        pick(R.id.menu_item_sort_by_time);
        assertEquals(asList("a.mp3", "c.mp3", "b.mp3"), titles());
        click(R.id.imageButton_option);
        pick(R.id.menu_item_add_favorite);
        // The favorite saved is the Music folder path; lines() drops the file's first line.
        assertEquals(asList(new File(device.storage, "Music").getPath()), lines("favorite.txt"));
    }

    @Test // On the favorites root a picked document folder becomes a favorite
    public void optionsAddPickedFolder() throws Exception {
        launch();
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_favorite);
        click(R.id.imageButton_option);
        pick(R.id.menu_browse_option_add_folder);
        // Adding a folder launches a document-tree picker, which the test answers with a tree URI
        // for primary:Music.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        device.idle();
        // The stored favorite is the document URI built from the tree, with the document id
        // repeating the tree id.
        assertEquals(asList("content://com.android.externalstorage.documents/tree/primary%3AMusic/document/primary%3AMusic"),
                lines("favorite.txt"));
    }

    @Test // On the first find a date is picked; a word lists the matching files as a level and saves the filter
    public void findListsMatches() throws Exception {
        file("Music/live 2020.mp3", 10);
        file("Music/Sub/live 2021.mp3", 10);
        file("Music/studio.mp3", 10);
        launch();
        tap("Music");
        FindDialogFragment dialog = openFind();
        // On the first find the time field is already filled in.
        assertFalse(((android.widget.TextView) dialog.viewMain.findViewById(R.id.textView_time)).getText().toString().isEmpty());
        dialog.viewMain.findViewById(R.id.button_change_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month index 0 is the first month.
        picker.updateDate(2020, 0, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The date label must show dateMillis in the locale's short date format.
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(new java.util.Date(dialog.dateMillis)),
                ((android.widget.TextView) dialog.viewMain.findViewById(R.id.textView_date)).getText().toString());
        ((android.widget.RadioButton) dialog.viewMain.findViewById(R.id.radioButton_date_after)).setChecked(true);
        ((EditText) dialog.viewMain.findViewById(R.id.editText_word)).setText("live");
        ((CheckBox) dialog.viewMain.findViewById(R.id.checkBox_use_subfolder)).setChecked(true);
        ((EditText) dialog.viewMain.findViewById(R.id.editText_size_max)).setText("5000000000");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The search runs off the main thread, so awaitLoaded waits for driveBusy to clear before
        // the rows are read.
        awaitLoaded();
        assertEquals("Search results", folder());
        // With subfolders on, the word "live" brings in Sub's file and leaves out studio.mp3.
        assertEquals(asList("live 2020.mp3", "live 2021.mp3"), titles());
        FindStracture saved = new Gson().fromJson(AppSettings.instance.getString("find_stracture", null), FindStracture.class);
        assertEquals("live", saved.word);
        assertTrue(saved.subfolder);
        assertEquals(FindStracture.filter_date_after, saved.filter_date);
        // Date.getYear counts from 1900, so the year picked gives 120.
        assertEquals(2020 - 1900, new java.util.Date(saved.date).getYear());
        // Cancel runs no search, so the time of the previous one stays
        dialog = openFind();
        ((CheckBox) dialog.viewMain.findViewById(R.id.checkBox_use_prevdate)).setChecked(true);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancel with the use-previous-date box checked must not record find_previous.
        device.idle();
        assertFalse(AppSettings.instance.json.has("find_previous"));
        // Back while a search runs shows the folder, and the search's result does not replace it
        MediaIndex.gate = new java.util.concurrent.CountDownLatch(1);
        // While the gate is set, background index queries block, which keeps this search in flight
        // while Back is pressed.
        dialog = openFind();
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
        click(R.id.imageButton_back);
        // Releasing the gate lets the stale search finish, and the listing must still be Music's
        // top level: Sub plus the two root files.
        MediaIndex.gate.countDown();
        awaitLoaded();
        assertEquals("Music", folder());
        assertEquals(asList("Sub", "live 2020.mp3", "studio.mp3"), titles());
    }

    @Test // Rows checked around a pause go to the top of the playlist and get stars
    public void multiSelectAddsToPlaylistTopAndStars() throws Exception {
        File a = file("Music/a.mp3", 10);
        File b = file("Music/b.mp3", 10);
        File c = file("Music/c.mp3", 10);
        launch();
        AppSettings store = AppSettings.instance;
        // c is the only playlist entry, and index 0 points at it.
        PlaylistFragment.addToPlaylist(c.getPath());
        store.putInt("playlist_index", 0);
        tap("Music");
        tapAndAwaitPlay("c.mp3");
        check("a.mp3");
        // The play button is pressed between checking a and b, and the selection must survive it.
        activity.findViewById(R.id.button_play).performClick();
        device.idle();
        check("b.mp3");
        assertEquals(View.VISIBLE, browser().rootView.findViewById(R.id.group_toolbar_browse_select).getVisibility());
        click(R.id.imageButton_add_playlist);
        pick(R.id.menu_item_browser_add_playlist_top);
        // Adding at the top puts a and b before c, in list order.
        assertEquals(asList(a.getPath(), b.getPath(), c.getPath()), lines("playlist.txt"));
        // The playlist index moves from 0 to 2, so it still points at c after two entries are
        // inserted above it.
        assertEquals(2, store.getInt("playlist_index", -1));
        // Once the add is done the checks are cleared and the normal toolbar comes back.
        assertEquals(View.VISIBLE, browser().rootView.findViewById(R.id.group_toolbar_browse_normal).getVisibility());
        check("a.mp3");
        check("c.mp3");
        click(R.id.imageButton_checked_option);
        pick(R.id.menu_item_checked_star);
        assertEquals(1, store.getFlags(a.getPath(), 1));
        assertEquals(0, store.getFlags(b.getPath(), 1));
        assertEquals(1, store.getFlags(c.getPath(), 1));
        check("b.mp3");
        click(R.id.imageButton_checked_option);
        // Resetting positions also ends selection mode.
        pick(R.id.menu_item_checked_reset_playbackposition);
        assertEquals(View.VISIBLE, browser().rootView.findViewById(R.id.group_toolbar_browse_normal).getVisibility());
    }

    @Test // Favorites are listed at home, a drag saves their order, checked ones are removed
    public void favoritesReorderAndRemove() throws Exception {
        file("Music/a.mp3", 10);
        file("Video/v.mp4", 10);
        String music = new File(device.storage, "Music").getPath();
        String video = new File(device.storage, "Video").getPath();
        launch();
        tap("Music");
        click(R.id.imageButton_option);
        pick(R.id.menu_item_add_favorite);
        click(R.id.imageButton_back);
        tap("Video");
        click(R.id.imageButton_option);
        pick(R.id.menu_item_add_favorite);
        browser().folderText.performLongClick();
        device.idle();
        // Home lists the two favorites just added.
        assertEquals(2, titles().size());
        // Moving row 1 to 0 through the touch helper saves the new order at once: Video, then
        // Music.
        drag(1, 0);
        assertEquals(asList(video, music), lines("favorite.txt"));
        // The first row is now Video, so the delete leaves only Music in favorite.txt.
        check(titles().get(0));
        click(R.id.imageButton_delete);
        assertEquals(asList(music), lines("favorite.txt"));
        assertEquals(1, titles().size());
    }

    @Test // The history lists played files that still exist and forgets the others
    public void historyDropsMissingFiles() throws Exception {
        File a = file("Music/a.mp3", 10);
        File gone = file("Music/gone.mp3", 10);
        launch();
        AppSettings.instance.insertIfAbsent(a.getPath(), 5000);
        AppSettings.instance.insertIfAbsent(gone.getPath(), 5000);
        // gone.mp3 is deleted after its history entry was made.
        gone.delete();
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_recent);
        assertEquals(asList("a.mp3"), titles());
        // Listing Recent forgets the missing file, so its position reads -1.
        assertEquals(-1, AppSettings.instance.getPosition(gone.getPath()));
        // checked rows apart from each other leave the history and the rows between them stay shown
        for (String name : asList("b", "c", "d")) AppSettings.instance.insertIfAbsent(file("Music/" + name + ".mp3", 10).getPath(), 5000);
        // Recent is reopened so the new b, c and d entries are listed.
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_recent);
        List<String> rows = titles();
        List<String> view = new ArrayList<>(rows);
        // The observer replays each removal notice on a copy, so the assertion checks the notified
        // ranges as well as the final list.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                view.subList(start, start + count).clear();
            }
        });
        // Rows 1 and 3 are not adjacent. Removing 1 first leaves row 3 at index 2, and removing 3
        // first then 1 also works; either way rows 0 and 2 must remain. A single range starting at
        // 1 would take row 2 as well.
        check(rows.get(1));
        check(rows.get(3));
        click(R.id.imageButton_delete);
        pick(R.id.menu_item_browser_delete_from_recent);
        assertEquals(asList(rows.get(0), rows.get(2)), view);
    }

    @Test // Deleting checked files, the playing one among them, goes through the confirmation and the system's delete request
    public void deleteRemovesFile() throws Exception {
        File a = file("Music/a.mp3", 10);
        File b = file("Music/b.mp3", 10);
        file("Music/c.mp3", 10);
        launch();
        tap("Music");
        tapAndAwaitPlay("a.mp3");
        // Waits until the service reports Playing, so the delete includes the playing file.
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        check("a.mp3");
        check("b.mp3");
        click(R.id.imageButton_delete);
        confirm();
        // The app asks the system for delete permission through an IntentSender request, and the
        // test waits for it to be sent.
        device.until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        allowDeleteRequest();
        assertFalse(a.exists());
        assertFalse(b.exists());
        // A deleted file also loses its stored position.
        assertEquals(-1, AppSettings.instance.getPosition(a.getPath()));
        assertEquals(asList("c.mp3"), titles());
    }

    @Test // A mounted volume joins the storage menu; a stop rescans the shown folder, and a new file shows
    public void mountAndRescan() throws Exception {
        file("Music/a.mp3", 10);
        launch();
        // A sibling of the primary storage directory is the card's root.
        File card = new File(device.storage.getParentFile(), "1234-ABCD");
        card.mkdirs();
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolume("1234-ABCD", card, card, "SD card", false, true, false, false,
                false, 0L, android.os.Process.myUserHandle(), null, "1234-ABCD", Environment.MEDIA_MOUNTED));
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card));
        // The mount broadcast is delivered by hand to each receiver registered for it.
        for (BroadcastReceiver receiver : shadowOf(device.app).getReceiversForIntent(mounted)) receiver.onReceive(device.app, mounted);
        device.idle();
        click(R.id.imageButton_browse_select);
        // The new volume appears as menu item 1001, after the primary's 1000.
        assertEquals("SD card", popup().findItem(1001).getTitle().toString());
        popup().close();
        tap("Music");
        file("Music/new.mp3", 10);
        // Stop rescans the shown folder; the Scanner shadow completes the scan at once, and the
        // relisting picks up new.mp3.
        activity.findViewById(R.id.button_stop).performClick();
        device.idle();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(device.storage, "Music").getPath()));
        assertEquals(asList("a.mp3", "new.mp3"), titles());
    }

    @Test // sorting rules: folders first; name by path, time by modified, title ignores leading digits
    public void sortRules() throws Exception {
        file("Music/Sub/x.mp3", 10);
        file("Music/02 b.mp3", 10).setLastModified(3_000_000L);
        file("Music/1 c.mp3", 10).setLastModified(1_000_000L);
        file("Music/a.mp3", 10).setLastModified(2_000_000L);
        launch();
        tap("Music");
        // Default order puts folders first and then names as text, so "02 b" comes before "1 c"
        // because '0' sorts before '1'.
        assertEquals(asList("Sub", "02 b.mp3", "1 c.mp3", "a.mp3"), titles());
        click(R.id.imageButton_option);
        pick(R.id.menu_item_sort_by_name);
        // Sort by name gives the exact reverse of the default order, with the folder last.
        assertEquals(asList("a.mp3", "1 c.mp3", "02 b.mp3", "Sub"), titles());
        click(R.id.imageButton_option);
        pick(R.id.menu_item_sort_by_title);
        // Title order skips the leading digits, so a, b and c are ordered by the rest of the name,
        // with the folder first.
        assertEquals(asList("Sub", "a.mp3", "02 b.mp3", "1 c.mp3"), titles());
        click(R.id.imageButton_option);
        pick(R.id.menu_item_sort_by_time);
        // Time order ascends by modified time: 1 c (1,000,000), a (2,000,000), 02 b (3,000,000),
        // with the folder still first.
        assertEquals(asList("Sub", "1 c.mp3", "a.mp3", "02 b.mp3"), titles());
    }

    @Test // find filter rules: AND words with ideographic space, subfolders, star, history, date, size in MB
    public void findFilterRules() throws Exception {
        File live = file("Music/live 2020.mp3", 10);
        // 3,000,000 bytes sits on the 3 MB line: a minimum of 3 and a maximum of 3 both keep it,
        // and a maximum of 2 drops it.
        File big = file("Music/live big.mp3", 3_000_000);
        File sub = file("Music/Sub/live 2020 b.mp3", 10);
        live.setLastModified(1_000_000_000L);
        big.setLastModified(3_000_000_000L);
        launch();
        AppSettings store = AppSettings.instance;
        String music = new File(device.storage, "Music").getPath();
        // U+3000 ideographic space separates two words and both must match, so "live big" is left
        // out.
        assertEquals(asList("live 2020.mp3"), find(music, f -> f.word = "live\u30002020"));
        assertEquals(asList("live 2020.mp3", "live 2020 b.mp3"), find(music, f -> { f.word = "2020"; f.subfolder = true; }));
        // This call stars big, as the two star filters below show.
        store.updateFlags(big.getPath(), 1, -2);
        assertEquals(asList("live big.mp3"), find(music, f -> f.filter_star = FindStracture.filter_star_on));
        assertEquals(asList("live 2020.mp3"), find(music, f -> f.filter_star = FindStracture.filter_star_off));
        // live has a history entry and counts as complete, while big, with position 2000, counts
        // as incomplete.
        store.insertIfAbsent(live.getPath(), 5000);
        store.setPosition(big.getPath(), 2000);
        assertEquals(asList("live 2020.mp3"), find(music, f -> f.filter_histrory = FindStracture.filter_histrory_complete));
        assertEquals(asList("live big.mp3"), find(music, f -> f.filter_histrory = FindStracture.filter_histrory_incomplete));
        // A position of -1 makes big count as new.
        store.setPosition(big.getPath(), -1);
        assertEquals(asList("live big.mp3"), find(music, f -> f.filter_histrory = FindStracture.filter_histrory_new));
        // Times are in milliseconds: live at 1,000,000,000 is before 2,000,000,000 and big at
        // 3,000,000,000 is after it.
        assertEquals(asList("live 2020.mp3"), find(music, f -> { f.filter_date = FindStracture.filter_date_before; f.date = 2_000_000_000L; }));
        assertEquals(asList("live big.mp3"), find(music, f -> { f.filter_date = FindStracture.filter_date_after; f.date = 2_000_000_000L; }));
        assertEquals(asList("live big.mp3"), find(music, f -> f.size_min = 3));
        assertEquals(asList("live 2020.mp3"), find(music, f -> f.size_max = 2));
        assertEquals(asList("live 2020.mp3", "live big.mp3"), find(music, f -> f.size_max = 3));
    }

    @Test // delete chain branches: playlist and star warnings, a denied request keeps the file, the playing file is released
    public void deleteChainBranches() throws Exception {
        File a = file("Music/a.mp3", 10);
        File b = file("Music/b.mp3", 10);
        launch();
        AppSettings store = AppSettings.instance;
        // a is in the playlist, starred and current, so the delete passes a playlist warning and
        // then a star warning before the system request.
        PlaylistFragment.addToPlaylist(a.getPath());
        store.updateFlags(a.getPath(), 1, -2);
        store.putString("current_path", a.getPath());
        tap("Music");
        check("a.mp3");
        click(R.id.imageButton_delete);
        confirm();
        AlertDialog playlistWarning = ShadowAlertDialog.getLatestAlertDialog();
        confirm();
        // Each confirm must bring up a different dialog, not the same warning again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != playlistWarning);
        confirm();
        // The current file is released, which clears current_path, before the system request is
        // made.
        assertNull(store.getString("current_path", null));
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The request is denied, so a.mp3 must still exist.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        device.idle();
        assertTrue(a.exists());
        // Cancel leaves selection mode before b is checked.
        click(R.id.imageButton_cancel);
        check("b.mp3");
        click(R.id.imageButton_delete);
        confirm();
        allowDeleteRequest();
        assertFalse(b.exists());
        assertEquals(asList("a.mp3"), titles());
        // a played file the media index lacks asks for the volume's root; a folder that takes no probe file deletes nothing
        File opus = file("Music/x.opus", 10);
        // x.opus has an extension walk does not index, so the media index has no row for it.
        store.insertIfAbsent(opus.getPath(), 5000);
        click(R.id.imageButton_browse_select);
        pick(R.id.browse_strage_recent);
        check("x.opus");
        click(R.id.imageButton_delete);
        pick(R.id.menu_item_browser_delete_from_disk);
        confirm();
        confirm();
        // The tree granted is Music rather than the volume's root, and the file must survive.
        device.answer(activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"));
        assertTrue(opus.exists());
    }

    @Test // delete chain on older Android: API 21-28 deletes with File.delete, API 29 through the MediaStore row
    public void deleteChainOlderApis() throws Exception {
        File a = file("Music/a.mp3", 10);
        File b = file("Music/b.mp3", 10);
        launch();
        tap("Music");
        // SDK 28 deletes a.mp3 and SDK 29 deletes b.mp3, leaving the folder empty.
        for (int sdk : new int[]{28, 29}) {
            check(sdk == 28 ? "a.mp3" : "b.mp3");
            click(R.id.imageButton_delete);
            // SDK_INT changes only around the confirm; the finally block puts 35 back even when
            // the confirm throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            try {
                confirm();
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            }
        }
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(asList(), titles());
    }

    /**
     * Lambda hook that sets the fields of a FindStracture for find().
     */
    interface Filter {
        void set(FindStracture f);
    }

    /**
     * Calls the browser's static filter and sort directly, without the dialog. The word starts
     * empty, the lambda sets the rest, and the matches come back as names in sortFiles order.
     */
    List<String> find(String folder, Filter filter) {
        FindStracture f = new FindStracture();
        f.word = "";
        filter.set(f);
        List<FileEntry> found = new ArrayList<>();
        BrowserFragment.collectFiltered(found, folder, f);
        BrowserFragment.sortFiles(found);
        List<String> names = new ArrayList<>();
        for (FileEntry e : found) names.add(e.getName());
        return names;
    }

    /**
     * Presses the positive button of the newest alert dialog, then idles so the work it posts
     * runs.
     */
    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.idle();
    }

    // ---- the user's hands and eyes ----

    void launch() {
        activity = device.launch();
    }

    String folder() {
        return browser().folderText.getText().toString();
    }

    /**
     * The file must exist and hold at least one line; the first line is dropped and the rest are
     * compared as entries.
     */
    List<String> lines(String name) throws IOException {
        List<String> all = Files.readAllLines(new File(activity.getFilesDir(), name).toPath());
        return all.subList(1, all.size());
    }

    /** Taps a row and returns the file the service is asked to play. */
    String tapAndAwaitPlay(String title) {
        // Taps the row's text area, which plays media rows, without idling first.
        row(title).findViewById(R.id.layout_text).performClick();
        return device.awaitPlay().getStringExtra("tag");
    }

    /**
     * Polls driveBusy up to 50 times at 100 ms, about five seconds.
     */
    void awaitLoaded() throws InterruptedException {
        device.idle();
        for (int i = 0; i < 50 && browser().driveBusy; i++) Thread.sleep(100);
        // The loading thread clears driveBusy just before it posts the list to the main thread.
        Thread.sleep(50);
        // The second idle runs the list update that the loading thread posted.
        device.idle();
    }

    /**
     * Reaches the private mCallback of the adapter's ItemTouchHelper by reflection and calls
     * onMove and then clearView, as a finished drag would. Both rows must be laid out.
     */
    void drag(int from, int to) throws Exception {
        MyRecyclerView rv = list();
        FileListAdapter adapter = (FileListAdapter) rv.getAdapter();
        java.lang.reflect.Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(adapter.touchHelper);
        RecyclerView.ViewHolder moved = rv.findViewHolderForAdapterPosition(from);
        callback.onMove(rv, moved, rv.findViewHolderForAdapterPosition(to));
        callback.clearView(rv, moved);
        device.idle();
    }

    /**
     * Grants the request: it deletes every URI the provider recorded, then reports RESULT_OK for
     * the last IntentSender request.
     */
    void allowDeleteRequest() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        for (Uri uri : media.requested) activity.getContentResolver().delete(uri, null, null);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        device.idle();
    }

    /**
     * Finds the first BrowserFragment among the activity's fragments and fails when there is none.
     */
    BrowserFragment browser() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BrowserFragment) return (BrowserFragment) f;
        }
        throw new AssertionError("no browser");
    }

    /**
     * Advances the main looper 50 ms first, so pending layout and posted list updates land before
     * the list is read.
     */
    MyRecyclerView list() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return browser().rootView.findViewById(R.id.listView_browser);
    }

    /**
     * Reads titles from the adapter's items, not from the views, so rows that are not laid out are
     * included.
     */
    List<String> titles() {
        List<String> out = new ArrayList<>();
        for (ListItem item : ((FileListAdapter) list().getAdapter()).items) out.add(item.title);
        return out;
    }

    /**
     * Returns a laid-out row's view; a missing title fails with the current titles in the message.
     */
    View row(String title) {
        MyRecyclerView rv = list();
        List<ListItem> items = ((FileListAdapter) rv.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).title.equals(title)) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles());
    }

    void tap(String title) {
        row(title).findViewById(R.id.layout_text).performClick();
        device.idle();
    }

    void longPress(String title) {
        row(title).findViewById(R.id.layout_text).performLongClick();
        device.idle();
    }

    /**
     * checkBox2 is the row's selection box, and clicking it toggles the row's checked state.
     */
    void check(String title) {
        row(title).findViewById(R.id.checkBox2).performClick();
        device.idle();
    }

    /**
     * The id is looked up under the browser's root view, so only views inside the browser can be
     * clicked this way.
     */
    void click(int id) {
        browser().rootView.findViewById(id).performClick();
        device.idle();
    }

    /**
     * Reads the menu behind the most recent popup window through its MenuAdapter.
     */
    static Menu popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListAdapter adapter = ((ListView) window.getContentView()).getAdapter();
        return ((MenuAdapter) adapter).getAdapterMenu();
    }

    /**
     * Fails with a message when the item exists but is hidden; an id not in the menu makes
     * findItem return null.
     */
    void pick(int id) {
        Menu menu = popup();
        assertTrue("menu item hidden", menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        device.idle();
    }

    /**
     * Opens the find dialog from the options menu and returns it by its "dialog find" tag.
     */
    FindDialogFragment openFind() {
        click(R.id.imageButton_option);
        pick(R.id.menu_browse_option_find);
        return (FindDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog find");
    }

    /**
     * Writes size zero bytes, creating parent folders, and registers a 60000 ms duration for the
     * path with the metadata retriever shadow.
     */
    File file(String name, int size) throws IOException {
        File f = new File(device.storage, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        return f;
    }

    /** The system's media scanner: each scan completes at once and reports its path. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        /**
         * Records the paths as the stock shadow does, then calls the callback once per path right
         * away.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
            for (String path : paths) if (callback != null) callback.onScanCompleted(path, null);
        }
    }

    /**
     * The phone's media index (MediaStore) over the primary volume: a row per audio or video file,
     * read afresh on each query; it opens its files, deleting a row deletes its file, a delete request is granted by
     * allowDeleteRequest().
     */
    public static class MediaIndex extends ContentProvider {
        /**
         * Keyed by identity so each opened descriptor maps back to its path. The transform in
         * install() then yields that path, which matches the key file() used with addMetadata.
         */
        static final Map<java.io.FileDescriptor, String> opened = new java.util.IdentityHashMap<>();
        /**
         * Ids by path, numbered 1, 2 and so on in the order files are first seen, and kept across
         * re-indexing so a row's id stays the same when others disappear.
         */
        final Map<String, Long> ids = new LinkedHashMap<>();
        /**
         * The URIs from the last delete request, which allowDeleteRequest deletes.
         */
        final List<Uri> requested = new ArrayList<>();
        SQLiteDatabase db;

        /** Serves the index as "media"; the metadata retriever knows the files it opened by their paths. */
        public static MediaIndex install() {
            // Unknown descriptors map to their string form plus the offset, so they never match a
            // registered path.
            DataSource.setFileDescriptorTransform((fd, offset) -> opened.containsKey(fd) ? opened.get(fd) : fd.toString() + offset);
            return Robolectric.setupContentProvider(MediaIndex.class, "media");
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Reads the _data column for the URI; an id with no row throws FileNotFoundException.
            try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!row.moveToFirst()) throw new java.io.FileNotFoundException(uri.toString());
                android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(new File(row.getString(0)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
                opened.put(fd.getFileDescriptor(), row.getString(0));
                return fd;
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Drops and refills the table from disk on every call, so each query sees files created or
         * deleted since the last one; kind keeps only audio or only video.
         */
        SQLiteDatabase index(String kind) {
            if (db == null) db = SQLiteDatabase.create(null);
            db.execSQL("drop table if exists files");
            db.execSQL("create table files (_id integer, _data text, volume_name text, relative_path text, _display_name text,"
                    + " title text, mime_type text, date_modified integer, _size integer, is_trashed integer, is_pending integer)");
            File root = Environment.getExternalStorageDirectory();
            walk(db, root, root, kind);
            return db;
        }

        /**
         * Recurses into every folder except Android; unreadable folders return null from listFiles
         * and are skipped.
         */
        void walk(SQLiteDatabase db, File root, File dir, String kind) {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isDirectory()) {
                    if (!f.getName().equals("Android")) walk(db, root, f, kind);
                    continue;
                }
                String name = f.getName();
                // A name without a dot yields the whole name here, which matches neither extension
                // list.
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                String mime = ext.matches("mp3|m4a|aac|ogg|flac|wav") ? "audio/" + ext : ext.matches("mp4|mkv|webm|3gp") ? "video/" + ext : null;
                if (mime == null || !mime.startsWith(kind)) continue;
                String path = f.getAbsolutePath();
                if (!ids.containsKey(path)) ids.put(path, (long) ids.size() + 1);
                String dirPath = f.getParentFile().getAbsolutePath();
                ContentValues row = new ContentValues();
                row.put("_id", ids.get(path));
                row.put("_data", path);
                row.put("volume_name", "external_primary");
                // Root files get an empty relative_path; others get the path below the root with a
                // trailing slash, for example Music/Sub/.
                row.put("relative_path", dirPath.equals(root.getAbsolutePath()) ? "" : dirPath.substring(root.getAbsolutePath().length() + 1) + "/");
                row.put("_display_name", name);
                // Only reached with a known extension, so the name always contains a dot here.
                row.put("title", name.substring(0, name.lastIndexOf('.')));
                row.put("mime_type", mime);
                // date_modified is in seconds, so a file modified at 3,000,000 ms stores 3000.
                row.put("date_modified", f.lastModified() / 1000);
                row.put("_size", f.length());
                row.put("is_trashed", 0);
                row.put("is_pending", 0);
                db.insert("files", null, row);
            }
        }

        /**
         * A URI with a video path segment reads the video index; every other URI reads audio.
         */
        static String kind(Uri uri) {
            return uri.getPathSegments().contains("video") ? "video" : "audio";
        }

        /** While set, queries from background threads wait for it, as a slow index does. */
        static volatile java.util.concurrent.CountDownLatch gate;

        /**
         * Only background threads wait on the gate, so the main thread never blocks on it.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                if (gate != null && Looper.myLooper() != Looper.getMainLooper()) gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            SQLiteDatabase db = index(kind(uri));
            // A numeric last segment means a single-row URI, and the caller's selection is
            // replaced by that id.
            if (uri.getLastPathSegment().matches("\\d+")) {
                selection = "_id=?";
                args = new String[]{String.valueOf(ContentUris.parseId(uri))};
            }
            return db.query("files", projection, selection, args, null, null, sort);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes the file with this id and returns 1; returns 0 when the id is unknown or the
            // file cannot be deleted.
            long id = ContentUris.parseId(uri);
            for (Map.Entry<String, Long> e : ids.entrySet()) {
                if (e.getValue() == id && new File(e.getKey()).delete()) return 1;
            }
            return 0;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // create_delete_request stores the clip's URIs for allowDeleteRequest and returns a
            // PendingIntent for the delete action; other methods get an empty Bundle.
            Bundle result = new Bundle();
            if (method.equals("create_delete_request")) {
                ClipData clip = extras.getParcelable("clip_data");
                requested.clear();
                for (int i = 0; i < clip.getItemCount(); i++) requested.add(clip.getItemAt(i).getUri());
                result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                        new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
            }
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts and updates are ignored, because the index only mirrors the disk.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
