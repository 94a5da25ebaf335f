package com.example.transferx.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread-safe in-memory store for {@link TransferToken}s.
 *
 * Registered tokens are keyed by player UUID (one active token per player at a time —
 * a new token always replaces the old one).
 *
 * A background scheduler sweeps expired tokens every 10 seconds.
 */
public final class TokenStore {

    /**
     * The cleanup thread removes entries while other callers store and consume them, hence a
     * concurrent map.
     */
    private final Map<UUID, TransferToken> tokensByPlayer = new ConcurrentHashMap<>();
    private final Logger logger;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> cleanupTask;

    public TokenStore(@NotNull Logger logger) {
        this.logger = logger;
    }

    /** Start the background cleanup scheduler. */
    public void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TransferX-TokenCleanup");
            // Daemon thread, so it never keeps the JVM alive on its own.
            t.setDaemon(true);
            return t;
        });
        // The first sweep runs 10 s after start, then every 10 s. consumeToken rejects expired
        // tokens even before they are swept.
        cleanupTask = scheduler.scheduleAtFixedRate(this::evictExpired, 10, 10, TimeUnit.SECONDS);
        logger.info("[TransferX] Token store started.");
    }

    /** Stop the cleanup scheduler and clear all tokens. */
    public void stop() {
        if (cleanupTask != null) cleanupTask.cancel(false);
        // Each start() creates a fresh executor, so stop followed by start works.
        if (scheduler   != null) scheduler.shutdownNow();
        tokensByPlayer.clear();
        logger.info("[TransferX] Token store stopped.");
    }

    /**
     * Store a token.  If the player already has an active token it is replaced.
     */
    public void store(@NotNull TransferToken token) {
        tokensByPlayer.put(token.getPlayerUuid(), token);
        logger.info("[TransferX] Token stored for " + token.getPlayerName()
                + " from " + token.getSourceServer()
                + " (expires in " + (token.getExpiresAt() - System.currentTimeMillis()) / 1000 + "s)");
    }

    /**
     * Retrieve and consume the token for a player UUID.
     *
     * @return the consumed token, or null if absent / expired / already consumed
     */
    @Nullable
    public TransferToken consumeToken(@NotNull UUID playerUuid) {
        TransferToken token = tokensByPlayer.get(playerUuid);
        if (token == null) return null;

        // consume() is synchronized on the token, so at most one caller gets true for a given
        // token.
        if (token.consume()) {
            tokensByPlayer.remove(playerUuid, token);
            logger.info("[TransferX] Token consumed for player " + token.getPlayerName()
                    + " (source: " + token.getSourceServer() + ")");
            return token;
        }

        // Token is expired or already consumed — remove the stale entry
        tokensByPlayer.remove(playerUuid, token);
        return null;
    }

    /** Number of active (non-expired, non-consumed) tokens. */
    public int activeCount() {
        int count = 0;
        for (TransferToken t : tokensByPlayer.values()) {
            if (!t.isExpired() && !t.isConsumed()) count++;
        }
        return count;
    }

    /** Total number of stored tokens (may include expired ones not yet swept). */
    public int totalCount() {
        return tokensByPlayer.size();
    }

    // -------------------------------------------------------------------------
    // Internal
    // -------------------------------------------------------------------------

    private void evictExpired() {
        // AtomicInteger because the lambda cannot modify a local int.
        AtomicInteger removed = new AtomicInteger(0);
        tokensByPlayer.entrySet().removeIf(e -> {
            if (e.getValue().isExpired() || e.getValue().isConsumed()) {
                removed.incrementAndGet();
                return true;
            }
            return false;
        });
        if (removed.get() > 0) {
            logger.info("[TransferX] Evicted " + removed.get() + " expired token(s).");
        }
    }
}
