/*
 * Holds one result segment as a fastjson-mapped bean: int values bg, ed, sn, seg_id and pa, flags
 * ls and pk_ls, strings such as rl, org_rl, msgtype, sc, text, data, msppData and uuid, a
 * VadArray, and an array of ResultItem entries in ws. Each field carries a JSONField ordinal that
 * fixes its place when the object is written as JSON, so output order follows the ordinals, not
 * the declaration order. Some setters return this for chaining; others return void.
 */
package brarivik.sdk.entity.result;

import com.alibaba.fastjson.annotation.JSONField;

public class LatticeItem {
    /**
     * Ordinal 95 writes text after ws and before data, although it is declared first.
     */
    @JSONField(ordinal = 95)
    private String text;
    @JSONField(ordinal = 10)
    private int bg;
    @JSONField(ordinal = 20)
    private int ed;

    @JSONField(ordinal = 45)
    private boolean pk_ls;

    @JSONField(ordinal = 22)
    private String org_rl;

    @JSONField(ordinal = 25)
    private String rl;

    @JSONField(ordinal = 48)
    private String res_group_tag;

    @JSONField(ordinal = 40)
    private boolean ls;

    /**
     * This field is public as well as reachable through getVad and setVad, so other code may read
     * or replace vad directly without the setter.
     */
    @JSONField(ordinal = 80)
    public VadArray vad;

    @JSONField(ordinal = 110)
    private String uuid;

    /**
     * The array is stored by reference: setWs keeps the caller's array, and getWs returns that
     * same array.
     */
    @JSONField(ordinal = 90)
    private ResultItem[] ws;

    @JSONField(ordinal = 50)
    private String msgtype;

    @JSONField(ordinal = 60)
    private int sn;

    @JSONField(ordinal = 70)
    private int seg_id;


    /**
     * pa and sc share ordinal 75, so they are written next to each other, after seg_id at 70 and
     * before vad at 80.
     */
    @JSONField(ordinal = 75)
    private int pa;

    @JSONField(ordinal = 75)
    private String sc;

    @JSONField(ordinal = 100)
    private String data;

    @JSONField(ordinal = 101)
    private String msppData;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ResultItem[] getWs() {
        return ws;
    }

    public LatticeItem setWs(ResultItem[] ws) {
        this.ws = ws;
        return this;
    }

    public int getBg() {
        return bg;
    }

    public LatticeItem setBg(int bg) {
        this.bg = bg;
        return this;
    }

    public int getEd() {
        return ed;
    }

    public LatticeItem setEd(int ed) {
        this.ed = ed;
        return this;
    }

    public String getRl() {
        return rl;
    }

    public LatticeItem setRl(String rl) {
        this.rl = rl;
        return this;
    }

    public String getRes_group_tag() {
        return res_group_tag;
    }

    public void setRes_group_tag(String res_group_tag) {
        this.res_group_tag = res_group_tag;
    }

    public String getOrg_rl() {
        return org_rl;
    }

    public void setOrg_rl(String org_rl) {
        this.org_rl = org_rl;
    }

    public boolean isLs() {
        return ls;
    }

    public LatticeItem setLs(boolean ls) {
        this.ls = ls;
        return this;
    }

    public boolean isPk_ls() {
        return pk_ls;
    }

    public void setPk_ls(boolean pk_ls) {
        this.pk_ls = pk_ls;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public LatticeItem setMsgtype(String msgtype) {
        this.msgtype = msgtype;
        return this;
    }

    public int getSn() {
        return sn;
    }

    public LatticeItem setSn(int sn) {
        this.sn = sn;
        return this;
    }

    /**
     * Sets the same seg_id field as setSeg_id, but returns this so it can sit in a setter chain.
     */
    public LatticeItem setSeg(int seg_id) {
        this.seg_id = seg_id;
        return this;
    }

    public int getPa() {
        return pa;
    }

    public LatticeItem setPa(int pa) {
        this.pa = pa;
        return this;
    }


    public int getSeg_id() {
        return seg_id;
    }

    public void setSeg_id(int seg_id) {
        this.seg_id = seg_id;
    }

    public String getSc() {
        return sc;
    }

    public void setSc(String sc) {
        this.sc = sc;
    }

    public VadArray getVad() {
        return vad;
    }

    public LatticeItem setVad(VadArray vad) {
        this.vad = vad;
        return this;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMsppData() {
        return msppData;
    }

    public void setMsppData(String msppData) {
        this.msppData = msppData;
    }
}
