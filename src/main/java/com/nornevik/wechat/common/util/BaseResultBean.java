/*
 * errcode is an Integer, so a reply without that field leaves it null rather than 0; MediaTest
 * relies on this for a successful upload.
 */
package com.nornevik.wechat.common.util;

/**
 * 接口返回的错误码和错误信息，errcode为0时表示成功
 */
public class BaseResultBean {
    private Integer errcode;
    private String errmsg;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
