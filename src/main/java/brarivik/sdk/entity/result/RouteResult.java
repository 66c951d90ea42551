/*
 * Pairs an int ok with a RouteProxy in proxy_identity, and renders itself as JSON for logging.
 */
package brarivik.sdk.entity.result;

import com.alibaba.fastjson.JSONObject;

public class RouteResult {
    private int ok;

    private RouteProxy proxy_identity;

    public int getOk() {
        return ok;
    }

    public void setOk(int ok) {
        this.ok = ok;
    }

    public RouteProxy getProxy_identity() {
        return proxy_identity;
    }

    public void setProxy_identity(RouteProxy proxy_identity) {
        this.proxy_identity = proxy_identity;
    }

    /**
     * fastjson writes the object through its getters and, by default, leaves out a null
     * proxy_identity.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
