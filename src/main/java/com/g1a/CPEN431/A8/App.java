/*
 * Starts one storage node from the command line. The config supplies the node list file and the
 * sizing and timing values, and `setup` uses them to initialise each singleton before any of them
 * is used. `main` then reads the listening port from the ring and starts the heartbeat and
 * replication background tasks. It calls `server.run` last.
 */
package com.g1a.CPEN431.A8;

import com.g1a.CPEN431.A8.ring.ReplicationService;
import com.g1a.CPEN431.A8.server.HeartbeatService;
import com.g1a.CPEN431.A8.server.MessageDispatcher;
import com.g1a.CPEN431.A8.server.MessageHandler;
import com.g1a.CPEN431.A8.server.Server;
import com.g1a.CPEN431.A8.state.HashRing;
import com.g1a.CPEN431.A8.state.KeyValueStore;
import com.g1a.CPEN431.A8.state.RequestCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Application Entry Point
 * 
 */
public class App {
    /**
     * Reads the file as whitespace-separated tokens, each becoming one node name in file order, so
     * an empty file yields an empty list; a missing file throws from the `Scanner` constructor and
     * ends `main` with that exception.
     */
    private static List<String> loadNodeList(String path) throws IOException {
        Scanner scanner = new Scanner(new File(path));
        List<String> nodes = new ArrayList<String>();
        while (scanner.hasNext()) {
            nodes.add(scanner.next());
        }
        scanner.close();

        return nodes;
    }

    /**
     * Initializes program components according to config.
     *
     * @param cfg the application configuration
     */
    private static void setup(Config cfg) throws IOException {
        // TODO: update params
        List<String> nodeList = loadNodeList(cfg.nodesFile);

        KeyValueStore.initialize(cfg.maxStoreBytes);
        // The ring is initialised before `HeartbeatService`, whose `initialize` reads the local
        // name from it; the grace period is configured in seconds and converted here, so the
        // default 60 becomes 60000.
        HashRing.initialize(cfg.localName, nodeList, cfg.startGracePeriod * 1000);
        RequestCache.initialize(cfg.maxCacheEntries, cfg.maxCacheEntryBytes);
        MessageDispatcher.initialize(cfg.maxDispatcherThreads, cfg.threadPoolQueueSize, cfg.epidemicRounds, cfg.epidemicTargets);
        MessageHandler.initialize(cfg.maxHandlerThreads,
                cfg.threadPoolQueueSize, cfg.overloadWaitMs);
        HeartbeatService.initialize(cfg.heartbeatInterval, cfg.nodeDeathThreshold);
    }

    /**
     * The length check only guards the usage message; `Config.loadConfig` separately throws if no
     * argument without a leading `--` is given, e.g. when only `--console` is passed.
     */
    public static void main( String[] args ) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: java -jar -Xmx64m A6.jar hostname:port");
            return;
        }

        // Load the server configuration from (potentially) various sources
        Config config = Config.loadConfig(args);

        // Initialize all the components that make up the application
        setup(config);

        // Start the server.
        int port = HashRing.instance.getLocalAddress().second;
        // The port is the second element of the address pair that the ring holds for this node.
        Server server = new Server(port);
        HeartbeatService.instance.start();
        new ReplicationService().start();
        server.run();
    }
}
