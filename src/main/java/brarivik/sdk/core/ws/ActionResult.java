/*
 * A mutable holder for an action name, id, content and code, with public fields that fastjson
 * writes out in toString.
 */
package brarivik.sdk.core.ws;

import com.alibaba.fastjson.JSONObject;

public class ActionResult {

    public String action;
    public int id;
    public String content;
    public int code;

    public ActionResult(String action) {
        this.action = action;
    }

    public ActionResult() { }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

}
