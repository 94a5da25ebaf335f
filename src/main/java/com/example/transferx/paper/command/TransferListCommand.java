/*
 * Handles /transferlist for holders of transferx.use. It sends a header and then one line per
 * configured target in file order, choosing the enabled or disabled entry text by each target's
 * flag. When no targets exist, it sends a single empty-list message instead.
 */
package com.example.transferx.paper.command;

import com.example.transferx.api.TransferTarget;
import com.example.transferx.core.config.ServerRegistry;
import com.example.transferx.core.message.MessageService;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /transferlist}: lists the targets of servers.yml.
 */
public final class TransferListCommand implements CommandExecutor {

    private final ServerRegistry serverRegistry;
    private final MessageService messageService;

    public TransferListCommand(@NotNull ServerRegistry serverRegistry, @NotNull MessageService messageService) {
        this.serverRegistry = serverRegistry;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        if (!sender.hasPermission("transferx.use")) {
            messageService.send(sender, "no-permission");
            return true;
        }
        // This is checked before the header so that an empty registry gives one line rather than a
        // bare header.
        if (serverRegistry.getAllTargets().isEmpty()) {
            messageService.send(sender, "list-empty");
            return true;
        }
        messageService.send(sender, "list-header");
        for (TransferTarget target : serverRegistry.getAllTargets()) {
            // Only the display name is parsed, so its tags render. The id, host and port go in as
            // plain text, with the port converted to a string first.
            messageService.send(sender, target.isEnabled() ? "list-entry" : "list-entry-disabled",
                    Placeholder.unparsed("id", target.getId()),
                    Placeholder.parsed("name", target.getDisplayName()),
                    Placeholder.unparsed("host", target.getHost()),
                    Placeholder.unparsed("port", String.valueOf(target.getPort())));
        }
        return true;
    }
}
