package com.example.transferx.network;

import com.example.transferx.network.client.TransferHttpClient;
import com.example.transferx.network.server.TransferHttpServer;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager for the Trusted Server Network subsystem.
 *
 * Lifecycle:
 *   start() → starts token-store + starts HTTP server (if network.enabled = true)
 *   stop()  → stops HTTP server + clears token store
 *
 * Responsibilities:
 *   • Owns the {@link TokenStore} and {@link TransferHttpServer} instances.
 *   • Provides a single {@link #registerOutgoingTransfer} call for the outgoing
 *     side (called by TransferServiceImpl before firing the redirect).
 *   • Provides {@link #consumeTokenForPlayer} for the incoming side.
 */
public final class TrustedNetworkManager {

    private final JavaPlugin   plugin;
    private final NetworkConfig  config;
    private final Logger       logger;

    private final TokenStore        tokenStore;
    private final TransferHttpClient httpClient;
    private       TransferHttpServer httpServer;

    /**
     * Becomes true only after the HTTP server starts. It stays false when the network is disabled
     * or startup fails.
     */
    private boolean running = false;

    public TrustedNetworkManager(@NotNull JavaPlugin plugin,
                                 @NotNull NetworkConfig config,
                                 @NotNull Logger logger) {
        this.plugin     = plugin;
        this.config     = config;
        this.logger     = logger;
        this.tokenStore = new TokenStore(logger);
        this.httpClient = new TransferHttpClient(config, logger);
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /** Start the network subsystem — called from plugin.onEnable(). */
    public void start() {
        // When disabled, neither the store nor the HTTP server starts, and register and consume
        // become no-ops.
        if (!config.isEnabled()) {
            logger.info("[TransferX] Trusted network is disabled — skipping startup.");
            return;
        }

        // The token store starts before the HTTP server. If the server then fails, the store stays
        // started and running remains false.
        tokenStore.start();

        httpServer = new TransferHttpServer(config, tokenStore, logger);
        try {
            httpServer.start();
            running = true;
            logger.info("[TransferX] Trusted network started as '" + config.getServerName() + "'.");
        } catch (Exception e) {
            logger.severe("[TransferX] Failed to start network HTTP server on port "
                    + config.getApiPort() + ": " + e.getMessage());
        }
    }

    /** Stop the network subsystem — called from plugin.onDisable(). */
    public void stop() {
        // running is cleared first so callers return early during shutdown. This also works after
        // a skipped start, because tokenStore.stop() null-checks its fields.
        running = false;
        if (httpServer != null) httpServer.stop();
        tokenStore.stop();
    }

    // -------------------------------------------------------------------------
    // Outgoing — call before redirecting player to remote server
    // -------------------------------------------------------------------------

    /**
     * Generate a transfer token and register it on the target remote server.
     *
     * This is a fire-and-forget async call.  If it fails the transfer still
     * continues.
     *
     * @param player     the player being transferred
     * @param targetId   the target server ID (looked up in trusted-servers)
     */
    public void registerOutgoingTransfer(@NotNull Player player, @NotNull String targetId) {
        if (!running) return;

        // The transfer target id must match a trusted-servers key for a token to be sent.
        TrustedServer destination = config.getTrustedServer(targetId);
        if (destination == null) {
            // Not a trusted server — skip network token registration
            if (config.isEnabled()) { // only log if network is on
                logger.info("[TransferX] No trusted-server entry for '" + targetId
                        + "' — skipping network notification.");
            }
            return;
        }

        TransferToken token = new TransferToken(
                player.getUniqueId(),
                player.getName(),
                config.getServerName(),
                targetId,
                config.getTokenValiditySeconds()
        );

        // Send asynchronously so it never blocks the main thread
        httpClient.notifyServer(destination, token)
                .thenAccept(success -> {
                    if (!success) {
                        logger.warning("[TransferX] Could not pre-register token for "
                                + player.getName() + " at " + destination.getId()
                                + ". Transfer will proceed anyway.");
                    }
                });

        // This is logged when the request is sent, not when the remote side confirms it.
        logger.info("[TransferX] Outgoing transfer registered: "
                + player.getName() + " → " + targetId);
    }

    // -------------------------------------------------------------------------
    // Incoming — call when player joins this server
    // -------------------------------------------------------------------------

    /**
     * Try to consume a pre-registered token for the given player.
     *
     * @param player the joining player
     * @return the consumed token, or null if absent / expired
     */
    @Nullable
    public TransferToken consumeTokenForPlayer(@NotNull Player player) {
        if (!running) return null;
        // Consuming removes the token, so a second join with the same UUID gets null.
        return tokenStore.consumeToken(player.getUniqueId());
    }

    // -------------------------------------------------------------------------
    // State queries
    // -------------------------------------------------------------------------

    public boolean isRunning()       { return running; }
    public boolean isEnabled()       { return config.isEnabled(); }
    public boolean isTransferOnly()  { return config.isTransferOnly(); }
    public String  getServerName()   { return config.getServerName(); }
    public int     getApiPort()      { return config.getApiPort(); }
    public int     getActiveTokenCount() { return tokenStore.activeCount(); }
    public NetworkConfig getConfig() { return config; }
}
