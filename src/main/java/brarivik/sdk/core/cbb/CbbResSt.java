/*
 * Public-field holder with bg, ed, type and an array of CbbResRt.
 */
package brarivik.sdk.core.cbb;

public class CbbResSt {
	public int bg;
	public int ed;
	public int type;
	public CbbResRt[] rt;
	public CbbResSt(){
		
	}
}
