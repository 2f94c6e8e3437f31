/*
 * Holds a process-wide registry of Weixin app settings keyed by agent key name, and caches each
 * entry's access token and jsapi ticket. A new value is fetched over HTTP when the cached one is
 * empty, past its expiry time, or a refresh is forced. getInstance creates the singleton lazily
 * and registers four default keys with empty credentials, so register must be called again with a
 * real id and secret before any fetch can succeed. Ticket fetching depends on the access token,
 * and getJsapiSignature uses the ticket to build the page signature parameters.
 */
package com.nornevik.wechat.common.util;

import com.google.gson.Gson;
import com.nornevik.wechat.common.bean.JsapiSignature;

import java.util.HashMap;
import java.util.Map;

public class WXSetting {
    public static String AGENTKEYNAME_WX = "wx";
    public static String AGENTKEYNAME_WXQY = "wxqy";
    /**
     * Holds the same value as AGENTKEYNAME_WXQY, so both names refer to one registry entry.
     */
    public static String AGENTKEYNAME_WXQYCONTACT = "wxqy";
    public static String AGENTKEYNAME_WXWORK = "wxwork";
    
    public static String AGENTKEYNAME_WXWORKCONTACT = "wxworkcontact";

    private Map<String, WXSettingBase> settings;
    /**
     * Lifetime in milliseconds given to each fetched token or ticket: 6,000,000 ms is 100 minutes.
     */
    public int refreshInterval = 6000000;
    
    private static WXSetting instance;
    
    private WXSetting() {}
    
    /**
     * Synchronized so that two first callers cannot create two instances; the default agent ids
     * are 1 to 4.
     */
    public static synchronized WXSetting getInstance() {
        if (instance == null) {
            instance = new WXSetting();
            instance.settings = new HashMap<String, WXSettingBase>();
            
            // 注册默认的应用配置
            instance.register(AGENTKEYNAME_WX, "", "", 1, "", false);
            instance.register(AGENTKEYNAME_WXQY, "", "", 2, "", false);
            instance.register(AGENTKEYNAME_WXWORK, "", "", 3, "", false);
            instance.register(AGENTKEYNAME_WXWORKCONTACT, "", "", 4, "", false);
        }
        return instance;
    }
    
    /**
     * 根据KeyName获取access_token，当过期时会自动获取
     * @param keyName
     * @return
     */
    public String getAccessToken(String keyName) {
        return getAccessToken(false, keyName);
    }
    
    /**
     * 根据KeyName获取access_token，force为true时，无论access_token是否有效都会重新获取
     * @param force
     * @param keyName
     * @return
     */
    public String getAccessToken(boolean force, String keyName){
        WXSettingBase setting = settings.get(keyName);
        // The key must be registered, since the entry is used without a null check. A fresh entry
        // has an empty token, so the first call always fetches.
        if(force || setting.getExpirestime() < System.currentTimeMillis() || setting.getAccess_token().equals("")){
            fetchAccessToken(setting);
        }
        return setting.getAccess_token();
    }

    private final synchronized void fetchAccessToken(WXSettingBase setting){
        String url;
        // Because of startsWith, keys such as wxworkcontact also take the enterprise endpoint,
        // while wx takes the public-account endpoint.
        if (setting.getKeyName().startsWith(AGENTKEYNAME_WXWORK) || setting.getKeyName().startsWith(AGENTKEYNAME_WXQY)) {
            url = "https://qyapi.weixin.qq.com/cgi-bin/gettoken?corpid=" + setting.getCorpid()
                    + "&corpsecret=" + setting.getCorpsecret();
        } else {
            url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + setting.getCorpid()
                    + "&secret=" + setting.getCorpsecret();
        }
        
        String json = HttpRequest.get(url);
        Gson gson = new Gson();
        // Gson reads the reply into a raw map. If it has no access_token field, the old token and
        // expiry are kept, so the next call tries again.
        Map<String, String> resp = gson.fromJson(json, Map.class);
        String tmpToken = resp.get("access_token");
        if(tmpToken != null){
            setting.setAccess_token(tmpToken);
            // Expiry is counted from the time of the fetch: fetched at T, the token expires at T +
            // 6,000,000 ms with the default interval.
            setting.setExpirestime(System.currentTimeMillis() + refreshInterval);
        }
    }
    
