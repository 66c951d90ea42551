/*
 * Bean holding w, id and sc; the stub server sets only w and id, so sc stays 0.0 there.
 */
package brarivik.sdk.entity.result;

/**
 * Element of ResultItem.cw: one word, e.g. {"w":"毕","id":1,"sc":0.00}.
 */
public class ResultWordItem {
    private String w;
    private int id;
    private float sc;

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getSc() {
        return sc;
    }

    public void setSc(float sc) {
        this.sc = sc;
    }
}
