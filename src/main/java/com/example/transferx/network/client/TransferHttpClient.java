/*
 * Sends a transfer token from this server to another one by POSTing a hand-built JSON body to the
 * destination's base URL plus the notify path, with the shared secret in a header. One HttpClient,
 * built in the constructor, is shared by all calls. The returned future resolves to true only on
 * HTTP 200. A request that cannot be built, any other status, and any network failure each log a
 * warning and resolve to false, so callers do not need their own failure handling.
 */
package com.example.transferx.network.client;

import com.example.transferx.network.NetworkConfig;
import com.example.transferx.network.TransferToken;
import com.example.transferx.network.TrustedServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * HTTP client used by a <em>source</em> server to notify a <em>target</em> server
 * of an incoming player transfer.
 *
 * <p>Returns a {@link CompletableFuture} so callers can optionally chain
 * success/failure handling.
 */
public final class TransferHttpClient {

    /**
     * Header name the receiving side checks against its own copy of the shared secret.
     */
    private static final String SECRET_HEADER = "X-TransferX-Secret";
    /**
     * Appended directly to the destination's base URL, so the base URL is expected to carry no
     * trailing slash.
     */
    private static final String NOTIFY_PATH = "/tx/notify";
    /**
     * Used both as the connect timeout and as the whole-request timeout, so a slow destination
     * fails after about five seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final NetworkConfig config;
    private final Logger logger;

    /**
     * Thread-safe and reused, so concurrent notifications share its connections.
     */
    private final HttpClient httpClient;

    public TransferHttpClient(@NotNull NetworkConfig config, @NotNull Logger logger) {
        this.config = config;
        this.logger = logger;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    /**
     * Sends a transfer notification to {@code destination} for {@code token}.
     *
     * @param destination the trusted server to notify
     * @param token       the transfer token to pre-register
     * @return a future that resolves to {@code true} if the destination accepted the token
     */
    @NotNull
    public CompletableFuture<Boolean> notifyServer(@NotNull TrustedServer destination,
                                                    @NotNull TransferToken token) {
        // A malformed base URL makes URI.create throw below, which the catch turns into a false
        // result.
        String url = destination.getApiBaseUrl() + NOTIFY_PATH;
        // The body is built before the try, so an exception from the token getters is not caught
        // there and reaches the caller.
        String body = buildJson(token);

        HttpRequest request;
        try {
            request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header(SECRET_HEADER, config.getSharedSecret())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
        } catch (Exception e) {
            logger.warning("[TransferX] Failed to build HTTP request to " + destination + ": " + e.getMessage());
            // Returns an already-completed future so callers handle this failure the same way as
            // an asynchronous one.
            return CompletableFuture.completedFuture(false);
        }

        logger.info("[TransferX] Notifying " + destination + " of incoming transfer for " + token.getPlayerName() + "...");

        // sendAsync does not block the caller; the callbacks run when the response arrives.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Any other code, including other 2xx codes such as 204, counts as a
                    // rejection.
                    if (response.statusCode() == 200) {
                        logger.info("[TransferX] Destination " + destination.getId()
                                + " accepted token for " + token.getPlayerName());
                        return true;
                    } else {
                        // The response body is logged so the destination's reason for rejecting
                        // can be seen in the log.
                        logger.warning("[TransferX] Destination " + destination.getId()
                                + " rejected token (HTTP " + response.statusCode() + "): " + response.body());
                        return false;
                    }
                })
                .exceptionally(ex -> {
                    // Also catches exceptions thrown inside thenApply, so the returned future
                    // completes with false instead of failing.
                    logger.warning("[TransferX] Network error notifying " + destination + ": " + ex.getMessage());
                    return false;
                });
    }

    /** Manual JSON builder. */
    private String buildJson(@NotNull TransferToken token) {
        // Writes all six fields as JSON strings. expiresAt is quoted but not escaped, and the
        // receiver parses it back from that quoted form.
        return "{"
                + "\"token\":\"" + escape(token.getToken()) + "\","
                + "\"playerUuid\":\"" + escape(token.getPlayerUuid().toString()) + "\","
                + "\"playerName\":\"" + escape(token.getPlayerName()) + "\","
                + "\"sourceServer\":\"" + escape(token.getSourceServer()) + "\","
                + "\"targetServer\":\"" + escape(token.getTargetServer()) + "\","
                + "\"expiresAt\":\"" + token.getExpiresAt() + "\""
                + "}";
    }

    private String escape(String s) {
        // Backslashes are doubled before quotes are escaped. Reversing the order would double the
        // backslash just added: a"b would become a\\"b instead of a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
