/*
 * Mutable settings the client reads to pick a protocol, reach the service and pace audio sends. It
 * is filled through setters before use; the tests set type, url, direct flag and three credential
 * strings for each case. No setter checks its argument, so null, zero or negative values are kept
 * as given.
 */
package brarivik.sdk.core.common;

/**
 * 交互环境：服务类型、地址与鉴权信息。
 * 默认类型为私有化服务（BrarivikBizPri），只设置url即可使用。
 */
public class BrarivikHostEnv {

    /**
     * CBB_PUB使用BrarivikBizCbb，TURING_PRI使用BrarivikBizTuring，PRI使用BrarivikBizPri。
     */
    public enum HostType {
        PRI, CBB_PUB, TURING_PRI
    }

    private HostType type = HostType.PRI;
    /**
     * 私有化服务为路由主机（可用','或';'分隔多个），直连及其他类型为ws地址
     */
    private String url;
    private String appId;
    private String apiKey;
    private String apiSecret;
    /**
     * 连接超时，单位ms
     */
    private int timeout = 5000;
    /**
     * 允许未确认的音频帧数，超过后发送线程等待1s
     */
    private int frameGap = 50;
    /**
     * 直连模式：跳过路由获取，直接连接url
     */
    private boolean direct;

    public HostType getType() {
        return type;
    }

    public void setType(HostType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getFrameGap() {
        return frameGap;
    }

    public void setFrameGap(int frameGap) {
        this.frameGap = frameGap;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }
}
