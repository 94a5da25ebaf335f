/*
 * Handles /transfer, either for players moving themselves or, with two arguments, for an admin
 * moving someone else. It picks the permission by argument count, resolves who is transferred and
 * delegates to TransferService by target id. Any failure status is mapped to a language key built
 * from the status name. Tab completion offers target ids and then online player names, both
 * matched by case-insensitive prefix; targetIds is shared with TransferAllCommand.
 */
package com.example.transferx.paper.command;

import com.example.transferx.api.TransferResult;
import com.example.transferx.api.TransferService;
import com.example.transferx.api.TransferTarget;
import com.example.transferx.core.config.ServerRegistry;
import com.example.transferx.core.message.MessageService;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /transfer <target> [player]}: sends the sender, or (admin only) the named player.
 */
public final class TransferCommand implements CommandExecutor, TabCompleter {

    private final TransferService transferService;
    private final ServerRegistry serverRegistry;
    private final MessageService messageService;

    public TransferCommand(@NotNull TransferService transferService,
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
        // The permission depends only on the argument count and is checked before anything else.
        // So '/transfer lobby Bob' needs transferx.admin even if Bob is the sender, and an empty
        // command is checked against transferx.use before the usage text is shown.
        boolean other = args.length >= 2;
        if (!sender.hasPermission(other ? "transferx.admin" : "transferx.use")) {
            messageService.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            messageService.send(sender, "transfer-usage");
            return true;
        }

        Player player;
        if (other) {
            // A partial name is not matched, so it is reported as not online.
            player = sender.getServer().getPlayerExact(args[1]);
            if (player == null) {
                messageService.send(sender, "player-not-found", Placeholder.unparsed("player", args[1]));
                return true;
            }
        } else if (sender instanceof Player self) {
            player = self;
        } else {
            // A sender that is not a player must name one.
            messageService.send(sender, "console-needs-player");
            return true;
        }

        // The id overload is used, so unknown and disabled targets come back as statuses instead
        // of being checked here.
        TransferResult result = transferService.transfer(player, args[0]);
        // The failure text goes to the sender, not to the transferred player, and both the target
        // and player placeholders are available to it.
        if (!result.isSuccess()) {
            // Each failure status has its own text, e.g. COOLDOWN_ACTIVE -> cooldown-active.
            messageService.send(sender, result.getStatus().name().toLowerCase(Locale.ROOT).replace('_', '-'),
                    Placeholder.unparsed("target", args[0]), Placeholder.unparsed("player", player.getName()));
        } else if (player != sender) {
            // Players who transfer themselves get no extra confirmation here; an admin moving
            // someone else gets transfer-sent.
            messageService.send(sender, "transfer-sent",
                    Placeholder.unparsed("target", args[0]), Placeholder.unparsed("player", player.getName()));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        if (args.length == 1) return targetIds(serverRegistry, args[0]);
        if (args.length == 2) {
            return startingWith(sender.getServer().getOnlinePlayers().stream().map(Player::getName), args[1]);
        }
        return List.of();
    }

    /** Target ids that start with what was typed. */
    static List<String> targetIds(@NotNull ServerRegistry serverRegistry, @NotNull String typed) {
        return startingWith(serverRegistry.getAllTargets().stream().map(TransferTarget::getId), typed);
    }

    /**
     * Both sides are lower-cased with the root locale, so 'L' matches 'lobby'. An empty typed
     * string matches every option, which is how a trailing space lists all ids.
     */
    private static List<String> startingWith(Stream<String> options, String typed) {
        return options.filter(option -> option.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT)))
                .toList();
    }
}
