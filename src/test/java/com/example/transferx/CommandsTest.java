/*
 * End-to-end command tests. Each test starts a test server with the plugin in a temporary folder,
 * sometimes with a file name and YAML content for start. It then joins players, runs command lines
 * through handle and checks the text collected by out. Lines beginning 'as <name>' run as that
 * player, 'tab <name>' lines ask for completions, and bare lines run as console. The boolean
 * passed to join separates admins: Admin may transfer Bob, while Cleo is refused. Each test ends
 * with 'stop'.
 */
package com.example.transferx;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.example.transferx.TestServers.out;
import static com.example.transferx.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {

    @TempDir
    Path folder;

    @Test
    void startWritesDefaultFilesAndStops() throws Exception {
        // Starting the plugin saves the bundled defaults under plugins/TransferX, which the loop
        // checks file by file.
        Server server = start(folder);
        for (String file : new String[]{"config.yml", "servers.yml", "routes.yml", "network.yml", "lang/en.yml"}) {
            assertTrue(Files.exists(folder.resolve("plugins/TransferX/" + file)), file);
        }
        // An unknown command runs just before stop, so the end of the output pins the exact
        // shutdown order.
        server.handle("nosuchcommand");
        server.handle("stop");

        String out = out(server);
        // The default servers.yml yields one target, and the network setting defaults to off.
        assertTrue(out.contains("TransferX enabled — 1 target(s), locale: en, network: OFF."), out);
        assertTrue(out.endsWith("Unknown command\n[INFO] [TransferX] [TransferX] Token store stopped.\n"
                + "[INFO] [TransferX] TransferX disabled."), out);
    }

    @Test
    void transferCommand() throws Exception {
        Server server = start(folder, "servers.yml", TransferServiceTest.SERVERS);
        server.join("Alex", false);
        server.join("Bob", false);
        server.join("Admin", true);
        server.handle("as Alex transfer lobby");
        // Two arguments make this an other-player transfer, which needs the admin join.
        server.handle("as Admin transfer lobby Bob");

        String out = out(server);
        assertTrue(out.contains("[Alex] Transferring you to Lobby...\nAlex closed inventory\n"
                + "Alex transferred to 127.0.0.1:25566"), out);
        assertTrue(out.contains("Bob transferred to 127.0.0.1:25566"), out);
        assertTrue(out.contains("[Admin] Sending Bob to lobby."), out);

        // The last output line holds the completions. 'l' matches lobby by prefix, and after the
        // transfers only Admin is listed for 'A'.
        assertEquals("[lobby]", complete(server, "tab Admin transfer l"));
        assertEquals("[Admin]", complete(server, "tab Admin transfer lobby A"));
        server.handle("stop");
    }

    @Test
    void transferCommandRefusals() throws Exception {
        Server server = start(folder, "servers.yml", TransferServiceTest.SERVERS);
        server.join("Alex", false);
        server.join("Cleo", false);
        // Cleo runs the refusal cases in turn: no arguments, an unknown target, a disabled target
        // and an other-player transfer without admin.
        server.handle("as Cleo transfer");
        server.handle("as Cleo transfer nowhere");
        server.handle("as Cleo transfer hub");
        server.handle("as Cleo transfer lobby Alex");
        // Bare lines run as console: an offline name, then no name, then a real transfer of Alex.
        server.handle("transfer lobby Nobody");
        server.handle("transfer lobby");
        server.handle("transfer lobby Alex");
        // Alex rejoins and is transferred again at once, so the cooldown refuses it.
        server.join("Alex", false);
        server.handle("transfer lobby Alex");

        String out = out(server);
        assertTrue(out.contains("""
                [Cleo] Usage: /transfer <target> [player]
                [Cleo] Unknown target: nowhere
                [Cleo] Target hub is disabled.
                [Cleo] You don't have permission for this command.
                Player Nobody is not online.
                The console must name a player: /transfer <target> <player>"""), out);
        assertTrue(out.endsWith("Alex joined\nAlex must wait before the next transfer."), out);
        server.handle("stop");
    }

    @Test
    void transferAllCommand() throws Exception {
        Server server = start(folder);
        server.join("Alex", false);
        server.join("Bob", false);
        // Alex lacks admin, the bare command shows usage, and an unknown id is rejected before any
        // player is touched.
        server.handle("as Alex transferall lobby");
        server.handle("transferall");
        server.handle("transferall nowhere");
        // A trailing space leaves an empty first argument, which matches every target id.
        assertEquals("[lobby]", complete(server, "tab console transferall "));
        server.handle("transferall lobby");

        String out = out(server);
        assertTrue(out.contains("""
                [Alex] You don't have permission for this command.
                Usage: /transferall <target>
                Unknown target: nowhere"""), out);
        assertTrue(out.contains("Alex transferred to 127.0.0.1:25566"), out);
        assertTrue(out.contains("Bob transferred to 127.0.0.1:25566"), out);
        assertTrue(out.endsWith("Sent 2 player(s) to lobby."), out);
        server.handle("stop");
    }

    @Test
    void listAndReload() throws Exception {
        // The three entries cover a formatted name, a missing host and a disabled target on a
        // custom port.
        Server server = start(folder, "servers.yml", """
                servers:
                  lobby: {host: 127.0.0.1, display-name: "<gold>Lobby</gold>"}
                  broken: {port: 25570}
                  hub: {host: hub.example, port: 25567, enabled: false}
                """);
        server.join("Alex", false);
        server.handle("as Alex transferreload");
        server.handle("as Alex transferlist");
        Path data = folder.resolve("plugins/TransferX");
        // The files are rewritten between commands to check that reload rereads both servers.yml
        // and the language file.
        Files.writeString(data.resolve("servers.yml"), "servers:\n  games: {host: 127.0.0.1}\n");
        Files.writeString(data.resolve("lang/en.yml"),
                Files.readString(data.resolve("lang/en.yml")).replace("Targets:", "Servers:"));
        server.handle("transferreload");
        server.handle("transferlist");
        Files.writeString(data.resolve("servers.yml"), "servers: {}\n");
        server.handle("transferreload");
        server.handle("transferlist");

        String out = out(server);
        assertTrue(out.contains("Server 'broken' missing host — skipped."), out);
        assertTrue(out.contains("""
                [Alex] You don't have permission for this command.
                [Alex] Targets:
                [Alex] lobby Lobby 127.0.0.1:25565 enabled
                [Alex] hub hub hub.example:25567 disabled"""), out);
        // The old targets are gone after reload, and the display name defaults to the id.
        assertTrue(out.contains("TransferX configuration reloaded.\nServers:\ngames games 127.0.0.1:25565 enabled\n"), out);
        assertTrue(out.endsWith("No targets are configured in servers.yml."), out);
        server.handle("stop");
    }

    @Test
    void transferNetworkCommand() throws Exception {
        Server server = start(folder);
        server.join("Alex", false);
        server.handle("as Alex transfernetwork");
        server.handle("transfernetwork");

        String out = out(server);
        assertTrue(out.contains("[Alex] You don't have permission for this command."), out);
        // The console sees the status block, while Alex's refused attempt prints none of it.
        assertTrue(out.contains("Status:       DISABLED"), out);
        assertFalse(out.contains("[Alex] Status"), out);
        server.handle("stop");
    }

    private static String complete(Server server, String line) {
        server.handle(line);
        return server.output.get(server.output.size() - 1);
    }
}
