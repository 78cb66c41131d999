package app.player.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * <p>Activities implementing ResultHandler receive this fragment's results.</p>
 */
public class DocumentPickerFragment extends Fragment {

    /**
     * Receives each result from this fragment: the fragment itself, a request code, and a path
     * that may be null. The notify helpers below always pass null as rtag and forward whatever int
     * the handler returns.
     */
    public interface ResultHandler {
        int onResult(DocumentPickerFragment dp, int reqcode, String filepath, String rtag);
    }

    /**
     * onAttach sets this only when the host context implements ResultHandler and resets it to null
     * otherwise, so the notify helpers then return -1 without calling anything.
     */
    public ResultHandler resultHandler = null;
    /**
     * Kept in step with the lifecycle: true between onResume and onPause.
     */
    public boolean visible = false;

    // Google drive API用変数
    public String gAccount = null;
    /**
     * Created once, on the first initDriveService call, with the full drive scope. Later calls
     * only switch its selected account.
     */
    public com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential gCredential = null;
    /**
     * Rebuilt by each successful initDriveService call. Together with gAccount it decides
     * isDriveReady.
     */
    public com.google.api.services.drive.Drive gService;

    // （削除指定された）ファイルリスト保持用
    public List<FileEntry> fileList = new ArrayList<>();
    /**
     * Holds the entries for which FileEntry.isCloud() is true. deleteFromDrive takes one root's
     * group per pass and replaces this list with the entries still left.
     */
    public List<FileEntry> rFileList = new ArrayList<>();
    /**
     * Collects the path of each entry reported deleted during one run. It is handed to
     * onDeleteFinished at the end.
     */
    public List<String> result = new ArrayList<>();

    // 削除処理用のカウンタ
    public int fileIndex;
    /**
     * Set in onAttach only when the host is an AppCompatActivity. The dialogs, the permission
     * check and the SAF probes in onActivityResult use it, so those need an attached
     * AppCompatActivity host.
     */
    public androidx.appcompat.app.AppCompatActivity activity;

    // パーミッションチェックの引数
    public int requestCode = 4021;

    // ファイルのあるボリューム情報
    public static List<StorageEntry> volumes = new ArrayList<>();
    /**
     * Written by deleteFile when it matches a path against volumes. The request-12345 branch of
     * onActivityResult reads both back after the tree picker returns, so nothing may call
     * deleteFile in between.
     */
    public String volumeUuid = null;
    public int volumeIndex = -1;
    /**
     * volume and pendingPath are stored by deleteNextFile just before it asks the user to grant a
     * volume tree. The request-12347 branch of onActivityResult reads them to finish that one
     * file.
     */
    public MediaSource volume = null;
    public String pendingPath = null;
    /**
     * The entries sent in one batched MediaStore delete request (12348). They are recorded as
     * deleted only when the user approves.
     */
    public List<FileEntry> mediaFileList = new ArrayList<>();

    /**
     * The "connecting" dialog built by deleteFromDrive. hideProgress dismisses it and clears the
     * field.
     */
    public AlertDialog progressDialog;

    /**
     * Looked up by showProgress in the view it is given. hideProgress hides it when it was found.
     */
    public ProgressBar progressBar;
    public View rootView;
    /**
     * True while a FileBatchTask started by deleteFromDrive is running. The task's onTrackChanged
     * callback clears it.
     */
    public boolean driveBusy = false;

