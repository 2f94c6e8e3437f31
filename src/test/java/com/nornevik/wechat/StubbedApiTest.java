/*
 * startStub runs once per test class, and only while https.proxyPort is unset. As a result, a
 * later test class in the same JVM, or a run already pointed at a proxy, starts nothing new.
 * registerKeys resets both keys before every test.
 */
package com.nornevik.wechat;

import com.nornevik.wechat.common.util.WXSetting;
import org.junit.Before;
import org.junit.BeforeClass;
import weixin.WeixinApiStub;

/**
 * Starts the stand-in of stubs/ once, points this JVM at it, and registers the keys wx (official) and wxwork
 * (enterprise) anew before each test.
 */
public abstract class StubbedApiTest {
    protected static final String USER = "zhangsan";

    @BeforeClass
    public static void startStub() throws Exception {
        if (System.getProperty("https.proxyPort") == null) {
            // Port 0 lets the stub pick a free port; the id:secret pairs here must equal those
            // registered below.
            int port = WeixinApiStub.start(0, USER, "wxappid:wxsecret", "corpid:corpsecret");
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(port));
            // The default SSL context reads these properties once, when it is first used, so they
            // must be set before any HTTPS call in this JVM.
            System.setProperty("javax.net.ssl.trustStore", "target/weixin-stub.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
    }

    @Before
    public void registerKeys() {
        WXSetting.getInstance().register(WXSetting.AGENTKEYNAME_WX, "wxappid", "wxsecret", 1, "https://example.com/", false);
        WXSetting.getInstance().register(WXSetting.AGENTKEYNAME_WXWORK, "corpid", "corpsecret", 3, "https://example.com/", false);
    }
}
