package app.player.ui;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderSearchTask extends AsyncTask<String, Integer, TrackInfo> {
    public c.c.b.b.a.a_2 drive;
    public PlaybackListener listener;

    public FolderSearchTask(c.c.b.b.a.a_2 driver, PlaybackListener listener) {
        this.drive = driver;
        this.listener = listener;
    }


    @Override
    public TrackInfo doInBackground(final String... strings) {
        List<c.c.b.b.a.c.a_2> result = new ArrayList<>();
        String fileid = strings[0];
        final String account = strings[1];
        final String accountid = strings[2];

        ArrayList<FileEntry> items = new ArrayList<>();
        c.c.b.b.a.a_2.b_2.b_3 req;
        TrackInfo info = null;
        try {
            String pageToken = null;

            do {
                // Matches only direct children of fileid that are folders or one of the listed
                // media types and are not trashed.
                String query = "'" + fileid + "' in parents and (mimeType='application/vnd.google-apps.folder' or mimeType='audio/mp4'" +
                        "or mimeType='audio/mp3' or mimeType='audio/mpeg' or mimeType='video/mp4' or mimeType='audio/ogg' " +
                        "or mimeType='audio/vnd.dlna.adts') and trashed=false";

                req = this.drive.d().a();
                req.m(query);
                // A null token fetches the first page; later passes use the token the previous
                // page returned.
                req.l(pageToken);

                c.c.b.b.a.c.b_2 list = req.e();

                List<c.c.b.b.a.c.a_2> files = list.g();
                for (c.c.b.b.a.c.a_2 item : files) {
                    items.add(new FileEntry(item, account, accountid));
                }
                result.addAll(files);
                pageToken = list.h();
            } while (pageToken != null);

            // info is built only after all pages succeed, so a partial listing is never returned.
            info = new TrackInfo();
            info.title = "SUCCESS";
            info.entries = items;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (c.c.b.a.a.a.a.b.a.d_2 uare) {
            // The REQUEST_AUTHORIZATION result carries no entries; items read before the failure
            // are dropped.
            info = new TrackInfo();
            info.title = "REQUEST_AUTHORIZATION";
            info.tag = uare.c();
        } catch (c.c.b.a.a.a.a.b.a.b_2 gjre) {
            gjre.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null after any other failure.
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
