// Stand-in for the game's server, which is not rebuilt: a small HTTP server on loopback that answers
// the /app/... paths App calls and keeps in memory what it was sent. Uploads from an app id that it
// did not hand out get {"status":"fail"}. App's URLs reach it through the
// JVM properties http.proxyHost=127.0.0.1 and http.proxyPort=<getPort()>.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class GameServer {
    /** The app ids it handed out. */
    public final Set<String> appIds = Collections.synchronizedSet(new HashSet<String>());
    /** The last status uploaded for each app id. */
    public final Map<String, Map<String, String>> statuses = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    /** The user set for each app id. */
    public final Map<String, Map<String, String>> users = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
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
