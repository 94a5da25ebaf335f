/*
 * Transfers a player by calling Player#transfer with the target's host and port, and returns a
 * TransferResult instead of letting errors escape. Each call first checks by reflection that the
 * method exists and returns NOT_SUPPORTED if it does not. The debug flag is fixed at construction.
 */
package com.example.transferx.paper.transfer;

import com.example.transferx.api.TransferResult;
import com.example.transferx.api.TransferStatus;
import com.example.transferx.api.TransferTarget;
import com.example.transferx.paper.platform.TransferProvider;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@link TransferProvider} on Paper's own {@code Player#transfer(String, int)} (Paper 1.20.5+).
 */
public final class PaperDirectTransferProvider implements TransferProvider {

    private final Logger logger;
    private final boolean debug;

    public PaperDirectTransferProvider(@NotNull Logger logger, boolean debug) {
        this.logger = logger;
        this.debug  = debug;
    }

    /** Whether this server's Player has transfer(String, int). */
    public boolean isSupported() {
        try {
            // The method is looked up on every call, and only a public method with exactly
            // (String, int) parameters counts.
            Player.class.getMethod("transfer", String.class, int.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    @NotNull
    public TransferResult transfer(@NotNull Player player, @NotNull TransferTarget target) {
        if (!isSupported()) {
            return TransferResult.failure(TransferStatus.NOT_SUPPORTED, "Player#transfer is not available");
        }
        if (debug) {
            logger.info("[TransferX] [DEBUG] Player#transfer(" + target.getHost() + ", "
                    + target.getPort() + ") for " + player.getName());
        }
        try {
            player.transfer(target.getHost(), target.getPort());
            return TransferResult.success();
        } catch (Exception e) {
            logger.warning("[TransferX] Player#transfer failed for " + player.getName() + ": " + e.getMessage());
            return TransferResult.failure(TransferStatus.TRANSFER_FAILED, String.valueOf(e.getMessage()));
        }
    }
}
