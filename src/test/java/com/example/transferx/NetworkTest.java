/*
 * Tests the trusted network between servers. Two hosted servers hand a transfer token to each
 * other over HTTPS. The notify endpoint's refusals are checked through raw HTTP status codes, and
 * a placeholder secret keeps the network from starting. Each test takes ports from freePort,
 * writes a network.yml built by network() and starts servers through TestServers.start. It then
 * drives them with console lines and checks the lines they printed. The handover test has to call
 * await, because the receiving server prints the registration from another thread.
 */
package com.example.transferx;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLSocketFactory;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.example.transferx.TestServers.await;
import static com.example.transferx.TestServers.out;
import static com.example.transferx.TestServers.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkTest {

    @TempDir
    Path folder;

    /**
     * Binding port 0 makes the OS choose an unused port, and the socket is closed before
     * returning. The number is therefore not reserved; it is only likely to be free when the
     * server binds it a moment later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String network(String name, int port, String peer, int peerPort, boolean transferOnly) {
        return "network: {enabled: true, server-name: " + name + ", api-port: " + port + ", shared-secret: s3cret}\n"
                + "access: {transfer-only: " + transferOnly + ", kick-message: Sent players only}\n"
                + "trusted-servers: {" + peer + ": {host: 127.0.0.1, api-port: " + peerPort + "}}\n";
    }

    @Test
    void tokenHandOverBetweenTwoServers() throws Exception {
        int portA = freePort();
        int portB = freePort();
        // A (survival) admits anyone, while B (lobby) is transfer-only, and each names the other's
        // port as its peer.
        Server a = start(folder.resolve("a"), "network.yml", network("survival", portA, "lobby", portB, false));
        Server b = start(folder.resolve("b"), "network.yml", network("lobby", portB, "survival", portA, true));

        a.join("Alex", false);
        // The token reaches B over HTTP on another thread, so the test must wait for B's log line
        // before using B.
        a.handle("transfer lobby Alex");
        await(b, "Incoming transfer registered: Alex from survival");
        assertTrue(out(a).contains("Alex transferred to 127.0.0.1:25566"), out(a));
        // This prints B's status block checked below, while Alex's token is still unused, so it
        // reports one active token.
        b.handle("transfernetwork");
        // Alex's first join uses the token, and Bob has none. After Alex quits and joins again,
        // that second join is kicked as well, so one token admits one join.
        b.join("Alex", false);
        b.join("Bob", false);
        b.handle("quit Alex");
        b.join("Alex", false);
        // One tick runs whatever the plugin scheduled during these joins before the output is
        // read.
        b.tick(1);

        String out = out(b);
        assertTrue(out.contains("Status:       RUNNING\nServer name:  lobby\nAPI port:     " + portB
                + "\nTransfer-only: YES\nActive tokens: 1\nTrusted servers:\n  • survival — 127.0.0.1:" + portA), out);
        assertTrue(out.contains("Player Alex arrived via trusted transfer from survival (token valid)."), out);
        assertTrue(out.contains("Bob kicked: Sent players only"), out);
        assertTrue(out.contains("Alex kicked: Sent players only"), out);

        Path networkB = folder.resolve("b/plugins/TransferX/network.yml");
        // Only the file on disk changes, and B picks up transfer-only=false through
        // transferreload. Bob's next join must then be the last line printed.
        Files.writeString(networkB, Files.readString(networkB).replace("transfer-only: true", "transfer-only: false"));
        b.handle("transferreload");
        b.join("Bob", false);
        b.tick(1);
        assertTrue(out(b).endsWith("Player Bob joined without a transfer token (transfer-only=false, allowed)."), out(b));

        // Both servers share TransferX's classes in this JVM, so its static network manager is the
        // one of B, the last enabled: B stops it, and its port is free afterwards.
        b.handle("stop");
        a.handle("stop");
        // Binding portB fails if B's listener is still open, so this line checks that stopping B
        // released the port.
        new ServerSocket(portB).close();
    }

    @Test
    void endpointRefusals() throws Exception {
        int port = freePort();
        Server server = start(folder, "network.yml", network("lobby", port, "survival", 1, false));
        String valid = "{\"token\":\"t\",\"playerUuid\":\"4f1e1b3c-0000-4000-8000-000000000001\",\"playerName\":\"Zed\","
                + "\"sourceServer\":\"survival\",\"targetServer\":\"lobby\",\"expiresAt\":\"%d\"}";
        // The notify body has expiresAt as a format slot. fresh puts it 30 000 ms in the future,
        // while valid.formatted(1L) gives a time long past.
        String fresh = valid.formatted(System.currentTimeMillis() + 30_000);

        // The order of the checks is a method check (405), then the secret header (401), then the
        // body (400 for missing fields or an expired token), then the source address (403). Only a
        // request that passes all four gets 200.
        assertEquals(405, request(port, "GET", "s3cret", "", "127.0.0.1"));
        assertEquals(401, request(port, "POST", "wrong", fresh, "127.0.0.1"));
        assertEquals(401, request(port, "POST", null, fresh, "127.0.0.1"));
        assertEquals(400, request(port, "POST", "s3cret", "{\"token\":\"t\"}", "127.0.0.1"));
        assertEquals(400, request(port, "POST", "s3cret", valid.formatted(1L), "127.0.0.1"));
        // 127.0.0.2 is this machine too, but no trusted host.
        assertEquals(403, request(port, "POST", "s3cret", fresh, "127.0.0.2"));
        assertEquals(200, request(port, "POST", "s3cret", fresh, "127.0.0.1"));
        server.handle("stop");
    }

    @Test
    void placeholderSecretKeepsTheNetworkOff() throws Exception {
        Server server = start(folder, "network.yml",
                network("lobby", freePort(), "survival", 1, false).replace("s3cret", "CHANGE_ME_STRONG_RANDOM_SECRET"));
        server.handle("stop");
        assertTrue(out(server).contains("Trusted network is disabled — skipping startup."), out(server));
    }

    /** An HTTP/1.1 request over TLS from the given local address; returns the status code. */
    static int request(int port, String method, String secret, String body, String from) throws Exception {
        // Passing a local address binds the client end to from, so the server sees that source IP.
        // The default SSL factory trusts the keystore that TestServers installs through the
        // javax.net.ssl system properties.
        try (Socket socket = SSLSocketFactory.getDefault()
                .createSocket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0)) {
            socket.setSoTimeout(5000);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // With secret null, the header is left out entirely, which gives the missing-secret
            // case. Content-Length and Connection: close let the server read exactly the body and
            // then end the exchange.
            out.write((method + " /tx/notify HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n"
                    + (secret == null ? "" : "X-TransferX-Secret: " + secret + "\r\n")
                    + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            InputStream in = socket.getInputStream();
            // Only the first 12 bytes are read, for example "HTTP/1.1 405". Characters 9 to 11
            // hold the code, so substring(9, 12) gives "405".
            String status = new String(in.readNBytes(12), StandardCharsets.US_ASCII);
            return Integer.parseInt(status.substring(9, 12));
        }
    }
}
