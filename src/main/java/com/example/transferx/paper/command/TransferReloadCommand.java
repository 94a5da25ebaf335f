/*
 * Handles /transferreload: after the admin permission check it runs the injected reload action and
 * then confirms. The command does not know what is reloaded; the caller supplies that as a
 * Runnable.
 */
package com.example.transferx.paper.command;

import com.example.transferx.core.message.MessageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /transferreload}: runs the reload action, which re-reads the configuration files (admin only).
 */
public final class TransferReloadCommand implements CommandExecutor {

    private final Runnable reloadAction;
    private final MessageService messageService;

    public TransferReloadCommand(@NotNull Runnable reloadAction, @NotNull MessageService messageService) {
        this.reloadAction   = reloadAction;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        if (!sender.hasPermission("transferx.admin")) {
            messageService.send(sender, "no-permission");
            return true;
        }
        // This runs before the confirmation, so if it throws, no confirmation is sent.
        reloadAction.run();
        messageService.send(sender, "reloaded");
        return true;
    }
}
