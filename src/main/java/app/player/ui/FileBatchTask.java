/*
 * Moves each Drive file named in a comma-separated ID string to the trash on a background thread,
 * then reports the outcome through the PlaybackListener. onPreExecute calls onPlay, onPostExecute
 * passes the result to onTrackChanged, cancellation calls onPause and progress goes to onProgress.
 * The result is a TrackInfo titled SUCCESS, a TrackInfo titled REQUEST_AUTHORIZATION that carries
 * the consent intent, or null for any other failure.
 */
package app.player.ui;

import android.os.AsyncTask;

import java.io.IOException;

public class FileBatchTask extends AsyncTask<String, Integer, TrackInfo> {
    public com.google.api.services.drive.Drive drive;
    public PlaybackListener listener;

    public FileBatchTask(com.google.api.services.drive.Drive drive, PlaybackListener listener) {
        this.drive = drive;
        this.listener = listener;
    }


    @Override
    public TrackInfo doInBackground(String... strings) {
        String fileids_serialized = strings[0];


        // split drops trailing empty strings, so "a,b," trashes two files, but "a,,b" still yields
        // an empty ID in the middle.
        String[] fileids = fileids_serialized.split(",");

        TrackInfo result;
        try {
            com.google.api.services.drive.Drive.Files files = this.drive.files();
            for (String id : fileids) {
                try {
                    files.trash(id).execute();
                } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException loe) {
                    // a failure on a single file does not stop the batch
                }
            }

            // SUCCESS is returned even when some files failed, because per-file JSON errors are
            // swallowed above.
            result = new TrackInfo();
            result.title = "SUCCESS";
            return result;

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException uare) {
            // The exception's intent travels in tag, so the listener can act on the
            // REQUEST_AUTHORIZATION result.
            result = new TrackInfo();
            result.title = "REQUEST_AUTHORIZATION";
            result.tag = uare.getIntent();
            return result;
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException gjre) {
            gjre.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after any logged failure, so the listener receives null instead of a TrackInfo.
        return null;
    }


    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        listener.onPause();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        listener.onPlay();
    }

    @Override
    public void onPostExecute(TrackInfo trackInfo) {
        super.onPostExecute(trackInfo);
        listener.onTrackChanged(trackInfo);
    }
}