    public View inflateView(
            final LayoutInflater inflater, final ViewGroup container, final int layoutId) {
        // Returns null without inflating when isAdded() is false. Otherwise the view is kept in
        // rootView.
        if (!isAdded()) {
            return null;
        }
        return rootView = inflater.inflate(layoutId, container, false);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the reference kept by inflateView so the destroyed fragment no longer holds its
        // view hierarchy.
        rootView = null;
    }
    public void showProgress(View v){
        // The field is overwritten even when the view has no R.id.progressBar. A later
        // hideProgress then only dismisses progressDialog.
        progressBar = v.findViewById(R.id.progressBar);
        if (progressBar == null){
            return;
        }else{
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    public void hideProgress() {
        if (progressBar != null) {
            // View visibility must change on the main thread. From another thread the change is
            // posted through the activity, and it is skipped when the fragment is detached.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                progressBar.setVisibility(View.GONE);
            } else {
                Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        if ( progressDialog != null ){
            // Any IllegalArgumentException from dismiss is ignored, and the field is cleared
            // either way so the dialog is never dismissed twice.
            try{progressDialog.dismiss();}catch(IllegalArgumentException iae){}
            progressDialog = null;
        }
    }

    public boolean onBackPressed(){
        // Always returns false here. Subclasses can override it.
        return false;
    }

    // Google Driveの認証処理
    public boolean isDriveReady(String account) {
        // Ready only when a client exists and it was built for exactly this account. Passing a
        // different or null account returns false, which makes deleteFromDrive rebuild the client.
        if (gService == null || gAccount == null || !gAccount.equals(account)) {
            return false;
        }
        return true;
    }

    public void initDriveService(String account) {
        // Builds a Drive client over NetHttpTransport and Gson, with the credential set to the
        // given account. The root URL can be overridden through the system property
        // drive.root_url. On any exception gAccount becomes null so isDriveReady fails next time,
        // while gService may keep its previous value.
        try {
            if (gCredential == null) {
                gCredential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(activity, Arrays.asList("https://www.googleapis.com/auth/drive"));
            }
            gCredential.setSelectedAccountName(account);
            com.google.api.services.drive.Drive.Builder b = new com.google.api.services.drive.Drive.Builder(
                    new com.google.api.client.http.javanet.NetHttpTransport(), new com.google.api.client.json.gson.GsonFactory(), gCredential);
            b.setApplicationName(getString(R.string.app_name_long));
            b.setRootUrl(System.getProperty("drive.root_url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL));
            gService = b.build();
            gAccount = account;
        } catch (Exception e) {
            gAccount = null;
            e.printStackTrace();
        }
    }

    public int notifyCallback(int reqCode) {
        // Reports only a request code, with both path and tag null. Returns -1 when no handler is
        // attached.
        if (resultHandler == null) {
            return -1;
        }
        return resultHandler.onResult(this, reqCode, null, null);
    }

    public int notifyCallbackWithPath(int reqCode, String path) {
        if (resultHandler == null) {
            return -1;
        }
        // Same as notifyCallback but also carries one path.
        return resultHandler.onResult(this, reqCode, path, null);
    }

    public int notifyCallbackWithPaths(int reqCode, String path, String origPath) {
        if (resultHandler == null) {
            // Forwards path with a null tag. Returns -1 when no handler is attached.
            return -1;
        }
        return resultHandler.onResult(this, reqCode, path, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared first, so a host that does not implement ResultHandler leaves no stale handler
        // from an earlier attach.
        resultHandler = null;
        if (context instanceof ResultHandler) {
            resultHandler = (ResultHandler) context;
        }
        if (context instanceof androidx.appcompat.app.AppCompatActivity) {
            activity = (androidx.appcompat.app.AppCompatActivity) context;
        }
    }

    public static boolean isServiceRunning(Activity activity) {
        // Static form of the running-service check, for callers that have an activity but no
        // fragment.
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        // Returns RadioPlayerService.playingOrPaused when the service is listed among running services, and
        // false otherwise.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo s : list){
            if(RadioPlayerService.class.getName().equals(s.service.getClassName()))
                return RadioPlayerService.playingOrPaused;
        }
        return false;
    }

    public boolean isRadioServiceRunning() {
        // Calls getActivity(), so it needs the fragment to be attached. deleteSelected also polls
        // it from a background thread while waiting for playback to stop.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo s : list){
            if(RadioPlayerService.class.getName().equals(s.service.getClassName()))
                return RadioPlayerService.playingOrPaused;
        }
        return false;
    }
    public boolean isRadioRunning() {
        // Same check as isRadioServiceRunning: the service's playingOrPaused flag, and only while
        // the service is listed.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo s : list){
            if(RadioPlayerService.class.getName().equals(s.service.getClassName()))
                return RadioPlayerService.playingOrPaused;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Only this fragment's own code (4021) is handled, and only the first permission is
        // checked. A grant re-enters deleteSelected, which then passes the permission check. A
        // denial shows the generic error and calls onDeleteCancelled.
        if (code == requestCode) {
            if (grantResults != null && grantResults.length > 0 && permissions != null
                    && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                deleteSelected();
            } else {
                showDeleteError(false);
                onDeleteCancelled();
            }
        }
    }

    // 削除確認ダイアログを表示する。
    public void showDeleteConfirm(List<String> pathList) {

        // Fresh lists mean each confirmation starts a new run and leaves no results from an
        // earlier one. Cloud entries go to rFileList, all others to fileList.
        fileList = new ArrayList<>();
        rFileList = new ArrayList<>();
        result = new ArrayList<>();

        for (String path : pathList) {
            FileEntry fe = new FileEntry(path);
            List<FileEntry> lst = (fe.isCloud()) ? rFileList: fileList;
            lst.add(fe);
        }
        Resources res = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(res.getString(R.string.delete_confirm_title));

        StringBuilder sb = new StringBuilder();

        // Only local file names are listed in the message. Cloud entries are deleted without being
        // named.
        for (FileEntry fe : fileList) {
            sb.append(fe.getName()).append("\n");
        }
        sb.append(res.getString(R.string.delete_confirm));
        // The extra SAF notice is added only on API 21 through 29, the levels where deletion can
        // stop to ask for a storage tree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

            sb.append(res.getString(R.string.delete_confirm_saf));
        }
        builder.setMessage(sb.toString());

        // The yes, no and cancel actions go to listener classes that receive this fragment and
        // decide what happens next.
        builder.setPositiveButton(
                res.getString(R.string.text_yes), new DeleteConfirmListener(this));

        builder.setNegativeButton(
                res.getString(R.string.text_no), new NegativeDialogListener(this));

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public final void showStarredWarning() {

        AppSettings settings = AppSettings.instance;
        StringBuilder sb = new StringBuilder();
        for (FileEntry fe : fileList) {
            // An entry is listed when settings.getFlags(path, 1) is non-zero. Only local entries
            // are checked. If none match, deletion goes ahead with no second dialog.
            int sf = settings.getFlags(fe.getPath(), 1);
            if (sf != 0) {
                sb.append(fe.getName()).append("\n");
            }
        }
        if (sb.length() == 0) {
            deleteSelected();

        } else {
            Resources res = activity.getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(res.getString(R.string.delete_confirm_title));
            builder.setMessage(res.getString(R.string.delete_warnning_star) + sb.toString());

            // Yes continues with deleteSelected. No and cancel both end the run through
            // onDeleteCancelled.
            builder.setPositiveButton(res.getString(R.string.text_yes), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelected();
                }
            });
            builder.setNegativeButton(res.getString(R.string.text_no), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onDeleteCancelled();
                }
            });
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onDeleteCancelled();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    public final void deleteSelected() {

        AppSettings settings = AppSettings.instance;

        // 再生中のファイルを削除する場合は再生を停止する
        {
            // First makes sure the file being played is not among those to delete. Local entries
            // are searched first, then cloud entries.
            String curPath = settings.getString("current_path", null);
            if (curPath != null) {
                boolean chk = false;
                for (FileEntry fe : fileList) {
                    if (curPath.equals(fe.getPath())) {
                        chk = true;
                        break;
                    }
                }
                if (!chk) {
                    for (FileEntry fe : rFileList) {
                        if (curPath.equals(fe.getPath())) {
                            chk = true;
                            break;
                        }
                    }
                }
                if (chk) {
                    // While the service runs, a worker thread sends ACTION_STOP and polls every
                    // 100 ms for up to 3000 ms. It then clears current_path and calls
                    // deleteSelected again on the UI thread. The return keeps deletion from
                    // running while the service may still hold the file. On re-entry current_path
                    // is null, so this step is skipped.
                    if (isRadioServiceRunning()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RadioPlayerService.ACTION_STOP);
                                intent.putExtra("cancel", false);
                                RadioPlayerService.startServiceCompat(activity, intent);
                                long start = System.currentTimeMillis();
                                while ( isRadioServiceRunning() ) {
                                    long t = System.currentTimeMillis() - start;
                                    // A negative elapsed time, from the wall clock moving back,
                                    // also ends the wait instead of looping on.
                                    if (t < 0 || t > 3000) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                                AppSettings settings = AppSettings.instance;
                                settings.putString("current_path", null);
                                settings.save();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteSelected();
                                    }
                                });
                            }
                        }).start();
                        return;
                    }
                    // Nothing is playing, so current_path is cleared at once and deletion
                    // continues in this call.
                    settings.putString("current_path", null);
                    settings.save();
                }
            }
        }

        // With no local entries the run goes straight to the cloud entries. deleteFromDrive also
        // finishes the run when there are none of those either.
        if (fileList.size() == 0) {
            // ドライブ上のファイルのみを削除する場合
            deleteFromDrive();
        } else {
            //=============================================
            // local file

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // API 23 to 29 without write permission: ask for it and stop here.
                // onRequestPermissionsResult calls deleteSelected again.
                String[] a = new String[1];
                a[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(a, requestCode);

            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // SDK30以降の場合
                List<FileEntry> list = fileList;
                // API 30 and above. Deletion goes through MediaStore, so the context is needed,
                // and the run stops silently when the fragment is detached.
                Context ctx = getContext();
                if ( ctx == null ){
                    return;
                }
                list.size();
                logStep();
                // Each entry that has a MediaStore row moves from fileList to mediaFileList. All
                // their URIs go into one system delete request whose answer arrives as 12348.
                // Entries without a row stay in fileList for deleteNextFile, which the 12348
                // branch calls afterwards. If no entry has a row, deleteNextFile runs now.
                mediaFileList.clear();
                List<Uri> uris = new ArrayList<>();
                for (FileEntry fe : list) {
                    Uri uri = MediaStoreUtils.findMediaUri(ctx, fe.getPath());
                    if (uri != null) {
                        uris.add(uri);
                        mediaFileList.add(fe);
                    }
                }
                // removeAll finds these entries by equals, and they are the same objects just
                // taken from fileList.
                fileList.removeAll(mediaFileList);
                if (!uris.isEmpty()) {
                    PendingIntent pi = MediaStore.createDeleteRequest(ctx.getContentResolver(), uris);

                    try {
                        startIntentSenderForResult(
                                pi.getIntentSender(), 12348, null, 0, 0, 0, null);

                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                        // If the request cannot be launched, only the generic error dialog is
                        // shown.
                        showDeleteError(false);
                    }
                }else{
                    deleteNextFile();
                }

            } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.Q ){

                // SDK29（Android10）のみ、SDK30と同じようなことをやる（必要時にはSAFを呼び出す）
                deleteNextFile();

            } else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                // API 21 to 28: deleteNextLocal first does a dry run over the list starting at
                // index 0, so any storage tree grant is asked for before anything is deleted.
                fileIndex = 0;
                deleteNextLocal();

            }else {
                // Below API 21 no tree grants exist, so files are deleted directly.
                deleteLocalFiles();
            }

        }
    }

    public final void deleteLocalFiles() {
        // Deletes every local entry in one pass from index 0. Successes are gathered in tmp and
        // added to result only after the loop.
        List<FileEntry> ll = fileList;
        fileIndex = 0;
        List<String> tmp = new ArrayList<>();
        boolean needSAF = false;
        while (fileIndex < ll.size()) {

            FileEntry fe = ll.get(fileIndex++);
            String path = fe.getPath();

            // 指定されたファイルを削除
            if (fe.isDocument()) {
                boolean res;
                // Document entries are deleted through their DocumentFile when there is one, else
                // through their File. A null File counts as a failure: it is toasted and skipped.
                if (fe.documentFile != null) {
                    res = fe.documentFile.delete();
                } else {
                    res = fe.file != null && fe.file.delete();
                }
                if (!res) {
                    Toast.makeText(activity, "delete error", Toast.LENGTH_SHORT).show();
                    continue;
                }
            } else {
                File file = fe.file;
                // A true result means the file was not deleted, for example because no valid tree
                // grant exists. Such a file is left out of result, and one error dialog covers all
                // of them.
                if (deleteFile(false, file)) {
                    needSAF = true;
                    continue;
                }
            }
            tmp.add(path);
        }

        result.addAll(tmp);
        if (needSAF) {
            showDeleteError(false);
        }

        // Cloud entries are handled after local ones. Otherwise the run ends here.
        if (rFileList.size() > 0) {
            deleteFromDrive();

        } else {
            onDeleteFinished(result);
        }
    }

    public final void deleteNextLocal() {
        // Dry-run pass. Document entries are skipped. A true result from deleteFile means the tree
        // picker was launched, so this returns with fileIndex already past that entry, and the
        // 12345 branch calls this again to resume. When all entries pass, deleteLocalFiles
        // performs the real deletes from index 0.
        while (fileIndex < fileList.size()) {

            FileEntry fe = fileList.get(fileIndex++);
            if (fe.isDocument()) {
                continue;
            }
            File file = fe.file;
            boolean res = deleteFile(true, file);
            if ( res ){
                return;
            }
        }
        deleteLocalFiles();
    }

    // 1ファイルを削除する（戻り値trueは未削除またはSAF選択待ち）
    public final boolean deleteFile(boolean dryRun, File file){

        // Returns false when the file was deleted, or, in a dry run, when it can be deleted
        // without asking. Returns true when it was not deleted or a tree picker was started. A dry
        // run deletes nothing. A real run never launches the picker.
        String path = file.getAbsolutePath();
        boolean res = false;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // APIレベル21以降
            volumeUuid = null;
            // SDカード、などのファイルを削除する場合。

            // Fileがどのvolumeに属しているかを調べる
            volumeIndex = -1;
            // Picks the first volume whose display path starts the file path. For example, if
            // volumes[1] has display path /storage/ABCD-1234, then /storage/ABCD-1234/Music/a.mp3
            // gives index 1 and that volume's root path as volumeUuid.
            for ( int i = 0; i < volumes.size() ; i++ ){
                if ( path.indexOf(volumes.get(i).getDisplayPath()) == 0 ){
                    volumeIndex = i;
                    volumeUuid = volumes.get(i).getRootPath();
                    break;
                }
            }
            // Index 0, which loadStorageVolumes always fills with internal storage, or a path with
            // no usable volume id, is deleted as a plain File.
            if ( volumeIndex == 0 || volumeUuid == null || volumeUuid.isEmpty() ) {
                // 内部SDカードの場合
                if (dryRun) {
                    return false;
                }
                if (file.delete()) {
                    res = true;
                }
            } else {
                // 外部SDカードの場合
                AppSettings settings = AppSettings.instance;
                // The tree grant for each volume is stored under "token:" plus the volume id. The
                // 12345 branch writes it.
                String tokenUri = settings.getString("token:" + volumeUuid, null);

                // No grant stored. A real run reports the file as not deleted. A dry run asks the
                // user for the volume's tree, and the answer comes back as 12345.
                if (tokenUri == null) {
                    if (!dryRun) {
                        return true;
                    }
                    // SAFキーが保存されていない場合は取得のためURIを聞く
                    Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(it, 12345);
                    return true;

                } else {
                    // SDカードのvolumeのURIが保存されている場合なので念のため確かめる
                    File f = file;

                    // Walks up from the parent folder until it reaches a folder named after the
                    // volume id, collecting names on the way. For
                    // /storage/ABCD-1234/Music/Pop/a.mp3 this gives [Pop, Music]. Reading the list
                    // backwards then descends Music and then Pop from the tree root.
                    ArrayList<String> dirList = new ArrayList<>();
                    f = f.getParentFile();
                    while (f != null) {
                        if ( volumeUuid.equals(f.getName()) ){
                            break;
                        }
                        dirList.add(f.getName());
                        f = f.getParentFile();
                    }
                    Uri uri = Uri.parse(tokenUri);
                    androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri);
                    for (int i = dirList.size() - 1; i >= 0; i--) {
                        df = df.findFile(dirList.get(i));
                        if (df == null) {
                            break;
                        }
                    }

                    // useSAF stays true unless every folder and the file itself resolve and delete()
                    // on the file returns true. A dry run returns false as soon as the file resolves.
                    boolean useSAF = true;
                    if (df != null) {
                        df = df.findFile(file.getName());
                        if (df != null) {
                            if (dryRun) {
                                return false;
                            }
                            if (df.delete()) {
                                useSAF = false;
                            }
                        }
                    }
                    // Failing to reach or delete the file through the stored grant counts as an
                    // invalid grant. The grant is removed so the next attempt asks again, and a
                    // dry run asks at once.
                    if ( useSAF ){
                        // なにかSAFにできない場合はトークンが無効の場合。トークン削除
                        settings.putString("token:" + volumeUuid, null);
                        if (!dryRun) {
                            return true;
                        }
                        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(it, 12345);
                        return true;
                    }
                    // Reached only after the DocumentFile delete succeeded.
                    res = true;
                }
            }
        }else{
            // APIレベル21未満
            if (dryRun) {
                return false;
            }
            if (file.delete()) {
                res = true;
            }
        }
        // Only a deleted file loses its AppSettings post and its MediaStore row.
        if (res) {
            // The settings post for the path and its MediaStore row are removed only for a file
            // that was really deleted.
            AppSettings settings = AppSettings.instance;
            settings.deletePost(path);
            deleteFromMediaStore(path);
        }
        return !res;

    }

    // 実際の削除実行（API29以降は必要に応じてSAFでの削除に切り替える）
    public final void deleteNextFile() {
        // The end of fileList serves as the cursor: each handled entry is removed before moving
        // on. A step that waits for the user or posts work returns early, and the code that
        // receives the result calls this method again, which picks up the same list. When the list
        // is empty, cloud entries follow, or the run ends.
        List<FileEntry> ll = fileList;
        Context ctx = getContext();
        if ( ctx == null ){
            return;
        }
        ll.size();
        logStep();
        while (ll.size() > 0) {

            // The last entry is handled first, so the removal at the end of each pass is cheap and
            // resuming keeps working on the same tail.
            int idx = ll.size();
            boolean waiting = true;
            FileEntry fe = ll.get(idx - 1);
            String path = fe.getPath();

            File file = new File(path);
            boolean res;
            // Below Q the file is deleted here: with File.delete on the volume labelled
            // "internal", and through the volume's granted tree on other volumes. From Q on, it is
            // only marked as handled here, and the actual removal is left to MediaStore and the
            // tree fallback below.
            if (file.exists()) {
                int sdk = Build.VERSION.SDK_INT;
                logStep();
                if (sdk < Build.VERSION_CODES.Q) {
                    MediaSource vol = MediaStoreUtils.findVolume(ctx, path);
                    if (vol != null) {
                        boolean internal = vol.label.equals("internal");
                        logStep();
                        if (!internal) {
                            // SDカードが存在しエントリチェックを行う
                            String name = file.getName();
                            // Turns the parent folder into segments below the volume root. With
                            // root /storage/ABCD-1234 and parent /storage/ABCD-1234/Music/Pop this
                            // gives [Music, Pop]. A segment that cannot be found stops the
                            // descent, and the name is then looked up in the deepest folder
                            // reached.
                            String[] segs = file.getParent().substring(vol.file.getPath().length() + 1).split("/");
                            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(ctx, Uri.parse(vol.uri));
                            if (df != null) {
                                for (String seg : segs) {
                                    if (!seg.isEmpty()) {
                                        androidx.documentfile.provider.DocumentFile child = df.findFile(seg);
                                        if (child == null) {
                                            break;
                                        }
                                        df = child;
                                    }
                                }
                                androidx.documentfile.provider.DocumentFile target = df.findFile(name);
                                String msg = "checkedDelete3:" + target;
                                logStep();
                                if (target != null && target.delete()) {
                                    res = true;
                                } else {
                                    logStep();
                                    res = false;
                                }
                            } else {
                                res = false;
                            }
                        } else if ( file.delete()) {
                            // 内部SDカードの場合
                            res = true;
                        } else {
                            logStep();
                            res = false;
                        }
                    } else {
                        logStep();
                        res = false;
                    }
                } else {
                    res = true;
                }

            } else {
                // A file that no longer exists counts as deleted, so its MediaStore row and
                // settings post are still removed.
                file.getPath();
                logStep();
                res = true;
            }
            if (res) {
                logStep();
                // From Q on, a RecoverableSecurityException carries a system prompt. Launching it
                // as 12346 and returning leaves this entry at the end of the list, so the 12346
                // branch can retry it or drop it. Any other failure marks the entry as not
                // deleted.
                Uri uri = MediaStoreUtils.findMediaUri(ctx, fe.getPath());
                if ( uri != null ) {
                    try {
                        ctx.getContentResolver().delete(uri, null, null);
                        fe.getPath();
                        logStep();

                    }catch( Exception e){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && e instanceof RecoverableSecurityException) {
                            logStep();
                            RecoverableSecurityException rse = (RecoverableSecurityException)e;
                            IntentSender sender = rse.getUserAction().getActionIntent().getIntentSender();
                            if (sender != null) {
                                try {
                                    startIntentSenderForResult(sender, 12346, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException ex) {
                                    ex.printStackTrace();
                                }
                                return;
                            }
                        }
                        res = false;
                    }
                }
                AppSettings settings = AppSettings.instance;
                settings.deletePost(path);
            }
            // Only entries marked deleted are reported in result.
            if (res) {
                result.add(path);
            }
            // The entry is removed before any follow-up step, so a resumed call moves on to the
            // next one.
            ll.remove(ll.size() - 1);
            String pathMedia = fe.getPath();
            // From Q on, a file that is still on disk after the MediaStore step is deleted through
            // its volume's tree. Below Q, when detached, when the file is gone, or when no volume
            // is found, waiting becomes false and the loop simply continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Context context = getContext();
                if (context != null) {
                    Activity a = getActivity();
                    if ( a != null ) {
                        File mediaFile = new File(pathMedia);
                        if (mediaFile.exists()) {
                            logStep();
                            MediaSource mediaVolume = MediaStoreUtils.findVolume(context, pathMedia);
                            if (mediaVolume != null) {
                                logStep();
                                if (mediaVolume.uri != null ) {
                                    logStep();
                                    try {
                                        // An empty listing or an exception is treated as lost
                                        // access. The stored URI is cleared on this MediaSource,
                                        // so the grant is asked for again below.
                                        if ( androidx.documentfile.provider.DocumentFile.fromTreeUri(context, Uri.parse(mediaVolume.uri)).listFiles().length == 0 ) {
                                            // エントリが取れなかった場合は(=SD操作権限なし）URIを消し取得し直す
                                            mediaVolume.uri = null;
                                            logStep();
                                        }
                                    }catch(Exception ex){
                                        mediaVolume.uri = null;
                                        String msg = "アクセス権有効検査:例外:" + ex;
                                        logStep();
                                    }
                                }
                                String treeUri = mediaVolume.uri;
                                logStep();
                                if (treeUri != null) {
                                    // Posted to the UI thread. deleteDocumentFile calls
                                    // deleteNextFile itself, so this loop returns (waiting stays
                                    // true) and processing continues from there.
                                    a.runOnUiThread(() -> {
                                        deleteDocumentFile(mediaVolume, pathMedia);
                                    });
                                } else {
                                    // SDカード権限がない場合。要求する。
                                    this.volume = mediaVolume;
                                    this.pendingPath = pathMedia;

                                    Context dialogContext = getContext();
                                    if (dialogContext != null) {
                                        androidx.fragment.app.FragmentActivity host = getActivity();
                                        if (host != null) {
                                            Resources resources = dialogContext.getResources();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(host);
                                            builder.setTitle(resources.getString(R.string.delete_confirm_title));
                                            StringBuilder sb = new StringBuilder();
                                            // The message, in Japanese, tells the user to choose
                                            // the root folder of the internal storage or SD card
                                            // that holds the file on the next screen, through the
                                            // top-left menu and the use-this-folder button.
                                            sb.append("次の画面で削除したいファイルのある内部ストレージまたはSDカードのルートフォルダを選択してください。")
                                                    .append("\n\n")
                                                    .append("左上の三本線をタップ＞\n")
                                                    .append("SDカードを選択＞\n")
                                                    .append("「このフォルダを使用」ボタンをタップ");

                                            builder.setMessage(sb.toString());

                                            builder.setPositiveButton(
                                                    resources.getString(R.string.text_yes),
                                                    new DocumentTreeClickListener(this));

                                            builder.setNegativeButton(
                                                    resources.getString(R.string.text_no),
                                                    new DeleteNextClickListener(this));

                                            builder.setCancelable(true);

                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    }
                                }
                            } else {
                                logStep();
                                waiting = false;
                            }
                        } else {
                            logStep();
                            waiting = false;
                        }
                    } else {
                        waiting = false;
                    }
                } else {
                    waiting = false;
                }
            } else {
                waiting = false;
            }
            if ( waiting ){
                return;
            }
        }

        // Reached once every local entry has been handled without waiting.
        if ( rFileList.size() > 0 ){
            deleteFromDrive();
        }else{
            onDeleteFinished(result);
        }

    }

    // 処理の経過点（何もしない）
    public final void logStep(){
    }

    /**
     * Deletes cloud entries one root at a time and calls itself again for the rest. With roots A,
     * B, A, the first pass sends the two A ids as "id1,id3", its callback sets rFileList to [B],
     * the second pass handles B, and the third finds the list empty.
     */
    public final void deleteFromDrive(){

        // Base case: reports request code 102 to the handler and ends the run with the collected
        // result.
        if ( rFileList.size() == 0 ){
            notifyCallback(102);
            onDeleteFinished(result);
            return;
        }
        // 各Driveは一括処理する
        String cloudRoot = null;
        List<FileEntry> group = new ArrayList<>();
        List<FileEntry> remaining = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();

        // The first entry's root sets the group. Every entry with an equal root joins the batch,
        // and all others wait for a later pass.
        cloudRoot = rFileList.get(0).cloudRoot;
        for ( int i = 0 ; i < rFileList.size() ; i ++ ){
            FileEntry fe = rFileList.get(i);
            if ( cloudRoot.equals(fe.cloudRoot) ){
                fileIds.add(fe.getCloudId());
                group.add(fe);

            }else {
                remaining.add(fe);
            }
        }
        String ids = TextUtils.join(",", fileIds);

        // The root string is used as the Drive account name, so a batch always runs against a
        // client built for that account.
        if ( ! isDriveReady(cloudRoot) ){
            initDriveService(cloudRoot);
        }
        // ここに「接続中...」を出す。
        // タイトルなしの進捗ダイアログ
        Context ctx = getContext();
        // A small dialog with no title: an indeterminate spinner and the "connecting" text side by
        // side. It cannot be dismissed by the user, and hideProgress removes it when the task
        // reports back.
        LinearLayout lr = new LinearLayout(ctx);
        lr.setOrientation(LinearLayout.HORIZONTAL);
        lr.setPadding(30,30,30,30);
        lr.setGravity(Gravity.LEFT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT;
        lr.setLayoutParams(lp);


        ProgressBar p = new ProgressBar(ctx);
        p.setIndeterminate(true);
        p.setPadding(0,0,30,0);
        p.setLayoutParams(lp);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;

        TextView tv = new TextView(ctx);
        tv.setText(getString(R.string.dialog_connecting));
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.progressDialog_text));
        tv.setTextSize(20);
        tv.setLayoutParams(textParams);

        lr.addView(p);
        lr.addView(tv);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setView(lr);

        progressDialog = builder.create();
        progressDialog.setCancelable(false);
        progressDialog.show();
        if ( progressDialog.getWindow() != null ) {
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.copyFrom(progressDialog.getWindow().getAttributes());
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progressDialog.getWindow().setAttributes(windowParams);
        }
        driveBusy = true;

        //========================================================================
        FileBatchTask task = new FileBatchTask(gService, new PlaybackListener() {
            @Override
            public void onPlay() {}
            @Override
            public void onPause() {}
            @Override
            public void onProgress(int position) {}

            @Override
            public void onTrackChanged(TrackInfo track) {

                // Busy state and progress UI are cleared first, whatever the outcome.
                driveBusy = false;
                hideProgress();

                // A null track means the batch failed. The group is left out of result, and the
                // remaining roots are still processed.
                if ( track == null ){
                    Toast.makeText(activity, "delete error", Toast.LENGTH_SHORT).show();
                    rFileList = remaining;
                    deleteFromDrive();
                    return;
                }

                if ( track.title.equals("REQUEST_AUTHORIZATION") ){
                    // 認証要求
                    Intent it = (Intent) track.tag;
                    // The task returned an authorization request carrying an Intent as its tag.
                    // rFileList is left unchanged, so a successful 11103 result retries this same
                    // group.
                    startActivityForResult(it, 11103);

                }else {

                    // On success every path in the group is recorded as deleted and its settings
                    // post removed, and then the next root is handled.
                    List<String> delList = new ArrayList<>();
                    for (FileEntry fe : group) {
                        String path = fe.getPath();
                        delList.add(path);
                        AppSettings settings = AppSettings.instance;
                        settings.deletePost(path);
                    }

                    result.addAll(delList);

                    rFileList = remaining;
                    deleteFromDrive();
                }
            }
        });
        // Only onTrackChanged matters in this listener: it is the completion signal for the batch,
        // and the other callbacks do nothing. The comma-joined ids are passed to the task, which
        // runs on the shared thread pool.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
        //========================================================================
    }

    public final void showDeleteError(boolean useSAF) {

        Resources res = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(res.getString(R.string.delete_error_title));
        // true selects the message about choosing the wrong storage folder, false the generic
        // delete error. The OK button closes the dialog without further action.
        int id = useSAF ? R.string.sd_select_error: R.string.delete_error;
        builder.setMessage(res.getString(id));
        builder.setPositiveButton(res.getString(R.string.text_ok), null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Hooks that do nothing here. Subclasses override them to react to the end of a run or to a
     * cancelled run.
     */
    public void onDeleteFinished(List<String> result) {
    }

    public void onDeleteCancelled() {
    }

    public final void deleteFromMediaStore(String path) {

        // Quietly does nothing when detached, when the path has no MediaStore row, or when the
        // delete throws.
        Context ctx = getContext();
        if ( ctx == null ){
            return;
        }
        Uri uri = MediaStoreUtils.findMediaUri(ctx, path);
        if ( uri != null ){
            try {
                ctx.getContentResolver().delete(uri,null,null);
                logStep();

            }catch( Exception ex){
            }
        }
    }

    public static void loadStorageVolumes(Context context) {

        // Rebuilds the static volumes list. Index 0 is always internal storage, which deleteFile
        // relies on. The list is assigned only at the end, so readers see either the old list or
        // the complete new one.
        List<StorageEntry> list = new ArrayList<>();

        // API 24 and above: each mounted or read-only mounted volume that has a UUID is added.
        // When /storage/<uuid> exists the entry is file-based with its path set to the UUID,
        // otherwise it is a path-only entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            list.add(new StorageEntry(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.filelist_internalstorage)));

            StorageManager strMng = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            for (StorageVolume volume : strMng.getStorageVolumes()) {

                String description = volume.getDescription(context);
                String path = volume.getUuid();
                String state = volume.getState();

                if (!("mounted".equals(state) || "mounted_ro".equals(state))) continue;

                // Volumes without a UUID are skipped. Internal storage was already added as the
                // first entry.
                if (path == null) {
                    continue;
                }

                File file = new File("/storage/" + path);
                StorageEntry entry;

                if ( ! file.exists() ){
                    entry = new StorageEntry(path, description);

                }else{
                    entry = new StorageEntry(file, description);
                    entry.path = path;

                }
                list.add(entry);
            }

        } else {

            list.add(new StorageEntry(Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.filelist_internalstorage)));

            try {

                StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                // Below API 24 the volume list is read through reflection. On any of the caught
                // reflection failures the error is printed and only the entries found so far are
                // kept.
                Method getVolumeList = mStorageManager.getClass().getDeclaredMethod("getVolumeList");
                Object[] storageVolumeList = (Object[]) getVolumeList.invoke(mStorageManager);

                for (Object storageVolume : storageVolumeList) {

                    Method getPath = storageVolume.getClass().getDeclaredMethod("getPath");
                    Method isRemovable = storageVolume.getClass().getDeclaredMethod("isRemovable");
                    String path = (String) getPath.invoke(storageVolume);
                    boolean removable = (Boolean) isRemovable.invoke(storageVolume);

                    // Only removable volumes whose folder exists and lists at least one entry are
                    // added. list() returning null is treated as empty.
                    if (!removable) {
                        continue;
                    }

                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }

                    String[] files = file.list();
                    if (files == null || files.length <= 0) {
                        continue;
                    }

                    String description = context.getResources().getString(R.string.filelist_externalstorage) + "(" + file.getName() + ")";
                    list.add(new StorageEntry(file, description));
                }

            } catch (ClassCastException e) {
                e.printStackTrace();

            } catch (NoSuchMethodException e) {
                e.printStackTrace();

            } catch (InvocationTargetException e) {
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                e.printStackTrace();

            }
        }

        // A path chosen earlier for a volume, stored under "STORAGE:" plus its root path,
        // overrides customPath. Nothing is applied before AppSettings exists.
        AppSettings settings = AppSettings.instance;
        if (settings != null) {
            for (StorageEntry v : list) {
                String key = "STORAGE:" + v.getRootPath();
                String ext = settings.getString(key, null);
                if (ext == null) {
                    continue;
                }
                v.customPath = ext;
            }
        }
        volumes = list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if ( requestCode == 12345 ){ // SAFのURI取得で使っているリクエストコード
            // 選択されたツリーに書き込めるか確かめてからトークンを保存する

            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            Uri uri = intent.getData();
            boolean res = false;
            androidx.documentfile.provider.DocumentFile rt = androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri);
            if (rt != null) {
                // A name with a time-based suffix keeps the probe from matching a file that is
                // already there.
                String txtName = "radio" + System.currentTimeMillis() + ".txt";
                androidx.documentfile.provider.DocumentFile df = rt.createFile("text/plain", txtName);
                // This is a write probe. A file created through the picked tree must appear at the
                // volume's display path, which shows the user picked the root of the volume that
                // held the file. volumeIndex and volumeUuid must still hold the values from the
                // deleteFile call that opened the picker. delete() is called on the probe entry
                // whether or not the check passed, when it could be created.
                File file = new File(volumes.get(volumeIndex).getDisplayPath() + "/" + txtName);
                if (file.exists()) {
                    res = true;
                }
                if (df != null) df.delete();
            }

            // The grant is made persistable so it survives restarts, then saved under the same key
            // deleteFile reads. deleteNextLocal resumes the dry run at fileIndex. If the probe
            // fails, the wrong-folder error is shown and the run ends with the results so far.
            if (res) {
                this.activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                AppSettings settings = AppSettings.instance;

                settings.putString("token:" + volumeUuid, uri.toString());
                deleteNextLocal();

            } else {
                showDeleteError(true);
                onDeleteFinished(result);
            }

        } else if ( requestCode == 12347 ){
            // SAFでボリュームのルートを選択した結果
            Context ctx = getContext();
            if ( ctx == null ){
                return;
            }
            // Continues the file that deleteNextFile set aside. The granted tree is checked with
            // the same write probe, against this volume's display path.
            MediaSource volume = this.volume;
            String path = pendingPath;
            boolean res = false;
            if ( intent != null ) {
                Uri uri = intent.getData();
                if (uri != null) {

                    androidx.documentfile.provider.DocumentFile rt = androidx.documentfile.provider.DocumentFile.fromTreeUri(ctx, uri);
                    if (rt != null) {
                        String txtName = "reel_" + System.currentTimeMillis() + ".txt";
                        androidx.documentfile.provider.DocumentFile df = rt.createFile("text/plain", txtName);
                        File file = new File(volume.getDisplayPath() + "/" + txtName);
                        if ( file.exists() ) {
                            res = true;
                        }
                        if (df != null) df.delete();
                    }
                    if ( res ) {
                        logStep();

                        ctx.getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The grant is kept on the MediaSource and also saved in preferences under
                        // "STORAGE:" plus the volume label, or "internal" when there is no label.
                        // deleteDocumentFile then deletes the pending file and resumes
                        // deleteNextFile.
                        volume.uri = uri.toString();
                        AppSettings settings = AppSettings.instance;
                        String key = "STORAGE:" + (volume.label != null ? volume.label : "internal");
                        settings.prefs.edit().putString(key,uri.toString()).apply();
                        deleteDocumentFile(volume, path);
                        return;
                    }else{
                        showDeleteError(true);
                    }
                }
            }
            // Without a usable grant, local processing stops here and the run moves on to cloud
            // entries or ends.
            if ( rFileList.size() > 0 ){
                deleteFromDrive();
            }else {
                onDeleteFinished(result);
            }
        }else if ( requestCode == 12346 ){
            // API29以降の削除許可要求の結果
            logStep();
            // The prompted entry is still last in fileList. A refusal drops it. An approval lets
            // deleteNextFile retry it, and the MediaStore delete can then succeed.
            if (resultCode != Activity.RESULT_OK) {
                // ファイル削除をキャンセルされた場合は、そのファイルを対象から外す
                fileList.remove(fileList.size()-1);
            }
            deleteNextFile();

        }else if ( requestCode == 12348 ){
            // MediaStoreの削除要求の結果
            logStep();
            // Approval covers the whole batch, so every entry in mediaFileList is recorded. After
            // a refusal those entries are simply not reported. deleteNextFile then handles the
            // entries that had no MediaStore row.
            boolean isDeleted =(resultCode == Activity.RESULT_OK);
            if ( isDeleted ) {
                AppSettings settings = AppSettings.instance;
                for (FileEntry fe : mediaFileList) {
                    String pp = fe.getPath();
                    settings.deletePost(pp);
                    result.add(pp);
                }
                mediaFileList.clear();
            }
            deleteNextFile();

        }else if ( requestCode == 11103 ){ // 認証要求
            // Only an approved authorization retries the Drive batch, using the same rFileList.
            if ( resultCode == Activity.RESULT_OK ){
                deleteFromDrive();
            }

        }
    }

    /**
     * Expects path to lie below volume.file and each folder and the file to exist in the granted
     * tree. The result of delete is not checked. The path was already put in result by
     * deleteNextFile, and deleteNextFile always runs again afterwards, even when detached.
     */
    public final void deleteDocumentFile(MediaSource volume, String path) {
        logStep();
        logStep();
        Context ctx = getContext();
        if ( ctx != null ){
            File file = new File(path);
            androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(ctx, Uri.parse(volume.uri));
            // The same segment split as in deleteNextFile: the parent path below the volume root,
            // divided at "/", with empty parts skipped.
            for (String a : file.getParentFile().getPath().substring(volume.file.getPath().length() + 1).split("/")) {
                if (!a.isEmpty()) {
                    df = df.findFile(a);
                }
            }
            df = df.findFile(file.getName());
            df.toString();
            logStep();
            df.delete();
            logStep();
        }
        deleteNextFile();
    }

    public static byte[] readFileBytes(Context context, final String path) {
        try {
            if ( path.startsWith("/") ) {

                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     FileInputStream fis = new FileInputStream(new File(path))) {

                    byte[] itemBytes = new byte[1024];
                    int len;
    
                    while ((len= fis.read(itemBytes)) != -1) {
                        baos.write(itemBytes, 0, len);
                    }
                    return baos.toByteArray();
                }catch(Exception ex){
                    ex.printStackTrace();
                }

            } else if ( path.startsWith("content://") ){

                Uri uri = Uri.parse(path);
                final InputStream inputStream = context.getContentResolver().openInputStream(uri);
                assert (inputStream instanceof FileInputStream);

                try (InputStream in = inputStream; ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] itemBytes = new byte[1024];
                    int len;
    
                    while ((len= inputStream.read(itemBytes)) != -1) {
                        baos.write(itemBytes, 0, len);
                    }
                    return baos.toByteArray();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs UniversalDetector over all the bytes in one call. getDetectedCharset returns null when
     * no charset was recognised, and that null is passed through.
     */
    public static String detectCharset(Context context, final String path){

        org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
        try {
            byte[] itemBytes = readFileBytes(context, path);
            // Returns null when the file cannot be read or detection throws.
            if ( itemBytes == null ){
                return null;
            }
            detector.handleData(itemBytes,0,itemBytes.length);
            detector.dataEnd();
            return detector.getDetectedCharset();
        }catch(Exception ex){
        }
        return null;

    }
}
