/*
 * Runs full BrarivikClient sessions against an in-process stub server, bound once for the class on
 * a free port, with one test per service type, and then probes createSession failures. runSession
 * calls createSession, sendData, sendMessage and endData in that order on an 80000-byte buffer and
 * checks what Recorder collected. Recorder appends each callback to lists that other threads may
 * add to while the test thread reads them.
 */
package brarivik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import brarivik.sdk.core.common.BrarivikEvent;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.stub.BrarivikStubServer;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 各协议的会话，经由替身服务；以及createSession的错误路径
 */
public class BrarivikClientTest {
    /**
     * 80000 bytes, which at the stub's 32 bytes per ms is 2500 ms: two whole seconds plus half a
     * second.
     */
    private static final int AUDIO_BYTES = 32000 * 2 + 16000;
    private static int port;

    static class Recorder implements BrarivikListener {
        final List<BrarivikEvent> messages = new CopyOnWriteArrayList<>();
        final List<BrarivikEvent> closes = new CopyOnWriteArrayList<>();
        final List<BrarivikEvent> errors = new CopyOnWriteArrayList<>();

        public void onSessionMessage(BrarivikEvent content) {
            messages.add(content);
        }

        public void onSessionClose(BrarivikEvent content) {
            closes.add(content);
        }

        public void onSessionError(BrarivikEvent content) {
            errors.add(content);
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // start(0) binds any free port; port reads the number back so every env can point at it.
        port = BrarivikStubServer.port(BrarivikStubServer.start(0));
    }

    /**
     * Public so BrarivikBizTest can reuse it; the three credentials are the same fixed strings in
     * every case.
     */
    public static BrarivikHostEnv env(BrarivikHostEnv.HostType type, String url, boolean direct) {
        BrarivikHostEnv env = new BrarivikHostEnv();
        env.setType(type);
        env.setUrl(url);
        env.setDirect(direct);
        env.setAppId("app");
        env.setApiKey("key");
        env.setApiSecret("secret");
        return env;
    }

    /**
     * Polls every 10 ms for up to 5 s and returns quietly on timeout, leaving the assertion after
     * it to report the failure.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    /**
     * 2.5秒音频：期望2个progressive结果与覆盖全部音频的sentence结果，事件带会话id（Turing无），会话关闭
     */
    private static void runSession(BrarivikHostEnv env) throws Exception {
        BrarivikClient client = new BrarivikClient(env);
        Recorder rec = new Recorder();
        BrarivikRequest req = new BrarivikRequest();
        req.setTrackId("track");
        assertTrue(client.createSession(req, rec));
        // Turing不回begin确认，没有会话id
        boolean noId = env.getType() == BrarivikHostEnv.HostType.TURING_PRI;
        // An empty string marks "no id", so getSessionId must return "" rather than null for
        // Turing.
        assertEquals(noId, "".equals(client.getSessionId()));
        byte[] audio = new byte[AUDIO_BYTES];
        // Only even indices get values (0, 2, ..., 198, then from 0 again) and odd ones stay 0, so
        // the audio is not silent.
        for (int i = 0; i < audio.length; i += 2) {
            audio[i] = (byte) (i % 200);
        }
        // Ten calls of 8000 bytes, a quarter second each, cover the buffer exactly because 80000 =
        // 10 × 8000.
        for (int off = 0; off < audio.length; off += 8000) {
            assertTrue(client.sendData(audio, off, 8000));
        }
        assertTrue(client.sendMessage("{\"action\":\"set_param\",\"param\":\"x=1\"}"));
        // The two progressive results arrive asynchronously after the first and second full
        // second, so the test waits for them before ending.
        await(() -> rec.messages.size() >= 2);
        String sessionId = client.getSessionId();
        // The count is checked right after endData with no wait, so this test needs endData to
        // return only once the final result has been delivered.
        assertTrue(client.endData());
        assertEquals(3, rec.messages.size());
        for (int i = 0; i < 3; i++) {
            JSONObject lattice = JSONObject.parseObject(rec.messages.get(i).getContent());
            assertEquals(i < 2 ? "progressive" : "sentence", lattice.getString("msgtype"));
            // Progressive results end at 1000 and 2000 ms; the sentence ends at 80000 / 32 = 2500
            // ms.
            assertEquals(i < 2 ? (i + 1) * 1000 : AUDIO_BYTES / 32, lattice.getIntValue("ed"));
            // One word per started second: 1, then 2, then ceil(2.5) = 3 for the final result.
            assertEquals(i < 2 ? i + 1 : 3, lattice.getJSONArray("ws").size());
            assertEquals(noId, "".equals(rec.messages.get(i).getSessionId()));
            // Every event must carry the id read before endData, which is "" for Turing.
            assertEquals(sessionId, rec.messages.get(i).getSessionId());
        }
        // PRI must report exactly one close with code 0; for the other types the stub closes the
        // socket after the final result, so any number of closes above zero passes.
        assertTrue(env.getType() != BrarivikHostEnv.HostType.PRI ? !rec.closes.isEmpty()
                : rec.closes.size() == 1 && rec.closes.get(0).getCode() == 0);
        assertTrue(rec.errors.isEmpty());
    }

