/*
 * Handles the admin network-status command. It first checks the sender's permission, then prints a
 * status line from the network manager. If the network is disabled it prints a hint and stops
 * there. Otherwise it goes on to list the server name, API port, transfer-only flag, active token
 * count and each configured trusted server, all framed by blank lines and a rule.
 */
package com.example.transferx.paper.command;

import com.example.transferx.network.TrustedNetworkManager;
import com.example.transferx.network.TrustedServer;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Shows the current network status (admin only).
 */
public final class TransferNetworkCommand implements CommandExecutor {

    private final TrustedNetworkManager networkManager;

    public TransferNetworkCommand(@NotNull TrustedNetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // Returning true here and on every other path stops Bukkit from printing the command's
        // usage text.
        if (!sender.hasPermission("transferx.admin")) {
            sender.sendMessage(Component.text("You don't have permission for this command.", NamedTextColor.RED));
            return true;
        }

        sender.sendMessage(Component.empty());
        sender.sendMessage(Component.text("─── TransferX Trusted Network ───", NamedTextColor.GOLD));

        // Gives three states: enabled and running shows RUNNING, enabled but not started shows
        // ENABLED (not started), both in green, and disabled shows DISABLED in red.
        boolean enabled = networkManager.isEnabled();
        sender.sendMessage(Component.text("Status:       ", NamedTextColor.GRAY)
                .append(Component.text(enabled ? (networkManager.isRunning() ? "RUNNING" : "ENABLED (not started)") : "DISABLED",
                        enabled ? NamedTextColor.GREEN : NamedTextColor.RED)));

        // The detail lines below are only meaningful when the network is enabled, so the disabled
        // case closes its output early with a blank line.
        if (!enabled) {
            sender.sendMessage(Component.text("Enable network in network.yml to use this feature.", NamedTextColor.DARK_GRAY));
            sender.sendMessage(Component.empty());
            return true;
        }

        sender.sendMessage(Component.text("Server name:  ", NamedTextColor.GRAY)
                .append(Component.text(networkManager.getServerName(), NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("API port:     ", NamedTextColor.GRAY)
                .append(Component.text(String.valueOf(networkManager.getApiPort()), NamedTextColor.WHITE)));
        // The flag is read twice, once for the text and once for the colour. YES is yellow and NO
        // is green.
        sender.sendMessage(Component.text("Transfer-only:", NamedTextColor.GRAY)
                .append(Component.text(networkManager.isTransferOnly() ? " YES" : " NO",
                        networkManager.isTransferOnly() ? NamedTextColor.YELLOW : NamedTextColor.GREEN)));
        // The leading space in the value aligns it after the label, which has no trailing space.
        sender.sendMessage(Component.text("Active tokens:", NamedTextColor.GRAY)
                .append(Component.text(" " + networkManager.getActiveTokenCount(), NamedTextColor.AQUA)));

        // Trusted servers
        Map<String, TrustedServer> trusted = networkManager.getConfig().getTrustedServers();
        // An empty map gets a single placeholder line instead of a bare header.
        if (trusted.isEmpty()) {
            sender.sendMessage(Component.text("Trusted servers: (none configured)", NamedTextColor.DARK_GRAY));
        } else {
            sender.sendMessage(Component.text("Trusted servers:", NamedTextColor.GRAY));
            // Lines come out in the map's own iteration order, one per server, showing its id,
            // host and API port.
            for (TrustedServer ts : trusted.values()) {
                sender.sendMessage(Component.text("  • ", NamedTextColor.DARK_GRAY)
                        .append(Component.text(ts.getId(), NamedTextColor.YELLOW))
                        .append(Component.text(" — " + ts.getHost() + ":" + ts.getApiPort(), NamedTextColor.WHITE)));
            }
        }

        // The closing rule and blank line mirror the opening ones.
        sender.sendMessage(Component.text("─────────────────────────────────",
                NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.empty());
        return true;
    }
}
