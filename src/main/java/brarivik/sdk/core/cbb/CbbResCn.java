/*
 * Public-field holder linking a CBB result to its CbbResSt section.
 */
package brarivik.sdk.core.cbb;

public class CbbResCn {
	public CbbResSt st;
	public CbbResCn(){
		
	}
}
