/*
 * Background task that, given a Drive file id, fetches the file's download URL and size, sends a
 * HEAD request and, when the request succeeds, builds a TrackInfo for a PlaybackListener. The
 * callbacks run on the main thread in order. onPlay runs before the work starts, then either
 * onTrackChanged gets the TrackInfo or null, or onPause runs if the task was cancelled; AsyncTask
 * calls onCancelled in place of onPostExecute.
 */
package app.player.ui;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class RemoteLoadTask extends AsyncTask<String, Integer, TrackInfo> {

    public PlaybackListener callback;
    public com.google.api.services.drive.Drive client;

    public RemoteLoadTask(com.google.api.services.drive.Drive driveClient, PlaybackListener cb) {
        client = driveClient;
        callback = cb;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        callback.onPlay();
    }

    @Override
    public TrackInfo doInBackground(String... param) {
        String downloadUrl = null;
        long length = 0;
        try {
            com.google.api.services.drive.Drive.Files files = client.files();
            // param[0] is the Drive file id. Only the first parameter is used.
            com.google.api.services.drive.Drive.Files.Get request = files.get(param[0]);
            com.google.api.services.drive.model.File driveFile = request.execute();
            downloadUrl = driveFile.getDownloadUrl();
            length = driveFile.getFileSize();
            // Cancellation is checked between network steps, so a cancelled task returns early and
            // its null result goes to onCancelled, not to onTrackChanged.
            if(isCancelled())
                return null;
            com.google.api.client.http.HttpRequest headRequest = request.buildHttpRequestUsingHead();
            com.google.api.client.http.HttpResponse headResponse = headRequest.execute();
            // Continues only when the status code is 200. Otherwise, or on IOException or
            // IllegalStateException, null reaches onTrackChanged.
            if(!isCancelled() && headResponse.getStatusCode() == com.google.api.client.http.HttpStatusCodes.STATUS_CODE_OK) {
                final HashMap<String, String> tag = new HashMap<>();
                try {
                    // Each header is copied into tag. For a list of strings each element replaces
                    // the one before, so ["a","b"] leaves "b". Values of any other type are
                    // skipped.
                    for(String key : headRequest.getHeaders().keySet()) {
                        Object value = headRequest.getHeaders().get(key);
                        if(value instanceof String) {
                            tag.put(key, (String) value);
                        }
                        else if(value instanceof List) {
                            for (Object obj : (List) value) {
                                if(obj instanceof String) {
                                    tag.put(key, (String) obj);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // The response is disconnected on both status paths before the method returns.
                headResponse.disconnect();
                if (!isCancelled()) {
                    TrackInfo trackInfo = new TrackInfo();
                    // title is set to the fixed text "OK". path holds the download URL and length
                    // holds the size in bytes that Drive reported.
                    trackInfo.title = "OK";
                    trackInfo.tag = tag;
                    trackInfo.path = downloadUrl;
                    trackInfo.length = length;
                    return trackInfo;
                }
            }
            else headResponse.disconnect();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        callback.onProgress(progress[0]);
    }

    @Override
    public void onPostExecute(TrackInfo result) {
        super.onPostExecute(result);
        callback.onTrackChanged(result);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        callback.onPause();
    }
}
