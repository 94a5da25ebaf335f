/*
 * Bootstraps the plugin: onEnable copies bundled YAML defaults, builds the config holders, loads
 * them, then wires the session, messaging, transfer and trusted-network objects together before
 * registering commands and the join listener. The construction order matters because later objects
 * take earlier ones as arguments, and the network manager must exist before the transfer service,
 * commands and listener receive it. Configuration is read into the same holder instances at
 * startup and through the reload command, so objects already wired keep their references. Static
 * fields expose the API, language manager and network manager to other code and are set back to
 * null in onDisable.
 */
package com.example.transferx;

import com.example.transferx.api.TransferService;
import com.example.transferx.core.config.MainConfig;
import com.example.transferx.core.config.RouteRegistry;
import com.example.transferx.core.config.ServerRegistry;
import com.example.transferx.core.lang.LanguageManager;
import com.example.transferx.core.message.MessageService;
import com.example.transferx.core.service.TransferServiceImpl;
import com.example.transferx.core.session.TransferSessionManager;
import com.example.transferx.network.NetworkConfig;
import com.example.transferx.network.TrustedNetworkManager;
import com.example.transferx.paper.command.TransferAllCommand;
import com.example.transferx.paper.command.TransferCommand;
import com.example.transferx.paper.command.TransferListCommand;
import com.example.transferx.paper.command.TransferNetworkCommand;
import com.example.transferx.paper.command.TransferReloadCommand;
import com.example.transferx.paper.listener.PlayerJoinListener;
import com.example.transferx.paper.startup.ConfigSafetyChecker;
import com.example.transferx.paper.transfer.PaperDirectTransferProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TransferX — main plugin class.
 *
 * Lifecycle:
 *   onEnable()  — load config, init subsystems, register commands + listeners
 *   onDisable() — stop the trusted network, clear static references
 */
public final class TransferXPlugin extends JavaPlugin {

    /**
     * Static so other classes can reach these without a plugin reference; each is null before
     * onEnable assigns it and again after onDisable.
     */
    private static TransferXPlugin instance;
    private static TransferService api;
    private static LanguageManager languageManager;
    private static TrustedNetworkManager networkManager;

    /**
     * Instance-held subsystems built once per enable; loadConfigurations refills the config
     * holders in place rather than replacing them.
     */
    private MainConfig         mainConfig;
    private ServerRegistry     serverRegistry;
    private RouteRegistry      routeRegistry;
    private NetworkConfig      networkConfig;
    private TransferSessionManager sessionManager;
    private MessageService     messageService;
    private TransferServiceImpl transferService;
    private ConfigSafetyChecker safetyChecker;
    private PlayerJoinListener joinListener;

    @Override
    public void onEnable() {
        instance = this;
        Logger log = getLogger();
        log.info("Enabling TransferX v" + getDescription().getVersion());

        // ── Ensure default config files exist ─────────────────────────────────
        saveDefaultConfig();
        // Only writes a file when it is absent, so edited copies in the data folder survive
        // restarts.
        saveDefaultResource("servers.yml");
        saveDefaultResource("routes.yml");
        saveDefaultResource("network.yml");

        // ── Instantiate subsystems ────────────────────────────────────────────
        mainConfig     = new MainConfig();
        // The holders are created empty here and filled by loadConfigurations just below, which
        // must run before the session manager and network manager read them.
        serverRegistry = new ServerRegistry();
        routeRegistry  = new RouteRegistry();
        networkConfig  = new NetworkConfig();
        languageManager = new LanguageManager(this);
        safetyChecker  = new ConfigSafetyChecker();

        // ── Load configuration ────────────────────────────────────────────────
        loadConfigurations();

        // ── Session + message infra ───────────────────────────────────────────
        sessionManager = new TransferSessionManager(mainConfig);
        // Built after loadConfigurations because the language manager must already have its
        // locales loaded.
        messageService = new MessageService(languageManager);

        // ── Transfer service ──────────────────────────────────────────────────
        PaperDirectTransferProvider provider =
                new PaperDirectTransferProvider(log, mainConfig.isDebug());

        // An unsupported provider is only logged; enabling continues and the failure shows up
        // later as failed transfers.
        if (!provider.isSupported()) {
            log.severe("[TransferX] Player#transfer is NOT available — requires Paper 1.20.5+.");
        }

        // Built before the network manager exists, so the manager is attached afterwards through
        // setNetworkManager.
        transferService = new TransferServiceImpl(
                this, mainConfig, serverRegistry, sessionManager, messageService, provider);

        // ── Trusted network ───────────────────────────────────────────────────
        networkManager = new TrustedNetworkManager(this, networkConfig, log);
        // When network.enabled is false (or was forced false by NetworkConfig), start returns
        // early, the manager stays not running, and its outgoing and incoming calls become no-ops.
        networkManager.start();
        transferService.setNetworkManager(networkManager);

        // ── Static API holder ─────────────────────────────────────────────────
        api = transferService;

        // ── Register commands ─────────────────────────────────────────────────
        registerCommands();

        // ── Register listeners ────────────────────────────────────────────────
        joinListener = new PlayerJoinListener(
                this, routeRegistry, transferService, mainConfig, messageService, safetyChecker);
        // The listener also gets the manager through a setter, after it has been started.
        joinListener.setNetworkManager(networkManager);
        getServer().getPluginManager().registerEvents(joinListener, this);

        // Reports counts from the freshly loaded configs, e.g. "2 target(s), locale: en, network:
        // OFF".
        log.info("TransferX enabled — "
                + serverRegistry.getAllTargets().size() + " target(s), "
                + "locale: " + mainConfig.getDefaultLocale() + ", "
                + "network: " + (networkConfig.isEnabled() ? "ON" : "OFF") + ".");
    }

