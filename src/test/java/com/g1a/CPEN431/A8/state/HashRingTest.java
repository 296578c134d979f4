package com.g1a.CPEN431.A8.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class HashRingTest {
    // The ring's position of a name or key: the first four MD5 bytes, big-endian, made positive.
    private static int position(String key) throws Exception {
        return Math.abs(ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(key.getBytes())).getInt());
    }

    @Test
    void ownerIsTheNextNodeWrappingAroundToTheFirst() throws Exception {
        List<String> nodes = List.of("127.0.0.1:43100", "127.0.0.1:43101", "127.0.0.1:43102");
        TreeMap<Integer, String> ring = new TreeMap<>();
        for (String node : nodes) {
            ring.put(position(node), node);
        }
        // The last node is local, so a key past it wraps to a node that is named.
        String local = ring.lastEntry().getValue();
        HashRing.initialize(local, nodes, 60000);

        boolean wrapped = false;
        for (int i = 0; i < 100; i++) {
            String key = "key" + i;
            Map.Entry<Integer, String> next = ring.ceilingEntry(position(key));
            wrapped |= next == null;
            String owner = next == null ? ring.firstEntry().getValue() : next.getValue();
            assertEquals(owner.equals(local) ? null : owner,
                    HashRing.instance.getResponsibleNode(ByteString.copyFromUtf8(key)), key);
        }
        assertTrue(wrapped);
    }
}
