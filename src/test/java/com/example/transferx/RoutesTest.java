/*
 * Tests routes.yml handling. Valid routes fire on first joins and later joins after their delays,
 * a permission condition selects between routes, and routes with an unknown trigger or no target
 * are skipped with a warning. It also checks the accepts-transfers warning, which goes to the
 * console and to ops only. Output is read as printed lines after scheduler ticks.
 */
package com.example.transferx;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.example.transferx.TestServers.out;
import static com.example.transferx.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoutesTest {

    /**
     * The lowercase first_join is still accepted, as the welcome assertions show. The route odd
     * uses LEAVE, which these assertions treat as unknown, and lost has no target, so both are
     * dropped at load.
     */
    static final String ROUTES = """
            routes:
              welcome: {trigger: first_join, target: lobby, delay-ticks: 5, message: "<green>Welcome!</green>"}
              vip: {trigger: JOIN, target: hub, delay-ticks: 20, conditions: {permission: transferx.route.vip}}
              back: {trigger: JOIN, target: lobby, delay-ticks: 20}
              odd: {trigger: LEAVE, target: lobby}
              lost: {trigger: JOIN}
            """;
    static final String SERVERS = """
            servers:
              lobby: {host: 127.0.0.1, port: 25566}
              hub: {host: 127.0.0.1, port: 25567}
            """;

    @TempDir
    Path folder;

    @Test
    void joinRoutes() throws Exception {
        // debug: true makes each route match print a DEBUG line. A cooldown of 0 keeps the
        // transfers from the first joins from refusing those made from the second joins.
        Server server = start(folder, "routes.yml", ROUTES, "servers.yml", SERVERS, "config.yml",
                "debug: true\ntransfer: {cooldown-seconds: 0}");
        server.handle("perm Bob transferx.route.vip");
        // The first joins match welcome after 5 ticks. The second joins are returning players, so
        // their JOIN routes fire after 20 ticks. Bob also matches vip, and vip is listed before
        // back.
        server.join("Alex", false);
        server.join("Bob", false);
        server.tick(5);
        server.join("Alex", false);
        server.join("Bob", false);
        server.tick(20);

        String out = out(server);
        assertTrue(out.contains("Route 'odd' has an unknown trigger — skipped."), out);
        assertTrue(out.contains("Route 'lost' missing target — skipped."), out);
        assertTrue(out.contains("[Alex] Welcome!\n[Alex] Transferring you to lobby..."), out);
        assertTrue(out.contains("[Bob] Welcome!\n[Bob] Transferring you to lobby..."), out);
        // The returning Alex lacks the vip permission: only the back route, and no welcome.
        assertTrue(out.contains("Alex joined\n[INFO] [TransferX] [TransferX] [DEBUG] Route 'back' matched for Alex\nBob"), out);
        // Bob's last transfer goes to hub on port 25567, which shows that the vip route won over
        // back.
        assertTrue(out.endsWith("Bob transferred to 127.0.0.1:25567\n[INFO] [TransferX] [TransferX] Transferred Bob → hub (127.0.0.1:25567)"), out);
        // prevent-transfer-loop: only Bob's first matching JOIN route runs.
        assertFalse(out.contains("Route 'back' matched for Bob"), out);
        server.handle("stop");
    }

    @Test
    void acceptsTransfersWarning() throws Exception {
        // No server.properties exists in the working directory here, so the warning is expected.
        Server server = start(folder);
        server.join("Admin", true);
        server.join("Alex", false);
        server.tick(20);
        server.handle("stop");
        String out = out(server);
        assertTrue(out.contains("[WARNING] [TransferX] [TransferX] accepts-transfers is not true"), out);
        // The op Admin gets the warning in chat, while the ordinary player Alex must get no
        // TransferX line at all.
        assertTrue(out.contains("[Admin] [TransferX] accepts-transfers is not true"), out);
        assertFalse(out.contains("[Alex] [TransferX]"), out);

        // The file is written relative to the JVM's working directory, not the temp folder, and it
        // is deleted in finally so that later tests again start without it.
        Path properties = Files.writeString(Path.of("server.properties"), "accepts-transfers=true\n");
        try {
            // The second server uses its own subfolder, so its plugin data does not mix with the
            // first run.
            server = start(folder.resolve("second"));
            server.join("Admin", true);
            server.tick(20);
            server.handle("stop");
            assertFalse(out(server).contains("accepts-transfers is not true"), out(server));
        } finally {
            Files.delete(properties);
        }
    }
}
