/*
 * Checks the sign-in link that Oauth2 builds. It exchanges codes, got by opening that link, for a
 * UserId with the enterprise key or an openid with the official key, and checks that a code can be
 * used only once.
 */
package com.nornevik.wechat.common.oauth2;

import com.nornevik.wechat.StubbedApiTest;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class Oauth2Test extends StubbedApiTest {
    /** Opens the sign-in link as a browser would and reads the code from the redirect. */
    private static String signIn(Oauth2 oauth2) throws Exception {
        HttpURLConnection browser = (HttpURLConnection) new URL(oauth2.getCodeUrl("/back")).openConnection();
        // Redirects are not followed so that the 302's Location, which carries the code, can be
        // read; asking for the header sends the request.
        browser.setInstanceFollowRedirects(false);
        return browser.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
    }

    @Test
    public void codeUrlEncodesRedirectAndPrefixesState() {
        Oauth2 oauth2 = new Oauth2("wx");
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxappid"
                + "&redirect_uri=https%3A%2F%2Fexample.com%2Fback&response_type=code&scope=snsapi_base&state=wx"
                + "#wechat_redirect", oauth2.getCodeUrl("/back"));
        // An absolute URL replaces the registered base, its ? = & are encoded too, and the second
        // argument is appended to the key in state: wx plus 42 gives wx42.
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxappid"
                + "&redirect_uri=http%3A%2F%2Fa.cn%2Fb%3Fx%3D1%26y%3D2&response_type=code&scope=snsapi_base&state=wx42"
                + "#wechat_redirect", oauth2.getCodeUrl("http://a.cn/b?x=1&y=2", "42"));
    }

    @Test
    public void codeGivesUserIdForEnterpriseAndOpenidForOfficial() throws Exception {
        Oauth2 enterprise = new Oauth2("wxwork");
        Oauth2ResultBean result = enterprise.getUserIdByCode(signIn(enterprise));
        assertEquals(USER, result.getUserId());
        assertEquals(Integer.valueOf(0), result.getErrcode());

        Oauth2 official = new Oauth2("wx");
        String openid = official.getUserIdByCode(signIn(official)).getOpenid();
        assertNotNull(openid);
        // Two sign-ins with the same official key give the same openid, so the openid stands for
        // the user within that app, not for one code.
        assertEquals(openid, official.getUserIdByCode(signIn(official)).getOpenid());
    }

    @Test
    public void badOrReusedCodeGivesError() throws Exception {
        for (String key : new String[] {"wx", "wxwork"}) {
            Oauth2 oauth2 = new Oauth2(key);
            String code = signIn(oauth2);
            // The first exchange uses up the code, so the second must fail with 40029 and leave
            // both ids null.
            oauth2.getUserIdByCode(code);
            Oauth2ResultBean result = oauth2.getUserIdByCode(code);
            assertNull(result.getUserId());
            assertNull(result.getOpenid());
            assertEquals(Integer.valueOf(40029), result.getErrcode());
        }
    }
}
