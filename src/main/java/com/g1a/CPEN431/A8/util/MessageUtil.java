package com.g1a.CPEN431.A8.util;

import com.g1a.CPEN431.A8.proto.Message;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Builds and checks the Msg envelope of the wire format.
 */
public class MessageUtil {
    private static final Random random = new Random();

    /**
     * Makes a new unique 16-byte message id: the IPv4 address (4 bytes), the port (2 bytes),
     * 2 random bytes and System.nanoTime() (8 bytes).
     *
     * @param local the address and port of this node
     * @return the new message id
     */
    public static ByteString getID(Pair<InetAddress, Integer> local) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.put(local.first.getAddress(), 0, 4);
        buffer.putShort(local.second.shortValue());
        buffer.putShort((short) random.nextInt());
        buffer.putLong(System.nanoTime());
        return ByteString.copyFrom(buffer.array());
    }

    /**
     * Wraps the payload in a Msg whose checkSum is the CRC32 of the id's bytes followed by the
     * payload's.
     */
    public static Message.Msg makeMessage(ByteString id, byte[] payload) {
        ByteString bytes = ByteString.copyFrom(payload);
        return Message.Msg.newBuilder()
                .setMessageID(id)
                .setPayload(bytes)
                .setCheckSum(checksum(id, bytes))
                .build();
    }

    // Whether the message's checkSum matches its id and payload
    public static boolean validateChecksum(Message.Msg message) {
        return message.getCheckSum() == checksum(message.getMessageID(), message.getPayload());
    }

    // The bytes as hex, for log lines
    public static String strFromByteString(ByteString bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    private static long checksum(ByteString id, ByteString payload) {
        CRC32 crc = new CRC32();
        crc.update(id.asReadOnlyByteBuffer());
        crc.update(payload.asReadOnlyByteBuffer());
        return crc.getValue();
    }
}
