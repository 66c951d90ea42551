/*
 * Speaks a protocol that signs the connect URL through AuthUtils and sends a JSON begin action
 * with the request's merged parameters. After that it sends raw audio frames and JSON end or query
 * actions. It needs no begin acknowledgement and builds no result acks. Incoming binary frames are
 * only logged, and text frames are parsed into ActionResult.
 */
package brarivik.sdk.core;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.core.ws.ActionItem;
import brarivik.sdk.core.ws.ActionResult;
import brarivik.sdk.core.ws.ActionType;
import brarivik.sdk.utils.ByteUtils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import skynet.boot.auth.sdk.AuthUtils;

public class BrarivikBizTuring implements BrarivikSession.IBrarivikBiz {
    private static Logger logger = LoggerFactory.getLogger(BrarivikBizTuring.class);

    @Override
    public URI getRoute(BrarivikHostEnv hostEnv, BrarivikRequest req) {
        // Prints the unsigned URL to standard output rather than through the logger. The request
        // is not used when building the route.
        System.out.print("begin get url:" + hostEnv.getUrl());
        String host = AuthUtils.assembleRequestUrl(hostEnv.getUrl(), hostEnv.getApiKey(), hostEnv.getApiSecret());
        return URI.create(host);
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
        return null;
    }

    @Override
    public byte[] getDataMsg(byte[] data, int offset, int len) {
        // Audio goes out as a plain copy of the slice, with no sequence header.
        byte[] buffer = new byte[len];
        System.arraycopy(data, offset, buffer, 0, len);
        return buffer;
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
    public boolean isNeedBeginAck() {
        return false;
    }

    @Override
    public ActionResult convertResult(WebSocketFrame frame) {
        // Binary frames are read only to log every hundredth positive number found at offset 4.
        // Unlike BrarivikBizPri, nothing is stored, so no flow control applies.
        if (frame instanceof BinaryWebSocketFrame) {
            BinaryWebSocketFrame byteFrame = (BinaryWebSocketFrame) frame;
            ByteBuf buff = byteFrame.content();
            int bufflen = buff.readableBytes();
            byte[] data = new byte[bufflen];
            buff.readBytes(data);
            int sn = ByteUtils.byte2int(data, 4, false);

            if (sn > 0 && (sn % 100 == 0)) {
                logger.info("recv sn:" + sn);
            }
            return null;
        }
        // Non-binary frames are cast to text. A parse failure yields an ActionResult with code -1
        // rather than null.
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
        return false;
    }
}
