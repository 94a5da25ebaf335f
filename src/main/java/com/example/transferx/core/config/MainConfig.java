/*
 * Holds the config.yml settings as plain mutable fields that load overwrites in one pass, each
 * with a default used when its key is absent. Other objects keep a reference to one instance and
 * call the getters when they need a value. Reloading that same instance therefore changes their
 * behaviour without rebuilding them; TransferSessionManager, for instance, reads the cooldown and
 * rate-limit values on every check.
 */
package com.example.transferx.core.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Reads <code>config.yml</code>. All settings are (re)read on {@link #load(FileConfiguration)}, and
 * the objects holding this instance see the new values.
 */
public final class MainConfig {

    private boolean debug;
    private int     defaultDelayTicks;
    private boolean preventTransferLoop;
    private boolean closeInventoryBeforeTransfer;
    private int     cooldownSeconds;
    private int     rateLimitMaxTransfers;
    private int     rateLimitWindowSeconds;
    private String  defaultLocale;
    private String  fallbackLocale;

    /**
     * Keys are nested YAML paths, and with an empty file the defaults apply, for example a
     * 3-second cooldown and at most 5 transfers per 60-second window. Values are not
     * range-checked, so a negative delay or cooldown is stored as given.
     */
    public void load(@NotNull FileConfiguration cfg) {
        debug                        = cfg.getBoolean("debug", false);
        defaultDelayTicks            = cfg.getInt("transfer.default-delay-ticks", 0);
        preventTransferLoop          = cfg.getBoolean("transfer.prevent-transfer-loop", true);
        closeInventoryBeforeTransfer = cfg.getBoolean("transfer.close-inventory-before-transfer", true);
        cooldownSeconds              = cfg.getInt("transfer.cooldown-seconds", 3);
        rateLimitMaxTransfers        = cfg.getInt("transfer.rate-limit.max-transfers", 5);
        rateLimitWindowSeconds       = cfg.getInt("transfer.rate-limit.window-seconds", 60);
        defaultLocale                = cfg.getString("locale.default", "en");
        fallbackLocale               = cfg.getString("locale.fallback", "en");
    }

    public boolean isDebug()                      { return debug; }
    public int getDefaultDelayTicks()             { return defaultDelayTicks; }
    public boolean isPreventTransferLoop()        { return preventTransferLoop; }
    public boolean isCloseInventoryBeforeTransfer() { return closeInventoryBeforeTransfer; }
    public int getCooldownSeconds()               { return cooldownSeconds; }
    /** 0 or less turns the rate limit off. */
    public int getRateLimitMaxTransfers()         { return rateLimitMaxTransfers; }
    public int getRateLimitWindowSeconds()        { return rateLimitWindowSeconds; }
    public @NotNull String getDefaultLocale()     { return defaultLocale; }
    public @NotNull String getFallbackLocale()    { return fallbackLocale; }
}
