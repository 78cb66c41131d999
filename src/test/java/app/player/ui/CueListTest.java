/*
 * Robolectric tests for the cue list. The cues of a song are stored in AppSettings as
 * comma-separated msec:comment entries, with commas in comments written as %2c. CueListFragment,
 * on tab index 2, shows these cues and adds, edits, repeats, auto-skips, saves and loads them.
 * phone() builds a Device, writes a three-byte song file and launches MainActivity before each
 * test, and current() then makes that song current with a chosen position and set of cues. Other
 * tests pass cue sheets through the browser callback or build MP4 files with a chpl chapter box
 * using box, chpl and mp4, then compare the stored cue string with the visible rows.
 */
package app.player.ui;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CueListTest {
    Device device;
    MainActivity activity;
    AppSettings store;
    String song;

    @Before
    public void phone() throws Exception {
        device = new Device();
        song = media("Music/song.mp3", new byte[]{0, 1, 2});
        activity = device.launch();
        store = AppSettings.instance;
    }

    /**
     * Creates any missing parent folders under the device storage and returns the file's path.
     */
    String media(String name, byte[] data) throws Exception {
        File f = new File(device.storage, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /** The song is current, 600 s long, stopped at the given position, with the given cues. */
    void current(int position, String cues) {
        // The song row must exist before its position and cues can be set; 600000 ms gives every
        // song a 10-minute length.
        store.insertIfAbsent(song, 600000);
        store.setPositionAndDuration(song, position, 600000);
        store.updateCuelist(song, cues);
        store.putString("current_path", song);
        // Resetting clears the fragment's playback state, so the cues just stored are read again.
        CueListFragment.resetPlayback(null);
    }

    CueListFragment tab() {
        return device.tab(activity, 2, CueListFragment.class);
    }

    ListView list() {
        // Laying out the ListView creates the child rows that the tests click.
        return Device.laidOut((ListView) tab().rootView.findViewById(R.id.listView));
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        // An empty comment leaves a trailing space, as in "0:30.0 ".
        for (CueListFragment.CueItem item : ((CueListFragment.CueAdapter) list().getAdapter()).items) out.add(item.startText + " " + item.comment);
        return out;
    }

    void click(int id) {
        tab().rootView.findViewById(id).performClick();
        device.idle();
    }

    /** Picks a shown item of the popup menu; a hidden one fails. */
    void pick(int id) {
        Device.clickPopupItem(id);
        device.idle();
    }

    AlertDialog dialog(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is passed as the assertion message so a missing dialog names itself.
        assertNotNull(tag, f);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void cueButtonsAddCueAtCurrentPosition() throws Exception {
        current(30000, "");
        click(R.id.imageButton_cuelist_menu);
        pick(R.id.menu_item_cuelist_add_button);
        // Turning on the cue button stores 1 under cue_button.
        assertEquals(1, store.getInt("cue_button", 0));
        click(R.id.button_cue);
        // A new cue has an empty comment, so it is stored as "30000:".
        assertEquals("30000:", store.getCuelist(song));
        assertEquals(asList("0:30.0 "), rows());
        // The controller's button must read the stored position of 90000, adding a second cue.
        store.setPosition(song, 90000);
        View controllerCue = activity.getControllerFragment().rootView.findViewById(R.id.button_cue);
        assertEquals(View.VISIBLE, controllerCue.getVisibility());
        controllerCue.performClick();
        device.idle();
        assertEquals("30000:,90000:", store.getCuelist(song));
        assertEquals(asList("0:30.0 ", "1:30.0 "), rows());
    }

    @Test
    public void tapRowSeeksThereAndPlays() throws Exception {
        current(0, "0:,60000:b");
        ListView list = list();
        // Row 1 is the cue at 60000, so playback must start at or after it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        device.until(() -> RadioPlayerService.playing && song.equals(PlayerBase.currentPath));
        assertTrue(RadioPlayerService.getCurrentPosition() >= 60000);
    }

    @Test
    public void longPressCommentsAndCheckedRowsDelete() throws Exception {
        current(0, "0:,60000:,90000:");
        list().getChildAt(1).performLongClick();
        device.idle();
        AlertDialog edit = dialog("edit comment");
        ((EditText) edit.findViewById(R.id.editText_filename)).setText("chorus, loud");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        // The comma in the comment is stored as %2c.
        assertEquals("0:,60000:chorus%2c loud,90000:", store.getCuelist(song));
        list().getChildAt(0).findViewById(R.id.checkBox).performClick();
        list().getChildAt(2).findViewById(R.id.checkBox).performClick();
        device.idle();
        assertEquals(View.VISIBLE, tab().rootView.findViewById(R.id.group_button_select).getVisibility());
        // Rows 0 and 2 were checked, so only the 60000 cue is left, with its comment unescaped in
        // the row.
        click(R.id.imageButton_delete);
        assertEquals("60000:chorus%2c loud", store.getCuelist(song));
        assertEquals(asList("1:00.0 chorus, loud"), rows());
    }

    @Test
    public void repeatButtonSendsSegmentToService() throws Exception {
        current(70000, "0:,60000:,90000:");
        tab();
        // At 70 s the position lies between the cues at 60000 and 90000, which become the repeat
        // segment.
        activity.getControllerFragment().currentPositionSec = 70;
        click(R.id.imageButton_cuelist_repeat_off);
        assertEquals(1, store.getInt("cue_repeat", 0));
        assertTrue(RadioPlayerService.cueRepeat);
        assertEquals(60000, RadioPlayerService.cueStart);
        assertEquals(90000, RadioPlayerService.cueEnd);
        assertEquals(View.VISIBLE, tab().rootView.findViewById(R.id.imageButton_cuelist_repeat).getVisibility());
    }

    @Test
    public void autoSkipDialogStoresSecondsAndSound() throws Exception {
        current(0, "0:,60000:");
        tab();
        click(R.id.imageButton_cuelist_auto_skip_off);
        AlertDialog d = dialog("edit suto skip");
        d.findViewById(R.id.radioButton3).performClick();
        // Reset, then 4 and 5, enters 45 seconds.
        d.findViewById(R.id.button_num_reset).performClick();
        d.findViewById(R.id.button_4).performClick();
        d.findViewById(R.id.button_5).performClick();
        d.findViewById(R.id.checkBox_sound_effect).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle();
        assertTrue(store.getBoolean("cue_auto_skip_enable", false));
        assertTrue(store.getBoolean("cue_auto_skip_se", false));
        assertEquals(45, store.getInt("cue_auto_skip_sec", 0));
        assertTrue(RadioPlayerService.cueAutoSkip);
        assertEquals(View.VISIBLE, tab().rootView.findViewById(R.id.imageButton_cuelist_auto_skip).getVisibility());
    }

    @Test
    public void cueFilesSaveAsLoadAndNew() throws Exception {
        current(0, "0:,83500:a%2cb");
        tab();
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Acues.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, saved);
        click(R.id.imageButton_save);
        pick(R.id.menu_item_cuelist_file_saveas);
        Intent request = device.answer(activity, doc);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // Saved files hold one cue per line, with the time in ms, then a tab and the unescaped
        // comment; a cue with no comment has no tab.
        assertEquals("0\n83500\ta,b\n", saved.toString());
        click(R.id.imageButton_save);
        pick(R.id.menu_item_cuelist_file_new);
        assertEquals("", store.getCuelist(song));
        assertEquals(asList(), rows());
        // On load, the line that is not a number is skipped, and 65000 without a comment becomes
        // "65000:".
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new java.io.ByteArrayInputStream("1000\tintro\nnot a cue\n65000\n".getBytes()));
        click(R.id.imageButton_save);
        pick(R.id.menu_item_cuelist_file_loadas);
        device.answer(activity, doc);
        assertEquals("1000:intro,65000:", store.getCuelist(song));
        assertEquals(asList("0:01.0 intro", "1:05.0 "), rows());
    }

    @Test
    public void cueSheetFromBrowserStoresCuesAndPlays() throws Exception {
        // INDEX 00 is ignored; INDEX 01 01:02:30 is 62 s plus 30 frames of 1/75 s, or 62400 ms.
        String sheet = media("Music/album.cue", ("REM GENRE Pop\nFILE \"song.mp3\" MP3\n  TRACK 01 AUDIO\n    TITLE \"One\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Two\"\n    INDEX 00 01:00:00\n    INDEX 01 01:02:30\n").getBytes(StandardCharsets.UTF_8));
        // Passing the sheet path to the browser callback loads the cues, switches to the cue tab
        // and plays the referenced file.
        browser().notifyCallbackWithPath(404, sheet);
        device.idle();
        assertEquals("0:One,62400:Two", store.getCuelist(song));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        device.until(() -> RadioPlayerService.playing && song.equals(PlayerBase.currentPath));
    }

    BrowserFragment browser() {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        device.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BrowserFragment) return (BrowserFragment) f;
        throw new AssertionError("no browser");
    }

    /**
     * Size is a 4-byte count that includes the 8-byte header, followed by a 4-character type and
     * the body.
     */
    static byte[] box(String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.write(p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.size());
        d.writeBytes(type);
        d.write(body.toByteArray());
        return out.toByteArray();
    }

    /**
     * Version byte 1 with three zero flag bytes, a zero int, a one-byte count, then for each
     * chapter a long start time (ms times 10000, so in 100 ns units), a one-byte title length and
     * UTF-8 bytes.
     */
    static byte[] chpl(long[] times, String... titles) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{1, 0, 0, 0});
        d.writeInt(0);
        d.writeByte(times.length);
        for (int i = 0; i < times.length; i++) {
            byte[] t = titles[i].getBytes(StandardCharsets.UTF_8);
            d.writeLong(times[i] * 10000);
            d.writeByte(t.length);
            d.write(t);
        }
        return box("chpl", out.toByteArray());
    }

    static byte[] mp4(byte[] chpl) throws Exception {
        // Places chpl at moov/udta next to meta, after an ftyp box.
        return concat(box("ftyp", "isom".getBytes()), box("moov", box("mvhd", new byte[12]), box("udta", box("meta", new byte[4]), chpl)));
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    @Test
    public void mp4ChaptersBecomeCuesOnFirstPlay() throws Exception {
        String video = media("Movies/v.mp4", mp4(chpl(new long[]{0, 90000}, "Intro", "Main")));
        PlaylistFragment.addToPlaylist(video);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        device.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof PlaylistFragment) {
                androidx.recyclerview.widget.RecyclerView rv = f.getView().findViewById(R.id.listView_playlist);
                rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 480, 2000);
                // Taps the first playlist row, which starts the video; its chapters become cues on
                // that first play.
                rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_text).performClick();
            }
        device.until(() -> RadioPlayerService.playing && video.equals(PlayerBase.currentPath));
        assertEquals("0:Intro,90000:Main", store.getCuelist(video));
        assertEquals(asList("0:00.0 Intro", "1:30.0 Main"), rows());
    }

    @Test // Frames are 1/75 s, INDEX 00 is skipped, a TRACK clears the title, quoted names keep spaces; a sheet without a media FILE fails
    public void cueSheetRules() throws Exception {
        String spaced = media("Music/My Song.wav", new byte[]{0});
        String sheet = media("Music/a.cue", ("TITLE \"Disc\"\nFILE \"My Song.wav\" WAVE\nTRACK 01 AUDIO\nINDEX 01 00:01:74\nINDEX 02 00:03:00\n"
                + "TRACK 02 AUDIO\nTITLE 'B: side'\nINDEX 01 10:00:01\n").getBytes());
        browser().notifyCallbackWithPath(404, sheet);
        device.idle();
        // 00:01:74 is 1000 + 74000/75 = 1986 ms when truncated; 10:00:01 is 600000 + 13 = 600013
        // ms. The sheet's disc TITLE is not carried into track 1.
        assertEquals("1986:,3000:,600013:B: side", store.getCuelist(spaced));
        assertEquals(spaced, store.getString("current_path", null));
        String bad = media("Music/b.cue", "FILE \"notes.txt\" BINARY\nTRACK 01 AUDIO\nINDEX 01 00:00:00\n".getBytes());
        browser().notifyCallbackWithPath(404, bad);
        device.idle();
        assertEquals(activity.getString(R.string.cuesheet_failed), ShadowToast.getTextOfLatestToast());
        // A sheet pointing at a non-media file leaves the current path unchanged.
        assertEquals(spaced, store.getString("current_path", null));
        ShadowToast.reset();
        String none = media("Music/c.cue", "TRACK 01 AUDIO\nINDEX 01 00:00:00\n".getBytes());
        browser().notifyCallbackWithPath(404, none);
        device.idle();
        assertEquals(activity.getString(R.string.cuesheet_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test // Chpl inside moov/udta only, version 1, 100 ns units, UTF-8 titles; stored cues win over chapters
    public void chapterAtomRules() throws Exception {
        String deep = media("Movies/a.mp4", mp4(chpl(new long[]{0, 3723456}, "\u7b2c\u4e00\u7ae0", "")));
        List<CueListFragment.Cue> cues = MetadataDialog.readChapters(activity, deep);
        assertEquals(2, cues.size());
        // The time is written as 3723456 times 10000 and comes back as 3723456 ms.
        assertEquals(3723456, cues.get(1).msec);
        assertEquals("\u7b2c\u4e00\u7ae0", cues.get(0).comment);
        assertEquals("", cues.get(1).comment);
        String none = media("Movies/b.mp4", concat(box("moov", box("mvhd", new byte[4]), box("udta", box("meta", new byte[4])))));
        assertEquals(0, MetadataDialog.readChapters(activity, none).size());
        // The same layout with version byte 0 gives no chapters.
        String version0 = media("Movies/c.mp4", mp4(box("chpl", new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1})));
        assertEquals(0, MetadataDialog.readChapters(activity, version0).size());
        store.insertIfAbsent(deep, 0);
        store.updateCuelist(deep, "1000:mine");
        store.putString("current_path", deep);
        CueListFragment.resetPlayback(null);
        // Once cues are stored for the file, loadCues returns them rather than the two chapters.
        assertEquals(1, CueListFragment.loadCues().size());
        assertEquals("mine", CueListFragment.loadCues().get(0).comment);
    }

    @Test // Auto-skip walks over segments no longer than the set seconds; 0 when they run to the end, -1 when the current one is long
    public void autoSkipTargets() {
        current(0, "0:,60000:,90000:,400000:");
        CueListFragment.loadCues();
        // With the default seconds the result is 90000 at 10000 ms; at 100000 ms it is -1.
        assertEquals(90000, CueListFragment.findAutoSkipTarget(10000));
        assertEquals(-1, CueListFragment.findAutoSkipTarget(100000));
        store.putInt("cue_auto_skip_sec", 20);
        // At 20 seconds no skip is found from 10000.
        assertEquals(-1, CueListFragment.findAutoSkipTarget(10000));
        store.putInt("cue_auto_skip_sec", 240);
        // At 240 seconds the segment from 400000 runs to the end, so the result is 0.
        assertEquals(0, CueListFragment.findAutoSkipTarget(450000));
        // findCueRange returns the segment start and end, then 3 and 4; at the song's end (600000)
        // there is no range.
        assertArrayEquals(new int[]{400000, 600000, 3, 4}, CueListFragment.findCueRange(450000));
        assertNull(CueListFragment.findCueRange(600000));
    }

    @Test // The repeat segment runs from the last cue at or before the position (or 0) to the next cue (or the end); the service seeks back past its end
    public void repeatPointRules() throws Exception {
        current(0, "10000:,60000:");
        store.putInt("cue_repeat", 1);
        CueListFragment.loadCues();
        // 5000 lies before the first cue, so the segment is 0 to 10000.
        CueListFragment.sendRepeatPoint(activity, 5000);
        device.idle();
        assertEquals(0, RadioPlayerService.cueStart);
        assertEquals(10000, RadioPlayerService.cueEnd);
        // 70000 lies after the last cue, so the segment ends at the 600000 length.
        CueListFragment.sendRepeatPoint(activity, 70000);
        device.idle();
        assertEquals(60000, RadioPlayerService.cueStart);
        assertEquals(600000, RadioPlayerService.cueEnd);
        CueListFragment.sendRepeatPoint(activity, 30000);
        device.idle();
        // 61000 is past the end of the 10000-60000 segment, so the service seeks back to 10000.
        device.service(RadioPlayerService.class).handleCuePoint(61000);
        assertEquals(10000, store.getPosition(song));
        assertTrue(RadioPlayerService.cueRepeat);
        store.putInt("cue_repeat", 0);
        CueListFragment.sendRepeatPoint(activity, 30000);
        device.idle();
        store.setPosition(song, 61000);
        // With repeat off, the same point leaves the position where it is.
        device.service(RadioPlayerService.class).handleCuePoint(61000);
        assertEquals(61000, store.getPosition(song));
    }

    @Test // A cue at an existing position is ignored, cues stay sorted, comments keep colons and commas
    public void cueListRules() throws Exception {
        current(45000, "0:,60000:a: b%2cc");
        click(R.id.imageButton_cuelist_menu);
        pick(R.id.menu_item_cuelist_add_button);
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        device.idle();
        View controllerCue = activity.getControllerFragment().rootView.findViewById(R.id.button_cue);
        controllerCue.performClick();
        // Two taps at 45000 store only one cue.
        controllerCue.performClick();
        device.idle();
        assertEquals("0:,45000:,60000:a: b%2cc", store.getCuelist(song));
        assertEquals(asList("0:00.0 ", "0:45.0 ", "1:00.0 a: b,c"), rows());
        store.setPosition(song, 60000);
        click(R.id.button_cue);
        store.setPosition(song, 30000);
        // A cue at 60000 already exists, so that tap adds nothing, while 30000 is inserted in
        // sorted order.
        click(R.id.button_cue);
        assertEquals("0:,30000:,45000:,60000:a: b%2cc", store.getCuelist(song));
        // Row 1's length is the 15 s from 30000 to 45000.
        assertEquals("(0:15)", ((CueListFragment.CueAdapter) list().getAdapter()).items.get(1).durationText);
    }
}
