/*
 * Three request helpers share read, which drains a stream and decodes it as UTF-8. get and post
 * return the raw response text for the caller to parse. getFile decides from the Content-Type
 * whether the reply is an error to parse or a file to save, and it returns a BaseResultBean either
 * way. HttpURLConnection's getInputStream throws an IOException for an HTTP status of 400 or more,
 * so such a reply also ends as null.
 */
package com.nornevik.wechat.common.util;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * HTTP calls on plain HttpURLConnection, so the JVM's standard proxy and trust-store settings apply.
 * Each gives null on an IOException.
 */
public class HttpRequest {
    /**
     * GET请求
     * @param url
     * @return 响应内容
     */
    public static String get(String url) {
        try {
            return read(new URL(url).openConnection().getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 以multipart/form-data上传文件，表单字段名为media
     * @param url
     * @param file 上传文件
     * @return 响应内容
     */
    public static String post(String url, File file) {
        String boundary = RandomUtils.getRandomStr();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // With doOutput set, the connection sends a POST; without it, getOutputStream throws
            // ProtocolException.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // Part header: the field is named media, and the file name is written unescaped inside
            // the quotes. Lines end with CRLF, and an empty line separates the headers from the
            // content.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            // The whole file is held in memory at once, so an upload costs its full size in heap.
            out.write(Files.readAllBytes(file.toPath()));
            // The leading CRLF belongs to the closing delimiter, not to the file, and the trailing
            // -- ends the body. For example, the bytes ab go out as a blank line, then ab, then
            // CRLF --boundary-- CRLF.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // Closing the stream completes the body before getInputStream reads the response.
            out.close();
            return read(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GET请求下载文件；返回JSON或文本时为错误信息，不写文件
     * @param url
     * @param path 保存文件的路径
     * @return 成功时errcode为0
     */
    public static BaseResultBean getFile(String url, String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // String.valueOf turns a missing Content-Type into the text null, so the checks below
            // don't throw, and such a reply is saved as a file.
            String contentType = String.valueOf(conn.getContentType());
            // For example, application/json; charset=utf-8 is parsed as an error and nothing is
            // written to path, while application/octet-stream falls through to the copy.
            if (contentType.contains("json") || contentType.startsWith("text/plain")) {
                return new Gson().fromJson(read(conn.getInputStream()), BaseResultBean.class);
            }
            // REPLACE_EXISTING overwrites a file already at path; without it, Files.copy would
            // throw FileAlreadyExistsException, which is an IOException and would end as null.
            Files.copy(conn.getInputStream(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            BaseResultBean result = new BaseResultBean();
            // A saved file gives a built result with errcode 0, so callers test success the same
            // way for both outcomes.
            result.setErrcode(0);
            result.setErrmsg("ok");
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decoding happens only after the whole body is buffered, so a multibyte character split
     * across two 4096-byte reads still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
