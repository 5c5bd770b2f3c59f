/*
 * Stand-in for the two Spotify Web API parts that SwitchService calls, on 127.0.0.1 (not Spotify's
 * code): the accounts token endpoint (POST /api/token, grant_type refresh_token) issues random access
 * tokens, and PUT /v1/me/player/pause and /play set the player state of an issued token. Each request
 * is printed with its outcome. Run alone: java stubs/SpotifyStub.java PORT CLIENT_ID
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpotifyStub {
    /** Player state per issued token: "-" until paused or playing. */
    public final Map<String, String> player = new ConcurrentHashMap<>();
    public final HttpServer server;
    private final String clientId;

    public SpotifyStub(int port, String clientId) throws IOException {
        this.clientId = clientId;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/token", this::token);
        server.createContext("/v1/me/player/", this::player);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /**
     * Tokens issued here stay valid for as long as the stub runs, unlike Spotify's access tokens,
     * which stop working after the expires_in seconds.
     */
    public String issue() { String t = UUID.randomUUID().toString(); player.put(t, "-"); return t; }

    private void token(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] a = kv.split("=", 2);
            if (a.length == 2) f.put(a[0], URLDecoder.decode(a[1], StandardCharsets.UTF_8));
        }
        boolean ok = "POST".equals(x.getRequestMethod()) && "refresh_token".equals(f.get("grant_type"))
                && clientId.equals(f.get("client_id")) && !f.getOrDefault("refresh_token", "").isEmpty();
        // The reply carries only access_token, token_type and expires_in, while Spotify's also
        // includes scope and may carry a new refresh_token.
        String body = ok ? "{\"access_token\":\"" + issue() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
                : "{\"error\":\"invalid_grant\"}";
        reply(x, ok ? 200 : 400, body);
    }

    private void player(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization"), path = x.getRequestURI().getPath();
        String t = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        String state = path.endsWith("/pause") ? "paused" : path.endsWith("/play") ? "playing" : null;
        x.getRequestBody().readAllBytes();
        if (state == null || !"PUT".equals(x.getRequestMethod())) reply(x, 404, "");
        else if (player.replace(t, state) == null) reply(x, 401, "");
        else reply(x, 204, "");
    }

    private void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        System.out.println("stub: " + x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> " + code + " " + body);
        x.sendResponseHeaders(code, code == 204 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public static void main(String[] a) throws IOException {
        System.out.println("stub: " + new SpotifyStub(Integer.parseInt(a[0]), a[1]).url());
    }
}
