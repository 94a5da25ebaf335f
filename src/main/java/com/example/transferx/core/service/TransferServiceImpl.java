package com.example.transferx.core.service;

import com.example.transferx.api.TransferResult;
import com.example.transferx.api.TransferService;
import com.example.transferx.api.TransferStatus;
import com.example.transferx.api.TransferTarget;
import com.example.transferx.core.config.MainConfig;
import com.example.transferx.core.config.ServerRegistry;
import com.example.transferx.core.message.MessageService;
import com.example.transferx.core.session.TransferSessionManager;
import com.example.transferx.network.TrustedNetworkManager;
import com.example.transferx.paper.platform.TransferProvider;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Core business-logic implementation of {@link TransferService}.
 *
 * Responsibilities:
 *  • Resolve target by ID and delegate final redirect to {@link TransferProvider}.
 *  • Orchestrate session guards (cooldown, state machine) before delegating.
 *  • Notify {@link TrustedNetworkManager} to pre-register the token before transfer.
 *  • Apply an optional pre-transfer delay via Bukkit scheduler.
 *  • Send localised feedback messages.
 */
public final class TransferServiceImpl implements TransferService {

    private final JavaPlugin            plugin;
    private final MainConfig             config;
    private final ServerRegistry         serverRegistry;
    private final TransferSessionManager sessionManager;
    private final MessageService         messageService;
    private final TransferProvider       transferProvider;
    private final Logger                 logger;

    /** Optional trusted-network manager; may be null. */
    @Nullable
    private TrustedNetworkManager networkManager;

    public TransferServiceImpl(@NotNull JavaPlugin plugin,
                               @NotNull MainConfig config,
                               @NotNull ServerRegistry serverRegistry,
                               @NotNull TransferSessionManager sessionManager,
                               @NotNull MessageService messageService,
                               @NotNull TransferProvider transferProvider) {
        this.plugin          = plugin;
        this.config          = config;
        this.serverRegistry  = serverRegistry;
        this.sessionManager  = sessionManager;
        this.messageService  = messageService;
        this.transferProvider = transferProvider;
        this.logger          = plugin.getLogger();
    }

    /**
     * Set the trusted-network manager after construction.
     */
    public void setNetworkManager(@Nullable TrustedNetworkManager networkManager) {
        // The manager is created after this service, so it is injected later. While it is null, no
        // tokens are registered.
        this.networkManager = networkManager;
    }

    // -------------------------------------------------------------------------
    // TransferService implementation
    // -------------------------------------------------------------------------

    @Override
    @NotNull
    public TransferResult transfer(@NotNull Player player, @NotNull String targetId) {
        // An unknown id fails before any session state is touched.
        TransferTarget target = serverRegistry.getTarget(targetId);
        if (target == null) {
            return TransferResult.failure(TransferStatus.TARGET_NOT_FOUND,
                    "Target not found: " + targetId);
        }
        return transfer(player, target);
    }

    @Override
    @NotNull
    public TransferResult transfer(@NotNull Player player, @NotNull TransferTarget target) {
        // ── Guard: target must be enabled ────────────────────────────────────
        if (!target.isEnabled()) {
            // The enabled check comes before the session guards, so a disabled target never marks
            // the player busy.
            return TransferResult.failure(TransferStatus.TARGET_DISABLED,
                    "Target disabled: " + target.getId());
        }

        // ── Guard: session checks ─────────────────────────────────────────────
        TransferSessionManager.CheckResult check =
                sessionManager.canTransfer(player.getUniqueId());

        // Only these three results block. Any other value falls through and the transfer proceeds.
        // RATE_LIMITED reports COOLDOWN_ACTIVE and differs only in the message.
        switch (check) {
            case BUSY     -> {
                return TransferResult.failure(TransferStatus.PLAYER_BUSY,
                        "Already transferring");
            }
            case COOLDOWN -> {
                return TransferResult.failure(TransferStatus.COOLDOWN_ACTIVE,
                        "Cooldown active");
            }
            case RATE_LIMITED -> {
                return TransferResult.failure(TransferStatus.COOLDOWN_ACTIVE,
                        "Rate limit exceeded");
            }
        }

        // ── Mark busy, send pre-transfer message ──────────────────────────────
        sessionManager.markBusy(player.getUniqueId());
        messageService.sendTransferring(player, target.getDisplayName());

        // Close open inventory before transfer if configured
        if (config.isCloseInventoryBeforeTransfer()) {
            player.closeInventory();
        }

        // ── Pre-register token with trusted-network (fire & forget) ──────────
        if (networkManager != null && networkManager.isRunning()) {
            // The token's validity window starts now. Any configured delay below counts against
            // token-validity-seconds.
            networkManager.registerOutgoingTransfer(player, target.getId());
        }

        // ── Apply optional delay ──────────────────────────────────────────────
        int delayTicks = config.getDefaultDelayTicks();
        // The player stays marked busy through the delay, so a second request in that window gets
        // PLAYER_BUSY.
        if (delayTicks <= 0) {
            // Immediate transfer
            return executeTransfer(player, target);
        }

        // Delayed transfer via scheduler
        // The task runs on the main thread after delayTicks ticks (20 ticks is about 1 s). A
        // player who logged out has the busy session cleared so it does not linger.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                sessionManager.clearSession(player.getUniqueId());
                return;
            }
            TransferResult result = executeTransfer(player, target);
            // There is no caller left to receive this result, so the player is told about the
            // failure directly.
            if (!result.isSuccess()) {
                messageService.sendTransferFailed(player);
            }
        }, delayTicks);

        // Return a pending result to caller (real result handled by the scheduled task)
        return TransferResult.success();
    }

    // -------------------------------------------------------------------------
    // Internal execution
    // -------------------------------------------------------------------------

    /**
     * Perform the immediate transfer call and clear session state on failure.
     */
    @NotNull
    private TransferResult executeTransfer(@NotNull Player player,
                                           @NotNull TransferTarget target) {
        TransferResult result = transferProvider.transfer(player, target);

        // Success starts the cooldown. Failure clears the busy state so the player can retry at
        // once.
        if (result.isSuccess()) {
            // Success — record the transfer for cooldown tracking
            sessionManager.recordTransfer(player.getUniqueId());
            logger.info("[TransferX] Transferred " + player.getName()
                    + " → " + target.getId()
                    + " (" + target.getHost() + ":" + target.getPort() + ")");
        } else {
            // Failure — clear session so player can retry
            sessionManager.clearSession(player.getUniqueId());
            logger.warning("[TransferX] Transfer failed for " + player.getName()
                    + " → " + target.getId() + ": " + result.getStatus());
        }

        return result;
    }
}