    @Test(timeout = 20000)
    public void privateSessionThroughRoute() throws Exception {
        runSession(env(BrarivikHostEnv.HostType.PRI, "127.0.0.1:" + port, false));
    }

    @Test(timeout = 20000)
    public void privateSessionDirect() throws Exception {
        runSession(env(BrarivikHostEnv.HostType.PRI, "ws://127.0.0.1:" + port + "/pri", true));
    }

    @Test(timeout = 20000)
    public void cbbSession() throws Exception {
        runSession(env(BrarivikHostEnv.HostType.CBB_PUB, "ws://127.0.0.1:" + port + "/cbb", false));
    }

    @Test(timeout = 20000)
    public void turingSession() throws Exception {
        runSession(env(BrarivikHostEnv.HostType.TURING_PRI, "ws://127.0.0.1:" + port + "/turing", false));
    }

    @Test
    public void nullArgumentsAndCallsBeforeAnySession() {
        // Both a null request and a null env are expected to be rejected with
        // IllegalArgumentException from createSession, not from the constructor.
        BrarivikClient client = new BrarivikClient(new BrarivikHostEnv());
        try {
            client.createSession(null, new Recorder());
            org.junit.Assert.fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            new BrarivikClient(null).createSession(new BrarivikRequest(), new Recorder());
            org.junit.Assert.fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        // Without a session every sending call returns false and the id is "", not null.
        assertFalse(client.sendMessage("{}"));
        assertFalse(client.sendData(new byte[4], 0, 4));
        assertFalse(client.endData());
        assertEquals("", client.getSessionId());
    }

    @Test(timeout = 30000)
    public void createSessionFailsWhenNoRouteAnswers() {
        Recorder rec = new Recorder();
        // Nothing listens on port 1, so the route request gets no answer and creation fails; a
        // later sendData must still return false.
        BrarivikClient client = new BrarivikClient(env(BrarivikHostEnv.HostType.PRI, "127.0.0.1:1", false));
        assertFalse(client.createSession(new BrarivikRequest(), rec));
        assertFalse(client.sendData(new byte[4], 0, 4));
    }

    @Test(timeout = 30000)
    public void createSessionFailsWhenNothingListens() {
        BrarivikClient client = new BrarivikClient(env(BrarivikHostEnv.HostType.PRI, "ws://127.0.0.1:1/pri", true));
        assertFalse(client.createSession(new BrarivikRequest(), new Recorder()));
    }

    @Test(timeout = 10000)
    public void createSessionFailsWhenUpgradeIsRefused() throws Exception {
        Recorder rec = new Recorder();
        // The stub answers /none with 404, so the upgrade is refused. Exactly one error callback
        // is expected, and it may arrive after createSession returns, hence the wait.
        BrarivikClient client = new BrarivikClient(env(BrarivikHostEnv.HostType.PRI, "ws://127.0.0.1:" + port + "/none", true));
        assertFalse(client.createSession(new BrarivikRequest(), rec));
        await(() -> !rec.errors.isEmpty());
        assertEquals(1, rec.errors.size());
        assertEquals("", client.getSessionId());
    }
}
