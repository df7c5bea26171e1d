// Stand-in for the game's server, which is not rebuilt: a small HTTP server on loopback that answers
// the /app/... paths App calls and keeps in memory what it was sent. Uploads from an app id that it
// did not hand out get {"status":"fail"}. App's http URLs reach it through the
// JVM properties http.proxyHost=127.0.0.1 and http.proxyPort=<getPort()>, its https URLs through
// https.proxyHost=127.0.0.1 and https.proxyPort=<getTunnelPort()>: a CONNECT tunnel to the same
// answers over TLS, with the self-signed certificate for game-server.example in game-server.p12,
// which a client trusts through getSslContext().
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class GameServer {
    /** The app ids it handed out. */
    public final Set<String> appIds = Collections.synchronizedSet(new HashSet<String>());
    /** The last status uploaded for each app id. */
    public final Map<String, Map<String, String>> statuses = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /** The user set for each app id. */
    public final Map<String, Map<String, String>> users = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

    /** The paths it was asked for over plain HTTP. */
    public final Set<String> cleartextPaths = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final SSLContext sslContext;
    private final ServerSocket tunnel;

    public GameServer() throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/", this::handle);
        server.start();

        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gameserver/game-server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        secureServer.createContext("/app/", this::handle);
        secureServer.start();

        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "game-server-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    /** Holds the server's own certificate as the one to trust. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    /** Answers each CONNECT, whatever host it names, by joining it to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                // The CONNECT request's head ends with an empty line.
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0)
                        throw new IOException("Tunnel request ended early");
                    head.append((char) c);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
                pipe(in, target);
                pipe(target.getInputStream(), client);
            } catch (IOException e) {
                // The tunnel closed, or one client went away.
            }
        }
    }

    private static void pipe(final InputStream from, final Socket to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }, "game-server-tunnel-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        if (!(exchange instanceof HttpsExchange))
            cleartextPaths.add(path);
        String appId = params.get("app_id");
        Map<String, String> answer = new HashMap<>();
        answer.put("status", "ok");

        if (!appIds.contains(appId) && !path.equals("/app/register") && !path.equals("/app/ping")) {
            // Uploads need an app id it handed out.
            answer.put("status", "fail");
        } else {
            switch (path) {
                case "/app/register":
                    if (!appIds.contains(appId)) {
                        appId = UUID.randomUUID().toString();
                        appIds.add(appId);
                        answer.put("status", "save");
                        answer.put("app_id", appId);
                    }
                    break;
                case "/app/upload_status":
                    statuses.put(appId, params);
                    break;
                case "/app/upload_achievement":
                    answer.clear();
                    answer.put("title", "Level " + params.get("level") + " completed!");
                    answer.put("description", params.get("points") + " points in " + params.get("tries") + " tries");
                    answer.put("link", "http://game-server.example/app/achievement?app_id=" + appId + "&level=" + params.get("level"));
                    break;
                case "/app/set_user":
                    users.put(appId, params);
                    answer.put("id", params.get("id"));
                    break;
                case "/app/ping":
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        }

        byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
