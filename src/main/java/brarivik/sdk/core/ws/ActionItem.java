/*
 * Command bean of two strings, both null until set, with plain accessors and no checks.
 */
package brarivik.sdk.core.ws;

/**
 * 发往服务端的指令，如{"action":"begin","param":"..."}；param为null时不输出。
 */
public class ActionItem {
    private String action;
    private String param;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
