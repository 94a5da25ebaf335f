/*
 * Keeps the transfer targets of servers.yml in a map keyed by id. LinkedHashMap preserves file
 * order, so listings and tab completion follow the file. load replaces the whole content, and a
 * lookup with an unknown id returns null.
 */
package com.example.transferx.core.config;

import com.example.transferx.api.TransferTarget;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the transfer targets of <code>servers.yml</code>.
 */
public final class ServerRegistry {

    private final Map<String, TransferTarget> targets = new LinkedHashMap<>();

    public void load(@NotNull FileConfiguration cfg, @NotNull Logger logger) {
        // The map is cleared first, so a reload drops targets that were removed from the file.
        targets.clear();

        ConfigurationSection servers = cfg.getConfigurationSection("servers");
        if (servers != null) {
            for (String id : servers.getKeys(false)) {
                ConfigurationSection entry = servers.getConfigurationSection(id);
                if (entry == null) continue;
                String host = entry.getString("host");
                // The host is the only required field, so an entry without one is skipped.
                if (host == null || host.isBlank()) {
                    logger.warning("[TransferX] Server '" + id + "' missing host — skipped.");
                    continue;
                }
                targets.put(id, new TransferTarget(id,
                        entry.getString("display-name", id),
                        host,
                        entry.getInt("port", 25565),
                        entry.getBoolean("enabled", true)));
            }
        }

        logger.info("[TransferX] Loaded " + targets.size() + " target(s) from servers.yml.");
    }

    public @Nullable TransferTarget getTarget(@NotNull String id) {
        return targets.get(id);
    }

    /** In file order. */
    public @NotNull Collection<TransferTarget> getAllTargets() {
        // This is a read-only view rather than a copy, so it reflects a later reload.
        return Collections.unmodifiableCollection(targets.values());
    }
}
