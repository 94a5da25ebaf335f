package com.example.transferx.api;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Public TransferX API, available from {@code TransferXPlugin.getApi()} while the plugin is enabled.
 */
public interface TransferService {

    /** Transfer a player to the target with this id from servers.yml. */
    @NotNull
    TransferResult transfer(@NotNull Player player, @NotNull String targetId);

    /** Transfer a player to the given target. */
    @NotNull
    TransferResult transfer(@NotNull Player player, @NotNull TransferTarget target);
}
