/*
 * Downloads an HTTP stream into a StreamFrameCache with Range requests. It reconnects at whatever
 * gap the cache reports next, so the data does not have to arrive in one pass. The callback gets
 * onPlay before the work starts, onProgress with the bytes read on the current connection, and
 * onPause on cancel. onTrackChanged receives null after a cancel or a rejected response, and a
 * TrackInfo titled "ERROR" after an exception.
 */
package app.player.ui;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamDownloadTask extends AsyncTask<Integer, Integer, TrackInfo> {
	public String url = "";
	public PlaybackListener callback;
	public Map<String, String> requestHeaders;
	public StreamFrameCache storage;
	private static final int CHUNK_SIZE = 16 * 1024;
	private static final int READ_AHEAD = 8 * 1024;
	private static final int BUFFER_SIZE = 4 * 1024;
	public StreamDownloadTask(String url, Map<String, String> headers, StreamFrameCache storage, PlaybackListener callback) {
		this.url = url;
		requestHeaders = headers;
		this.callback = callback;
		this.storage = storage;
	}
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		callback.onPlay();
	}
	@Override
	public void onCancelled() {
		super.onCancelled();
		callback.onPause();
	}
	@Override
	public TrackInfo doInBackground(Integer... args) {
		HttpURLConnection con = null;
		try {
			int start, end;
			int position = 0;
			// When the cache already holds data at offset 0, the task polls once a second until
			// nextGap() reports a missing range and starts there.
			byte[] chunk = storage.read(position);
			if(chunk != null) {
				publishProgress(CHUNK_SIZE);
				while(!isCancelled()) {
					int gap = storage.nextGap();
					if(gap >= 0) {
						position = gap;
						storage.seek(position);
						break;
					}
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						break;
					}
				}
			}
			while(!isCancelled()) {
				URL uri = new URL(url);
				con = (HttpURLConnection)uri.openConnection();
				con.setConnectTimeout(60000);
				con.setReadTimeout(60000);
				con.setRequestMethod("GET");
				con.setUseCaches(true);
				con.setDoOutput(false);
				con.setDoInput(true);
				for(String key : requestHeaders.keySet()) {
					String value = requestHeaders.get(key);
					con.setRequestProperty(key, value);
				}
				// The open-ended range asks for everything from position on.
				con.setRequestProperty("Range", String.format(Locale.US, "bytes=%d-", position));
				con.connect();
				int responseCode = con.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					start = 0;
					end = Integer.MAX_VALUE;
					Map<String, List<String>> headers = con.getHeaderFields();
					if(headers.containsKey("Content-Range")) {
						List<String> values = headers.get("Content-Range");
						String text = values.get(0);
						// For "bytes 100-199/1000", start becomes 100 and end becomes 1000, the
						// total length.
						Pattern regex = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");
						Matcher match = regex.matcher(text);
						if(match.find()) {
							int groups = match.groupCount();
							if(groups > 0) {
								start = Integer.parseInt(match.group(1));
							}
							if(groups > 1) {
								Integer.parseInt(match.group(2));
							}
							if(groups > 2) {
								end = Integer.parseInt(match.group(3));
							}
						}
					}
					InputStream stream = con.getInputStream();
					byte[] buf = new byte[BUFFER_SIZE];
					int len;
					int offset = start;
					while(true) {
						if(isCancelled()) {
							position = -1;
							break;
						}
						position = storage.nextGap();
						boolean canRead = true;
						// After more than READ_AHEAD bytes, or at end, the next gap decides what
						// happens. For example, with start 0, offset 9000 and a gap at 50000, the
						// gap lies past 17192, so the loop breaks and the download reconnects
						// there.
						if(offset - start > READ_AHEAD || offset >= end) {
							if(position >= 0 && position < end) {
								if(position < start || position > offset + READ_AHEAD) {
									// すぐには読み込み不可能
									break;
								}
								// 続けて読み込み可能
							} else {
								// 他にギャップが無ければ待機
								canRead = false;
							}
						}
						if(canRead) {
							len = stream.read(buf);
							if(len == 0) {
								continue;
							}
							if(len > 0) {
								// 保存して読み込み位置をずらす
								storage.write(offset, buf, len);
								offset += len;
								publishProgress(offset - start);
								continue;
							}
							// ストリームが途切れた
							// A gap to fetch is requested again on a new connection.
							if(position >= 0) break;
						}
						// Reached at end of stream with no gap or when no gap remains below end; re-checked
						// every second.
						try {
							Thread.sleep(1000);
						} catch(InterruptedException e) {
							position = -1;
							break;
						}
					}
					stream.close();
					// position is -1 only after a cancel or an interrupt, which ends the task with
					// null.
					if(position < 0) {
						return null;
					}
					// The outer loop then reopens the connection with a Range beginning at this
					// gap.
					storage.seek(position);
				} else {
					Map<String, List<String>> headers = con.getHeaderFields();
					for(String key : headers.keySet()) {
					}
					// Any response code other than 200 or 206 ends the download.
					break;
				}
			}
			return null;
		} catch(IllegalStateException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Only the last opened connection is disconnected here.
			if(con != null) con.disconnect();
		}
		// エラー表示用ダミー情報
		TrackInfo info = new TrackInfo();
		info.title = "ERROR";
		return info;
	}
	@Override
	public void onPostExecute(TrackInfo info) {
		super.onPostExecute(info);
		callback.onTrackChanged(info);
	}
	@Override
	public void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		callback.onProgress(progress[0]);
	}
}
