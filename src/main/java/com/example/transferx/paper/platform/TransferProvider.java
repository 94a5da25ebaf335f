package com.example.transferx.paper.platform;

import com.example.transferx.api.TransferResult;
import com.example.transferx.api.TransferTarget;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Performs the redirect of a player to a target on the running server.
 */
public interface TransferProvider {
    @NotNull
    TransferResult transfer(@NotNull Player player, @NotNull TransferTarget target);
}
