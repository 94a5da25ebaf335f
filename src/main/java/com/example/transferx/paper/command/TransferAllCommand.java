/*
 * Handles /transferall. After checking the admin permission and that the first argument names a
 * known target, it calls TransferService.transfer for every online player and reports how many
 * succeeded. Failures for individual players are not reported one by one; they only lower the
 * count. Tab completion offers target ids for the first argument.
 */
package com.example.transferx.paper.command;

import com.example.transferx.api.TransferService;
import com.example.transferx.api.TransferTarget;
import com.example.transferx.core.config.ServerRegistry;
import com.example.transferx.core.message.MessageService;

import java.util.List;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /transferall <target>}: sends every online player (admin only).
 */
public final class TransferAllCommand implements CommandExecutor, TabCompleter {

    private final TransferService transferService;
    private final ServerRegistry serverRegistry;
    private final MessageService messageService;

    public TransferAllCommand(@NotNull TransferService transferService,
                              @NotNull ServerRegistry serverRegistry,
                              @NotNull MessageService messageService) {
        this.transferService = transferService;
        this.serverRegistry  = serverRegistry;
        this.messageService  = messageService;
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
        // Arguments after the first are ignored.
        if (args.length == 0) {
            messageService.send(sender, "transfer-all-usage");
            return true;
        }
        // The lookup is an exact map key match, while tab completion matches without regard to
        // case.
        TransferTarget target = serverRegistry.getTarget(args[0]);
        if (target == null) {
            messageService.send(sender, "target-not-found", Placeholder.unparsed("target", args[0]));
            return true;
        }

        int sent = 0;
        // If the sender is an online player, they are included in this loop as well.
        for (Player player : sender.getServer().getOnlinePlayers()) {
            // The resolved target object is passed, so the id is not looked up again for each
            // player, and any non-success result is simply not counted.
            if (transferService.transfer(player, target).isSuccess()) sent++;
        }
        // The report names the typed id rather than the display name; for example, two successes
        // give count 2.
        messageService.send(sender, "transfer-all-sent",
                Placeholder.unparsed("count", String.valueOf(sent)), Placeholder.unparsed("target", args[0]));
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        return args.length == 1 ? TransferCommand.targetIds(serverRegistry, args[0]) : List.of();
    }
}
