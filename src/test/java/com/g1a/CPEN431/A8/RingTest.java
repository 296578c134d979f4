/*
 * Starts several nodes that share one servers.txt list and fast heartbeat settings, then checks
 * that membership counts converge, that keys put on one node can be read through the others, and
 * that keys reach a node that joins late. Membership changes only after heartbeats, so the checks
 * poll with await or sleep. The TempDir is per test, so each test's nodes get fresh folders.
 */
package com.g1a.CPEN431.A8;

import static com.g1a.CPEN431.A8.Node.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.types.Command;
import com.g1a.CPEN431.A8.types.ErrorCode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Nodes started as App's main class that form one ring by heartbeats. */
class RingTest {
    /**
     * Both tests use these values so joins and departures show up within the 20-second awaits.
     */
    private static final String FAST = "heartbeatInterval=1\nnodeDeathThreshold=2\n";

    @TempDir
    Path dir;

    /**
     * The key is the failure message, so a failed check names the key.
     */
    private static void assertValue(Node node, String key, String value, int version) throws Exception {
        Message.KVResponse response = node.get(key);
        assertEquals(ErrorCode.OKAY, response.getErrCode(), key);
        assertEquals(value, response.getValue().toStringUtf8());
        assertEquals(version, response.getVersion());
    }

    @Test
    void ringForwardsKeysAndTracksMembers() throws Exception {
        // All four ports go into servers.txt, but only the first three get processes.
        int a = Node.freePort(), b = Node.freePort(), c = Node.freePort(), never = Node.freePort();
        List<Integer> ring = List.of(a, b, c, never);
        String properties = FAST + "startGracePeriod=6\n";
        try (Node nodeA = new Node(dir, a, ring, properties).start();
                Node nodeB = new Node(dir, b, ring, properties).start();
                Node nodeC = new Node(dir, c, ring, properties).start()) {
            // A listed node that never starts is counted within the start-up grace.
            assertEquals(4, nodeA.membershipCount());
            // After the grace period the unstarted node is expected to drop out, leaving 3 on
            // every node.
            await(20, () -> nodeA.membershipCount() == 3 && nodeB.membershipCount() == 3
                    && nodeC.membershipCount() == 3);

            for (int i = 0; i < 20; i++) {
                // Every key is put through A with version i, then read through B and C.
                assertEquals(ErrorCode.OKAY, nodeA.put("key" + i, "value" + i, i).getErrCode());
            }
            for (int i = 0; i < 20; i++) {
                assertValue(nodeB, "key" + i, "value" + i, i);
                assertValue(nodeC, "key" + i, "value" + i, i);
            }

            // Stopping C should bring A and B down to 2; start() then reuses C's folder and port.
            nodeC.request(Command.SHUTDOWN);
            await(20, () -> nodeA.membershipCount() == 2 && nodeB.membershipCount() == 2);
            nodeC.start();
            await(20, () -> nodeA.membershipCount() == 3 && nodeB.membershipCount() == 3);
        }
    }

    @Test
    void keysFollowTheirOwnerBackIntoTheRing() throws Exception {
        int a = Node.freePort(), b = Node.freePort();
        List<Integer> ring = List.of(a, b);
        String properties = FAST + "startGracePeriod=1\n";
        try (Node nodeA = new Node(dir, a, ring, properties).start();
                Node nodeB = new Node(dir, b, ring, properties)) {
            // With startGracePeriod=1, A soon counts only itself.
            await(20, () -> nodeA.membershipCount() == 1);
            for (int i = 0; i < 30; i++) {
                // All 30 keys go to A while it is alone.
                assertEquals(ErrorCode.OKAY, nodeA.put("key" + i, "value" + i, i).getErrCode());
            }

            nodeB.start();
            await(20, () -> nodeA.membershipCount() == 2 && nodeB.membershipCount() == 2);
            // A replication run, every heartbeatInterval, hands B the keys that it owns.
            Thread.sleep(3000);
            // Each key is expected through both nodes once B has rejoined.
            for (Node node : List.of(nodeB, nodeA)) {
                for (int i = 0; i < 30; i++) {
                    assertValue(node, "key" + i, "value" + i, i);
                }
            }

            // Version 30 is above key0's earlier version 0; after a wait, A is expected to return
            // it.
            assertEquals(ErrorCode.OKAY, nodeB.put("key0", "newer", 30).getErrCode());
            Thread.sleep(3000);
            assertValue(nodeA, "key0", "newer", 30);
        }
    }
}
