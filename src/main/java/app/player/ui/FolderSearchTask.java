/*
 * Lists the direct children of one Drive folder that are folders or common audio and video types
 * and are not trashed, fetching page after page until no token remains. Each child is wrapped in a
 * FileEntry together with the account name and ID passed as the second and third arguments. The
 * result is a TrackInfo titled SUCCESS with the entries, a TrackInfo titled REQUEST_AUTHORIZATION
 * carrying the consent intent, or null for any other failure. Lifecycle callbacks go to the
 * PlaybackListener: onPlay before the work, onTrackChanged with the result, onPause on cancel and
 * onProgress on progress.
 */
package app.player.ui;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderSearchTask extends AsyncTask<String, Integer, TrackInfo> {
    public com.google.api.services.drive.Drive drive;
    public PlaybackListener listener;

    public FolderSearchTask(com.google.api.services.drive.Drive drive, PlaybackListener listener) {
        this.drive = drive;
        this.listener = listener;
    }


    @Override
    public TrackInfo doInBackground(final String... strings) {
        List<com.google.api.services.drive.model.File> result = new ArrayList<>();
        String fileid = strings[0];
        final String account = strings[1];
        final String accountid = strings[2];

        ArrayList<FileEntry> items = new ArrayList<>();
        com.google.api.services.drive.Drive.Files.List req;
        // Stays null unless the listing finishes or authorization is needed.
        TrackInfo info = null;
        try {
            String pageToken = null;

            // The first request is sent with a null token and gets the first page; each later
            // request carries the token from the page before it.
            do {
                String query = "'" + fileid + "' in parents and (mimeType='application/vnd.google-apps.folder' or mimeType='audio/mp4'" +
                        "or mimeType='audio/mp3' or mimeType='audio/mpeg' or mimeType='video/mp4' or mimeType='audio/ogg' " +
                        "or mimeType='audio/vnd.dlna.adts') and trashed=false";

                // A new request is built for each page because each one carries its own page
                // token.
                req = this.drive.files().list();
                req.setQ(query);
                req.setPageToken(pageToken);

                com.google.api.services.drive.model.FileList list = req.execute();

                // If getItems returns null for a page, the loop throws a NullPointerException,
                // which the RuntimeException catch turns into a null result.
                List<com.google.api.services.drive.model.File> files = list.getItems();
                for (com.google.api.services.drive.model.File item : files) {
                    items.add(new FileEntry(item, account, accountid));
                }
                result.addAll(files);
                pageToken = list.getNextPageToken();
            } while (pageToken != null);

            info = new TrackInfo();
            info.title = "SUCCESS";
            info.entries = items;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException uare) {
            info = new TrackInfo();
            info.title = "REQUEST_AUTHORIZATION";
            info.tag = uare.getIntent();
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException gjre) {
            gjre.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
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
