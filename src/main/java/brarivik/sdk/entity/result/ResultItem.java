/*
 * Holds an int bg and an array of ResultWordItem entries in cw; the setter stores the array as
 * given.
 */
package brarivik.sdk.entity.result;

public class ResultItem {
    private int bg;
    private ResultWordItem[] cw;

    public int getBg() {
        return bg;
    }

    public void setBg(int bg) {
        this.bg = bg;
    }

    public ResultWordItem[] getCw() {
        return cw;
    }

    public void setCw(ResultWordItem[] cw) {
        this.cw = cw;
    }
}
