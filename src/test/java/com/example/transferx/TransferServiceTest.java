/*
 * Tests the transfer service at two levels. Through the public API it checks immediate and delayed
 * transfers, the refusal statuses, config reload and locale fallback. It also tests
 * TransferSessionManager directly, with no server, for busy, cooldown and rate-limit checks. The
 * server-level tests configure the plugin through servers.yml and config.yml, call
 * TransferXPlugin.getApi() or console lines, and check printed output. Delays are driven by
 * tick().
 */
package com.example.transferx;

import com.example.transferx.api.TransferStatus;
import com.example.transferx.core.config.MainConfig;
import com.example.transferx.core.session.TransferSessionManager;
import com.example.transferx.core.session.TransferSessionManager.CheckResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.example.transferx.TestServers.out;
import static com.example.transferx.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferServiceTest {

    static final String SERVERS = """
            servers:
              lobby: {host: 127.0.0.1, port: 25566, display-name: "<gold>Lobby</gold>"}
              hub: {host: 127.0.0.1, enabled: false}
            """;

    @TempDir
    Path folder;

    @Test
    void apiTransfersAndRefuses() throws Exception {
        // With max-transfers set to 1, the second transfer to lobby is refused. close-inventory
        // makes "closed inventory" appear between the message and the transfer.
        Server server = start(folder, "servers.yml", SERVERS, "config.yml", """
                transfer: {cooldown-seconds: 0, close-inventory-before-transfer: true, rate-limit: {max-transfers: 1}}
                """);
        Player alex = server.join("Alex", false);

        assertTrue(TransferXPlugin.getApi().transfer(alex, "lobby").isSuccess());
        String out = out(server);
        // The display name "<gold>Lobby</gold>" shows up as plain "Lobby", because the console
        // prints components as plain text.
        assertTrue(out.contains("[Alex] Transferring you to Lobby...\nAlex closed inventory\n"
                + "Alex transferred to 127.0.0.1:25566"), out);

        // nowhere is not listed in servers.yml, while hub is listed but has enabled: false, so
        // each gets its own status.
        assertEquals(TransferStatus.TARGET_NOT_FOUND, TransferXPlugin.getApi().transfer(alex, "nowhere").getStatus());
        assertEquals(TransferStatus.TARGET_DISABLED, TransferXPlugin.getApi().transfer(alex, "hub").getStatus());
        // Past the rate limit of one transfer.
        assertEquals(TransferStatus.COOLDOWN_ACTIVE, TransferXPlugin.getApi().transfer(alex, "lobby").getStatus());

        // A reload applies to the guards: a cooldown with no rate limit.
        Files.writeString(folder.resolve("plugins/TransferX/config.yml"),
                "transfer: {cooldown-seconds: 60, rate-limit: {max-transfers: 0}}");
        server.handle("transferreload");
        // After the reload, the earlier successful transfer is still within the 60 s cooldown,
        // which produces the refusal.
        assertEquals(TransferStatus.COOLDOWN_ACTIVE, TransferXPlugin.getApi().transfer(alex, "lobby").getStatus());
        server.handle("stop");
    }

    @Test
    void delayedTransferKeepsPlayerBusyAndSkipsOneWhoQuit() throws Exception {
        // With a 10-tick default delay, each transfer waits in the scheduler, and the player stays
        // busy until it runs.
        Server server = start(folder, "servers.yml", SERVERS, "config.yml", """
                transfer: {default-delay-ticks: 10, close-inventory-before-transfer: false}
                """);
        Player alex = server.join("Alex", false);
        Player bob = server.join("Bob", false);

        assertTrue(TransferXPlugin.getApi().transfer(alex, "lobby").isSuccess());
        assertTrue(TransferXPlugin.getApi().transfer(bob, "lobby").isSuccess());
        // Alex already has a pending transfer, so a second request is refused as busy rather than
        // queued.
        assertEquals(TransferStatus.PLAYER_BUSY, TransferXPlugin.getApi().transfer(alex, "lobby").getStatus());
        // Bob quits before his transfer fires. Nine ticks are not enough for Alex, and the tenth
        // tick runs the transfer.
        server.handle("quit Bob");
        server.tick(9);
        assertFalse(out(server).contains("Alex transferred"));
        server.tick(1);

        String out = out(server);
        assertTrue(out.contains("Alex transferred to 127.0.0.1:25566"), out);
        // No line from Bob's transfer may appear. close-inventory-before-transfer is false, so no
        // inventory line is expected either.
        assertFalse(out.contains("Bob transferred") || out.contains("closed inventory"), out);
        // Bob is no longer busy.
        assertTrue(TransferXPlugin.getApi().transfer(server.join("Bob", false), "lobby").isSuccess());
        server.handle("stop");
    }

    @Test
    void missingTextComesFromFallbackLocale() throws Exception {
        // de.yml defines only the transferring text, so "Unknown target" has to come from the en
        // fallback.
        Server server = start(folder, "config.yml", "locale: {default: de, fallback: en}",
                "lang/de.yml", "transferring: \"Weiter nach <target>!\"");
        server.join("Alex", false);
        server.handle("as Alex transfer nowhere");
        server.handle("as Alex transfer lobby");

        String out = out(server);
        // <target> is filled with the target's display name, which is printed as plain "Lobby".
        assertTrue(out.contains("[Alex] Unknown target: nowhere\n[Alex] Weiter nach Lobby!"), out);
        server.handle("stop");
    }

    @Test
    void sessionGuards() throws Exception {
        // The config is loaded straight into MainConfig without a server. It sets a 1 s cooldown
        // and a limit of 2 transfers per 60 s.
        Path file = Files.writeString(folder.resolve("config.yml"),
                "transfer: {cooldown-seconds: 1, rate-limit: {max-transfers: 2, window-seconds: 60}}");
        MainConfig config = new MainConfig();
        config.load(YamlConfiguration.loadConfiguration(file.toFile()));
        TransferSessionManager sessions = new TransferSessionManager(config);
        UUID id = UUID.randomUUID();

        sessions.markBusy(id);
        // Busy and cleared states are checked first, before any transfer is recorded.
        assertEquals(CheckResult.BUSY, sessions.canTransfer(id));
        sessions.clearSession(id);
        assertEquals(CheckResult.ALLOWED, sessions.canTransfer(id));

        sessions.markBusy(id);
        sessions.recordTransfer(id);
        // Right after a recorded transfer, the cooldown check answers COOLDOWN.
        assertEquals(CheckResult.COOLDOWN, sessions.canTransfer(id));
        Thread.sleep(1050);
        // Waiting 1050 ms outlasts the 1 s cooldown.
        assertEquals(CheckResult.ALLOWED, sessions.canTransfer(id));

        sessions.recordTransfer(id);
        Thread.sleep(1050);
        // Two transfers have now been recorded within 60 s, so once the cooldown has passed the
        // limit answers RATE_LIMITED. A new UUID shows that this state is kept per player.
        assertEquals(CheckResult.RATE_LIMITED, sessions.canTransfer(id));
        assertEquals(CheckResult.ALLOWED, sessions.canTransfer(UUID.randomUUID()));
    }
}
