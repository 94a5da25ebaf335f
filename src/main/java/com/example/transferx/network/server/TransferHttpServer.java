package com.example.transferx.network.server;

import com.example.transferx.network.NetworkConfig;
import com.example.transferx.network.TokenStore;
import com.example.transferx.network.TransferToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.jetbrains.annotations.NotNull;

/**
 * Lightweight Java {@code HttpsServer} (com.sun.net.httpserver) used by <em>target</em>
 * servers to receive pre-notification POSTs from source servers. Its key comes from the JVM's
 * default TLS settings ({@code javax.net.ssl.keyStore}).
 *
 * <p>No external dependencies — built entirely on the JDK.
 *
 * <h3>Endpoint</h3>
 * {@code POST /tx/notify} — accepts a JSON body describing a {@link TransferToken}.
 * <p>Security:
 * <ol>
 *   <li>Source IP must be trusted by the network config.</li>
 *   <li>{@code X-TransferX-Secret} header must match the shared secret.</li>
 *   <li>Token must not be expired.</li>
 * </ol>
 */
public final class TransferHttpServer {

    private static final String ENDPOINT = "/tx/notify";
    private static final String SECRET_HEADER = "X-TransferX-Secret";

    private final NetworkConfig config;
    private final TokenStore tokenStore;
    private final Logger logger;

    private HttpsServer httpServer;

    public TransferHttpServer(@NotNull NetworkConfig config,
                               @NotNull TokenStore tokenStore,
                               @NotNull Logger logger) {
        this.config = config;
        this.tokenStore = tokenStore;
        this.logger = logger;
    }

    /** Starts the HTTP server (non-blocking, handled on background threads). */
    public void start() throws IOException, GeneralSecurityException {
        // A backlog of 0 lets the system choose the default queue length.
        httpServer = HttpsServer.create(new InetSocketAddress(config.getApiPort()), 0);
        httpServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        httpServer.createContext(ENDPOINT, this::handleNotify);
        // The cached pool adds a thread for each concurrent request. The threads are daemons so
        // they never keep the JVM alive at shutdown, and they all share one name.
        httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TransferX-HttpServer");
            t.setDaemon(true);
            return t;
        }));
        httpServer.start();
        logger.info("[TransferX] Network HTTP server listening on port " + config.getApiPort());
    }

    /** Stops the HTTP server gracefully (1-second grace period). */
    public void stop() {
        if (httpServer != null) {
            // Waits at most 1 second for exchanges already in progress, then closes the socket.
            httpServer.stop(1);
            logger.info("[TransferX] Network HTTP server stopped.");
        }
    }

    // ─── Handler ────────────────────────────────────────────────────────────────

    private void handleNotify(@NotNull HttpExchange exchange) throws IOException {
        // The address comes from the socket peer, so forwarding headers have no effect on the
        // trust check.
        String remoteIp = exchange.getRemoteAddress().getAddress().getHostAddress();

        // Checks run in order: method, IP, secret, payload, expiry. The body is read only after IP
        // and secret both pass, and each rejection returns before any later step.
        try {
            // Only accept POST
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                reject(exchange, 405, "Method Not Allowed");
                return;
            }

            // 1. IP whitelist check
            if (!config.isTrustedIp(remoteIp)) {
                logger.warning("[TransferX] SECURITY: Rejected request from untrusted IP: " + remoteIp);
                reject(exchange, 403, "Forbidden");
                return;
            }

            // 2. Shared-secret check
            String secret = exchange.getRequestHeaders().getFirst(SECRET_HEADER);
            if (secret == null || !secret.equals(config.getSharedSecret())) {
                logger.warning("[TransferX] SECURITY: Invalid or missing shared-secret from " + remoteIp);
                reject(exchange, 401, "Unauthorized");
                return;
            }

            // 3. Parse token from body
            String body;
            // Reads the entire body into memory before parsing.
            try (InputStream is = exchange.getRequestBody()) {
                body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
            TransferToken token = parseToken(body);
            if (token == null) {
                logger.warning("[TransferX] SECURITY: Malformed notify payload from " + remoteIp);
                reject(exchange, 400, "Bad Request");
                return;
            }

            // 4. Expiry check
            if (token.isExpired()) {
                logger.warning("[TransferX] Received already-expired token for " + token.getPlayerName() + " from " + remoteIp);
                reject(exchange, 400, "Token already expired");
                return;
            }

            // 5. Store the token
            tokenStore.store(token);
            logger.info("[TransferX] Incoming transfer registered: " + token.getPlayerName()
                    + " from " + token.getSourceServer() + " [IP: " + remoteIp + "]");

            respond(exchange, 200, "{\"status\":\"accepted\",\"message\":\"Token registered\"}");

        } catch (Exception e) {
            // If respond already sent headers before the failure, this reject throws as well, and
            // the IOException leaves the handler.
            logger.warning("[TransferX] Error processing notify request from " + remoteIp + ": " + e.getMessage());
            reject(exchange, 500, "Internal Server Error");
        }
    }

    // ─── Minimal JSON parser (no external deps) ────────────────────────────────

    /**
     * Parses the JSON payload from {@link com.example.transferx.network.client.TransferHttpClient}.
     * Uses simple key lookups — good enough for the known schema.
     */
    private TransferToken parseToken(String json) {
        try {
            String tokenStr   = extractString(json, "token");
            String uuidStr    = extractString(json, "playerUuid");
            String name       = extractString(json, "playerName");
            String source     = extractString(json, "sourceServer");
            String target     = extractString(json, "targetServer");
            String expiresStr = extractString(json, "expiresAt");

            // All six fields are required; any missing key yields null, which the handler turns
            // into a 400.
            if (tokenStr == null || uuidStr == null || name == null || source == null || target == null || expiresStr == null) {
                return null;
            }
            // A malformed UUID or a non-numeric expiresAt throws, and the catch below maps that to
            // null as well.
            UUID playerUuid = UUID.fromString(uuidStr);
            long expiresAt  = Long.parseLong(expiresStr);
            return new TransferToken(tokenStr, playerUuid, name, source, target, expiresAt);
        } catch (Exception e) {
            return null;
        }
    }

    /** Extracts a JSON string value for the given key, e.g. {@code "token":"abc"} → {@code abc}. */
    private String extractString(String json, String key) {
        // Takes the first occurrence of the quoted key anywhere in the text, then returns the raw
        // characters between the next two double quotes after the colon, leaving escape sequences
        // as they are.
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        if (ki < 0) return null;
        int colon = json.indexOf(':', ki + search.length());
        if (colon < 0) return null;
        int quote1 = json.indexOf('"', colon + 1);
        if (quote1 < 0) return null;
        int quote2 = json.indexOf('"', quote1 + 1);
        if (quote2 < 0) return null;
        return json.substring(quote1 + 1, quote2);
    }

    // ─── Response helpers ──────────────────────────────────────────────────────

    private void respond(@NotNull HttpExchange exchange, int code, @NotNull String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Sends a fixed Content-Length equal to the encoded byte count, not the character count.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void reject(@NotNull HttpExchange exchange, int code, @NotNull String reason) throws IOException {
        // The reason is inserted without escaping, so callers pass only literals that contain no
        // quotes.
        respond(exchange, code, "{\"status\":\"rejected\",\"reason\":\"" + reason + "\"}");
    }
}
