/*
 * Uploads a file as temporary media, and downloads temporary media by id, for the account type
 * named by the key given at construction. Each call takes that key's endpoint prefix from a static
 * map and appends an access token from the shared WXSetting singleton, which refetches the token
 * once it has expired. It then adds the remaining query parameters and sends the request through
 * HttpRequest.
 */
package com.nornevik.wechat.common.media;

import com.google.gson.Gson;
import com.nornevik.wechat.common.util.BaseResultBean;
import com.nornevik.wechat.common.util.HttpRequest;
import com.nornevik.wechat.common.util.WXSetting;

import java.io.File;
import java.util.HashMap;

public class Media {
    private String keyName;
    private WXSetting setting;
    /**
     * Shared by all instances and keyed by agent key name. Each prefix ends in access_token= so
     * the token is appended directly, and both enterprise keys point at the same endpoint.
     */
    public static HashMap<String, String> uploadMap = new HashMap<String, String>();
    public static HashMap<String, String> downloadMap;
    static {
        // 上传临时素材
        uploadMap.put(WXSetting.AGENTKEYNAME_WX,
                "https://api.weixin.qq.com/cgi-bin/media/upload?access_token=");
        uploadMap.put(WXSetting.AGENTKEYNAME_WXQY,
                "https://qyapi.weixin.qq.com/cgi-bin/media/upload?access_token=");
        uploadMap.put(WXSetting.AGENTKEYNAME_WXWORK,
                "https://qyapi.weixin.qq.com/cgi-bin/media/upload?access_token=");
        // 获取临时素材
        downloadMap = new HashMap<String, String>();
        downloadMap.put(WXSetting.AGENTKEYNAME_WX,
                "https://api.weixin.qq.com/cgi-bin/media/get?access_token=");
        downloadMap.put(WXSetting.AGENTKEYNAME_WXQY,
                "https://qyapi.weixin.qq.com/cgi-bin/media/get?access_token=");
        downloadMap.put(WXSetting.AGENTKEYNAME_WXWORK,
                "https://qyapi.weixin.qq.com/cgi-bin/media/get?access_token=");
    }
    
    public static String IMAGE = "image"; // 图片
    public static String VOICE = "voice"; // 语音
    public static String VIDEO = "video"; // 视频
    public static String FILE = "file"; // 普通文件
    
    /**
     * 构造函数
     * @param keyName
     */
    public Media(String keyName) {
        this.keyName = keyName;
        this.setting = WXSetting.getInstance();
    }

    /**
     * 上传临时素材
     * @param type 媒体文件类型，如图片（image）、语音（voice）、视频（video）、普通文件（file）
     * @param file 上传文件
     * @return 上传结果解析成的MediaBean对象
     */
    public MediaBean upload(String type, File file) {
        // The key must be one of the three in uploadMap. For example, type image gives a URL
        // ending in &type=image, and Gson maps the reply's JSON fields onto MediaBean.
        String url = uploadMap.get(keyName) + setting.getAccessToken(keyName) + "&type=" + type;
        String resultJson = HttpRequest.post(url, file);
        return new Gson().fromJson(resultJson, MediaBean.class);
    }
    
    /**
     * 获取临时素材
     * @param media_id
     * @param path
     * @return
     */
    public BaseResultBean get(String media_id, String path) {
        String url = downloadMap.get(keyName) + setting.getAccessToken(keyName) + "&media_id=" + media_id;
        return HttpRequest.getFile(url, path);
    }
}
