package com.example.transferx.paper.startup;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Checks that the server accepts transferred players: {@code accepts-transfers=true} in the
 * server folder's (the working directory's) <code>server.properties</code>.
 */
public final class ConfigSafetyChecker {

    private boolean acceptTransfersEnabled;

    public void check(@NotNull Logger logger) {
        Properties properties = new Properties();
        // A missing or unreadable file counts as accepts-transfers not set.
        try (Reader reader = Files.newBufferedReader(Path.of("server.properties"))) {
            properties.load(reader);
        } catch (IOException ignored) {
        }
        acceptTransfersEnabled = Boolean.parseBoolean(properties.getProperty("accepts-transfers"));
        if (!acceptTransfersEnabled) {
            logger.warning("[TransferX] accepts-transfers is not true in server.properties: "
                    + "players transferred to this server will be refused.");
        }
    }

    public boolean isAcceptTransfersEnabled() {
        return acceptTransfersEnabled;
    }
}
