/*
 * Speaks a protocol of JSON action messages and binary audio frames that each carry an 8-byte
 * header, with flow control on the sending side. getRoute reads the frame gap and the
 * offline_pk_on and ack flags from the request's merged parameters. It then either uses the direct
 * URL or asks BrarivikRouteUtil for a proxy URI. getDataMsg numbers each audio frame and pauses
 * when too many are unacknowledged. convertResult stores the number carried by each incoming
 * binary frame in lastAckSn and parses text frames as ActionResult.
 */
package brarivik.sdk.core;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.core.common.BrarivikRouteUtil;
import brarivik.sdk.core.ws.ActionItem;
import brarivik.sdk.core.ws.ActionResult;
import brarivik.sdk.core.ws.ActionType;
import brarivik.sdk.entity.result.LatticeItem;
import brarivik.sdk.entity.result.RouteResult;
import brarivik.sdk.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikBizPri implements BrarivikSession.IBrarivikBiz {
    private static Logger logger = LoggerFactory.getLogger(BrarivikBizPri.class);
    private static final int MAX_GET_ROUTE = 3;  // 最多获取路由次数
    private static final int CONN_ROUTE_TIMEOUT = 3000;  // 获取路由失败重试间隔
    /**
     * Starts at 1 and is incremented before use, so the first audio frame carries 2.
     */
    private AtomicInteger index = new AtomicInteger(1);
    private static final int HEAD_LEN = 8;
    private static final long GAP_WAIT_UNIT = 1000;
    private static final CharSequence OFFLINE_PK_ON = "offline_pk_on=1";
    private static final CharSequence TAG_ACK_OPEN = "ack=1";
    /**
     * Written by convertResult and read by getDataMsg, and volatile so the reader sees the latest
     * write across threads. A value of 0 means no acknowledgement has arrived yet, which disables
     * the pause.
     */
    protected volatile int lastAckSn = 0;
    private int frameGap;
    private boolean isOfflinePk = false;
    private boolean isResAck = false;

    @Override
    public URI getRoute(BrarivikHostEnv hostEnv, BrarivikRequest req) {
        URI ret = null;
        frameGap = hostEnv.getFrameGap();
        String param = req.getAllParameters();
        // Both flags come from substring tests and are only ever set to true. They are set before
        // the direct-mode return, so they apply in both modes.
        if (null != param && param.contains(OFFLINE_PK_ON)) {
            isOfflinePk = true;
        }
        logger.debug("isOfflinePk={}", isOfflinePk);

        if (null != param && param.contains(TAG_ACK_OPEN)) {
            isResAck = true;
        }
        // 直连模式跳过获取路由，直接使用地址
        if (hostEnv.isDirect()) {
            return URI.create(hostEnv.getUrl());
        }

        // Up to three attempts, 3 s apart, including a wait after the last failure. If all fail,
        // ret stays null. An interrupted wait keeps the interrupt flag and ends the attempts.
        for (int i = 0; i < MAX_GET_ROUTE; i++) {
            RouteResult route = BrarivikRouteUtil.getRoute(hostEnv, req);
            // A route counts as found only when it is non-null and getOk() is 0.
            if (null != route && 0 == route.getOk()) {
                ret = URI.create(route.getProxy_identity().getProxy_uri());
                logger.info("connRoute success,count:{}", i);
                break;
            } else {
                if (i >= MAX_GET_ROUTE) {
                    return null;
                }
                logger.warn("connRoute error:{}, retry {}", route, i);
                try {
                    Thread.sleep(CONN_ROUTE_TIMEOUT);
                } catch (InterruptedException e) {
                    logger.warn("", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public String getBeginMsg(BrarivikRequest req) {
        ActionItem item = new ActionItem();
        item.setAction(ActionType.BEGIN);
        item.setParam(req.getAllParameters());
        return JSONObject.toJSONString(item);
    }

    @Override
    public String getResAck(String content) {
        if (!isResAck) {
            return null;
        }
        // sn falls back to 0 when the content has no "sn" text or does not parse.
        int sn = getResSn(content);
        ActionItem item = new ActionItem();
        item.setAction(ActionType.RES_ACK);
        item.setParam("" + sn);
        return JSONObject.toJSONString(item);
    }

    @Override
    public boolean isNeedBeginAck() {
        return true;
    }

    @Override
    public String getEndMsg() {
        ActionItem item = new ActionItem();
        item.setAction(ActionType.END);
        item.setParam(null);
        return JSONObject.toJSONString(item);
    }

    @Override
    public String getQueryMsg() {
        ActionItem item = new ActionItem();
        item.setAction(ActionType.QUERY);
        item.setParam(null);
        return JSONObject.toJSONString(item);
    }

    @Override
    public byte[] getDataMsg(byte[] data, int offset, int len) {
        // The first 4 header bytes hold the frame counter in big-endian order, so 258 becomes 00
        // 00 01 02. Bytes 4 to 7 stay zero, and the audio starts at offset 8.
        byte[] buffer = new byte[len + HEAD_LEN];
        System.arraycopy(data, offset, buffer, HEAD_LEN, len);

        int val = index.incrementAndGet();
        buffer[0] = (byte) ((val >> 24) & 0xFF);
        buffer[1] = (byte) ((val >> 16) & 0xFF);
        buffer[2] = (byte) ((val >> 8) & 0xFF);
        buffer[3] = (byte) ((val >> 0) & 0xFF);

        // Example: frameGap 50, lastAckSn 100 and val 151 give 51 cached frames, so this call
        // sleeps one second before returning. It waits once per frame, not until acknowledgements
        // catch up. An interrupt restores the flag and returns the frame without the full wait.
        int cachedFrames = val - lastAckSn;
        if (lastAckSn > 0 && cachedFrames > frameGap) {
            try {
                Thread.sleep(GAP_WAIT_UNIT);
                logger.debug("sendData_wait... cachedFrames:{} > {}", cachedFrames, frameGap);
            } catch (InterruptedException e) {
                logger.error("", e);
                Thread.currentThread().interrupt();
            }
        }
        return buffer;
    }

    @Override
    public ActionResult convertResult(WebSocketFrame frame) {
        // Binary frames carry only an acknowledgement: the int read from offset 4 overwrites
        // lastAckSn, and nothing is passed on.
        if (frame instanceof BinaryWebSocketFrame) {
            BinaryWebSocketFrame byteFrame = (BinaryWebSocketFrame) frame;
            ByteBuf buff = byteFrame.content();
            int bufflen = buff.readableBytes();
            byte[] data = new byte[bufflen];
            buff.readBytes(data);
            int sn = ByteUtils.byte2int(data, 4, false);

            if (sn > 0 && (sn % 100 == 0)) {
                logger.info("recv sn:{},sent_sn:{}", sn, index.get());
            }
            lastAckSn = sn;
            return null;
        }
        // Any frame that is not binary is cast to text. A parse failure returns a fresh
        // ActionResult with code -1 rather than null.
        String content = ((TextWebSocketFrame) frame).text();
        ActionResult actionRes = new ActionResult();
        try {
            actionRes = JSONObject.parseObject(content, ActionResult.class);
        } catch (Exception e) {
            actionRes.code = -1;
            logger.error("onWsMessage json exception:", e);
        }
        return actionRes;
    }

    @Override
    public boolean isLast(String content) {
        try {
            // Only sentence results can count as last. With offline_pk_on=1 the pk_ls field
            // decides, otherwise ls does, and a parse error gives false.
            if (null != content && content.contains("sentence")) {
                LatticeItem lattice = JSONObject.parseObject(content, LatticeItem.class);
                if (isOfflinePk) {
                    return lattice.isPk_ls();
                }
                return lattice.isLs();
            }
        } catch (Exception e) {
            logger.info("", e);
        }
        return false;
    }

    private int getResSn(String content) {
        try {
            if (null != content && content.contains("sn")) {
                LatticeItem lattice = JSONObject.parseObject(content, LatticeItem.class);
                return lattice.getSn();
            }
        } catch (Exception e) {
            logger.info("", e);
        }
        return 0;
    }
}