    @Override
    public void onDisable() {
        // Null when enabling stopped before the manager was created, so stop is skipped.
        if (networkManager != null) networkManager.stop();
        getLogger().info("TransferX disabled.");
        // Clearing the statics makes the public getters return null once the plugin is disabled;
        // the instance fields are left as they are.
        instance = null;
        api = null;
        languageManager = null;
        networkManager = null;
    }

    // -------------------------------------------------------------------------
    // Config loading
    // -------------------------------------------------------------------------

    private void loadConfigurations() {
        // Shared by onEnable and the reload command, so it only refills existing objects and never
        // creates or restarts subsystems.
        Logger log = getLogger();

        // Main config
        reloadConfig();
        // reloadConfig re-reads config.yml from disk first, so a reload picks up edits instead of
        // the cached copy.
        mainConfig.load(getConfig());

        // Language
        languageManager.load(mainConfig.getDefaultLocale(), mainConfig.getFallbackLocale());

        // servers.yml
        FileConfiguration serversCfg = loadYaml("servers.yml");
        // loadYaml returns null only when loading threw; servers.yml failing is logged as severe
        // while routes and network failures are warnings.
        if (serversCfg != null) {
            serverRegistry.load(serversCfg, log);
        } else {
            log.severe("[TransferX] Could not load servers.yml!");
        }

        // routes.yml
        FileConfiguration routesCfg = loadYaml("routes.yml");
        if (routesCfg != null) {
            routeRegistry.load(routesCfg, log);
        } else {
            log.warning("[TransferX] Could not load routes.yml.");
        }

        // network.yml
        FileConfiguration networkCfg = loadYaml("network.yml");
        if (networkCfg != null) {
            networkConfig.load(networkCfg, log);
        } else {
            log.warning("[TransferX] Could not load network.yml.");
        }

        // Safety checker
        safetyChecker.check(log);
    }

    /**
     * Load a YAML file from the plugin data folder.
     * Saves from the JAR if the file doesn't exist.
     */
    private FileConfiguration loadYaml(String filename) {
        // Checked again here so a file deleted after startup is restored from the JAR on the next
        // reload.
        File file = new File(getDataFolder(), filename);
        if (!file.exists()) {
            saveDefaultResource(filename);
        }
        try {
            // The caught exception turns into a null return, which the callers in
            // loadConfigurations check.
            return YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            getLogger().severe("[TransferX] Failed to load " + filename + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Save a bundled resource to the plugin data folder if not already present.
     */
    private void saveDefaultResource(String filename) {
        File target = new File(getDataFolder(), filename);
        if (!target.exists()) {
            // The resource is checked first so a file missing from the JAR yields a warning
            // instead of the exception saveResource raises; false means an existing file is never
            // overwritten.
            try (InputStream is = getResource(filename)) {
                if (is != null) {
                    saveResource(filename, false);
                } else {
                    getLogger().warning("[TransferX] Bundled resource missing: " + filename);
                }
            } catch (IOException e) {
                getLogger().warning("[TransferX] Could not read bundled resource " + filename + ": " + e.getMessage());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------

    private void registerCommands() {
        TransferCommand transferCmd = new TransferCommand(
                transferService, serverRegistry, messageService);
        // getCommand returns null for a command not declared in plugin.yml, so requireNonNull
        // fails fast and aborts onEnable rather than leaving the command silently unbound.
        Objects.requireNonNull(getCommand("transfer")).setExecutor(transferCmd);
        Objects.requireNonNull(getCommand("transfer")).setTabCompleter(transferCmd);

        TransferAllCommand transferAllCmd = new TransferAllCommand(
                transferService, serverRegistry, messageService);
        Objects.requireNonNull(getCommand("transferall")).setExecutor(transferAllCmd);
        Objects.requireNonNull(getCommand("transferall")).setTabCompleter(transferAllCmd);

        // The reload command receives loadConfigurations as a callback, so a reload re-reads every
        // file and reruns the safety check but does not call start or stop on the network manager.
        Objects.requireNonNull(getCommand("transferreload"))
                .setExecutor(new TransferReloadCommand(this::loadConfigurations, messageService));

        Objects.requireNonNull(getCommand("transferlist"))
                .setExecutor(new TransferListCommand(serverRegistry, messageService));

        // Gets the static network manager, which onEnable creates before calling registerCommands.
        Objects.requireNonNull(getCommand("transfernetwork"))
                .setExecutor(new TransferNetworkCommand(networkManager));
    }

    // -------------------------------------------------------------------------
    // Public accessors
    // -------------------------------------------------------------------------

    /** Returns the singleton API implementation for external plugins. */
    public static TransferService getApi() {
        // Returns the same TransferServiceImpl the plugin uses internally, or null while the
        // plugin is disabled.
        return api;
    }

    public static LanguageManager getLanguageManager() {
        return languageManager;
    }

    public static TrustedNetworkManager getNetworkManager() {
        return networkManager;
    }

    public static TransferXPlugin getInstance() {
        return instance;
    }
}
