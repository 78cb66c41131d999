/*
 * Reacts to a track change by publishing the track's request headers, URI and length in the player
 * service's static fields, then preparing playback. For ADTS streams, recognised by the source's
 * cloud MIME type, it creates or resets a shared StreamFrameCache. It then starts a
 * StreamDownloadTask on the thread pool to fill that cache, and calls prepareSource only after the
 * download reports more than 8192 buffered. Any other source is prepared at once. Play, pause and
 * progress events on this listener are ignored.
 */
package app.player.ui;

import android.os.AsyncTask;

import java.util.Map;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class PlaybackCallback
        implements PlaybackListener {

    public final RadioPlayerService service;
    public final FileEntry source;

    @Override
    public void onPlay() {
        // NOP
    }

    @Override
    public void onPause() {
        // NOP
    }

    @Override
    public void onProgress(
            int bufferedMs) {
        // NOP
    }

    @Override
    public void onTrackChanged(
            TrackInfo track) {
        // A null track leaves all service state untouched.
        if (track == null) {
            return;
        }

        this.service.driveTask = null;

        // The track's tag carries the HTTP request headers; the unchecked cast requires that tag
        // to be a string-to-string map.
        RadioPlayerService.requestHeaders = (Map<String, String>) track.tag;
        RadioPlayerService.currentUri = track.path;
        RadioPlayerService.contentLength = track.length;

        if (this.source.getCloudMimeType().equals("audio/vnd.dlna.adts")) {
            // The first ADTS track creates the cache, labelled with the URI, and its listener
            // gives the cache access to this service.
            if (this.service.dataSource == null) {
                this.service.dataSource = new StreamFrameCache(RadioPlayerService.currentUri);
                this.service.dataSource.listener =
                        new StreamFrameCache.BufferListener() {
                            @Override
                            public RadioPlayerService getPlayerService() {
                                return PlaybackCallback.this.service;
                            }
                        };
            } else {
                String streamUri = RadioPlayerService.currentUri;
                StreamFrameCache cache = this.service.dataSource;

                // A different URI discards the cached frames while holding the cache lock; a track
                // with the same URI keeps its frames.
                if (!cache.label.equals(streamUri)) {
                    synchronized (cache.lock) {
                        cache.frames.clear();
                    }
                    cache.label = streamUri;
                }

                // The static AAC parsing state is reset for every reused cache, even when the URI
                // is unchanged, and the cache then rewinds to position 0.
                AacFrameBuffer.headerConfirmed = false;
                AacFrameBuffer.lengthSum = 0;
                AacFrameBuffer.frameSeen = 0;
                AacFrameBuffer.needUpdateDurationCheck = false;

                cache.seek(0);
            }

            // A download that is still running is cancelled before the new one starts, so two
            // tasks never fill the same cache at once.
            if (this.service.prepareTask != null) {
                this.service.prepareTask.cancel(true);
                this.service.prepareTask = null;
            }

            this.service.prepareTask = new StreamDownloadTask(
                    RadioPlayerService.currentUri,
                    RadioPlayerService.requestHeaders,
                    this.service.dataSource,
                    new PlaybackListener() {

                        // This flag makes prepareSource run once per download, even though
                        // progress reports keep arriving.
                        public boolean triggered = false;

                        @Override
                        public void onPlay() {
                            // NOP
                        }

                        @Override
                        public void onPause() {
                            // NOP
                        }

                        @Override
                        public void onProgress(
                                int bufferedMs) {
                            // For example, reports of 4000 and then 9000 trigger preparation at
                            // 9000, and every later report is ignored.
                            if (!this.triggered
                                    && bufferedMs > 8192) {
                                this.triggered = true;
                                RadioPlayerService.prepareSource(
                                        PlaybackCallback.this.service,
                                        PlaybackCallback.this.source);
                            }
                        }

                        @Override
                        public void onTrackChanged(
                                TrackInfo track) {
                            if (track != null) {
                                // A track titled ERROR coming from the download task is reported
                                // to the service as a player error with zero codes.
                                if (track.title.equals("ERROR")) {
                                    PlaybackCallback.this.service.onPlayerError(null, 0, 0);
                                }
                            }
                        }
                    });
            // Running on the shared thread pool keeps the download from queuing behind other
            // AsyncTasks on the default serial executor.
            this.service.prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Non-ADTS sources need no download buffering, so they are prepared directly.
            RadioPlayerService.prepareSource(this.service, this.source);
        }
    }

    public PlaybackCallback(
            RadioPlayerService service,
            FileEntry source) {
        this.service = service;
        this.source = source;
    }
}
