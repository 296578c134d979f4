/*
 * Keeps this node visible to the others and drops members that have gone quiet. After `initialize`
 * builds one fixed heartbeat request carrying the local name, `start` schedules a `Beat` after a
 * random delay. Each `Beat` sends that request as an epidemic, prunes ring members not heard from
 * within the threshold, and schedules the next `Beat`. One single-thread scheduler runs the beats
 * and the membership log task, so the two never run at once.
 */
package com.g1a.CPEN431.A8.server;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.state.HashRing;
import com.g1a.CPEN431.A8.types.Command;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

// TODO: support tunable resolution/service period for faster/slower failure detection/
public class HeartbeatService {
    private ScheduledExecutorService service;
    private int heartbeatInterval, pruneThreshold;
    private Random random = new Random();
    private Message.KVRequest HEARTBEAT;

    private HeartbeatService() {}

    private static boolean initialized = false;
    public static HeartbeatService instance = new HeartbeatService();

    public static void initialize(int interval, int pruneThreshold) {
        if (initialized) {
            throw new UnsupportedOperationException("HeartbeatService can only be initialized once!");
        }

        initialized = true;
        instance.service = Executors.newSingleThreadScheduledExecutor();
        // Both values arrive in seconds and are kept in milliseconds; with the defaults the
        // interval is 10000 ms and the threshold 30000 ms.
        instance.heartbeatInterval = interval * 1000;
        instance.pruneThreshold = pruneThreshold * 1000;
        String localName = HashRing.instance.getLocalName();
        // Round 1 lets `broadcast` send this as round 2; peers relay it until the round passes
        // `epidemicRounds` (rounds 2, 3 and 4 with the default of 4).
        instance.HEARTBEAT = Message.KVRequest.newBuilder()
                .setCommand(Command.HEARTBEAT)
                .setNodename(localName)
                .setRound(1)
                .build();

        Logger.info("Heartbeat manager initialized: interval {}, threshold {}", interval, pruneThreshold);
    }

    /**
     * Requires `initialize` first and an interval of at least one second, since `nextInt` needs a
     * positive bound. The random first delay keeps nodes started together from beating in step.
     */
    public void start() {
        // TODO: investigate larger initial delay?
        service.schedule(new Beat(), random.nextInt(heartbeatInterval), TimeUnit.MILLISECONDS);
        // TODO: put membership reporting into its own service?
        if (Logger.isInfoEnabled()) {
            service.scheduleWithFixedDelay(() -> Logger.info("Members ({}): {}",
                        HashRing.instance.getMembershipCount(),
                        String.join(", ", HashRing.instance.getMembers(true))),
                    60, 60, TimeUnit.SECONDS);
        }
    }

    private class Beat implements Runnable {
        @Override
        public void run() {
            Logger.debug("Beat");
            try {
                // A null ID makes `broadcast` generate a fresh message ID for each beat.
                MessageDispatcher.instance.broadcast(null, HEARTBEAT);
                // TODO: run in its own thread?
                HashRing.instance.pruneInactiveNodes(pruneThreshold);
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Next beat after between 2/5 of and the full heartbeat interval.
                int delay = heartbeatInterval - random.nextInt(heartbeatInterval) * 3 / 5;
                // Rescheduling in `finally` keeps the heartbeat going even after a failed send or
                // prune. Example: an interval of 10000 ms with a random value of 5000 gives 10000
                // - 3000 = 7000 ms.
                service.schedule(new Beat(), delay, TimeUnit.MILLISECONDS);
            }
        }
    }
}