    /**
     * 根据KeyName获取jsapi_ticket，当过期时将会自动获取
     * @param keyName
     * @return
     */
    public String getJsapiTicket(String keyName){
        return getJsapiTicket(false, keyName);
    }
    
    /**
     * 根据KeyName获取jsapi_ticket，force为true时，无论jsapi_ticket是否有效都会重新获取
     * @param force
     * @param keyName
     * @return
     */
    public String getJsapiTicket(boolean force, String keyName){
        WXSettingBase setting = settings.get(keyName);
        if(force || setting.getJsapiTicketExpirestime() < System.currentTimeMillis() || setting.getJsapi_ticket().equals("")){
            fetchJsapiTicket(setting);
        }
        return setting.getJsapi_ticket();
    }

    private final synchronized void fetchJsapiTicket(WXSettingBase setting){
        String url;
        if (setting.getKeyName().startsWith(AGENTKEYNAME_WXWORK) || setting.getKeyName().startsWith(AGENTKEYNAME_WXQY)) {
            url = "https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket?access_token="
                    + getAccessToken(setting.getKeyName());
        } else {
            url = "https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token="
                    + getAccessToken(setting.getKeyName()) + "&type=jsapi";
        }
        
        String json = HttpRequest.get(url);
        Gson gson = new Gson();
        Map<String, String> resp = gson.fromJson(json, Map.class);
        String tmpTicket = resp.get("ticket");
        if(tmpTicket != null){
            setting.setJsapi_ticket(tmpTicket);
            setting.setJsapiTicketExpirestime(System.currentTimeMillis() + refreshInterval);
        }
    }
    
    /**
     * 根据KeyName获取jsapi签名所需要的参数，包括：
     * appId 应用的corpid
     * timestamp 生成签名的时间戳
     * nonceStr 生成签名的随机串
     * url 生成签名的url
     * signature 由jsapi_ticket、noncestr、timestamp、url参与生成的签名
     * @param keyName
     * @param url 当前网页的URL
     * @return 所需签名参数
     */
    public JsapiSignature getJsapiSignature(String keyName, String url) {
        // The signature timestamp is in whole seconds, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonceStr = RandomUtils.getRandomStr();
        String jsapiTicket = getJsapiTicket(keyName);
        // The four key=value pieces are passed in ascending order of key name.
        String signature = SHA1.genWithAmple("jsapi_ticket=" + jsapiTicket,
                "noncestr=" + nonceStr,
                "timestamp=" + timestamp,
                "url=" + url);
        
        JsapiSignature jsapiSignature = new JsapiSignature();
        jsapiSignature.setTimestamp(timestamp);
        jsapiSignature.setNonceStr(nonceStr);
        jsapiSignature.setUrl(url);
        jsapiSignature.setSignature(signature);
        jsapiSignature.setAppId(getCorpid(keyName));
        
        return jsapiSignature;
    }
    
    /**
     * 根据KeyName，返回Corpid
     * @param keyName
     * @return
     */
    public String getCorpid(String keyName) {
        return settings.get(keyName).getCorpid();
    }
    
    /**
     * 根据KeyName，返回Agentid
     * @param keyName
     * @return
     */
    public Integer getAgentid(String keyName) {
        return settings.get(keyName).getAgentid();
    }
    
    /**
     * 根据KeyName，返回远程地址
     * @param keyName
     * @return
     */
    public String getRemoteUrl(String keyName) {
        return settings.get(keyName).getRemoteurl();
    }
    
    /**
     * 根据KeyName，返回State，在网页授权链接中会放在自定义state参数之前
     * @param keyName
     * @return
     */
    public String getState(String keyName) {
        return settings.get(keyName).getState();
    }
    
    /**
     * Returns null for a key that was never registered.
     */
    public WXSettingBase getSettingBase(String keyName) {
        return settings.get(keyName);
    }

    /**
     * Replaces any entry with the same key by a new one, discarding its cached token and ticket;
     * the state defaults to the key name.
     */
    public synchronized void register(String keyName, String corpid,
            String corpsecret, Integer agentid, String remoteurl, Boolean flag) {
        if(settings.containsKey(keyName)){
            settings.remove(keyName);
        }
        WXSettingBase settingBase = new WXSettingBase(keyName, corpid, corpsecret, agentid, remoteurl, flag);
        settings.put(keyName, settingBase);
    }
}
