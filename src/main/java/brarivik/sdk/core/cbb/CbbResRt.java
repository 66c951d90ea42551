/*
 * Public-field holder for an array of ResultItem entries in CBB results.
 */
package brarivik.sdk.core.cbb;

import brarivik.sdk.entity.result.ResultItem;

public class CbbResRt {
	public ResultItem[] ws;
	public CbbResRt(){
		
	}
}
