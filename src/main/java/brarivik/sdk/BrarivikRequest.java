/*
 * Holds the settings for one session. getAllParameters merges the aue and rate fields into the
 * free-form comma-separated parameters string, and BrarivikBizPri and BrarivikBizTuring read that
 * merged string for begin messages and route flags.
 */
package brarivik.sdk;

import org.apache.commons.lang3.StringUtils;

public class BrarivikRequest {
    /**
     * 若parameters中已含aue或rate关键字，则不再追加对应的aue和rate
     */
    private String parameters;
    private String lang;
    private int rate;
    private String aue;
    private String action;
    private String trackId;
    private String engine;
    private String hotwordId;

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getAue() {
        return aue;
    }

    public void setAue(String aue) {
        this.aue = aue;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getEngine() {
        return engine;
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    /**
     * Example: parameters "lang=en", aue "raw" and rate 16000 give "lang=en,aue=raw,rate=16000".
     * With parameters null, the same fields give "aue=raw,rate=16000", and with no aue and rate 0
     * the result is null. The keyword check is a plain substring test on the whole string, so any
     * key or value that contains "aue" or "rate" stops that pair from being appended.
     */
    public String getAllParameters() {
        StringBuilder param = null;
        if (null != parameters) {
            param = new StringBuilder(parameters);
            if (!parameters.contains("aue") && !StringUtils.isEmpty(aue)) {
                param.append(",aue=" + aue);
            }
            // rate must be positive to be appended, so 0, the int default, counts as unset.
            if (!parameters.contains("rate") && rate > 0) {
                param.append(",rate=" + rate);
            }
            return param.toString();
        } else {
            param = new StringBuilder();
            if (!StringUtils.isEmpty(aue) && rate > 0) {
                param.append("aue=" + aue + ",rate=" + rate);
            } else if (!StringUtils.isEmpty(aue)) {
                param.append("aue=" + aue);
            } else if (rate > 0) {
                param.append("rate=" + rate);
            } else {
                param = null;
            }
        }
        return param != null ? param.toString() : null;
    }

    public String getHotwordId() {
        return hotwordId;
    }

    public void setHotwordId(String hotwordId) {
        this.hotwordId = hotwordId;
    }
}
