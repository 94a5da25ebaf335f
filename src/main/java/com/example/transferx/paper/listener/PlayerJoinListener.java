/*
 * On each join, this listener may schedule a warning for admins when transfers are not accepted,
 * runs the trusted-network token check, then schedules messages and transfers for matching routes.
 * The network manager is the only mutable field; it is set after construction through
 * setNetworkManager and may stay null. Every scheduled task checks isOnline first, because the
 * player can leave before it runs.
 */
package com.example.transferx.paper.listener;

import com.example.transferx.api.TransferService;
import com.example.transferx.core.config.MainConfig;
import com.example.transferx.core.config.RouteRegistry;
import com.example.transferx.core.message.MessageService;
import com.example.transferx.core.route.Route;
import com.example.transferx.core.route.RouteTrigger;
import com.example.transferx.network.TransferToken;
import com.example.transferx.network.TrustedNetworkManager;
import com.example.transferx.paper.startup.ConfigSafetyChecker;

import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Processes routes on {@link PlayerJoinEvent} and handles trusted-network token consumption.
 */
public final class PlayerJoinListener implements Listener {

    private final JavaPlugin plugin;
    private final RouteRegistry routeRegistry;
    private final TransferService transferService;
    private final MainConfig config;
    private final MessageService messageService;
    private final ConfigSafetyChecker safetyChecker;
    private final Logger logger;
    /**
     * One MiniMessage parser is reused for both kick texts and route messages.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /** Set via {@link #setNetworkManager}; {@code null} when no trusted network is in use. */
    @Nullable
    private TrustedNetworkManager networkManager;

    public PlayerJoinListener(
            @NotNull JavaPlugin plugin,
            @NotNull RouteRegistry routeRegistry,
            @NotNull TransferService transferService,
            @NotNull MainConfig config,
            @NotNull MessageService messageService,
            @NotNull ConfigSafetyChecker safetyChecker) {

        this.plugin = plugin;
        this.routeRegistry = routeRegistry;
        this.transferService = transferService;
        this.config = config;
        this.messageService = messageService;
        this.safetyChecker = safetyChecker;
        this.logger = plugin.getLogger();
    }

    /**
     * Sets the trusted network manager used for token checks on join.
     *
     * @param networkManager the active trusted network manager; pass {@code null} to clear
     */
    public void setNetworkManager(@Nullable TrustedNetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerJoin(@NotNull PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // ── Startup safety warning ───────────────────────────────────────────
        if (!safetyChecker.isAcceptTransfersEnabled()
                && (player.isOp() || player.hasPermission("transferx.admin"))) {
            // The warning runs 20 ticks later, which is one second at the normal tick rate, and is
            // dropped if the player has already quit.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    messageService.sendAcceptTransfersDisabledWarning(player);
                }
            }, 20L);
        }

        // ── Trusted network token check (if manager is active) ───────────────
        if (networkManager != null && networkManager.isEnabled()) {
            // The token check runs before route processing and does not return early, so routes
            // are still evaluated for a player who is about to be kicked.
            handleNetworkJoin(player);
        }

        // ── Route processing ─────────────────────────────────────────────────
        boolean isFirstJoin = !player.hasPlayedBefore();

        // A player with no earlier play record gets the FIRST_JOIN routes and then the JOIN routes
        // as well. The loop-prevention break in processRoutes only stops within a single call.
        if (isFirstJoin) {
            processRoutes(player, RouteTrigger.FIRST_JOIN);
        }

        processRoutes(player, RouteTrigger.JOIN);
    }

    private void handleNetworkJoin(@NotNull Player player) {
        // A non-null token means the player arrived through a trusted transfer, and its source
        // server is logged. A null token leads to either a kick or an allowed join, depending on
        // transfer-only mode.
        TransferToken token = networkManager.consumeTokenForPlayer(player);
        if (token != null) {
            logger.info("[TransferX] Player " + player.getName()
                    + " arrived via trusted transfer from " + token.getSourceServer() + " (token valid).");
        } else {
            if (networkManager.isTransferOnly()) {
                // transfer-only mode: reject the player
                String rawKick = networkManager.getConfig().getKickMessage();
                // Kick on next tick
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        // Parse as MiniMessage; fall back to plain text.
                        try {
                            // If the MiniMessage parse throws, the player is kicked with the same
                            // raw string as a plain text component.
                            player.kick(miniMessage.deserialize(rawKick));
                        } catch (Exception e) {
                            player.kick(Component.text(rawKick));
                        }
                        logger.info("[TransferX] Kicked " + player.getName()
                                + " — transfer-only mode, no valid token.");
                    }
                });
            } else {
                // normal mode: allow join but log
                logger.info("[TransferX] Player " + player.getName()
                        + " joined without a transfer token (transfer-only=false, allowed).");
            }
        }
    }

    /**
     * Routes are checked in the order the registry returns them. A route matches only when every
     * one of its conditions is true, so a route with no conditions always matches. The delay is
     * the route's own delay when it is positive, otherwise the configured default, and never less
     * than 1 tick. For example, a route delay of 0 with a default of 40 gives 40, and a default of
     * 0 gives 1.
     */
    private void processRoutes(@NotNull Player player, @NotNull RouteTrigger trigger) {
        List<Route> routes = routeRegistry.getRoutesForTrigger(trigger);

        for (Route route : routes) {
            boolean allMet = route.getConditions().stream().allMatch(c -> c.evaluate(player));
            if (!allMet) {
                continue;
            }

            if (config.isDebug()) {
                logger.info("[TransferX] [DEBUG] Route '" + route.getId()
                        + "' matched for " + player.getName());
            }

            int delay = route.getDelayTicks() > 0 ? route.getDelayTicks() : config.getDefaultDelayTicks();
            // The message and target are read into locals before scheduling, so the task uses the
            // values from the moment of the join.
            String routeMessage = route.getMessage();
            String targetId = route.getTargetId();

            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // A null or blank message sends nothing, but the transfer still runs.
                if (routeMessage != null && !routeMessage.isBlank()) {
                    try {
                        player.sendMessage(miniMessage.deserialize(routeMessage));
                    } catch (Exception e) {
                        player.sendMessage(routeMessage);
                    }
                }
                transferService.transfer(player, targetId);
            }, Math.max(1, delay));

            // With loop prevention on, only the first matching route for this trigger is
            // scheduled.
            if (config.isPreventTransferLoop()) break;
        }
    }
}
