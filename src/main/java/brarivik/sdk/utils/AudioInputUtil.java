/*
 * Streams an audio file as byte frames, sleeping before each read so that frames leave no faster
 * than the audio plays. The constructor opens the file, picks a frame size and estimates duration.
 * onStart resets the clock, each read() returns one frame, or null once the file is exhausted, and
 * onStop logs the elapsed time and closes the file. Names ending in opus or ops are read as
 * length-prefixed frames, wav skips a 44-byte header, and all others use 1280-byte chunks.
 */
package brarivik.sdk.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioInputUtil {
    private static final Logger logger = LoggerFactory.getLogger(AudioInputUtil.class);

    private static final long WAV_HEADER = 44;
    public static final long NORMAL_DELAY = 40; // ms
    private static final short OPUS_HEAD_LEN = 2;
    private static final long LOG_TIME_MS = 5000;

    private RandomAccessFile inputFp;
    private int frameLen = 0;
    private long beginTime;

    private long delayMs;
    private long sendCount = 0;
    private int sendFrames = 0;
    private boolean isOpus = false;

    private String trackId;
    private long duration;
    private long lastLog;

    public AudioInputUtil(String file, int delay, String trackId) throws IOException {
        beginTime = System.currentTimeMillis();
        this.trackId = trackId;
        delayMs = delay;
        inputFp = new RandomAccessFile(file, "r");
        frameLen = 1280;
        // Treats 32 bytes as one ms, the same ratio read() uses; a 320000-byte file gives 10000,
        // with the wav header bytes included.
        duration = inputFp.length() / 32;

        if (file.endsWith("wav")) {
            inputFp.seek(WAV_HEADER);
        }

        if (file.endsWith("opus") || file.endsWith("ops")) {
            int leng;
            try {
                // readShort is big-endian. On failure the file is closed here, because no caller
                // receives an object to close. The seek below rewinds so that read() sees this
                // prefix again.
                leng = inputFp.readShort();
            } catch (IOException e) {
                inputFp.close();
                throw e;
            }
            frameLen = leng + OPUS_HEAD_LEN;
            inputFp.seek(0);
            // Integer division runs first: 8000 bytes with leng 100 gives 80 * 40 = 3200.
            duration = inputFp.length() / leng * NORMAL_DELAY;
            isOpus = true;
        }
        logger.info("{} frame_len={},duration={},opus={}", trackId, frameLen, duration, isOpus);
    }

    public void onStart() {
        beginTime = System.currentTimeMillis();
    }

    public long getDuration() {
        return duration;
    }

    public byte[] read() throws IOException {
        byte[] buffer = new byte[frameLen];
        int ret = 0;
        if (isOpus) {
            int ch1 = inputFp.read();
            int ch2 = inputFp.read();

            if (ch1 < 0 || ch2 < 0) {
                // end of file
                ret = -1;
            } else {
                short len = (short) ((ch1 << 8) + (ch2 << 0));
                // The two prefix bytes stay at the front of the returned frame; for example, len
                // 120 gives a 122-byte array.
                if (buffer.length != len + OPUS_HEAD_LEN) {
                    buffer = new byte[len + OPUS_HEAD_LEN];
                }
                buffer[0] = (byte) ch1;
                buffer[1] = (byte) ch2;

                ret = inputFp.read(buffer, OPUS_HEAD_LEN, len);
            }
        } else
            ret = inputFp.read(buffer);

        // decide send delay time
        long dealTime = System.currentTimeMillis() - beginTime;
        // needDelay is how far the audio already sent runs ahead of wall-clock time: 50 opus
        // frames are 2000 ms, so with 1900 ms elapsed the call sleeps 100 ms.
        long audioTime = sendCount / 32;
        if (isOpus) {
            audioTime = sendFrames * NORMAL_DELAY;
        }
        try {
            long needDelay = audioTime - dealTime;
            // Any delay other than 40 replaces pacing with a fixed sleep before every read,
            // including the final read that returns null.
            if (delayMs != NORMAL_DELAY) {
                needDelay = delayMs;
            }
            if (needDelay > 0)
                Thread.sleep(needDelay);
        } catch (InterruptedException e) {
            // Interruption cuts this wait short and keeps the interrupt flag for the caller.
            logger.info(" ", e);
            Thread.currentThread().interrupt();
        }

        if (ret <= 0) {
            logger.info("{}  send finish. count={}", trackId, sendCount);
            return null;
        }
        // lastLog starts at 0, so the first frame always logs; after that, progress logs at most
        // once every 5000 ms.
        if (System.currentTimeMillis() - lastLog > LOG_TIME_MS) {
            long persent = sendCount * 100 / inputFp.length();
            dealTime = System.currentTimeMillis() - beginTime;
            logger.info("{} send count={},{}%,audio_time:{},session_time:{}", trackId, sendCount, persent, audioTime, dealTime);
            lastLog = System.currentTimeMillis();
        }
        sendCount += ret;
        sendFrames++;
        return buffer;
    }

    public void onStop() {
        long time = System.currentTimeMillis() - beginTime;
        logger.info("{} finish time=" + DateUtils.foramtTime(time), trackId);
        try {
            inputFp.close();
        } catch (IOException e) {
            logger.warn("", e);
        }
    }
}
