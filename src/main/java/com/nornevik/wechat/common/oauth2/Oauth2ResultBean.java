/*
 * On a rejected code both fields stay null and errcode is 40029, as Oauth2Test checks.
 */
package com.nornevik.wechat.common.oauth2;

import com.nornevik.wechat.common.util.BaseResultBean;

/**
 * 根据code获取的用户信息：企业应用返回UserId，公众号返回openid
 */
public class Oauth2ResultBean extends BaseResultBean {
    private String UserId;
    private String openid;

    public String getUserId() {
        return UserId;
    }

    public String getOpenid() {
        return openid;
    }
}
