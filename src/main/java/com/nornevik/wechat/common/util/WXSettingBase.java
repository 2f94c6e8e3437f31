/*
 * Carries one app's registered credentials and options, together with its cached access token,
 * jsapi ticket and their expiry times, which WXSetting reads and updates through the getters and
 * setters.
 */
package com.nornevik.wechat.common.util;

public class WXSettingBase {
    private String keyName;
    private String corpid;
    private String corpsecret;
    /**
     * An empty string means no token yet, which WXSetting treats as a reason to fetch.
     */
    private String access_token = "";
    /**
     * Expiry times are epoch milliseconds; starting at creation time makes a new entry count as
     * expired almost at once.
     */
    private Long expirestime = System.currentTimeMillis();
    private String jsapi_ticket = "";
    /**
     * Same rules as the token fields, applied to the jsapi ticket.
     */
    private Long jsapiTicketExpirestime = System.currentTimeMillis();
    /**
     * This default is overwritten by both constructors.
     */
    private Integer agentid = 0;
    private String remoteurl;
    /**
     * Put in front of the caller's state in the authorization link.
     */
    private String state;
    private Boolean flag;

    public WXSettingBase(String keyName, String corpid, String corpsecret, Integer agentid, String remoteurl, Boolean flag) {
        // The state defaults to the key name, so key wxqy gets state wxqy.
        this(keyName, corpid, corpsecret, agentid, remoteurl, flag, keyName);
    }
    
    /**
     * Takes the state explicitly; the shorter constructor delegates here.
     */
    public WXSettingBase(String keyName, String corpid, String corpsecret, Integer agentid, String remoteurl, Boolean flag, String state) {
        this.keyName = keyName;
        this.corpid = corpid;
        this.corpsecret = corpsecret;
        this.agentid = agentid;
        this.remoteurl = remoteurl;
        this.flag = flag;
        this.state = state;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getCorpid() {
        return corpid;
    }

    public void setCorpid(String corpid) {
        this.corpid = corpid;
    }

    public String getCorpsecret() {
        return corpsecret;
    }

    public void setCorpsecret(String corpsecret) {
        this.corpsecret = corpsecret;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public Long getExpirestime() {
        return expirestime;
    }

    public void setExpirestime(Long expirestime) {
        this.expirestime = expirestime;
    }

    public String getJsapi_ticket() {
        return jsapi_ticket;
    }

    public void setJsapi_ticket(String jsapi_ticket) {
        this.jsapi_ticket = jsapi_ticket;
    }
    
    public Long getJsapiTicketExpirestime() {
        return jsapiTicketExpirestime;
    }

    public void setJsapiTicketExpirestime(Long jsapiTicketExpirestime) {
        this.jsapiTicketExpirestime = jsapiTicketExpirestime;
    }

    public Integer getAgentid() {
        return agentid;
    }

    public void setAgentid(Integer agentid) {
        this.agentid = agentid;
    }

    public String getRemoteurl() {
        return remoteurl;
    }

    public void setRemoteurl(String remoteurl) {
        this.remoteurl = remoteurl;
    }
    
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
