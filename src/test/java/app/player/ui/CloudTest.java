/*
 * Robolectric tests that run the player against a local DriveServer, which serves a temporary
 * folder tree as if it were Google Drive. Each test first calls drive() to build the tree, start
 * the server, point the drive.root_url system property at it and register the matching token. It
 * then either seeds the settings JSON and launches MainActivity through Device, or calls the task
 * and cache classes directly. Helpers read the browser's RecyclerView titles and click rows by
 * title, and device.until polls until background work shows its result. tearDown stops the server,
 * stops the controller's ticking and clears the property, so no state carries over into the next
 * test.
 */
package app.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.GoogleAuthUtil;

import com.google.api.services.drive.Drive;

import drive.DriveServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * USER is both the account name and the first segment of every cloud path built here, as in
     * USER + "/Music/a.mp3".
     */
    static final String USER = "user@example.com";
    /**
     * Passed with USER to GoogleAuthUtil.setToken; listingPagesAndTrash re-registers this pair
     * with "stale" to get a token the server refuses.
     */
    static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * These three fields stay null until drive() or launch() set them, which is why tearDown
     * checks each one before using it.
     */
    DriveServer server;
    Device device;
    MainActivity activity;

    @After
    public void tearDown() throws IOException {
        if (server != null) server.stop();
        if (activity != null) activity.getControllerFragment().stopTicking();
        // Cleared so that a later test that never calls drive() does not inherit this server's
        // URL.
        System.clearProperty("drive.root_url");
    }

    /**
     * Builds Music/a.mp3 (3000 bytes), Music/b.aac (100), an empty Podcasts folder, song.mp3
     * (2000) and notes.txt (10), then serves them with "tok-1" as the accepted token. It must run
     * before launch(), because the Device is created here, after the property is set.
     */
    File drive() throws IOException {
        File root = tmp.newFolder("drive");
        new File(root, "Music").mkdir();
        new File(root, "Podcasts").mkdir();
        write(new File(root, "Music/a.mp3"), 3000);
        write(new File(root, "Music/b.aac"), 100);
        write(new File(root, "song.mp3"), 2000);
        write(new File(root, "notes.txt"), 10);
        server = new DriveServer(root, "tok-1");
        // The app reads its Drive root from this property, so it must be set before the Device and
        // activity exist.
        System.setProperty("drive.root_url", server.rootUrl());
        // Registers the same token the server accepts, so authenticated requests from the app
        // succeed.
        GoogleAuthUtil.setToken(USER, SCOPE, "tok-1");
        device = new Device();
        return root;
    }

    static void write(File f, int size) throws IOException {
        byte[] b = new byte[size];
        // A (i * 7) byte pattern, wrapping modulo 256, gives each file non-trivial content of the
        // exact size.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    MainActivity launch() {
        // The Google account has to be in AccountManager before launch so that account lookups for
        // USER find it.
        shadowOf(AccountManager.get(device.app)).addAccount(new Account(USER, "com.google"));
        activity = device.launch();
        return activity;
    }

    /**
     * Makes the active network report the given transport, for example TRANSPORT_CELLULAR, which
     * mobileDataConfirm uses to trigger the confirm dialog.
     */
    void network(int transport) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) device.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    void settings(String json) {
        // commit() writes synchronously, so an activity launched right after this reads the JSON.
        device.app.getSharedPreferences("common_setting", 0).edit().putString("json", json).commit();
    }

    static BrowserFragment browser(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof BrowserFragment) return (BrowserFragment) f;
        throw new AssertionError("no browser");
    }

    /**
     * Returns an empty list while the adapter is unset, so device.until can poll this before the
     * first listing arrives.
     */
    static List<String> rows(BrowserFragment browser) {
        RecyclerView rv = browser.rootView.findViewById(R.id.listView_browser);
        List<String> titles = new ArrayList<>();
        if (rv.getAdapter() != null)
            for (ListItem item : ((FileListAdapter) rv.getAdapter()).items) titles.add(item.title);
        return titles;
    }

    static View row(BrowserFragment browser, String title) {
        RecyclerView rv = browser.rootView.findViewById(R.id.listView_browser);
        // The view is measured and laid out at 1080x1800 so that the RecyclerView creates child
        // views that can be searched and clicked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1800);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Matches on the visible file_text, but returns the layout_text view, since that view
            // takes the click.
            if (((TextView) row.findViewById(R.id.file_text)).getText().toString().equals(title))
                return row.findViewById(R.id.layout_text);
        }
        throw new AssertionError("no row " + title);
    }

    static void clickRow(BrowserFragment browser, String title) {
        row(browser, title).performClick();
    }



    // Google Drive from the storage menu: account chosen, folders and media listed, a folder opened.
    @Test
    public void browseDrive() throws Exception {
        drive();
        settings("{\"playback_library\":\"api\"}");
        MainActivity activity = launch();
        BrowserFragment browser = browser(activity);
        // Opens the storage menu and chooses the cloud entry, which starts the account chooser
        // instead of listing anything yet.
        browser.rootView.findViewById(R.id.imageButton_browse_select).performClick();
        Device.clickPopupItem(R.id.browse_strage_cloud);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        // Answering the chooser with USER is what starts the Drive root listing.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        device.until(() -> rows(browser).size() == 3);
        // notes.txt is left out because it is not media, and the two folders come before the file.
        assertEquals(List.of("Music", "Podcasts", "song.mp3"), rows(browser));
        clickRow(browser, "Music");
        device.until(() -> rows(browser).contains("a.mp3"));
        assertEquals(List.of("a.mp3", "b.aac"), rows(browser));
        // A row's path packs the account, the Drive file id, the path relative to the account and
        // the MIME type into one cloud URI.
        assertEquals(FileEntry.buildCloudUri(USER, server.idOf("Music/a.mp3"), USER + "/Music/a.mp3", "audio/mpeg"),
                browser.currentList.get(0).getPath());
        // Back while a folder loads stays on the folder gone back to
        new File(tmp.getRoot(), "drive/Podcasts/Old").mkdir();
        // Back to the root, into Podcasts, and back again before that load finishes; once
        // driveBusy clears, the browser must still show the root.
        browser.rootView.findViewById(R.id.imageButton_back).performClick();
        clickRow(browser, "Podcasts");
        browser.rootView.findViewById(R.id.imageButton_back).performClick();
        device.until(() -> !browser.driveBusy);
        assertEquals(List.of("Music", "Podcasts", "song.mp3"), rows(browser));
        // Under VLC the Drive folder restored gives way to favorites, where a find lists its own results
        clickRow(browser, "Podcasts");
        device.until(() -> rows(browser).contains("Old"));
        // Old is empty; the browser is left inside this Drive folder so that the next launch
        // restores it.
        clickRow(browser, "Old");
        device.until(() -> !browser.driveBusy);
        // The find needs a media index and a local favorite folder containing x.mp3.
        BrowserTest.MediaIndex.install();
        File local = new File(device.storage, "Local/x.mp3");
        local.getParentFile().mkdirs();
        local.createNewFile();
        BrowserFragment.saveFavorites(AppSettings.instance, List.of(local.getParent()));
        AppSettings.instance.putString("playback_library", "vlc");
        // On relaunch with the VLC engine, the restored Drive folder cannot be opened, so the
        // browser comes up on favorites; row 0 is the favorite folder.
        MainActivity again = device.launch();
        BrowserFragment home = browser(again);
        clickRow(home, rows(home).get(0));
        home.rootView.findViewById(R.id.imageButton_option).performClick();
        Device.clickPopupItem(R.id.menu_browse_option_find);
        device.idle();
        FindDialogFragment find = (FindDialogFragment) again.getSupportFragmentManager().findFragmentByTag("dialog find");
        ((android.widget.EditText) find.viewMain.findViewById(R.id.editText_word)).setText("x");
        ((android.app.AlertDialog) find.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder caption switches to the find label once results replace the list.
        device.until(() -> home.folderText.getText().toString().equals(again.getString(R.string.filelist_find)));
        assertEquals(List.of("x.mp3"), rows(home));
    }

    /**
     * Seeds dir_info with one DirInfo for the Drive root (id "root", folder MIME type), serialized
     * with Gson and merged into the extra JSON together with the engine. The next launch then
     * opens directly at the Drive root without the chooser. This method does not launch anything
     * itself.
     */
    void driveOpen(String engine, String extra) throws Exception {
        List<jp.gr.java_conf.dbit.cndplayer.DirInfo> stack = new ArrayList<>();
        stack.add(new jp.gr.java_conf.dbit.cndplayer.DirInfo(FileEntry.buildCloudUri(USER, "root", USER, DriveServer.FOLDER), USER, USER, 0, 0));
        org.json.JSONObject json = new org.json.JSONObject(extra);
        json.put("playback_library", engine).put("dir_info", new com.google.gson.Gson().toJson(stack));
        settings(json.toString());
    }

    /**
     * Builds frames back to back, each frameLength bytes long with a 7-byte header. The length is
     * split across three header bytes: the top two bits, the next eight and the low three. For 400
     * this gives byte 3 = 0x80, byte 4 = 50 and byte 5 = 0x1F. The payload (f + i) % 200 makes the
     * frames differ from each other.
     */
    static byte[] adts(int frames, int frameLength) {
        byte[] b = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            b[o] = (byte) 0xFF; b[o + 1] = (byte) 0xF1; b[o + 2] = 0x50;
            b[o + 3] = (byte) (0x80 | (frameLength >> 11) & 3);
            b[o + 4] = (byte) (frameLength >> 3);
            b[o + 5] = (byte) ((frameLength & 7) << 5 | 0x1F);
            b[o + 6] = (byte) 0xFC;
            for (int i = 7; i < frameLength; i++) b[o + i] = (byte) ((f + i) % 200);
        }
        return b;
    }

    /**
     * Rebuilds the stream from the cache by copying each frame buffer to its startPosition;
     * Math.min clips a buffer that runs past length. Bytes that are not cached stay zero, so this
     * only equals the source once every byte has arrived.
     */
    static byte[] cached(StreamFrameCache cache, int length) {
        byte[] out = new byte[length];
        for (AacFrameBuffer frame : cache.frames)
            System.arraycopy(frame.buffer, 0, out, frame.startPosition, Math.min(frame.size, length - frame.startPosition));
        return out;
    }

    void playRow(MainActivity activity, String title) throws InterruptedException {
        BrowserFragment browser = browser(activity);
        // Waits for the title first, because the Drive listing loads in the background after
        // launch.
        device.until(() -> rows(browser).contains(title));
        clickRow(browser, title);
        device.idle();
    }

    // VLC engine: a Drive folder left open is refused with a toast, and the storage menu offers no Drive.
    @Test
    public void driveRefusedUnderVlc() throws Exception {
        drive();
        driveOpen("vlc", "{}");
        MainActivity activity = launch();
        BrowserFragment browser = browser(activity);
        // Restoring a Drive folder under VLC shows this toast and resets the bottom of the stack
        // to the empty path.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.not_support_libvlc)));
        assertEquals("", browser.dirInfoStack.get(0).path);
        browser.rootView.findViewById(R.id.imageButton_browse_select).performClick();
        android.widget.ListAdapter menu = Device.find(shadowOf(device.app).getLatestPopupWindow().getContentView(), ListView.class).getAdapter();
        // No item in the storage popup may be the cloud entry.
        for (int i = 0; i < menu.getCount(); i++) assertTrue(((MenuItem) menu.getItem(i)).getItemId() != R.id.browse_strage_cloud);
        // The refusal happens before any Drive call, so the server has logged no request.
        assertTrue(server.requests.isEmpty());
    }

    // A Drive MP3 tapped in the browser streams from its download URL with the request headers.
    @Test
    public void streamDriveFile() throws Exception {
        drive();
        driveOpen("api", "{}");
        network(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        // Every data source reports a 120000 ms duration, so the shadow MediaPlayer can prepare
        // and reach Playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        MainActivity activity = launch();
        playRow(activity, "song.mp3");
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        String id = server.idOf("song.mp3");
        // The file's metadata is fetched with HEAD before the download URL is used.
        assertTrue(server.requests.contains("HEAD /drive/v2/files/" + id));
        assertEquals(server.rootUrl() + "download/" + id, RadioPlayerService.currentUri);
        assertEquals("Bearer tok-1", RadioPlayerService.requestHeaders.get("authorization"));
        AudioPlayer player = (AudioPlayer) device.service(RadioPlayerService.class).player;
        // The MediaPlayer must have been given the same URI and authorization header that the
        // service recorded.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(device.app, android.net.Uri.parse(RadioPlayerService.currentUri), RadioPlayerService.requestHeaders),
                shadowOf(player.mediaPlayer).getDataSource());
    }

    // ADTS: the stream is fetched by Range requests into StreamFrameCache and played from it.
    @Test
    public void streamDriveAdts() throws Exception {
        File root = drive();
        // 100 frames of 400 bytes make a 40000-byte file.
        byte[] data = adts(100, 400);
        try (FileOutputStream out = new FileOutputStream(new File(root, "radio.aac"))) {
            out.write(data);
        }
        driveOpen("api", "{}");
        network(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        MainActivity activity = launch();
        playRow(activity, "radio.aac");
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        RadioPlayerService service = device.service(RadioPlayerService.class);
        // Unlike MP3, the ADTS file is fetched with an open-ended Range request from byte 0.
        assertTrue(server.requests.contains("GET /download/" + server.idOf("radio.aac") + " bytes=0-"));
        // The player reads from the very cache object that the service fills.
        assertTrue(((AudioPlayer) service.player).streamSource.cache == service.dataSource);
        device.until(() -> java.util.Arrays.equals(data, cached(service.dataSource, data.length)));
        // Cancelled so that the download does not keep running after the test.
        service.prepareTask.cancel(true);
    }

    // On mobile data the stream waits for the confirm dialog, and Yes starts it.
    @Test
    public void mobileDataConfirm() throws Exception {
        drive();
        driveOpen("api", "{}");
        network(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        MainActivity activity = launch();
        playRow(activity, "song.mp3");
        Intent[] started = new Intent[1];
        // The lambda cannot assign a local variable, so the one-element array carries the started
        // intent out of it.
        device.until(() -> (started[0] = shadowOf(device.app).getNextStartedActivity()) != null);
        Intent confirm = started[0];
        assertEquals("jp.gr.java_conf.dbit.cndplayer.ACTION_MOBILE_CONFIRM_DIALOG", confirm.getAction());
        // No HEAD request has been made yet: streaming waits for the user's answer.
        assertTrue(server.requests.stream().noneMatch(r -> r.startsWith("HEAD")));
        // The test delivers the intent itself so that the activity shows the dialog.
        activity.onNewIntent(confirm);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        device.until(() -> RadioPlayerService.playerState == RadioPlayerService.PlayerState.Playing);
        assertEquals(server.rootUrl() + "download/" + server.idOf("song.mp3"), RadioPlayerService.currentUri);
    }

    // Drive: "delete file" on a Drive row trashes it through FileBatchTask.
    @Test
    public void trashDriveFile() throws Exception {
        drive();
        driveOpen("api", "{}");
        MainActivity activity = launch();
        BrowserFragment browser = browser(activity);
        device.until(() -> rows(browser).contains("song.mp3"));
        row(browser, "song.mp3").performLongClick();
        // Opens the long-press menu and picks its delete item.
        Device.clickPopupItem(200);
        device.idle();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog's Yes runs the trash in the background, so the test polls the server.
        device.until(() -> server.isTrashed(server.idOf("song.mp3")));
        assertTrue(server.requests.contains("POST /drive/v2/files/" + server.idOf("song.mp3") + "/trash"));
    }


    /**
     * Shadow used by driveArtwork. setDataSource only records the URL and headers.
     * getEmbeddedPicture downloads the whole file with those headers and extracts the picture from
     * its ID3v2 APIC frame, returning null when there is no ID3 tag or no APIC frame.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class RemoteRetriever extends ShadowMediaMetadataRetriever {
        String url;
        Map<String, String> headers;

        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            this.url = uri;
            this.headers = headers;
        }

        @Implementation
        public byte[] getEmbeddedPicture() throws IOException {
            java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            for (Map.Entry<String, String> h : headers.entrySet()) con.setRequestProperty(h.getKey(), h.getValue());
            byte[] d;
            try (java.io.InputStream in = con.getInputStream()) {
                d = in.readAllBytes();
            }
            if (d[0] != 'I' || d[1] != 'D' || d[2] != '3') return null;
            // The tag size is stored as four 7-bit bytes; 300, for example, is stored as 0,0,2,44,
            // and (2 << 7) | 44 = 300. The tag ends 10 header bytes after that size.
            int end = 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | d[9] & 0x7F);
            for (int pos = 10; pos + 10 <= end; ) {
                // Each frame has a 4-byte id, a 4-byte big-endian body size and 2 flag bytes, so
                // the next frame starts at pos + 10 + len.
                int len = java.nio.ByteBuffer.wrap(d, pos + 4, 4).getInt();
                if (new String(d, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("APIC")) {
                    // After the encoding byte at pos + 10, this skips to the NUL that ends the
                    // MIME string. Adding 2 skips that NUL and the picture-type byte, and the next
                    // loop skips the description, so the picture data runs from p + 1 to the end
                    // of the frame.
                    int p = pos + 11;
                    while (d[p] != 0) p++;
                    p += 2;
                    while (d[p] != 0) p++;
                    return java.util.Arrays.copyOfRange(d, p + 1, pos + 10 + len);
                }
                pos += 10 + len;
            }
            return null;
        }
    }

    /**
     * Writes the tag in the layout RemoteRetriever parses: encoding 0, "image/png" with a NUL,
     * picture type 3, an empty description (one NUL), then the PNG bytes.
     */
    static byte[] id3WithPicture(byte[] png) {
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        frame.write(0);
        frame.writeBytes("image/png\0".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        frame.write(3);
        frame.write(0);
        frame.writeBytes(png);
        // The tag size counts the 10-byte frame header plus the body. The buffer adds 500 zero
        // bytes after the tag, so the file goes on past it.
        int size = 10 + frame.size();
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(10 + size + 500);
        b.put("ID3".getBytes()).put((byte) 3).put((byte) 0).put((byte) 0);
        // The size is spread over four bytes of 7 bits each, the inverse of the parse in
        // getEmbeddedPicture.
        b.put((byte) (size >> 21 & 0x7F)).put((byte) (size >> 14 & 0x7F)).put((byte) (size >> 7 & 0x7F)).put((byte) (size & 0x7F));
        b.put("APIC".getBytes()).putInt(frame.size()).putShort((short) 0).put(frame.toByteArray());
        return b.array();
    }

    // Drive: the controller shows the artwork embedded in the Drive file last played.
    @Test
    @Config(shadows = RemoteRetriever.class)
    public void driveArtwork() throws Exception {
        File root = drive();
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(7, 5, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(new File(root, "song.mp3"))) {
            // song.mp3 is overwritten with the tag, so the server now serves a file carrying the
            // 7x5 picture.
            out.write(id3WithPicture(png.toByteArray()));
        }
        String path = FileEntry.buildCloudUri(USER, server.idOf("song.mp3"), USER + "/song.mp3", "audio/mpeg");
        // Makes the Drive file the current path at launch, so the controller loads its artwork
        // without anything being tapped.
        settings(new org.json.JSONObject().put("current_path", path).put("use_video_surface", true).toString());
        MainActivity activity = launch();
        android.widget.ImageView artwork = activity.findViewById(R.id.imageView_artwork);
        device.until(() -> artwork.getDrawable() != null);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) artwork.getDrawable()).getBitmap();
        android.graphics.Bitmap expected = android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // Only the size is compared: the shown image must be the decoded 7x5 PNG.
        assertEquals(expected.getWidth() + "x" + expected.getHeight(), shown.getWidth() + "x" + shown.getHeight());
    }

    /**
     * Builds a Drive API client aimed at the test server, with a credential for USER. The account
     * is added first so that the credential can find it.
     */
    Drive client() {
        shadowOf(AccountManager.get(device.app)).addAccount(new Account(USER, "com.google"));
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential =
                com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(device.app, List.of("https://www.googleapis.com/auth/drive"));
        credential.setSelectedAccountName(USER);
        return new Drive.Builder(new com.google.api.client.http.javanet.NetHttpTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                .setRootUrl(server.rootUrl()).build();
    }

    // Rules: listing pages, media filter, trashed skipped; batch trash past a bad id; refused token.
    @Test
    public void listingPagesAndTrash() throws Exception {
        File root = drive();
        File big = new File(root, "Big");
        big.mkdir();
        // 230 MP3 files plus one text file are enough to force the listing to span several pages.
        for (int i = 0; i < 230; i++) write(new File(big, String.format("t%03d.mp3", i)), 10);
        write(new File(big, "readme.txt"), 10);
        Drive client = client();
        // The ids are joined with a comma; the unknown second id must not stop the first from
        // being trashed or turn the result into a failure.
        TrackInfo trashed = new FileBatchTask(client, null).doInBackground(server.idOf("Big/t005.mp3") + ",nosuchid");
        assertEquals("SUCCESS", trashed.title);
        assertTrue(server.isTrashed(server.idOf("Big/t005.mp3")));
        TrackInfo info = new FolderSearchTask(client, null).doInBackground(server.idOf("Big"), USER, USER + "/Big");
        assertEquals("SUCCESS", info.title);
        // 230 MP3 files, less the trashed t005.mp3, give 229 entries; readme.txt is filtered out.
        assertEquals(229, info.entries.size());
        // The folder is listed in three page requests.
        assertEquals(3, server.requests.stream().filter(r -> r.startsWith("GET /drive/v2/files?")).count());
        assertEquals(USER + "/Big/t000.mp3", info.entries.get(0).getRelativePath());
        assertTrue(info.entries.stream().noneMatch(e -> e.getName().equals("t005.mp3") || e.getName().equals("readme.txt")));
        GoogleAuthUtil.setToken(USER, SCOPE, "stale");
        // Once the token no longer matches the server's, the search returns null.
        assertEquals(null, new FolderSearchTask(client, null).doInBackground(server.idOf("Big"), USER, USER + "/Big"));
    }

    // Rules: a download resumes by Range at the first gap after cached data, also when cut short; a refused one stores nothing.
    @Test
    public void rangeReads() throws Exception {
        File root = drive();
        byte[] data = adts(100, 400);
        try (FileOutputStream out = new FileOutputStream(new File(root, "radio.aac"))) {
            out.write(data);
        }
        String url = server.rootUrl() + "download/" + server.idOf("radio.aac");
        StreamFrameCache cache = new StreamFrameCache(url);
        // The first 4000 bytes (ten frames) are pre-cached, so the download must start at byte
        // 4000.
        cache.write(0, data, 4000);
        List<Integer> progress = new ArrayList<>();
        StreamDownloadTask task = new StreamDownloadTask(url, Map.of("authorization", "Bearer tok-1"), cache, listener(progress, null));
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // 36000 is the 40000-byte file less the 4000 bytes already cached.
        device.until(() -> java.util.Arrays.equals(data, cached(cache, data.length)) && progress.contains(36000));
        task.cancel(true);
        assertTrue(server.requests.contains("GET /download/" + server.idOf("radio.aac") + " bytes=4000-"));
        // The first progress report is 16384.
        assertEquals(16384, (int) progress.get(0));
        StreamFrameCache empty = new StreamFrameCache(url);
        List<TrackInfo> ended = new ArrayList<>();
        new StreamDownloadTask(url, Map.of("authorization", "Bearer wrong"), empty, listener(new ArrayList<>(), ended))
                .executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // A refused request ends with one onTrackChanged(null) call and adds no frames.
        device.until(() -> ended.size() == 1);
        assertEquals(null, ended.get(0));
        assertTrue(empty.frames.isEmpty());
        // A server that ends the first answer halfway: the download asks again from the gap.
        java.net.ServerSocket half = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            for (int n = 0; n < 2; n++)
                try (java.net.Socket s = half.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    int from = 0;
                    // Strips every non-digit from the Range line, so "Range: bytes=20000-" yields
                    // 20000 and "bytes=0-" yields 0.
                    for (String l; !(l = in.readLine()).isEmpty(); ) if (l.startsWith("Range")) from = Integer.parseInt(l.replaceAll("\\D", ""));
                    s.getOutputStream().write(("HTTP/1.1 206 Partial\r\nContent-Range: bytes " + from + "-39999/40000\r\nConnection: close\r\n\r\n").getBytes());
                    s.getOutputStream().write(data, from, n == 0 ? 20000 : 40000 - from);
                } catch (IOException e) {
                    return;
                }
        }).start();
        StreamFrameCache resumed = new StreamFrameCache(url);
        StreamDownloadTask again = new StreamDownloadTask("http://127.0.0.1:" + half.getLocalPort() + "/", Map.of(), resumed, listener(new ArrayList<>(), null));
        again.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // Equality proves the second request resumed at the gap and filled the rest.
        device.until(() -> java.util.Arrays.equals(data, cached(resumed, data.length)));
        again.cancel(true);
        half.close();
    }

    /**
     * Collects progress positions and track-change arguments into the given lists; the onPlay and
     * onPause callbacks are ignored.
     */
    static PlaybackListener listener(List<Integer> progress, List<TrackInfo> ended) {
        return new PlaybackListener() {
            public void onPlay() {}
            public void onPause() {}
            public void onProgress(int position) { progress.add(position); }
            public void onTrackChanged(TrackInfo track) { ended.add(track); }
        };
    }

    // Rules: ADTS frame length from the header, frames found only when complete, gaps and new buffers; a file's headers.
    @Test
    public void adtsFrames() throws Exception {
        // A Device is created first, even though no activity is used.
        new Device();
        byte[] data = adts(10, 400);
        assertEquals(400, AacFrameBuffer.calcFrameLength(data, 400));
        StreamFrameCache cache = new StreamFrameCache("u");
        // Writes bytes 0 to 3900 in chunks of 1000, 1000, 1000 and 900. These join into one buffer
        // holding nine whole 400-byte frames plus 300 bytes of a tenth.
        for (int at = 0; at < 3900; at += 1000) cache.write(at, java.util.Arrays.copyOfRange(data, at, Math.min(at + 1000, 3900)), Math.min(1000, 3900 - at));
        assertEquals(1, cache.frames.size());
        assertTrue(java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, 400, 800), cache.read(400)));
        assertNotNull(cache.findFrameAt(3200));
        // The frame at 3600 is incomplete (3600 + 400 > 3900), so it is not found.
        assertEquals(null, cache.findFrameAt(3600));
        assertEquals(3900, cache.nextGap());
        // Data at 8000 is not contiguous with 3900, so it opens a second buffer.
        cache.write(8000, data, 800);
        assertEquals(2, cache.frames.size());
        assertNotNull(cache.findFrameAt(8400));
        StreamFrameCache resumed = new StreamFrameCache("u");
        resumed.write(0, data, 3900);
        resumed.seek(0);
        resumed.read(0);
        // Seeking and reading do not move the first gap.
        assertEquals(3900, resumed.nextGap());
        File file = tmp.newFile("a.aac");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        AacStreamReader reader = new AacStreamReader();
        reader.open(file.getPath());
        int[] headers = new int[1];
        // The scan runs on a daemon thread joined for at most 5 s, so a reader that never returns
        // null cannot hang the test.
        Thread scan = new Thread(() -> {
            while (reader.readFrameHeader() != null) headers[0]++;
        });
        scan.setDaemon(true);
        scan.start();
        scan.join(5000);
        assertTrue(reader.aacMode && !scan.isAlive());
        // One header for each of the ten frames.
        assertEquals(10, headers[0]);
    }
}
