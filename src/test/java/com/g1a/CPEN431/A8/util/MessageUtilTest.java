/*
 * Recomputes a built message's checksum as CRC32 over the id bytes then the payload bytes, and
 * checks that changing either the payload or the id makes validation fail.
 */
package com.g1a.CPEN431.A8.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1a.CPEN431.A8.proto.Message;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

class MessageUtilTest {
    @Test
    void checksumIsCrc32OfIdThenPayload() {
        // The address and port only feed the id's first six bytes.
        ByteString id = MessageUtil.getID(new Pair<>(InetAddress.getLoopbackAddress(), 43100));
        byte[] payload = {1, 2, 3};
        Message.Msg message = MessageUtil.makeMessage(id, payload);
        CRC32 crc = new CRC32();
        // The id goes in first; the order of the two updates changes the CRC32.
        crc.update(id.toByteArray());
        crc.update(payload);
        assertEquals(crc.getValue(), message.getCheckSum());
        assertTrue(MessageUtil.validateChecksum(message));

        ByteString otherPayload = ByteString.copyFrom(new byte[] {1, 2, 4});
        assertFalse(MessageUtil.validateChecksum(message.toBuilder().setPayload(otherPayload).build()));
        // A new id differs through its random bytes and nanoTime, so the stored checksum stops
        // matching.
        ByteString otherId = MessageUtil.getID(new Pair<>(InetAddress.getLoopbackAddress(), 43100));
        assertFalse(MessageUtil.validateChecksum(message.toBuilder().setMessageID(otherId).build()));
    }
}
