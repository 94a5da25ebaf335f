package com.example.transferx.core.lang;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the language files <code>lang/&lt;locale&gt;.yml</code> from the data folder, saving the
 * bundled copy when one is absent. A text missing in the default locale comes from the fallback.
 */
public final class LanguageManager {

    private final JavaPlugin plugin;
    private FileConfiguration messages;
    private FileConfiguration fallback;

    public LanguageManager(@NotNull JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load(@NotNull String defaultLocale, @NotNull String fallbackLocale) {
        messages = loadLocale(defaultLocale);
        fallback = loadLocale(fallbackLocale);
    }

    private FileConfiguration loadLocale(String locale) {
        String path = "lang/" + locale + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            // saveResource throws IllegalArgumentException when the locale is not bundled.
            try {
                plugin.saveResource(path, false);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[TransferX] Language file missing: " + path);
            }
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    /** The MiniMessage text for a key; a key missing in both locales is shown as the key itself. */
    public @NotNull String get(@NotNull String key) {
        String text = messages.getString(key);
        return text != null ? text : fallback.getString(key, key);
    }
}
