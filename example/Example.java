/*
 * For each of two keys in turn, main registers the app id and secret from the matching argument in
 * the shared WXSetting singleton and then makes the library's calls in order. It fetches an access
 * token and signs a jsapi page URL. It uploads the file and downloads the same media_id into a
 * temp file. It then runs an OAuth2 sign-in, opening the link without following redirects so that
 * the code can be read from the Location header and traded for the user. Each step prints one line
 * tagged with the key.
 */
import com.nornevik.wechat.common.bean.JsapiSignature;
import com.nornevik.wechat.common.media.Media;
import com.nornevik.wechat.common.media.MediaBean;
import com.nornevik.wechat.common.oauth2.Oauth2;
import com.nornevik.wechat.common.oauth2.Oauth2ResultBean;
import com.nornevik.wechat.common.util.WXSetting;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uses the library as a caller would, for one official key (wx) and one enterprise key (wxwork).
 * Arguments: FILE WX_APPID:SECRET WXWORK_CORPID:SECRET; example/run starts it against the stand-in.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        String[] keys = {WXSetting.AGENTKEYNAME_WX, WXSetting.AGENTKEYNAME_WXWORK};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // The limit of 2 keeps any further colons inside the secret; an argument with no colon
            // leaves app with one element, and app[1] then throws.
            String[] app = args[i + 1].split(":", 2);
            WXSetting setting = WXSetting.getInstance();
            // The loop index goes in as the agent id, so wx is registered with 0 and wxwork with
            // 1.
            setting.register(key, app[0], app[1], i, "https://example.com/", false);
            System.out.println(key + " access_token: " + setting.getAccessToken(key));

            JsapiSignature signature = setting.getJsapiSignature(key, "https://example.com/page");
            System.out.println(key + " jsapi signature: " + signature.getSignature() + " (noncestr "
                    + signature.getNonceStr() + ", timestamp " + signature.getTimestamp() + ")");

            Media media = new Media(key);
            MediaBean uploaded = media.upload(Media.FILE, file);
            File copy = File.createTempFile("media", null);
            copy.deleteOnExit();
            // Comparing the byte counts printed next shows whether the download gave back what was
            // uploaded.
            media.get(uploaded.getMedia_id(), copy.getPath());
            System.out.println(key + " media_id: " + uploaded.getMedia_id() + ", " + file.length()
                    + " bytes sent, " + copy.length() + " bytes back");

            Oauth2 oauth2 = new Oauth2(key);
            String link = oauth2.getCodeUrl("/signed-in");
            System.out.println(key + " sign-in link: " + link);
            // The browser's visit: the sign-in page redirects to redirect_uri with the code.
            HttpURLConnection browser = (HttpURLConnection) new URL(link).openConnection();
            browser.setInstanceFollowRedirects(false);
            // The capture keeps the code value up to the next &; a Location without code= comes
            // back whole, and a missing Location header throws NullPointerException.
            String code = browser.getHeaderField("Location").replaceAll(".*[?&]code=([^&]*).*", "$1");
            Oauth2ResultBean user = oauth2.getUserIdByCode(code);
            System.out.println(key + " user: "
                    + (user.getUserId() != null ? "UserId " + user.getUserId() : "openid " + user.getOpenid()));
        }
    }
}
