package com.g1a.CPEN431.A8;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

import org.tinylog.configuration.Configuration;

public class Config {
    // Application config variables to be set in server.properties file. These
    // match with the variable names in the properties file; this is deliberate.
    public int maxHandlerThreads = 5;
    public int maxDispatcherThreads = 15;
    public int threadPoolQueueSize = 1000;
    public int maxStoreBytes = 36000000;
    public int maxCacheEntries = 60000;
    public int maxCacheEntryBytes = 64;
    public int overloadWaitMs = 1000;
    public String monitorFile = "monitor.log";
    public String nodesFile = "servers.txt";
    public int epidemicRounds = 4;
    public int epidemicTargets = 3;
    public int heartbeatInterval = 10;
    public int nodeDeathThreshold = 30;
    public int startGracePeriod = 60;

    public String localName;

    public static Config cfg; // The actual application config

    /**
     * Load the server configuration. This combines various sources (command line
     * arguments, server properties file) and then returns the merged result.
     *
     * @param args command line arguments
     * @return the merged configuration
     */
    public static Config loadConfig(String[] args) {
        String propertyFile = "server.properties";

        // Parse command line arguments
        String localName = null;
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                // Non-flag argument: the first one is the local hostname:port
                if (localName == null) {
                    localName = arg;
                } else {
                    System.out.println(String.format("WARNING: unused argument: %s", arg));
                }
                continue;
            }

            // Program options
            String[] split = arg.substring(2).split("=");
            switch (split[0]) {
                case "console":
                    Configuration.set("writer", "console");
                    System.out.println("Logging to console.");
                    break;
                case "log-level":
                    if (split.length < 2) {
                        System.out.println(String.format("WARNING: option needs a value: %s", arg));
                        break;
                    }
                    Configuration.set("writer.level", split[1]);
                    System.out.println(String.format("Log level set to: %s.", split[1]));
                    break;
                case "properties":
                    if (split.length < 2) {
                        System.out.println(String.format("WARNING: option needs a value: %s", arg));
                        break;
                    }
                    propertyFile = split[1];
                    break;
                default:
                    // Unknown options are ignored.
                    break;
            }
        }
        if (localName == null) {
            throw new IllegalArgumentException("ERROR: must specify hostname:port when launching the server!");
        }

        // Load/reload config properties from server.properties file.
        loadFromPath(propertyFile);

        // Set config variables from command line arguments.
        cfg.localName = localName;

        return cfg;
    }

    private static void loadFromPath(String path) {
        // Names of all the properties we will attempt to read from server.properties
        final String[] propertyNames = {
            "maxHandlerThreads", "maxDispatcherThreads", "threadPoolQueueSize",
            "maxStoreBytes", "maxCacheEntries", "maxCacheEntryBytes", "overloadWaitMs",
            "monitorFile", "nodesFile", "epidemicRounds", "epidemicTargets",
            "heartbeatInterval", "startGracePeriod", "nodeDeathThreshold"
        };

        // Read properties file. TODO: support reloading the config file
        System.out.println(String.format("Reading server settings from: %s", path));
        cfg = new Config();
        Class cls = cfg.getClass();
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            properties.load(in);
        } catch (IOException e) {
            // Couldn't find/read server.properties file
        }

        for (String prop : propertyNames) {
            if (properties.containsKey(prop)) {
                try {
                    Field field = cls.getDeclaredField(prop);
                    try {
                        // Integer
                        int value = Integer.parseInt(properties.getProperty(prop).trim());
                        field.set(cfg, value);
                    } catch (NumberFormatException e) {
                        // String
                        field.set(cfg, properties.getProperty(prop));
                    }
                } catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
