package app.player.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * Holds up to 16 AacFrameBuffers of cached stream data; writes/reads frames; tracks the
 * read position and gap scanning (nextGap/getFrameEndPosition).
 */
public class StreamFrameCache {

    public final Object lock = new Object();
    public List<AacFrameBuffer> frames =
            Collections.synchronizedList(new ArrayList<AacFrameBuffer>());


    /**
     * Return the frame at `position` (null if it is not cached) and advance the read head.
     */
    public byte[] read(int position) {

        synchronized (lock) {
            AacFrameBuffer target = findFrameAt(position);

            if (target == null) {
                advance(position);
                return null;
            }

            advance(position);

            byte[] frame = target.readFrame(position);

            if (AacFrameBuffer.needUpdateDurationCheck) {
                AacFrameBuffer.needUpdateDurationCheck = false;

                if (listener != null) {
                    listener.getPlayerService().broadcastState();
                }
            }

            return frame;

        }
    }

    /**
     * Append stream bytes at `position`. If `position` extends an existing cached stream it
     * appends/splits; otherwise it starts a new AacFrameBuffer (evicting the oldest when 16
     * are held).
     */
    public void write(int position, byte[] src, int length) {

        synchronized (lock) {
            AacFrameBuffer frame = null;

            for (AacFrameBuffer buffer : frames) {

                if (position == buffer.startPosition + buffer.size) {
                    frame = buffer;
                    frames.remove(buffer);
                    frames.add(buffer);
                    break;
                }
            }

            if (null == frame) {
                if (frames.size() >= 16) frames.remove(frames.get(0));

                frame = new AacFrameBuffer(position);
                frame.append(src, length);
                frames.add(frame);
            } else {

                AacFrameBuffer nextFrame = findFrameAt(position + length);

                if (null != nextFrame || length > AacFrameBuffer.MAX_SIZE - frame.size) {

                    byte[] chipBytes = frame.appendAndSplit(src, length);
                    if (0 < chipBytes.length) {
                        position = position + (length - chipBytes.length);

                        if (frames.size() >= 16) frames.remove(frames.get(0));

                        frame = new AacFrameBuffer(position);
                        frame.append(chipBytes, chipBytes.length);
                        frames.add(frame);

                    }
                } else {
                    frame.append(src, length);
                }
            }

        }

    }

    public interface BufferListener {
        RadioPlayerService getPlayerService();
    }

    /**
     * Advance the playback read head and count how many frames after it are cached, up to
     * prefetchCount frames ahead. prefetchCount = PREFETCH_DURATION_US / frameDuration.
     */
    public final void advance(int position) {

        if (headReadIndex < 0) {
            // The first read places the head as a seek does.
            seek(position);
        } else {

            headReadIndex += 1;
        }

        while (headReadIndex + prefetchCount > readCount) {
            AacFrameBuffer buffer = findFrameAt(headPosition);
            if (null == buffer) break;
            int size = buffer.nextFrameSize(headPosition);
            headPosition += size;
            readCount += 1;
        }

    }

    /**
     * Scan forward from the head read position to find the next gap (a position with no
     * cached frame). Returns -1 if the whole prefetch window is covered or no read has
     * started yet.
     */
    public int nextGap() {
        if (0 > headReadIndex) return -1;
        if (0 > headPosition) return -1;

        synchronized (lock) {

            while (headReadIndex + prefetchCount > readCount) {
                AacFrameBuffer buffer = findFrameAt(headPosition);

                if (null == buffer) {
                    return getFrameEndPosition(headPosition);
                }

                int size = buffer.nextFrameSize(headPosition);
                headPosition += size;
                readCount += 1;
            }
        }

        return -1;
    }

    public final int getFrameEndPosition(int position) {

        for (AacFrameBuffer buffer : frames) {
            if (position >= buffer.startPosition && position < buffer.startPosition + buffer.size) {
                return buffer.startPosition + buffer.size;
            }
        }

        for (AacFrameBuffer buffer : frames) {
            if (buffer.startPosition + buffer.size == position) {

                return position;
            }
        }

        return position;
    }

    public void seek(int position) {

        synchronized (lock) {
            headReadIndex = 0;
            readCount = 0;
            headPosition = position;
            prefetchCount = (int) (PREFETCH_DURATION_US / AacFrameBuffer.frameDuration);
        }
    }

    public final AacFrameBuffer findFrameAt(int position) {
        for (AacFrameBuffer buffer : frames) {
            if (buffer.containsFrame(position)) {
                return buffer;
            }
        }
        return null;
    }

    public String label = "";

    public StreamFrameCache(String label) {

        this.label = label;
    }

    private static final int PREFETCH_DURATION_US = 120000000;
    public int headReadIndex = -1;
    public int readCount = -1;
    public int headPosition = -1;
    public BufferListener listener = null;
    public int prefetchCount;
}
