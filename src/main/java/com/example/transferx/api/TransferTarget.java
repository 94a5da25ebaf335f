/*
 * Immutable description of one transfer destination: an id, a MiniMessage display name, a host, a
 * port and an enabled flag, all fixed at construction. ServerRegistry builds these from
 * servers.yml, and commands and providers only read them.
 */
package com.example.transferx.api;

import org.jetbrains.annotations.NotNull;

/**
 * A server that players can be transferred to, as configured in {@code servers.yml}.
 */
public final class TransferTarget {

    private final String  id;
    private final String  displayName;
    private final String  host;
    private final int     port;
    /**
     * A disabled target stays in the registry and is still listed, with the disabled entry text.
     */
    private final boolean enabled;

    public TransferTarget(@NotNull String id,
                          @NotNull String displayName,
                          @NotNull String host,
                          int port,
                          boolean enabled) {
        this.id          = id;
        this.displayName = displayName;
        this.host        = host;
        this.port        = port;
        this.enabled     = enabled;
    }

    public @NotNull String getId()          { return id; }
    /** MiniMessage text. */
    public @NotNull String getDisplayName() { return displayName; }
    public @NotNull String getHost()        { return host; }
    public int getPort()                    { return port; }
    public boolean isEnabled()              { return enabled; }
}
