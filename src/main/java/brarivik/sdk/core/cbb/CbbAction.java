/*
 * Carries sid from the started message; getSessionId returns it unchanged.
 */
package brarivik.sdk.core.cbb;

/**
 * 服务端的started消息，如{"action":"started","sid":"..."}，sid为会话id。
 */
public class CbbAction {
	public String sid;
	public CbbAction(){
		
	}

	public String getSessionId(){
		return sid;
	}
}
