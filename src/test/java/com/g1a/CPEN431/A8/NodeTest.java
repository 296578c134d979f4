/*
 * Runs one shared node, started before all tests with maxStoreBytes=2000 and closed after them,
 * and checks its answers to valid, invalid, repeated and corrupted requests. Tests that change
 * settings or send WIPEOUT or SHUTDOWN start their own node in the same folder on another port, so
 * the shared node keeps running.
 */
package com.g1a.CPEN431.A8;

import static com.g1a.CPEN431.A8.Node.bytes;
import static com.g1a.CPEN431.A8.Node.kv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.types.Command;
import com.g1a.CPEN431.A8.types.ErrorCode;
import com.g1a.CPEN431.A8.util.MessageUtil;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One node alone, started as App's main class, answering its protocol over UDP. */
class NodeTest {
    /**
     * Static, so one folder holds every node this class starts.
     */
    @TempDir
    static Path dir;
    static Node node;

    @BeforeAll
    static void start() throws Exception {
        node = Node.single(dir, "maxStoreBytes=2000\n");
    }

    @AfterAll
    static void stop() throws Exception {
        node.close();
    }

    @Test
    void putGetRemove() throws Exception {
        // The version given to put is expected back from get.
        assertEquals(ErrorCode.OKAY, node.put("key", "value", 3).getErrCode());
        Message.KVResponse got = node.get("key");
        assertEquals(ErrorCode.OKAY, got.getErrCode());
        assertEquals("value", got.getValue().toStringUtf8());
        assertEquals(3, got.getVersion());

        assertEquals(ErrorCode.OKAY, node.request(kv(Command.REMOVE, "key").build()).getErrCode());
        assertEquals(ErrorCode.NO_KEY, node.get("key").getErrCode());
        // Removing a missing key again is expected to give NO_KEY rather than OKAY.
        assertEquals(ErrorCode.NO_KEY, node.request(kv(Command.REMOVE, "key").build()).getErrCode());
    }

    @Test
    void putPastMaxStoreBytesGetsNoSpace() throws Exception {
        // Three key bytes plus 2000 value bytes exceed the 2000-byte limit.
        assertEquals(ErrorCode.NO_SPACE, node.put("big", "v".repeat(2000), 0).getErrCode());
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // A GET with no key set.
        Message.KVRequest noKey = Message.KVRequest.newBuilder().setCommand(Command.GET).build();
        assertEquals(ErrorCode.BAD_KEY, node.request(noKey).getErrCode());
        // A 33-byte key and, below, a 10001-byte value are expected to be refused as too long.
        assertEquals(ErrorCode.BAD_KEY, node.get("k".repeat(33)).getErrCode());
        assertEquals(ErrorCode.BAD_VALUE, node.put("key", "v".repeat(10001), 0).getErrCode());
        // A PUT without a value, and a GET with one, are expected to be refused as malformed.
        assertEquals(ErrorCode.BAD_COMMAND, node.request(kv(Command.PUT, "key").build()).getErrCode());
        Message.KVRequest getWithValue = kv(Command.GET, "key").setValue(bytes("v")).build();
        assertEquals(ErrorCode.BAD_COMMAND, node.request(getWithValue).getErrCode());
        // 42 is sent as an unknown command number.
        assertEquals(ErrorCode.BAD_COMMAND, node.request(42).getErrCode());
    }

    @Test
    void repeatedIdGetsFirstReply() throws Exception {
        // Both puts reuse this id with different payloads; each Msg still has a valid checksum
        // because makeMessage computes it per payload.
        ByteString id = MessageUtil.getID(new Pair<>(Node.LOOPBACK, 0));
        Message.KVRequest first = kv(Command.PUT, "repeated").setValue(bytes("first")).build();
        Message.KVRequest second = kv(Command.PUT, "repeated").setValue(bytes("second")).build();
        assertEquals(ErrorCode.OKAY, node.send(MessageUtil.makeMessage(id, first.toByteArray())).getErrCode());
        assertEquals(ErrorCode.OKAY, node.send(MessageUtil.makeMessage(id, second.toByteArray())).getErrCode());
        // "first" shows the second put was answered without being applied.
        assertEquals("first", node.get("repeated").getValue().toStringUtf8());
    }

    @Test
    void wrongChecksumGetsNoReply() throws Exception {
        ByteString id = MessageUtil.getID(new Pair<>(Node.LOOPBACK, 0));
        Message.Msg message = MessageUtil.makeMessage(id, kv(Command.GET, "key").build().toByteArray());
        // Adding one breaks the checksum; the node is expected to drop the message, so send
        // returns null after its timeout.
        assertNull(node.send(message.toBuilder().setCheckSum(message.getCheckSum() + 1).build()));
    }

    @Test
    void statusCommandsWipeoutAndShutdown() throws Exception {
        // A separate node keeps WIPEOUT and SHUTDOWN off the shared one.
        try (Node other = Node.single(dir, "")) {
            other.put("key", "value", 0);
            assertEquals(ErrorCode.OKAY, other.request(Command.WIPEOUT).getErrCode());
            assertEquals(ErrorCode.NO_KEY, other.get("key").getErrCode());
            assertEquals(ErrorCode.OKAY, other.request(Command.IS_ALIVE).getErrCode());
            // The node is expected to report the child process's own pid.
            assertEquals(other.process.pid(), other.request(Command.GET_PID).getPid());
            assertEquals(1, other.membershipCount());
            other.request(Command.SHUTDOWN);
            // waitFor returns true only if the process exits within ten seconds.
            assertTrue(other.process.waitFor(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void fullCacheGetsOverload() throws Exception {
        // Each put goes through request(), so each uses a fresh message id; the test expects three
        // to succeed and the fourth to be refused with the configured wait.
        try (Node other = Node.single(dir, "maxCacheEntries=2\noverloadWaitMs=250\n")) {
            for (int i = 0; i < 3; i++) {
                assertEquals(ErrorCode.OKAY, other.put("key" + i, "value", 0).getErrCode());
            }
            Message.KVResponse overload = other.put("key3", "value", 0);
            assertEquals(ErrorCode.OVERLOAD, overload.getErrCode());
            assertEquals(250, overload.getOverloadWaitTime());
        }
    }
}
