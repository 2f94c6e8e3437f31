/*
 * Has no setters, so its fields are filled only by reflection from the reply; created_at is in
 * seconds since the epoch, as MediaTest checks.
 */
package com.nornevik.wechat.common.media;

import com.nornevik.wechat.common.util.BaseResultBean;

/**
 * 上传临时素材的返回结果，字段名与返回的JSON一致
 */
public class MediaBean extends BaseResultBean {
    private String type;
    private String media_id;
    private Long created_at;

    public String getType() {
        return type;
    }

    public String getMedia_id() {
        return media_id;
    }

    public Long getCreated_at() {
        return created_at;
    }
}
