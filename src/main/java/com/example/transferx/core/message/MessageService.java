/*
 * Resolves a language key through LanguageManager and sends the MiniMessage-parsed component to
 * any command sender, with tag resolvers filling the placeholders. The helper methods fix the key
 * for common player messages.
 */
package com.example.transferx.core.message;

import com.example.transferx.core.lang.LanguageManager;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Sends the texts of the language file, parsed as MiniMessage with their placeholders.
 */
public final class MessageService {

    private final LanguageManager languageManager;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MessageService(@NotNull LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    public void send(@NotNull CommandSender sender, @NotNull String key, @NotNull TagResolver... placeholders) {
        // The text is looked up on every call, so a reloaded language file applies at once. A key
        // missing in both locales is sent as the key itself.
        sender.sendMessage(miniMessage.deserialize(languageManager.get(key), placeholders));
    }

    public void sendTransferring(@NotNull Player player, @NotNull String displayName) {
        // Display names are MiniMessage text of servers.yml, so they keep their formatting.
        send(player, "transferring", Placeholder.parsed("target", displayName));
    }

    public void sendTransferFailed(@NotNull Player player) {
        send(player, "transfer-failed");
    }

    public void sendAcceptTransfersDisabledWarning(@NotNull Player player) {
        send(player, "accept-transfers-disabled");
    }
}
