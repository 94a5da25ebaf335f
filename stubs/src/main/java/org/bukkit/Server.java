/*
 * Hosts plugins in one JVM as a small console server. load reads a plugin's plugin.yml, registers
 * its commands and its permissions whose default is true, and builds the main class. enable calls
 * each onEnable, and handle, join, tick and print then drive players, commands and the scheduler,
 * with every printed line kept in output.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server, not the server: a small console host. It loads each
 * plugins/*.jar by its plugin.yml, enables it, lets players join, runs commands and ticks the
 * scheduler 20 times a second. Everything it shows goes through {@link #print}, and tests read it
 * back from {@link #output}.
 */
public class Server {

    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> joinedBefore = new HashSet<>();
    /** Granted by the console's perm line, by player name, kept across joins as a permissions plugin would. */
    private final Map<String, Set<String>> granted = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName()                      { return "CONSOLE"; }
        public boolean hasPermission(String node)    { return true; }
        public void sendMessage(String message)      { print(message); }
        public void sendMessage(Component message)   { print(plain(message)); }
        public Server getServer()                    { return Server.this; }
    };

    public Server(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(jar.toURI().toURL());
        server.enable();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (!server.handle(line)) System.exit(0);
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    /** Loads one plugin from a jar or class folder by its plugin.yml. */
    @SuppressWarnings("unchecked")
    public void load(URL location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{location}, Server.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((cmd, props) ->
                commands.put(cmd, new PluginCommand(props == null ? "/" + cmd
                        : String.valueOf(props.getOrDefault("usage", "/" + cmd)))));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, props) -> {
            if (props != null && "true".equals(String.valueOf(props.get("default")))) defaultPermissions.add(node);
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main")))
                .getConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                new File(folder, "plugins/" + name));
        plugins.add(plugin);
    }

    public void enable() {
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                print("Error enabling " + plugin.getDescription().getName() + ": " + e);
            }
        }
    }

    /** Runs one console line; returns false once the server has stopped. */
    public boolean handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "perm" -> granted.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
                case "quit" -> leave(player(words[1]), " left");
                case "as" -> dispatch(player(words[1]), words[2]);
                case "tab" -> print(String.valueOf(tabComplete(
                        words[1].equals("console") ? console : player(words[1]), words[2])));
                case "stop" -> {
                    plugins.forEach(JavaPlugin::onDisable);
                    return false;
                }
                case "" -> { }
                default -> dispatch(console, line.strip());
            }
        } catch (Exception e) {
            print("Error: " + e);
        }
        return true;
    }

    public Player join(String name, boolean op) {
        Player player = new Player(this, name, op, !joinedBefore.add(name));
        players.put(name, player);
        print(name + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void leave(Player player, String why) {
        if (players.remove(player.getName(), player)) print(player.getName() + why);
    }

    public void dispatch(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
        } else if (!command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            sender.sendMessage(command.getUsage());
        }
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        return command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public boolean hasPermission(Player player, String node) {
        // Here an op has every node, even one whose plugin.yml default is false, while Bukkit does
        // not give such nodes to ops. The defaults op and not op are not read at all.
        return player.isOp() || defaultPermissions.contains(node)
                || granted.getOrDefault(player.getName(), Set.of()).contains(node);
    }

    public PluginCommand getPluginCommand(String name)         { return commands.get(name); }
    public Player getPlayerExact(String name)                  { return players.get(name); }
    public Collection<Player> getOnlinePlayers()               { return List.copyOf(players.values()); }
    public BukkitScheduler getScheduler()                      { return scheduler; }
    public PluginManager getPluginManager()                    { return pluginManager; }
}
