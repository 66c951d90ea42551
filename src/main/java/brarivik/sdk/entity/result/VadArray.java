/*
 * Wraps an array of VadItem entries in ws, stored and returned as given.
 */
package brarivik.sdk.entity.result;

public class VadArray {
    private VadItem[] ws;

    public VadItem[] getWs() {
        return ws;
    }

    public void setWs(VadItem[] ws) {
        this.ws = ws;
    }
}
