/*
 * Turns the routes section of routes.yml into Route objects and answers which routes belong to a
 * given trigger. load rebuilds the whole list. An entry with an unrecognised trigger or no target
 * is logged and skipped, so one bad entry does not stop the others from loading.
 */
package com.example.transferx.core.config;

import com.example.transferx.core.route.Route;
import com.example.transferx.core.route.RouteCondition;
import com.example.transferx.core.route.RouteTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the join routes of <code>routes.yml</code>.
 */
public final class RouteRegistry {

    private final List<Route> routes = new ArrayList<>();

    public void load(@NotNull FileConfiguration cfg, @NotNull Logger logger) {
        // The list is cleared first, so a reload drops routes that were removed from the file.
        routes.clear();

        ConfigurationSection section = cfg.getConfigurationSection("routes");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(id);
                if (entry == null) continue;
                RouteTrigger trigger;
                try {
                    // The trigger text is upper-cased with the root locale, so 'first_join' maps
                    // to FIRST_JOIN. A missing trigger ends in the same catch as a misspelled one.
                    trigger = RouteTrigger.valueOf(entry.getString("trigger", "").toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    logger.warning("[TransferX] Route '" + id + "' has an unknown trigger — skipped.");
                    continue;
                }
                String target = entry.getString("target");
                if (target == null || target.isBlank()) {
                    logger.warning("[TransferX] Route '" + id + "' missing target — skipped.");
                    continue;
                }
                List<RouteCondition> conditions = new ArrayList<>();
                String permission = entry.getString("conditions.permission");
                // The permission is the only condition read here. The lambda captures the
                // permission string, so the check runs against the joining player when the route
                // is evaluated, not at load time.
                if (permission != null) conditions.add(player -> player.hasPermission(permission));
                // A missing delay-ticks is stored as 0, which Route treats as the default delay.
                routes.add(new Route(id, trigger, target, entry.getInt("delay-ticks", 0),
                        entry.getString("message"), conditions));
            }
        }

        logger.info("[TransferX] Loaded " + routes.size() + " route(s) from routes.yml.");
    }

    /** In file order. */
    public @NotNull List<Route> getRoutesForTrigger(@NotNull RouteTrigger trigger) {
        return routes.stream().filter(route -> route.getTrigger() == trigger).toList();
    }
}
