/*
 * Checks AudioInputUtil reading from temp files, ByteUtils byte-order conversions and DateUtils
 * formatting, including two threads calling getTime at once.
 */
package brarivik.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilsTest {

    private static AudioInputUtil input(String suffix, byte[] data) throws Exception {
        File file = File.createTempFile("audio", suffix);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return new AudioInputUtil(file.getPath(), 0, "track");
    }

    @Test
    public void wavSkipsItsHeader() throws Exception {
        // 1324 bytes valued by their index: the first read returns the 1280 bytes after the
        // 44-byte header, so frame[0] is 44, and the next read returns null.
        byte[] data = new byte[44 + 1280];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        AudioInputUtil input = input(".wav", data);
        byte[] frame = input.read();
        assertEquals(1280, frame.length);
        assertEquals((byte) 44, frame[0]);
        assertEquals((byte) (44 + 1279), frame[1279]);
        assertNull(input.read());
        input.onStop();
    }

    @Test
    public void opusIsReadAFrameAtATime() throws Exception {
        // Each read returns a 2-byte big-endian length plus that many bytes, prefix included: 0,3
        // then 7,8,9, and then 0,2 then 5,6.
        AudioInputUtil input = input(".opus", new byte[]{0, 3, 7, 8, 9, 0, 2, 5, 6});
        assertArrayEquals(new byte[]{0, 3, 7, 8, 9}, input.read());
        assertArrayEquals(new byte[]{0, 2, 5, 6}, input.read());
        assertNull(input.read());
        input.onStop();
    }

    @Test
    public void byteOrders() {
        byte[] buff = new byte[6];
        // false writes the most significant byte first at offset 1, giving 01 02 03 80. Reading
        // the same four bytes with true reverses them to 0x80030201, and the result 0x01020380
        // shows the 0x80 byte is combined without sign extension.
        ByteUtils.int2byte(buff, 1, 0x01020380, false);
        assertArrayEquals(new byte[]{0, 1, 2, 3, (byte) 0x80, 0}, buff);
        assertEquals(0x01020380, ByteUtils.byte2int(buff, 1, false));
        assertEquals(0x80030201, ByteUtils.byte2int(buff, 1, true));
        // true writes the least significant byte first at offset 2, overwriting bytes 2 to 5 with
        // 80 03 02 01.
        ByteUtils.int2byte(buff, 2, 0x01020380, true);
        assertArrayEquals(new byte[]{0, 1, (byte) 0x80, 3, 2, 1}, buff);
        assertEquals(0x01020380, ByteUtils.byte2int(buff, 2, true));
    }

    @Test
    public void timeFormats() throws Exception {
        // 3723004 ms is 1 h 2 min 3 s 4 ms and 36059120 ms is 10 h 0 min 59 s 120 ms; formatTime
        // drops the milliseconds.
        assertEquals("01:02:03.004", DateUtils.foramtTime(3723004));
        assertEquals("10:00:59.120", DateUtils.foramtTime(36059120));
        assertEquals("01:02:03", DateUtils.formatTime(3723004));
        assertEquals("10:00:59", DateUtils.formatTime(36059120));

        // 两个线程同时格式化各自的时间，结果互不干扰
        final String[] got = new String[2];
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final int n = t;
            // expected is computed once per thread. got[n] stays null while each of up to 20000
            // calls matches, and the loop stops at the first differing string, so two nulls mean
            // no mismatch.
            final String expected = DateUtils.getTime(n * 1000000000000L);
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000 && got[n] == null; i++) {
                    String time = DateUtils.getTime(n * 1000000000000L);
                    got[n] = expected.equals(time) ? null : time;
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertArrayEquals(new String[2], got);
    }
}
