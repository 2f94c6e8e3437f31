/*
 * Builds the Weixin web authorization link that sends a user back with a code, and exchanges that
 * code for the user's identity. The link's appid and state prefix come from the WXSetting entry
 * for the key given at construction. To exchange a code, keys starting with an enterprise prefix
 * call the enterprise endpoint with the cached access token. Other keys send the registered id and
 * secret directly. The JSON reply is parsed into Oauth2ResultBean with Gson.
 */
package com.nornevik.wechat.common.oauth2;

import com.google.gson.Gson;
import com.nornevik.wechat.common.util.HttpRequest;
import com.nornevik.wechat.common.util.WXSetting;
import com.nornevik.wechat.common.util.WXSettingBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Oauth2 {
    private String keyName;
    private WXSetting setting;
    public Oauth2(String keyName) {
        this.keyName = keyName;
        this.setting = WXSetting.getInstance();
    }
    
    /**
     * 获取用于获取code的微信链接
     * @param redirect_uri 重定向到的链接
     * @param state 用户自定义参数，附加在配置的state之后
     * @return
     */
    public String getCodeUrl(String redirect_uri, String state) {
        try {
            // The redirect target sits inside a query parameter, so it is URL-encoded; if encoding
            // fails, the method prints the trace and returns null.
            redirect_uri = URLEncoder.encode(redirect_uri, "utf-8");
            StringBuilder builder = new StringBuilder();
            builder.append("https://open.weixin.qq.com/connect/oauth2/authorize");
            builder.append("?appid=");
            builder.append(setting.getCorpid(keyName));
            builder.append("&redirect_uri=");
            builder.append(redirect_uri);
            builder.append("&response_type=code&scope=snsapi_base&state=");
            // The configured state (the key name unless set otherwise) is followed by the caller's
            // state, so key wx with state abc yields state=wxabc.
            builder.append(setting.getState(keyName));
            builder.append(state);
            builder.append("#wechat_redirect");
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取用于获取code的微信链接
     * @param redirect_uri 重定向到的链接，会拼接在remoteurl之后
     * @return
     */
    public String getCodeUrl(String redirect_uri) {
        // Joins the remote URL and the path without doubling the slash: base/ plus /page gives
        // base/page, while base plus page gives basepage.
        if (setting.getRemoteUrl(keyName).endsWith("/") && redirect_uri.startsWith("/")) {
            redirect_uri = setting.getRemoteUrl(keyName) + redirect_uri.substring(1);
        } else {
            redirect_uri = setting.getRemoteUrl(keyName) + redirect_uri;
        }
        return getCodeUrl(redirect_uri, "");
    }
    
    /**
     * 根据code，获取用户的userId
     * @param code 微信重定向返回的code
     * @return
     */
    public Oauth2ResultBean getUserIdByCode(String code) {
        String url;
        if (keyName.startsWith(WXSetting.AGENTKEYNAME_WXWORK) || keyName.startsWith(WXSetting.AGENTKEYNAME_WXQY)) {
            url = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo?access_token=" + setting.getAccessToken(keyName)
                    + "&code=" + code;
        } else {
            WXSettingBase settingBase = setting.getSettingBase(keyName);
            url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + settingBase.getCorpid()
                    + "&secret=" + settingBase.getCorpsecret() +"&code=" + code + "&grant_type=authorization_code";
        }
        
        String resultJson = HttpRequest.get(url);
        Gson gson = new Gson();
        return gson.fromJson(resultJson, Oauth2ResultBean.class);
    }
    
    /**
     * 获取keyName
     * @return
     */
    public String getKeyName() {
        return keyName;
    }
}
