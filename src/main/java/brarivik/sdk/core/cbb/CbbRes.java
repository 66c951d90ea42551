/*
 * Public-field holder for a CBB result, wrapping nested CbbResCn content.
 */
package brarivik.sdk.core.cbb;

public class CbbRes {
	public int seg_id;
	public boolean ls;
	public CbbResCn cn;
	public CbbRes(){
		
	}
}
