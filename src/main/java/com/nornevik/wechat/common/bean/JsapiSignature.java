/*
 * Holds what getJsapiSignature hands back: the app id, a timestamp in seconds, a 16-character
 * letters-and-digits nonce, the page URL, and the signature. WXSettingTest shows the signature is
 * the SHA-1 of jsapi_ticket, noncestr, timestamp and url, joined by & in that order.
 */
package com.nornevik.wechat.common.bean;

/**
 * jsapi签名所需要的参数，见WXSetting.getJsapiSignature
 */
public class JsapiSignature {
    private String appId;
    private long timestamp;
    private String nonceStr;
    private String url;
    private String signature;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
