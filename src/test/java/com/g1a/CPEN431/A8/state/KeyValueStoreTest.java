/*
 * Checks the store's byte accounting with a 10-byte limit: the size counts key and value bytes, an
 * overwrite swaps the old value's bytes for the new, a put past the limit is refused, and a remove
 * frees its bytes.
 */
package com.g1a.CPEN431.A8.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import org.junit.jupiter.api.Test;

class KeyValueStoreTest {
    private static ByteString bytes(String text) {
        return ByteString.copyFromUtf8(text);
    }

    @Test
    void sizeCountsKeyAndValueBytesThroughOverwriteAndRemove() {
        KeyValueStore.initialize(10);
        KeyValueStore store = KeyValueStore.instance;
        assertTrue(store.put(bytes("ab"), bytes("cdef"), 1));
        assertTrue(store.put(bytes("ab"), bytes("c"), 2));
        // "ab" plus "c" is 3 bytes; the earlier "cdef" no longer counts.
        assertEquals(3, store.sizeBytes());
        // 3 + 2 + 5 = 10, exactly the limit, is accepted.
        assertTrue(store.put(bytes("xy"), bytes("zzzzz"), 0));
        // One more byte would make 11, so it is refused.
        assertFalse(store.put(bytes("q"), bytes(""), 0));

        assertTrue(store.remove(bytes("xy")));
        assertFalse(store.remove(bytes("xy")));
        assertEquals(3, store.sizeBytes());
        // After the remove, 3 + 1 = 4 fits.
        assertTrue(store.put(bytes("q"), bytes(""), 0));
    }
}
