package com.example.transferx;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;

import static org.junit.jupiter.api.Assertions.fail;

/** Starts the stand-in server with TransferX loaded from target/classes, as the host loads it. */
final class TestServers {

    static {
        // The trusted network's HTTPS takes its key and trusted certificate from the JVM's TLS settings.
        try {
            Path store = Files.createTempDirectory("transferx-tls").resolve("network.p12");
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", store.toString(), "-storepass", "changeit", "-alias", "network", "-keyalg", "EC",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
            for (String kind : new String[] {"keyStore", "trustStore"}) {
                System.setProperty("javax.net.ssl." + kind, store.toString());
                System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestServers() {
    }

    /** Writes the given files (name, content, ...) into plugins/TransferX, then loads and enables TransferX. */
    static Server start(Path folder, String... namesAndContents) throws Exception {
        Path data = folder.resolve("plugins/TransferX");
        Files.createDirectories(data.resolve("lang"));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.writeString(data.resolve(namesAndContents[i]), namesAndContents[i + 1]);
        }
        Server server = new Server(folder.toFile());
        server.load(TransferXPlugin.class.getProtectionDomain().getCodeSource().getLocation());
        server.enable();
        return server;
    }

    static String out(Server server) {
        synchronized (server.output) {
            return String.join("\n", server.output);
        }
    }

    /** Waits up to 10 s for a line that contains the text (HTTP answers arrive on other threads). */
    static void await(Server server, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (out(server).contains(text)) return;
            Thread.sleep(50);
        }
        fail("no line with '" + text + "' in:\n" + out(server));
    }
}
