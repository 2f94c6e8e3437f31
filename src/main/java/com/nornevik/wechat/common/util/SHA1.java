/*
 * genWithAmple joins its parts with & in the order given, hashes the UTF-8 bytes with SHA-1 and
 * writes each of the 20 digest bytes as two lowercase hex digits, giving 40 characters.
 */
package com.nornevik.wechat.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {
    /**
     * 将各部分按给定顺序用&连接，生成SHA-1签名
     * @param parts 参与签名的各部分，如 "noncestr=N"
     * @return 小写十六进制的签名
     */
    public static String genWithAmple(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(String.join("&", parts).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so byte 0x0a gives 0a; a negative byte prints as its
                // unsigned value, so -1 gives ff.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
