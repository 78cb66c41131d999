/*
 * Stores up to 1 MiB of an ADTS AAC stream starting at an absolute stream offset, and finds,
 * measures and copies out whole frames in it. The static fields are shared by every instance. The
 * first append with a valid header at index 0 fixes the stream parameters, and from then on every
 * sync search accepts only headers that match them. Each readFrame feeds a running frame-length
 * average and raises a flag for StreamFrameCache.read to clear.
 */
package app.player.ui;

/**
 * Buffer holding one contiguous range of a cached ADTS (AAC) stream. buffer/size hold the
 * received bytes; setHeaderForParsing parses the first ADTS frame header and fixes the
 * stream parameters shared by all buffers; calcFrameLength derives a frame's byte length
 * from its header; containsFrame/readFrame look up one frame; appendAndSplit appends
 * continued stream data and returns the part that does not belong in this buffer.
 */
public class AacFrameBuffer {
    public static final int MAX_SIZE = 0x100000;

    public byte[] buffer = new byte[MAX_SIZE];
    public int size = 0;
    public int startPosition;

    public static boolean headerConfirmed = false;
    /**
     * Microseconds per frame. It holds 42,000 until a header is parsed, then 1024 samples over the
     * sample rate, e.g. 1024 × 1,000,000 / 44,100 ≈ 23,220.
     */
    public static float frameDuration = 42.0f * 1000;
    /**
     * Number of frames counted by the initial scan (at most 500). readFrame refreshes the average
     * only after more frames than this have been read.
     */
    public static int frameCount = 0;
    public static byte secondHeaderByte;
    public static float averageFrameLength = 0;
    public static int channelConfig = 0;
    public static final int[] AAC_SAMPLERATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, // 0-7
            16000, 12000, 11025, 8000, 7350                         // 8-12
    };
    public static long lengthSum = 0;
    public static long frameSeen = 0;
    public static boolean needUpdateDurationCheck = false;
    private static final int MAX_FRAMES_SEEN = 1000;

    public AacFrameBuffer(int startPosition) {

        this.startPosition = startPosition;
    }

    /** Parse the first ADTS frame header of the cached stream from index 0. */
    private void setHeaderForParsing() {

        if (!(buffer[0] == (byte) 0xFF && (byte) (buffer[1] & 0xF0) == (byte) 0xF0)) {
            // not an ADTS header
            return;
        }

        int layer2bit = (buffer[1] & 0x06) >> 1;
        int crcCheckBit = (buffer[1] & 0x01);

        int samplingFrequencyIndex = (buffer[2] & 0x3C) >> 2;

        int channelConfig = ((buffer[2] & 0x01) << 2) + ((buffer[3] & 0xC0) >> 6);
        int copyBit = (buffer[3] & 0x08) >> 3;

        // The low two bits of byte 6 hold the raw data block count minus one, so 0 accepts only
        // single-block frames.
        int numberOfRawDataBlocksInFrame = buffer[6] & 0x03;

        boolean validADTS = layer2bit == 0 && copyBit == 0 && numberOfRawDataBlocksInFrame == 0
                && samplingFrequencyIndex < AAC_SAMPLERATES.length;

        if (validADTS) {

            secondHeaderByte = buffer[1];
            AacFrameBuffer.samplingFrequencyIndex = samplingFrequencyIndex;
            AacFrameBuffer.channelConfig = channelConfig;
            // The header is 9 bytes when the protection-absent bit is 0, because a 2-byte CRC
            // follows the 7-byte header.
            aacHeaderLength = crcCheckBit == 0 ? 7 + 2 : 7;

            headerConfirmed = true;

            frameDuration = 1024.0f * 1000000 / AAC_SAMPLERATES[samplingFrequencyIndex];

            // Walks up to 500 consecutive complete frames from index 0 to estimate the average
            // length. The local frameCount shadows the static one until it is copied out below.
            int searchIndex = 0, frameLength = 0, frameCount = 0;
            while (frameCount < 500) {
                int frameIndex = findSyncWord(searchIndex);
                if (frameIndex < 0) break;
                int length = calcFrameLength(buffer, frameIndex);
                frameLength += length;
                frameCount++;
                searchIndex = frameIndex + length;
            }
            averageFrameLength
                    = (float) (frameLength) / frameCount;
            AacFrameBuffer.frameCount = frameCount;
        }
    }

    /** ADTS frame length: ((h[3]&0x3)<<11)+((h[4]&0xFF)<<3)+((h[5]&0xFF)>>5). */
    public static int calcFrameLength(byte[] header, int headerIndex) {
        // The 13-bit length spans the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
        // byte 5, and it includes the header. Example: byte3&3 = 1, byte4 = 0x02, byte5 = 0xA0
        // gives 2048 + 16 + 5 = 2069.
        return ((header[headerIndex + 3] & 0x03) << 11)
                + (((header[headerIndex + 4] & 0xFF) << 3) & 0x7F8)
                + ((header[headerIndex + 5] & 0xFF) >> 5);
    }

    /** True if a complete frame is found at or after position within this buffer. */
    public boolean containsFrame(int position) {

        // Rejects positions outside [startPosition, startPosition + size). A true result means a
        // complete frame starts at or after position, not necessarily at it.
        if (position < this.startPosition || position >= this.startPosition + this.size) {
            return false;
        }

        int index = findSyncWord(position - this.startPosition);

        return (index >= 0);
    }

    /** Return the frame found at position (null if absent) and update the average frame length. */
    public byte[] readFrame(int position) {

        int index = findSyncWord(position - startPosition);

        if (index < 0) return null;

        int frameLength = calcFrameLength(buffer, index);

        byte[] ret = new byte[frameLength];
        System.arraycopy(buffer, index, ret, 0, frameLength);

        // Statistics stop after 1000 frames. The average is recomputed only on every 100th frame,
        // and only once frameSeen passes the initial scan count: with 500 scanned, that is at 600,
        // 700, 800, 900 and 1000.
        if (frameSeen < MAX_FRAMES_SEEN) {
            lengthSum += frameLength;
            frameSeen += 1;

            if (frameCount < frameSeen && frameSeen % (MAX_FRAMES_SEEN / 10) == 0) {

                averageFrameLength = (float) lengthSum / frameSeen;

                needUpdateDurationCheck = true;
            }

        }

        return ret;
    }

    /** Bytes from position to the end of the frame found there (0 if absent). */
    public int nextFrameSize(int position) {

        int frameIndex = findSyncWord(position - this.startPosition);

        if (frameIndex < 0) return 0;

        int length = calcFrameLength(this.buffer, frameIndex);
        // Subtracts how far position lies past the frame start. For a frame at index 100 of length
        // 300, offset 150 gives 250, while offset 90, before the header, gives 310, which covers
        // the gap too.
        return length - (position - this.startPosition - frameIndex);

    }

    /** Index of the first valid header at or after startIndex; -1 if none or its frame is incomplete. */
    public final int findSyncWord(int startIndex) {
        for (int i = startIndex; i + 7 < this.size; i++) {

            // Byte 1 must equal the stored secondHeaderByte, and the sampling index and channel
            // layout must equal the fixed stream values; this filters out stray 0xFF bytes in
            // frame data.
            if (buffer[i] == (byte) 0xFF && buffer[i + 1] == secondHeaderByte) {
                int layer2bit = (buffer[i + 1] & 0x06) >> 1;
                int samplingFrequencyIndex = (buffer[i + 2] & 0x3C) >> 2;
                int channelConfig = ((buffer[i + 2] & 0x01) << 2) + ((buffer[i + 3] & 0xC0) >> 6);
                int copyBit = (buffer[i + 3] & 0x08) >> 3;
                int numberOfRawDataBlocksInFrame = buffer[i + 6] & 0x03;

                boolean validADTS =
                        layer2bit == 0 && copyBit == 0 && numberOfRawDataBlocksInFrame == 0 &&
                                AacFrameBuffer.samplingFrequencyIndex == samplingFrequencyIndex &&
                                AacFrameBuffer.channelConfig == channelConfig;

                if (validADTS) {
                    int frameLength = calcFrameLength(buffer, i);

                    if (frameLength < 7) {
                        continue;
                    }

                    // The first matching header decides the result. A frame ending within size
                    // returns its index, while a truncated one ends the search with -1 instead of
                    // looking further.
                    if (i + frameLength <= this.size) {

                        return i;
                    }
                    return -1;
                }
            }
        }

        return -1;
    }

    public void append(byte[] src, int length) {

        System.arraycopy(src, 0, this.buffer, this.size, length);
        this.size += length;

        if (!headerConfirmed) setHeaderForParsing();

        return;
    }

    public byte[] appendAndSplit(byte[] src, int length) {

        int freeSize = MAX_SIZE - this.size;

        int headSize = 0;

        {
            boolean valid = false;
            // Finds the first 0xFF plus secondHeaderByte pair in src. headSize becomes its offset
            // only if that frame ends within src, otherwise -1, and later pairs are never
            // examined.
            for (int i = 0; i + 7 < src.length; i++) {
                if (src[i] == (byte) 0xFF && src[i + 1] == secondHeaderByte) {
                    int frameLength = calcFrameLength(src, i);
                    if (i + frameLength <= src.length) {
                        headSize = i;
                        valid = true;
                    }
                    break;
                }
            }
            if (!valid) {
                headSize = -1;
            }
        }

        if (headSize > 0) {

            if (headSize > freeSize) {

                int breakHead = -1;
                {
                    byte[] buffer = this.buffer;
                    // Searches backwards for the last header. breakHead is that frame's end, or
                    // its start if the frame runs past size, or size when no header exists.
                    for (int i = this.size - 7; i >= 0; i--) {
                        if (buffer[i] == (byte) 0xFF && buffer[i + 1] == secondHeaderByte) {
                            breakHead = i + calcFrameLength(buffer, i);
                            if (breakHead > this.size) {
                                breakHead = i;
                            }
                            break;
                        }
                    }
                }
                if (breakHead < 0) {
                    breakHead = this.size;
                }

                // The returned array is prevSize + length long. StreamFrameCache.write's position
                // + (length − returned length) therefore equals position − prevSize, the absolute
                // offset of breakHead, where the new buffer begins.
                int prevSize = this.size - breakHead;

                byte[] extended = new byte[prevSize + length];

                System.arraycopy(this.buffer, breakHead, extended, 0, prevSize);

                System.arraycopy(src, 0, extended, prevSize, length);

                this.size -= prevSize;

                return extended;
            } else {

                System.arraycopy(src, 0, this.buffer, this.size, headSize);
                this.size += headSize;
            }
        } else {

            headSize = 0;
        }

        int split = headSize;
        while (split < length) {
            int remaining = length - split;

            int frameLength = remaining > 7 ?
                    calcFrameLength(src, split)
                    : remaining;

            if (containsFrame(this.startPosition + this.size)) {
                return new byte[0];
            }

            if (frameLength < 7 || split + frameLength >= length) {

                frameLength = remaining;
            }

            // Copies whole frames while they fit. The first frame that does not fit is returned
            // together with everything after it, for a new buffer.
            if (this.size + frameLength <= MAX_SIZE) {
                System.arraycopy(src, split, this.buffer, this.size, frameLength);
                this.size += frameLength;
                split += frameLength;
            } else {

                byte[] chip = new byte[remaining];
                System.arraycopy(src, split, chip, 0, remaining);
                return chip;
            }
        }

        return new byte[0];
    }

    public static int aacHeaderLength = 0;
    public static int samplingFrequencyIndex;
}
