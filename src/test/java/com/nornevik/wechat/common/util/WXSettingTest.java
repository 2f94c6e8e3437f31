/*
 * Runs the WXSetting singleton against the stub. It checks the registration getters, the caching
 * and forced refresh of access tokens and jsapi tickets, and the jsapi signature. All tests share
 * one instance, and re-registering a key drops what it had cached, which is how the base class's
 * reset keeps tests apart.
 */
package com.nornevik.wechat.common.util;

import com.nornevik.wechat.StubbedApiTest;
import com.nornevik.wechat.common.bean.JsapiSignature;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WXSettingTest extends StubbedApiTest {
    private final WXSetting setting = WXSetting.getInstance();

    @Test
    public void registerAndReadSettings() {
        setting.register("wxworkcontact", "corp", "secret", 7, "https://example.org/", true);
        assertEquals("corp", setting.getCorpid("wxworkcontact"));
        assertEquals(Integer.valueOf(7), setting.getAgentid("wxworkcontact"));
        assertEquals("https://example.org/", setting.getRemoteUrl("wxworkcontact"));
        // getState gives back the key name itself, the same prefix Oauth2Test sees in the state of
        // the sign-in link.
        assertEquals("wxworkcontact", setting.getState("wxworkcontact"));
        assertEquals("secret", setting.getSettingBase("wxworkcontact").getCorpsecret());
    }

    @Test
    public void accessTokenIsFetchedCachedForcedDroppedAndRetried() {
        String token = setting.getAccessToken("wx");
        // The stub's tokens are 32 hex characters, so this length shows a real token came back
        // rather than an empty failure result.
        assertEquals(32, token.length());
        assertEquals(token, setting.getAccessToken("wx"));
        // true as the first argument fetches anew even though a token is cached.
        String forced = setting.getAccessToken(true, "wx");
        assertNotEquals(token, forced);
        // Registering the same key again drops its cached token, so the next call fetches a
        // different one.
        setting.register("wx", "wxappid", "wxsecret", 1, "", false);
        assertNotEquals(forced, setting.getAccessToken("wx"));

        setting.register("wxwork", "corpid", "wrong", 3, "", false);
        // A wrong secret gets errcode 40001 from the token call, and getAccessToken then yields an
        // empty string rather than null or an exception.
        assertEquals("", setting.getAccessToken("wxwork"));
        setting.getSettingBase("wxwork").setCorpsecret("corpsecret");
        // A secret changed through getSettingBase is used on the next fetch, and the failed
        // attempt left nothing cached that would block it.
        assertEquals(32, setting.getAccessToken("wxwork").length());
    }

    @Test
    public void jsapiTicketIsFetchedAndCached() {
        for (String key : new String[] {"wx", "wxwork"}) {
            String ticket = setting.getJsapiTicket(key);
            assertEquals(32, ticket.length());
            assertEquals(ticket, setting.getJsapiTicket(key));
            assertNotEquals(ticket, setting.getJsapiTicket(true, key));
        }
    }

    @Test
    public void jsapiSignatureSignsTheValuesItGives() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsapiSignature signature = setting.getJsapiSignature("wx", "https://example.com/page?a=1");
        assertEquals("wxappid", signature.getAppId());
        assertTrue(Math.abs(signature.getTimestamp() - now) <= 1);
        assertTrue(signature.getNonceStr().matches("[A-Za-z0-9]{16}"));
        assertEquals("https://example.com/page?a=1", signature.getUrl());
        // Built independently in the fixed order jsapi_ticket, noncestr, timestamp, url, using the
        // cached ticket, so the signature must have used that same ticket.
        String signed = "jsapi_ticket=" + setting.getJsapiTicket("wx") + "&noncestr=" + signature.getNonceStr()
                + "&timestamp=" + signature.getTimestamp() + "&url=" + signature.getUrl();
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %040x of the unsigned BigInteger pads to 40 hex digits, matching the per-byte format
        // SHA1 produces.
        assertEquals(String.format("%040x", new BigInteger(1, digest)), signature.getSignature());
    }
}
