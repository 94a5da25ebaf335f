package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** Stand-in for Paper's Player: a player of the stand-in console server. */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final boolean playedBefore;

    public Player(Server server, String name, boolean op, boolean playedBefore) {
        this.server = server;
        this.name = name;
        // As in offline mode, so that two servers agree on a player's UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.playedBefore = playedBefore;
    }

    public String getName()           { return name; }
    public UUID getUniqueId()         { return uuid; }
    public boolean isOp()             { return op; }
    public boolean hasPlayedBefore()  { return playedBefore; }
    public boolean isOnline()         { return server.getPlayerExact(name) == this; }
    public Server getServer()         { return server; }

    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    /**
     * The text goes to the server's print with the player's name in front, not to a player's
     * client as in Paper.
     */
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    public void sendMessage(Component message) {
        sendMessage(Server.plain(message));
    }

    public void closeInventory() {
        server.print(name + " closed inventory");
    }

    public void kick(Component reason) {
        server.leave(this, " kicked: " + Server.plain(reason));
    }

    public void transfer(String host, int port) {
        server.leave(this, " transferred to " + host + ":" + port);
    }
}
