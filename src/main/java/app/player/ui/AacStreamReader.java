/*
 * Reads audio for playback in one of four modes chosen when a source is opened: ADTS AAC frames
 * from a local file, AAC frames from a StreamFrameCache, raw bytes from a local file, or any other
 * source through Android's MediaExtractor. open or openFromFrames sets the mode flags and the
 * frame timing in usPerFrame and averageFrameSkip. getPosition and seekTo then branch on those
 * flags. In the file-backed modes the reader owns a FileInputStream that seekTo replaces by
 * reopening the file and skipping forward, and close releases it along with any extractor.
 */
package app.player.ui;

import android.media.MediaExtractor;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class AacStreamReader {
    public AacStreamReader() {
        mex = null;
    }

    public MediaExtractor mex = null;
    /**
     * ADTS sampling-frequency table, indexed by the 4-bit index that parseHeader stores in
     * sampleRateIndex; index 4 is 44100 Hz.
     */
    public final int[] sampleRates = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    public boolean aacMode = false;
    // キャッシュベースでAACストリームを再生するモード
    public boolean isStreamCacheMode = false;
    public String path = null;
    public FileInputStream stream = null;
    public int sampleRateIndex = 0;
    public int channels = 0;
    public int profile = 0;
    public boolean hasCrc = false;
    public int fileSize = 0;
    public int frameLength = 0;
    public int totalReadSize = 0;
    public int cachePosition; // キャッシュ内の読み込み位置
    /**
     * Average bytes per AAC frame, which seekTo uses to turn a frame index into a byte offset; it
     * is measured when opening and refined in close.
     */
    public float averageFrameSkip = 0;
    /**
     * Copy of the first frame header; bytes 0 and 1 are the pattern that later headers must match.
     */
    public byte[] header = new byte[7];
    public long offsetUs = 0; // microsecond
    public float usPerFrame = 0;
    public boolean isRawAudio = false;
    /**
     * Bits per second for raw audio; seekTo divides it by 8 to get bytes per second.
     */
    public float bitrate = 0;
    public float timescale = 0;
    /**
     * Frame index; seekTo sets it, and close divides totalReadSize by it.
     */
    public long fp = 0;
    public long rawOffset = 0; // RAWオーディオの読み込み位置（バイト）

    // キャッシュベースの再生モードで使用
    public StreamFrameCache frameCache;

    public void open(String path) throws IOException {
        close();
        // Only local paths are probed for ADTS and then raw audio; http URLs, content URIs and
        // local files that match neither fall through to MediaExtractor.
        if(path.indexOf("http") != 0 && ! FileEntry.isContentUri(path)) {
            FileEntry fe = new FileEntry(path);
            fileSize = (int)fe.getSize();
            aacMode = false;
            this.path = path;
            try {
                // The probe uses a local stream that shadows the field, so the field stays unset
                // until AAC is confirmed.
                FileInputStream stream = new FileInputStream(this.path);
                byte[] buf = new byte[7];
                if(stream.read(buf) == 7) {
                    if (buf[0] == (byte) 0xFF && (byte)(buf[1]&0xF0) == (byte)0xF0) {
                        if(parseHeader(buf)) {
                            aacMode = true;
                            System.arraycopy(buf, 0, header, 0, 7);
                            // With 1024 samples per frame at 44100 Hz, this is about 23219.95 µs
                            // per frame.
                            usPerFrame = 1024000000.0f/sampleRates[sampleRateIndex];
                            int current = frameLength;
                            int offset = current;
                            // The first frame is already counted in offset, and skipping
                            // frameLength - 7 bytes lands on the next header.
                            stream.skip(current - 7);
                            int i = 1;
                            // Scans up to 500 frames in all, stopping early at end of file or at a
                            // header whose first two bytes differ from the first frame's.
                            for(;i<500;i++) {
                                if(stream.read(buf) != 7) break;
                                if(buf[0] != header[0] || buf[1] != header[1]) break;
                                // 13-bit frame length spread over bytes 3 to 5; the 0x7F8 mask
                                // drops the sign extension of buf[4]. Bytes 0x01, 0x02, 0x40 give
                                // 2048 + 16 + 2 = 2066.
                                int fl = ((buf[3] & 0x03) << 11) +  (buf[4] << 3 & 0x7F8) + ((buf[5] >> 5) & 0x07);
                                offset += fl;
                                stream.skip(fl - 7);
                            }
                            // i counts the frames summed, so frames of 400, 420 and 410 bytes give
                            // 1230 / 3 = 410.
                            averageFrameSkip = offset / (float)i;
                        }
                    }
                }
                stream.close();
            } catch (IOException e) { e.printStackTrace(); }
            if(aacMode) {
                try {
                    stream = new FileInputStream(this.path);
                } catch (IOException e) { e.printStackTrace(); }
                totalReadSize = 0;
                fp = 0;
                return;
            }
            isRawAudio = false;
            if(fe.getType() == MediaTypes.MediaType.RAWAUDIO) {
                isRawAudio = true;
                this.path = path;
                fileSize = (int)fe.getSize();
                // An empty raw file, or one that fails to open, falls through to MediaExtractor.
                if(fileSize > 0)
                    try {
                        stream = new FileInputStream(this.path);
                        return;
                    } catch (IOException e) {
                        isRawAudio = false;
                    }
            }
        }
        mex = new MediaExtractor();
        if(FileEntry.isContentUri(path))
            mex.setDataSource(AppSettings.appContext, Uri.parse(path), null);
        else if(path.indexOf("http") == 0)
            mex.setDataSource(path, RadioPlayerService.requestHeaders);
        else
            mex.setDataSource(path);
    }

    // キャッシュからAACストリームを開く
    public void openFromFrames(String url, Map<String, String> headers, long contentLength, StreamFrameCache cache) throws Exception {
        close();
        mex = new MediaExtractor();
        aacMode = true;
        isStreamCacheMode = true;
        cachePosition = 0;
        path = url;
        fileSize = (int)contentLength;
        totalReadSize = 0;
        fp = 0;
        frameCache = cache;
        byte[] buf = cache.read(0);
        // With no data at offset 0 this returns with cache mode set, but no header is parsed and
        // the timing fields keep their old values.
        if(buf == null) return;
        if(!parseHeader(buf)) throw new Exception("aac header error");
        int fl;
        int srIndex;
        synchronized(cache.lock) {
            AacFrameBuffer frameBuffer = cache.findFrameAt(0);
            int off = 0, cnt = 0, total = 0;
            // Jumps from sync word to sync word through the first cached buffer, up to 500 frames,
            // summing each frame length for the mean.
            while(cnt < 500) {
                int idx = frameBuffer.findSyncWord(off);
                if(idx < 0) break;
                fl = AacFrameBuffer.calcFrameLength(frameBuffer.buffer, idx);
                total += fl;
                off = idx + fl;
                cnt++;
            }
            AacFrameBuffer.averageFrameLength = (float) total / cnt;
            srIndex = AacFrameBuffer.samplingFrequencyIndex;
            fl = AacFrameBuffer.AAC_SAMPLERATES[srIndex];
        }
        sampleRateIndex = srIndex;
        // Frame timing here comes from AacFrameBuffer's statics, not from the header parsed above.
        usPerFrame = AacFrameBuffer.frameDuration;
        // averageFrameSkip を再設定（上で計算した値）
        averageFrameSkip = AacFrameBuffer.averageFrameLength;
    }

    /**
     * Leaves every field untouched and returns false unless the sync word is present, layer is 0,
     * bit 3 of byte 3 is 0 and the low two bits of byte 6 are 0.
     */
    public final boolean parseHeader(byte[] buf) {
        if(buf[0] == (byte)0xFF && (byte)(buf[1]&0xF0) == (byte)0xF0) {
            int ID = (buf[1]&0x08)>>3;
            int layer = (buf[1]&0x06)>>1;
            int protectionBit = (buf[1]&0x01);
            int prof = (buf[2]&0xC0)>>6;
            int si = (buf[2]&0x3C)>>2;
            int pr = (buf[2]&0x01);
            int ch = ((buf[2]&0x01)<<2) + ((buf[3]&0xC0)>>6);
            int or = (buf[3]&0x20)>>5;
            int cp = (buf[3]&0x10)>>4;
            int pb = (buf[3]&0x08)>>3;
            int cs = (buf[3]&0x04)>>2;
            int ob = (buf[3]&0x02)>>1;
            int e = (buf[3]&0x01);
            int fl = ((buf[3] & 0x03) << 11) +  (buf[4] << 3 & 0x7F8) + ((buf[5] >> 5) & 0x07);
            int fd = buf[6];
            int na = (buf[6]&0x03);
            if(layer != 0) return false;
            if(pb != 0) return false;
            if(na != 0) return false;
            sampleRateIndex = si;
            channels = ch;
            // A protection_absent bit of 0 means a CRC follows the header.
            hasCrc = protectionBit == 0;
            profile = prof;
            frameLength = fl;
            return true;
        }
        return false;
    }

    public long getPosition() {
        if(isStreamCacheMode) return offsetUs;
        // The frame-based modes report offsetUs as set by seekTo; only the extractor path reads a
        // live sample time, and it returns 0 when there is no extractor.
        return (aacMode || isRawAudio)
                ? offsetUs
                : mex == null ? 0 : mex.getSampleTime();
    }

    public void close() {
        if(mex != null) {
            mex.release();
            mex = null;
        }
        if(stream != null) {
            // The bytes actually read per frame replace the estimate, so 41000 bytes over 100
            // frames gives 410; this is skipped when no frame was counted.
            if(fp != 0) averageFrameSkip = totalReadSize / (float)fp;
            try {
                stream.close();
            } catch (IOException e) { e.printStackTrace(); }
            stream = null;
        }
    }

    /**
     * Scans byte by byte for 0xFF followed by the first header's second byte, then reads five more
     * bytes; it returns null at end of stream or on any short read.
     */
    public final byte[] readFrameHeader() {
        byte[] buf = new byte[7];
        try {
            for(;;) {
                int b = stream.read();
                // At the end of the stream there is no further header.
                if(b < 0) throw new IOException();
                buf[0] = (byte)b;
                if(buf[0] != (byte)0xFF) continue;
                buf[1] = (byte)stream.read();
                if(buf[1] == header[1]) break;
            }
            if(stream.read(buf,2,5) != 5) throw new IOException();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return buf;
    }

    /**
     * timeUs is in microseconds, like usPerFrame; mode is passed on to MediaExtractor.seekTo.
     */
    public void seekTo(long timeUs, int mode) {
        if(isStreamCacheMode) {
            float usPerF = usPerFrame;
            long seekFp = (long)(timeUs / usPerF);
            fp = seekFp;
            float skip = averageFrameSkip;
            // 1000000 µs at 23219.95 µs per frame is frame 43, and at 410 bytes per frame that
            // gives 43 * 410 - 205 = 17425.
            long seekPos = (long)(seekFp * skip - skip / 2.0f);
            if(seekPos < 0) seekPos = 0;
            cachePosition = (int) seekPos;
            // offsetUs snaps to the chosen frame's start, about 998457 µs for frame 43 rather than
            // 1000000.
            offsetUs = (long)(seekFp * usPerF);
            // キャッシュの読み込み位置を移動
            frameCache.seek(cachePosition);
            return;
        }
        if(aacMode) {
            fp = (long)(timeUs / usPerFrame);
            float skip = averageFrameSkip;
            // Starting half an average frame early lets readFrameHeader's forward scan reach that
            // frame's header instead of starting past it.
            long seekTo = (long)(fp * skip - skip / 2.0f);
            if(seekTo < 0) seekTo = 0;
            try {
                stream.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                // FileInputStream cannot move backward, so the file is reopened and skipped
                // forward from 0.
                stream = new FileInputStream(path);
                stream.skip(seekTo);
            } catch (IOException e) { e.printStackTrace(); }
            offsetUs = (long)(fp * usPerFrame);
        } else if(isRawAudio) {
            int readSize = 4;
            float bytePerSecond = (bitrate / 8.0f);
            // Byte offset rounded down to a multiple of 4; at 1411200 bit/s, 2500000 µs gives
            // 441000.
            int bsp = (int)(bytePerSecond * timeUs / 1000000 / readSize) * readSize;
            int readEndBytes = 8820 * 2;
            // Keeps at least 17640 bytes before the end; a shorter file clamps to 0 on the next
            // line.
            if(bsp > fileSize - readEndBytes) bsp = fileSize - readEndBytes;
            if(bsp < 0) bsp = 0;
            rawOffset = bsp;
            // Recomputed from the rounded offset, so it may be slightly before timeUs; 441000
            // bytes gives back 2500000 µs.
            offsetUs = (long)(8 * (float)rawOffset / bitrate * 1000000);
            try {
                stream.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                stream = new FileInputStream(path);
                stream.skip(bsp);
            } catch (IOException e) { e.printStackTrace(); }
            return;
        } else if(mex != null) mex.seekTo(timeUs, mode);
    }
}
