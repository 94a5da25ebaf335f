/*
 * Holds the trusted-network settings read from network.yml: the network switch, this server's name
 * and API port, the shared secret, token lifetime, transfer-only access rules and the list of
 * trusted peer servers. Each load call resets the peer map and re-reads every value, so the same
 * instance stays current across reloads for the network manager and HTTP client holding it.
 * Enabling is refused when the secret is unset or left at its shipped value. isTrustedIp matches
 * caller addresses against the configured peer hosts plus loopback.
 */
package com.example.transferx.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads <code>network.yml</code> and exposes trusted-network configuration.
 *
 * All settings are (re)read on {@link #load(FileConfiguration, Logger)}.
 */
public final class NetworkConfig {

    /**
     * Can end up false even when the file says true, because load turns it off when the secret
     * check fails.
     */
    private boolean enabled;
    private String  serverName;
    private int     apiPort;
    private String  sharedSecret;
    private long    tokenValiditySeconds;
    private boolean transferOnly;
    private String  kickMessage;

    /**
     * Insertion-ordered, so getTrustedServers iterates peers in the order they appear in the file.
     */
    private final Map<String, TrustedServer> trustedServers = new LinkedHashMap<>();

    public void load(@NotNull FileConfiguration cfg, @NotNull Logger logger) {
        // Cleared first so peers removed from the file disappear on reload instead of lingering.
        trustedServers.clear();

        // Every key has a default, so an empty file gives enabled=false, port 8081, 30-second
        // tokens and transfer-only off.
        enabled              = cfg.getBoolean("network.enabled", false);
        serverName           = cfg.getString("network.server-name", "unknown");
        apiPort              = cfg.getInt("network.api-port", 8081);
        sharedSecret         = cfg.getString("network.shared-secret", "");
        tokenValiditySeconds = cfg.getLong("network.token-validity-seconds", 30);
        transferOnly         = cfg.getBoolean("access.transfer-only", false);
        kickMessage          = cfg.getString("access.kick-message",
                "<red>This server only accepts redirected players.</red>");

        // A blank secret or the shipped placeholder value keeps the network disabled, so nobody can
        // authenticate with a known secret.
        if (enabled && (sharedSecret == null || sharedSecret.isBlank()
                || sharedSecret.equals("CHANGE_ME_STRONG_RANDOM_SECRET"))) {
            // The default secret is an empty string, so enabling the network without setting a
            // secret always lands here.
            logger.warning("[TransferX] Network is enabled but shared-secret is not configured! "
                    + "Set a strong random secret in network.yml. The network stays disabled.");
            enabled = false;
        }

        ConfigurationSection ts = cfg.getConfigurationSection("trusted-servers");
        if (ts != null) {
            // Only direct children of trusted-servers are read; each child key becomes the peer ID
            // used by getTrustedServer.
            for (String id : ts.getKeys(false)) {
                ConfigurationSection entry = ts.getConfigurationSection(id);
                // A child that is a plain value rather than a section is skipped without a
                // warning.
                if (entry == null) continue;
                String host = entry.getString("host");
                if (host == null || host.isBlank()) {
                    logger.warning("[TransferX] Trusted server '" + id + "' missing host — skipped.");
                    continue;
                }
                // The peer's port defaults to 8081 on its own, independent of this server's
                // network.api-port.
                int port = entry.getInt("api-port", 8081);
                trustedServers.put(id, new TrustedServer(id, host, port));
            }
        }

        logger.info("[TransferX] Network config loaded — enabled=" + enabled
                + ", server=" + serverName
                + ", trusted=" + trustedServers.size());
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public boolean isEnabled()              { return enabled; }
    public @NotNull String getServerName()  { return serverName; }
    public int getApiPort()                 { return apiPort; }
    public @NotNull String getSharedSecret(){ return sharedSecret; }
    public long getTokenValiditySeconds()   { return tokenValiditySeconds; }
    public boolean isTransferOnly()         { return transferOnly; }
    public @NotNull String getKickMessage() { return kickMessage; }

    /** Returns the {@link TrustedServer} for the given ID, or null if not found. */
    public @Nullable TrustedServer getTrustedServer(@NotNull String id) {
        return trustedServers.get(id);
    }

    public @NotNull Map<String, TrustedServer> getTrustedServers() {
        // A read-only view over the live map, so callers see later reloads but cannot add or
        // remove peers.
        return Collections.unmodifiableMap(trustedServers);
    }

    /** Returns true if the given IP matches any trusted server host or is a loopback address. */
    public boolean isTrustedIp(@NotNull String ip) {
        // A plain string comparison with no DNS lookup: a peer configured as a hostname only
        // matches if the caller passes that same hostname text.
        for (TrustedServer ts : trustedServers.values()) {
            if (ts.getHost().equals(ip)) return true;
        }
        // Loopback is accepted even with no peers configured, in IPv4 form and in both the
        // compressed and full IPv6 forms.
        return ip.equals("127.0.0.1") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1");
    }
}
