/*
 * A stand-in for the WeChat API servers (api.weixin.qq.com, qyapi.weixin.qq.com and the sign-in page of
 * open.weixin.qq.com), which can't be reached from here; it is not the real service. Its state lives in memory.
 *
 *   java stubs/weixin/WeixinApiStub.java PORT USER APPID:SECRET [APPID:SECRET ...]
 *
 * It listens on localhost:PORT as an HTTPS proxy and tunnels every CONNECT to its own HTTPS server, whose key
 * and self-signed certificate keytool makes, when missing, in target/weixin-stub.p12 (password changeit).
 * A caller's JVM runs with -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT
 * -Djavax.net.ssl.trustStore=target/weixin-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * The user's sign-in is not rebuilt: whoever opens the sign-in link is USER.
 */
package weixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WeixinApiStub implements HttpHandler {
    private static final String KEYSTORE = "target/weixin-stub.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String INVALID_CREDENTIAL = "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}";
    private static final String INVALID_CODE = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";

    private final String user;
    /** appid or corpid to its secret */
    private final Map<String, String> secrets = new HashMap<String, String>();
    /** issued access_token, or one-time code, to its appid */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** appid to the user's openid */
    private final Map<String, String> openids = new ConcurrentHashMap<String, String>();
    /** media_id to the uploaded bytes and file name */
    private final Map<String, byte[]> media = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> mediaNames = new ConcurrentHashMap<String, String>();

    private WeixinApiStub(String user, String... apps) {
        this.user = user;
        for (String app : apps) {
            String[] parts = app.split(":", 2);
            secrets.put(parts[0], parts[1]);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
    }

    /**
     * Starts the stand-in in this JVM.
     * @param port the proxy's port, 0 for a free one
     * @return the proxy's port
     */
    public static int start(int port, String user, String... apps) throws Exception {
        File keystore = new File(KEYSTORE);
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "weixin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=api.weixin.qq.com",
                    "-ext", "SAN=dns:api.weixin.qq.com,dns:qyapi.weixin.qq.com,dns:open.weixin.qq.com",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new WeixinApiStub(user, apps));
        server.start();
        int target = server.getAddress().getPort();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, target)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return proxy.getLocalPort();
    }

    /** Answers the CONNECT with 200 and pipes the tunnel both ways to the HTTPS server, whatever host it names. */
    private static void tunnel(Socket client, int target) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    client.close();
                    return;
                }
                head.append((char) c);
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> pipe(server, client)).start();
            pipe(client, server);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException e) {
            // one end closed: the tunnel is over
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String app = q.containsKey("access_token") ? tokens.get(q.get("access_token")) : null;
        String json;
        if (path.equals("/cgi-bin/token") || path.equals("/cgi-bin/gettoken")) {
            // The real /cgi-bin/token also requires grant_type=client_credential; this stub never
            // reads grant_type and accepts any request with a known id and secret.
            String appid = q.containsKey("appid") ? q.get("appid") : q.get("corpid");
            json = INVALID_CREDENTIAL;
            if (known(appid, q.containsKey("secret") ? q.get("secret") : q.get("corpsecret"))) {
                String token = newId();
                tokens.put(token, appid);
                // Tokens here stay valid for the life of the process; on the real service a token
                // stops working after expires_in seconds.
                json = "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
            }
        } else if (path.equals("/connect/oauth2/authorize")) {
            String code = newId();
            codes.put(code, q.get("appid"));
            String redirect = q.get("redirect_uri");
            // Any redirect_uri is accepted here; the real sign-in page rejects one outside the
            // domain configured for the app.
            exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                    + "code=" + code + "&state=" + URLEncoder.encode(q.get("state"), "UTF-8"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        } else if (path.equals("/sns/oauth2/access_token")) {
            String appid = q.get("appid");
            if (!known(appid, q.get("secret"))) {
                json = INVALID_CREDENTIAL;
            } else if (!appid.equals(codes.remove(String.valueOf(q.get("code"))))) {
                json = INVALID_CODE;
            } else {
                String openid = openids.computeIfAbsent(appid, k -> "o" + newId());
                json = "{\"access_token\":\"" + newId() + "\",\"expires_in\":7200,\"openid\":\"" + openid
                        + "\",\"scope\":\"snsapi_base\"}";
            }
        } else if (app == null) {
            json = "{\"errcode\":40014,\"errmsg\":\"invalid access_token\"}";
        } else if (path.equals("/cgi-bin/ticket/getticket") || path.equals("/cgi-bin/get_jsapi_ticket")) {
            // Each call issues a new ticket, and the type parameter is ignored, whereas the real
            // getticket on api.weixin.qq.com requires type=jsapi.
            json = "{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + newId() + "\",\"expires_in\":7200}";
        } else if (path.equals("/cgi-bin/user/getuserinfo")) {
            boolean issued = app.equals(codes.remove(String.valueOf(q.get("code"))));
            json = issued ? "{\"errcode\":0,\"errmsg\":\"ok\",\"UserId\":\"" + user + "\"}" : INVALID_CODE;
        } else if (path.equals("/cgi-bin/media/upload")) {
            // The type is echoed back unchecked, and the content is neither checked against it nor
            // size-limited, unlike the real upload. Media here also never expire, while the real
            // temporary media last three days.
            json = upload(exchange, q.get("type"));
        } else if (path.equals("/cgi-bin/media/get") && media.containsKey(String.valueOf(q.get("media_id")))) {
            String id = q.get("media_id");
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + mediaNames.get(id) + "\"");
            send(exchange, media.get(id));
            return;
        } else if (path.equals("/cgi-bin/media/get")) {
            json = "{\"errcode\":40007,\"errmsg\":\"invalid media_id\"}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the multipart field media's bytes and file name under a new media_id. */
    private String upload(HttpExchange exchange, String type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive the string search.
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int field = body.indexOf(" name=\"media\"");
        if (field < 0) {
            return "{\"errcode\":41005,\"errmsg\":\"media data missing\"}";
        }
        int name = body.indexOf("filename=\"", field) + 10;
        int start = body.indexOf("\r\n\r\n", field) + 4;
        String id = newId();
        media.put(id, body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
        mediaNames.put(id, body.substring(name, body.indexOf('"', name)));
        return "{\"type\":\"" + type + "\",\"media_id\":\"" + id + "\",\"created_at\":"
                + System.currentTimeMillis() / 1000 + "}";
    }

    private boolean known(String appid, String secret) {
        return secret != null && secret.equals(secrets.get(appid));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
