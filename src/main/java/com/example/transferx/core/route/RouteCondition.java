package com.example.transferx.core.route;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A condition that a player must meet for a route to run.
 */
@FunctionalInterface
public interface RouteCondition {
    boolean evaluate(@NotNull Player player);
}
