/*
 * Integer status codes, each followed by a Chinese description String that callers put together
 * into a BrarivikEvent. The codes fall into groups: 0 for success, -1 for unknown, 21xxx for
 * engine or session state and 30xxx for route, connection and query failures.
 */
package brarivik.sdk.core.common;

/**
 * Holds only static constants, so it is never instantiated in the code shown here.
 */
public class BrarivikError {

    public static final int      OK              = 0;

    /**
     * This is the only negative code, which keeps it apart from the positive failure ranges.
     */
    public static final int      UNKOWN          = -1;

    // 服务引擎已经释放，或者未开始会话

    /** 服务引擎已经释放，或者未开始会话 **/
    public static final int      NO_BEGIN        = 21001;

    /** 服务引擎已经释放 **/
    public static final String      DES_NO_BEGIN        = "服务引擎已经释放，或者未开始会话";

    // 没有空闲的服务
    /** 没有空闲的服务 **/
    public static final int      NO_FREE         = 21002;

    /** 没有空闲的服务 **/
    public static final String      DES_NO_FREE        = "没有空闲的服务";

    // 服务会话关闭
    /** 服务会话关闭 **/
    public static final int      SESSION_CLOSE   = 30000;

    /** 服务会话关闭 **/
    public static final String      DES_SESSION_CLOSE   = "服务会话关闭";

    /** 路由请求错误 **/
    public static final int      ROUTE_ERROR_CODE  = 30003;


    /** 路由请求错误 **/
    public static final String      ROUTE_ERROR  = "路由获取失败";

    /** WS连接发生异常 **/
    public static final int      CONN_EXCEP      = 30011;

    /** WS连接发生异常 **/
    public static final String      DES_CONN_EXCEP      = "WS连接发生异常";

    /** 连接WS服务器失败 **/
    public static final int      CONN_FAIL       = 30012;

    /** 连接WS服务器失败 **/
    public static final String      DES_CONN_FAIL       = "连接WS服务器失败";

    /** 连接WS服务器超时 **/
    public static final int      CONN_TIMEOUT    = 30013;

    /** 连接WS服务器超时 **/
    public static final String      DES_CONN_TIMEOUT    = "连接WS服务器超时";

    /** 查询结果异常 **/
    public static final int      QUERY_EXCEP     = 30014;

    /** 查询结果异常 **/
    public static final String      DES_QUERY_EXCEP     = "查询结果异常";

    /** WS连接被关闭 **/
    public static final int      CONN_CLOSE      = 30018;

    /** WS连接被关闭 **/
    public static final String      DES_CONN_CLOSE      = "WS连接被关闭";

}
