/*
 * A plain result object handed to user callbacks, carrying an optional session id, a JSON content
 * string, an int status code and its description. Producers pick whichever constructor fits and
 * fill the rest through setters.
 */
package brarivik.sdk.core.common;

import com.alibaba.fastjson.JSONObject;

/**
 * 向用户反馈的事件。
 *
 */
public class BrarivikEvent {

    /**
     * Stays null when the event comes from one of the int-only constructors, as the WebSocket
     * handler's events do.
     */
    private String sessionId;
    /**
     * json格式返回结果
     */
    private String jsonContent;
    /**
     * 错误码
     */
    private int statusCode;
    /**
     * 错误码描述
     */
    private String statusDesc;

    /**
     * The code defaults to 0, the same value as BrarivikError.OK.
     */
    public BrarivikEvent() { }

    public BrarivikEvent(int status) {
        this.statusCode = status;
    }

    public BrarivikEvent(String sessionId, int statusCode, String desc) {
        this.sessionId = sessionId;
        this.statusCode = statusCode;
        this.statusDesc = desc;
    }

    public BrarivikEvent(int status, String desc) {
        this.statusCode = status;
        this.statusDesc = desc;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The accessor names (content, code, desc) differ from the field names, and fastjson
     * serialises by getters, so toString emits the accessor names as JSON keys.
     */
    public String getContent() {
        return jsonContent;
    }

    public void setContent(String content) {
        this.jsonContent = content;
    }

    public int getCode() {
        return statusCode;
    }

    public void setCode(int status) {
        this.statusCode = status;
    }

    public String getDesc() {
        return statusDesc;
    }

    public void setDesc(String desc) {
        this.statusDesc = desc;
    }

    @Override
    public String toString() {
        // fastjson leaves out null properties by default, so an event without a session id or
        // content prints without those keys.
        return JSONObject.toJSONString(this);
    }

}
