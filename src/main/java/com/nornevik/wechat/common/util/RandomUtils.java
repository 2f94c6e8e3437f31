/*
 * Makes 16-character strings from the 62 letters and digits using one shared Random. HttpRequest
 * uses them as multipart boundaries, and WXSettingTest expects the jsapi nonce to have this form.
 */
package com.nornevik.wechat.common.util;

import java.util.Random;

public class RandomUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new Random();

    /**
     * 生成16位由字母和数字组成的随机串
     * @return
     */
    public static String getRandomStr() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
