/*
 * Runs Demo.main against a stub server and a generated WAV, copies System.err into a buffer, and
 * counts log markers until both sessions report onSessionClose. Beyond the 30 s timeout the loop
 * has no deadline of its own, and System.err is restored in finally.
 */
package brarivik.sdk.demo;

import static org.junit.Assert.assertEquals;

import brarivik.stub.BrarivikStubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Demo.main对替身服务运行2个线程，从日志中读出两个会话都收到最后结果并关闭
 */
public class DemoTest {

    /**
     * Split with limit -1 keeps trailing empty pieces, so pieces minus one is the count even when
     * text ends with part: "a,b," split on "," gives 3 pieces and 2 matches.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test(timeout = 30000)
    public void twoThreadsRunToTheirFinalResult() throws Exception {
        int port = BrarivikStubServer.port(BrarivikStubServer.start(0));
        File wav = File.createTempFile("demo", ".wav");
        wav.deleteOnExit();
        // 44 zero header bytes are followed by 64000 data bytes, whose odd bytes get i % 64. Two
        // seconds per session give 2 progressive results each, 4 in all.
        byte[] data = new byte[44 + 32000 * 2];
        for (int i = 44; i < data.length; i += 2) {
            data[i + 1] = (byte) (i % 64);
        }
        Files.write(wav.toPath(), data);

        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                log.write(b);
                err.write(b);
            }
        }, true));
        try {
            Demo.main(new String[]{"127.0.0.1:" + port, wav.getPath(), "2", "1"});
            String text = "";
            while (count(text, "onSessionClose") < 2) {
                Thread.sleep(50);
                synchronized (log) {
                    text = log.toString("UTF-8");
                }
            }
            assertEquals(2, count(text, "\"msgtype\":\"sentence\""));
            assertEquals(4, count(text, "\"msgtype\":\"progressive\""));
        } finally {
            System.setErr(err);
        }
    }
}
