/*
 * Unit checks for the three protocol classes and the route helper, calling their methods directly
 * instead of going through a client. Only the route test needs a server, and it starts its own
 * stub on a free port. The rest feed in JSON strings or Netty frames and read back bytes, strings
 * or converted JSON.
 */
package brarivik.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brarivik.sdk.BrarivikClientTest;
import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.core.common.BrarivikRouteUtil;
import brarivik.sdk.core.ws.ActionResult;
import brarivik.sdk.entity.result.RouteResult;
import brarivik.stub.BrarivikStubServer;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.URI;

import org.junit.Test;

/**
 * 各协议的规则：路由主机列表、私有化协议的帧头与结束判断、CBB结果转换与地址
 */
public class BrarivikBizTest {

    private static BrarivikHostEnv env(String url, boolean direct) {
        return BrarivikClientTest.env(BrarivikHostEnv.HostType.PRI, url, direct);
    }

    /**
     * getRoute is the only call here that hands the request to the object, so the ack and
     * offline_pk_on cases below depend on it; in direct mode it returns the url unchanged as a
     * URI.
     */
    private static BrarivikBizPri pri(String parameters) {
        BrarivikBizPri biz = new BrarivikBizPri();
        BrarivikRequest req = new BrarivikRequest();
        req.setParameters(parameters);
        assertEquals(URI.create("ws://127.0.0.1:1/pri"), biz.getRoute(env("ws://127.0.0.1:1/pri", true), req));
        return biz;
    }

    @Test
    public void routeTriesEachHostUntilOneAnswers() throws Exception {
        int port = BrarivikStubServer.port(BrarivikStubServer.start(0));
        BrarivikRequest req = new BrarivikRequest();
        // Port 1 does not answer, so the result comes from the second host. With no engine or lang
        // set, the query is engine=ast&lang=cn, which the stub echoes into proxy_uri.
        RouteResult route = BrarivikRouteUtil.getRoute(env("127.0.0.1:1,127.0.0.1:" + port, false), req);
        assertEquals(0, route.getOk());
        assertEquals("ws://127.0.0.1:" + port + "/pri?engine=ast&lang=cn", route.getProxy_identity().getProxy_uri());

        req.setEngine("iat");
        req.setLang("en");
        // Same lookup with ';' as the separator and an explicit engine and lang.
        route = BrarivikRouteUtil.getRoute(env("127.0.0.1:1;127.0.0.1:" + port, false), req);
        assertEquals("ws://127.0.0.1:" + port + "/pri?engine=iat&lang=en", route.getProxy_identity().getProxy_uri());
    }

    @Test
    public void priFramesCarryASequenceHeader() {
        BrarivikBizPri biz = pri(null);
        // The header is a 4-byte big-endian sequence followed by 4 zero bytes, and offset 1 with
        // length 3 copies bytes 1, 2, 3. The first frame carries 2 and the next one 3, one more
        // per frame.
        byte[] frame = biz.getDataMsg(new byte[]{9, 1, 2, 3}, 1, 3);
        assertArrayEquals(new byte[]{0, 0, 0, 2, 0, 0, 0, 0, 1, 2, 3}, frame);
        frame = biz.getDataMsg(new byte[]{4}, 0, 1);
        assertArrayEquals(new byte[]{0, 0, 0, 3, 0, 0, 0, 0, 4}, frame);
    }

    @Test
    public void priResAckOnlyWithAckOn() {
        String content = "{\"sn\":7,\"msgtype\":\"progressive\"}";
        // Without ack=1 in the parameters no acknowledgement is built; with it, param is the
        // result's sn as a string.
        assertNull(pri("x=1").getResAck(content));
        assertEquals("{\"action\":\"res_ack\",\"param\":\"7\"}", pri("ack=1").getResAck(content));
    }

    @Test
    public void priLastResultByLsOrPkLs() {
        String lsOnly = "{\"msgtype\":\"sentence\",\"ls\":true,\"pk_ls\":false}";
        String pkOnly = "{\"msgtype\":\"sentence\",\"ls\":false,\"pk_ls\":true}";
        BrarivikBizPri biz = pri(null);
        // By default a sentence is last when ls is true. With offline_pk_on=1, pk_ls decides
        // instead, and a progressive result is never last.
        assertTrue(biz.isLast(lsOnly));
        assertFalse(biz.isLast(pkOnly));
        assertFalse(biz.isLast("{\"msgtype\":\"progressive\",\"ls\":true}"));
        biz = pri("offline_pk_on=1");
        assertFalse(biz.isLast(lsOnly));
        assertTrue(biz.isLast(pkOnly));
    }

    private static JSONObject cbb(String message) {
        // A successful conversion yields action "result" with the lattice JSON as content.
        ActionResult res = new BrarivikBizCbb().convertResult(new TextWebSocketFrame(message));
        assertEquals("result", res.action);
        return JSONObject.parseObject(res.content);
    }

    @Test
    public void cbbConvertResult() {
        // seg_id becomes sn, type 1 becomes progressive, st.ed becomes ed, and rt[0].ws becomes
        // ws; a word entry without cw gets an empty cw array.
        JSONObject lattice = cbb("{\"seg_id\":3,\"cn\":{\"st\":{\"type\":1,\"bg\":10,\"ed\":990,\"rt\":[{\"ws\":"
                + "[{\"cw\":[{\"w\":\"毕\",\"id\":1,\"sc\":0.5}],\"bg\":0},{\"bg\":500}]}]}},\"ls\":false}");
        assertEquals("progressive", lattice.getString("msgtype"));
        assertEquals(3, lattice.getIntValue("sn"));
        assertEquals(990, lattice.getIntValue("ed"));
        assertEquals("毕", lattice.getJSONArray("ws").getJSONObject(0).getJSONArray("cw").getJSONObject(0).getString("w"));
        assertEquals(0, lattice.getJSONArray("ws").getJSONObject(1).getJSONArray("cw").size());

        // type 0 gives sentence, and a missing rt gives an empty ws.
        lattice = cbb("{\"seg_id\":4,\"cn\":{\"st\":{\"type\":0}},\"ls\":true}");
        assertEquals("sentence", lattice.getString("msgtype"));
        assertEquals(0, lattice.getJSONArray("ws").size());

        // A message without the seg_id result shape converts to null.
        assertNull(new BrarivikBizCbb().convertResult(new TextWebSocketFrame("{\"action\":\"error\"}")));
    }

    @Test
    public void cbbUrlDropsParametersWithoutValue() {
        BrarivikRequest req = new BrarivikRequest();
        // "bad" has no '=', so it is dropped, while a=1 is appended after the fixed lang, codec
        // and samplerate pairs.
        req.setParameters("a=1,bad");
        String url = new BrarivikBizCbb().getRoute(env("ws://127.0.0.1:1/cbb", false), req).toString();
        assertTrue(url, url.startsWith("ws://127.0.0.1:1/cbb?lang=cn&codec=pcm_s16le&samplerate=16000&"));
        assertTrue(url, url.endsWith("&a=1"));
        assertFalse(url, url.contains("bad"));
    }

    @Test
    public void turingDropsBinaryFramesWithSpareCapacity() {
        // Eight bytes are written into a 64-byte buffer, and the Turing converter returns null for
        // this frame.
        BinaryWebSocketFrame frame = new BinaryWebSocketFrame(Unpooled.buffer(64).writeBytes(new byte[8]));
        assertNull(new BrarivikBizTuring().convertResult(frame));
    }
}
