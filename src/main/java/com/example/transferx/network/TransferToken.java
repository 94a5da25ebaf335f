package com.example.transferx.network;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * A transfer token issued by the source server and presented by the
 * player when arriving at the target server.
 *
 * Token lifecycle:
 *   1. Source server creates token.
 *   2. Source server sends the token to the target server.
 *   3. Target server stores token in the in-memory {@link TokenStore}.
 *   4. Player arrives at target server → the token is consumed.
 *   5. After expiry the background cleanup evicts the token.
 */
public final class TransferToken {

    private final String token;
    private final UUID   playerUuid;
    private final String playerName;   // informational, not security-critical
    private final String sourceServer;
    private final String targetServer;
    private final long   expiresAt;    // epoch ms

    /**
     * volatile so that isConsumed(), which takes no lock, sees the value set inside consume().
     */
    private volatile boolean consumed = false;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /** Construct a new outgoing token. */
    public TransferToken(@NotNull UUID playerUuid,
                         @NotNull String playerName,
                         @NotNull String sourceServer,
                         @NotNull String targetServer,
                         long validitySeconds) {
        // A random UUID string serves as the token value.
        this.token        = UUID.randomUUID().toString();
        this.playerUuid   = playerUuid;
        this.playerName   = playerName;
        this.sourceServer = sourceServer;
        this.targetServer = targetServer;
        // Example: validitySeconds 30 at 1,000,000 ms gives expiresAt 1,030,000. The 1000L keeps
        // the multiplication in long.
        this.expiresAt    = System.currentTimeMillis() + (validitySeconds * 1000L);
    }

    /**
     * Construct a token received from a remote server.
     * The token ID and expiry are supplied by the sender.
     */
    public TransferToken(@NotNull String token,
                         @NotNull UUID   playerUuid,
                         @NotNull String playerName,
                         @NotNull String sourceServer,
                         @NotNull String targetServer,
                         long expiresAt) {
        this.token        = token;
        this.playerUuid   = playerUuid;
        this.playerName   = playerName;
        this.sourceServer = sourceServer;
        this.targetServer = targetServer;
        // expiresAt is taken as sent, yet it is compared against this server's clock.
        this.expiresAt    = expiresAt;
    }

    // -------------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------------

    /**
     * Attempt to consume this token.
     *
     * @return true if the token was valid and successfully consumed;
     *         false if it was already consumed or has expired.
     */
    public synchronized boolean consume() {
        // Both checks and the flag update run under the lock, so a token can be consumed at most
        // once.
        if (consumed || isExpired()) return false;
        consumed = true;
        return true;
    }

    /** Returns true if the current time is past {@link #expiresAt}. */
    public boolean isExpired() {
        // The comparison is strict, so a token is still valid at exactly expiresAt.
        return System.currentTimeMillis() > expiresAt;
    }

    /** Returns true if this token has already been consumed. */
    public boolean isConsumed() { return consumed; }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public @NotNull String getToken()        { return token; }
    public @NotNull UUID   getPlayerUuid()   { return playerUuid; }
    public @NotNull String getPlayerName()   { return playerName; }
    public @NotNull String getSourceServer() { return sourceServer; }
    public @NotNull String getTargetServer() { return targetServer; }
    public long           getExpiresAt()     { return expiresAt; }
}
