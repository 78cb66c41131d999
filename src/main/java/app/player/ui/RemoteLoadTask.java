package app.player.ui;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * onPlay is always signalled before the background work starts. A cancelled task ends in onPause
 * instead of onTrackChanged.
 */
public class RemoteLoadTask extends AsyncTask<String, Integer, TrackInfo> {

    public PlaybackListener callback;
    public c.c.b.b.a.a_2 client;

    public RemoteLoadTask(c.c.b.b.a.a_2 driveClient, PlaybackListener cb) {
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
        String newfile = null;
        long length = 0;
        try {
            c.c.b.b.a.a_2.b_2 files = client.new b_2();
            // param[0] must be present.
            c.c.b.a.a.c.b_2 request = files.new a_3(param[0]);
            c.c.b.b.a.c.a_2 driveFile = (c.c.b.b.a.c.a_2) request.e();
            newfile = driveFile.g();
            length = driveFile.h();
            // Cancellation is checked between each step, and a cancelled run returns null.
            if(isCancelled())
                return null;
            c.c.b.a.b.l httpsResp = request.c(true);
            c.c.b.a.b.o httpBody = httpsResp.b();
            // Continues only when httpBody.f equals 200. Otherwise, or on IOException or
            // IllegalStateException, null reaches onTrackChanged.
            if(!isCancelled() && httpBody.f == 200) {
                final HashMap<String, String> tag = new HashMap<>();
                try {
                    for(String key : httpsResp.b.keySet()) {
                        Object value = httpsResp.b.get(key);
                        if(value instanceof String) {
                            tag.put(key, (String) value);
                        }
                        else if(value instanceof List) {
                            // For a list value, only its last String element is kept.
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
                httpBody.a();
                if (!isCancelled()) {
                    TrackInfo trackInfo = new TrackInfo();
                    trackInfo.title = "OK";
                    trackInfo.tag = tag;
                    trackInfo.path = newfile;
                    trackInfo.length = length;
                    return trackInfo;
                }
            }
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
