package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/** Stand-in for Bukkit's CommandSender: a player or the console. */
public interface CommandSender {
    String getName();
    boolean hasPermission(String node);
    void sendMessage(String message);
    void sendMessage(Component message);
    Server getServer();
}
