/*
 * Keeps at most one BrarivikSession per client. createSession checks its arguments, closes any
 * earlier session, builds a new one from the stored host environment and the listener, and
 * connects it with the request. The send, end and id methods then delegate to that session, so
 * they must follow a createSession call. Until a session exists they return false or an empty id.
 */
package brarivik.sdk;

import brarivik.sdk.core.BrarivikSession;
import brarivik.sdk.core.common.BrarivikHostEnv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrarivikClient {
    private static final Logger logger = LoggerFactory.getLogger(BrarivikClient.class);

    /**
     * Set only by createSession and null until the first call.
     */
    private BrarivikSession session;
    private BrarivikHostEnv host;

    public BrarivikClient(BrarivikHostEnv host){
        this.host = host;
    }

    /**
     * 注意：一个client同一时间只持有一个session，创建新session前会关闭旧session
     */
    public boolean createSession(BrarivikRequest request, BrarivikListener listener) {
        // host is checked here because the constructor accepts null. Any null argument throws
        // IllegalArgumentException before the old session is touched.
        if (null == host || null == request || null == listener) {
            logger.warn("arguments null");
            throw new IllegalArgumentException("arguments can't be null");
        }
        closeSession();
        session = new BrarivikSession(host, listener);
        logger.info("begin connect");
        // The connect result is returned as it is, and the new session stays assigned even when it
        // is false.
        boolean ret = session.connect(request);
        logger.info("connecthost,ret {}", ret);
        return ret;
    }

    public boolean sendMessage(String data) {
        if (null != session) {
            return session.sendMessage(data);
        }
        return false;
    }

    public boolean sendData(byte[] data, int offset, int length) {
        if (null != session) {
            return session.sendData(data, offset, length);
        }
        return false;
    }

    public boolean endData() {
        if (null != session) {
            return session.sendEndAction();
        }
        return false;
    }

    public String getSessionId() {
        if (null != session) {
            return session.getSessionId();
        }
        return "";
    }

    public void closeSession() {
        if (null != session) {
            session.closeChannle("CLIENT_CALL");
        }
    }
}
