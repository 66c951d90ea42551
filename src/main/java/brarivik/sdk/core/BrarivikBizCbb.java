/*
 * Speaks a protocol in which all session settings go into the connect URL and audio is sent as raw
 * bytes. getRoute writes default lang and rate into the request and signs an auth string with
 * HMAC-SHA1 over the app id, key, a timestamp and a random UUID. It then appends that string, the
 * request fields and the custom parameters as query arguments. No begin, query or ack messages are
 * produced. convertResult turns text frames containing seg_id into lattice JSON and a started
 * frame into the session id.
 */
package brarivik.sdk.core;

import com.alibaba.fastjson.JSONObject;

import brarivik.sdk.BrarivikRequest;
import brarivik.sdk.core.cbb.CbbAction;
import brarivik.sdk.core.cbb.CbbRes;
import brarivik.sdk.core.cbb.CbbResSt;
import brarivik.sdk.core.common.BrarivikHostEnv;
import brarivik.sdk.core.ws.ActionResult;
import brarivik.sdk.core.ws.ActionType;
import brarivik.sdk.entity.result.LatticeItem;
import brarivik.sdk.entity.result.ResultItem;
import brarivik.sdk.entity.result.ResultWordItem;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikBizCbb implements BrarivikSession.IBrarivikBiz {
    private static Logger logger = LoggerFactory.getLogger(BrarivikBizCbb.class);
    private static final String LANG_CN = "cn";
    private static final String DEF_CODEC = "pcm_s16le";
    private static final int DEF_RATE = 16000;
    private static final int TYPE_PGS = 1;
    private static final int TIME_UNIT = 1;
    private static final String SEG_ID = "seg_id";

    @Override
    public URI getRoute(BrarivikHostEnv env, BrarivikRequest req) {
        // Clearing aue on the caller's request means audioEncode is always sent empty, and
        // getAllParameters adds no aue pair afterwards.
        req.setAue("");
        String codec = DEF_CODEC;

        // The defaults are written back into the request, so the caller's object keeps cn and
        // 16000 after this call.
        if (req.getLang() == null) {
            req.setLang(LANG_CN);
        }
        if (req.getRate() == 0) {
            req.setRate(DEF_RATE);
        }

        List<String> base = new ArrayList<String>();
        base.add("v1.0");
        base.add(env.getAppId());
        base.add(env.getApiKey());
        base.add(getDataStr());
        base.add(UUID.randomUUID().toString());
        // Stays null if encoding or signing throws, and the URL then carries the literal text
        // authString=null.
        String authStr = null;
        try {
            // 对URL编码后的基础串签名，签名追加到末尾后整体再做URL编码
            String baseString = URLEncoder.encode(String.join(",", base), "UTF-8");
            String sign = createSign(baseString, env.getApiSecret());
            // The signature is appended to the raw pieces, not to the encoded string, so each
            // field is encoded once in the final value.
            base.add(sign);
            String baseStr = String.join(",", base);
            authStr = Objects.toString(URLEncoder.encode(baseStr, "UTF-8"), "");
        } catch (Exception e) {
            logger.warn("", e);
        }

        StringBuilder url = new StringBuilder(env.getUrl()
                + "?lang=" + Objects.toString(req.getLang(), "")
                + "&codec=" + Objects.toString(codec, "")
                + "&samplerate=" + Objects.toString(req.getRate(), "")
                + "&hotWordId=" + Objects.toString(req.getHotwordId(), "")
                + "&audioEncode=" + Objects.toString(req.getAue(), "")
                + "&authString=" + authStr
                + "&trackId=" + req.getTrackId());
        if (req.getParameters() != null) {
            // Each comma-separated k=v entry is appended without encoding. An entry with no '=' or
            // an empty value splits into fewer than two parts and is skipped, so "a=1,b" adds only
            // &a=1. URI.create throws IllegalArgumentException if any appended text holds
            // characters illegal in a URI, such as a space.
            String[] kvs = req.getParameters().split(",");
            for (String tmpKv : kvs) {
                String[] kV = tmpKv.split("=");
                if (kV.length < 2) {
                    logger.warn("custom_param error:{}", tmpKv);
                    continue;
                }
                url.append("&" + tmpKv);
            }
        }
        return URI.create(url.toString());
    }

    @Override
    public byte[] getDataMsg(byte[] data, int offset, int len) {
        // Audio is forwarded as a plain copy of the slice, with no header.
        byte[] buffer = new byte[len];
        System.arraycopy(data, offset, buffer, 0, len);
        return buffer;
    }

    @Override
    public String getEndMsg() {
        return "{\"end\":true}";
    }

    @Override
    public String getQueryMsg() {
        return null;
    }

    @Override
    public String getBeginMsg(BrarivikRequest req) {
        // No begin message is built, because lang, rate and the custom parameters already travel
        // in the route URL.
        return null;
    }

    @Override
    public String getResAck(String content) {
        return null;
    }

    @Override
    public boolean isNeedBeginAck() {
        return true;
    }

    @Override
    public ActionResult convertResult(WebSocketFrame frame) {
        // Binary and other non-text frames are ignored by returning null, and so is text that
        // matches neither branch or fails to parse.
        if (!(frame instanceof TextWebSocketFrame)) {
            logger.info("ignore msg:{}", frame);
            return null;
        }
        String content = ((TextWebSocketFrame) frame).text();
        // {"seg_id":0,"cn":{"st":{"type":1,"rt":[{"ws":[{"cw":[{"w":"毕","id":1,"sc":0.00}],"bg":0}]}],"bg":0}},"ls":false}
        if (content.contains(SEG_ID)) {
            try {
                CbbRes res = JSONObject.parseObject(content, CbbRes.class);
                ActionResult actionRes = new ActionResult();
                String lattice = transResult(res);
                actionRes.action = ActionType.RESULT;
                actionRes.content = lattice;
                return actionRes;
            } catch (Exception e) {
                logger.error("", e);
                return null;
            }
        } else if (content.contains(ActionType.CBB_STARTED)) {
            ActionResult actionRes = new ActionResult();
            try {
                CbbAction cbbres = JSONObject.parseObject(content, CbbAction.class);
                actionRes.action = ActionType.CBB_STARTED;
                actionRes.content = cbbres.getSessionId();
                return actionRes;
            } catch (Exception e) {
                logger.error("onWsMessage json error:", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean isLast(String content) {
        return false;
    }


    /**
     * Maps the first rt entry of res.cn.st into a LatticeItem and serializes it. A null cn or st
     * throws, which convertResult catches and turns into null. Multiplying by TIME_UNIT, which is
     * 1, leaves bg and ed unchanged. Type 1 marks the item progressive and any other value marks
     * it sentence. Null ws or cw arrays become empty ones, so the JSON always holds arrays.
     */
    private String transResult(CbbRes res) {
        LatticeItem item = new LatticeItem();
        CbbResSt st = res.cn.st;
        item.setBg(st.bg * TIME_UNIT);
        item.setEd(st.ed * TIME_UNIT);
        item.setMsgtype("sentence");
        if (TYPE_PGS == st.type) {
            item.setMsgtype("progressive");
        }
        item.setSn(res.seg_id);
        item.setLs(res.ls);
        if (null != st.rt && st.rt.length > 0) {
            item.setWs(st.rt[0].ws);
        }

        if (null == item.getWs()) {
            item.setWs(new ResultItem[0]);
        }

        for (ResultItem tmpItem : item.getWs()) {
            ResultWordItem[] w = tmpItem.getCw();
            if (null == w) {
                tmpItem.setCw(new ResultWordItem[0]);
            }
        }
        return JSONObject.toJSONString(item);
    }

    private String getDataStr() {
        // 带时区偏移的时间戳
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
        return format.format(new Date());
    }

    private String createSign(String baseString, String accessKeySecret)
            throws Exception {
        // Returns the Base64 of the HMAC-SHA1 of the URL-encoded base string, keyed by the UTF-8
        // bytes of the api secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec keySpec
                = new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "UTF-8");
        mac.init(keySpec);
        byte[] bytes = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

}
