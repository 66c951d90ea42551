/*
 * Shared String constants for action names. CBB_STARTED carries the value "started", and RES_ACK
 * carries "res_ack".
 */
package brarivik.sdk.core.ws;

public class ActionType {

    public static final String BEGIN = "begin";

    public static final String QUERY = "query";

    public static final String END = "end";

    public static final String RESULT = "result";

    public static final String SET_PARAM = "set_param";
    
    public static final String RES_ACK = "res_ack";

    public static final String CBB_STARTED = "started";

}
