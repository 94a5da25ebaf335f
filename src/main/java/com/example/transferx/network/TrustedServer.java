package com.example.transferx.network;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a trusted remote Paper server as configured in {@code network.yml}.
 *
 * A trusted server is one this plugin is allowed to:
 *   • Send transfer tokens **to** (outgoing)
 *   • Receive and validate transfer tokens **from** (incoming)
 */
public final class TrustedServer {

    private final String id;
    private final String host;
    private final int    apiPort;

    /**
     * No validation happens here. NetworkConfig only builds these with a non-blank host.
     */
    public TrustedServer(@NotNull String id,
                         @NotNull String host,
                         int apiPort) {
        this.id      = id;
        this.host    = host;
        this.apiPort = apiPort;
    }

    public @NotNull String getId()      { return id; }
    public @NotNull String getHost()    { return host; }
    public int getApiPort()             { return apiPort; }

    /** Returns the base URL for HTTPS calls to this server's API. */
    public @NotNull String getApiBaseUrl() {
        return "https://" + host + ":" + apiPort;
    }

    @Override
    public String toString() {
        return id + " (" + host + ":" + apiPort + ")";
    }
}
