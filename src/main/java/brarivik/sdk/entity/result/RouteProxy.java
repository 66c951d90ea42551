/*
 * Carries one proxy_uri string, public and also reachable through a getter and setter.
 */
package brarivik.sdk.entity.result;

public class RouteProxy {
    public String proxy_uri;

    public String getProxy_uri() {
        return proxy_uri;
    }

    public void setProxy_uri(String proxy_uri) {
        this.proxy_uri = proxy_uri;
    }
}
