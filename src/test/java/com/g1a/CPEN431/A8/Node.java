/*
 * Starts one server as a child JVM and talks to it over UDP. The constructor writes a folder named
 * by the port, holding servers.txt and server.properties; start() launches App with the test's own
 * classpath in that folder and polls IS_ALIVE until a reply comes. Each request wraps a KVRequest
 * in a Msg with a fresh id and CRC32 checksum, and send() waits on a new socket for the reply with
 * that id. A node must be started before requests get answers, and close() kills the process, so
 * callers use try-with-resources.
 */
package com.g1a.CPEN431.A8;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.types.Command;
import com.g1a.CPEN431.A8.util.MessageUtil;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * A node started from App's main class as a child process on a loopback port, in its own folder
 * with its own servers.txt and server.properties, and a UDP client that talks to it.
 */
class Node implements AutoCloseable {
    /**
     * Used as the node's address and as the address packed into each request id.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * The node's listen port, also the name of its folder.
     */
    final int port;
    /**
     * Null until start() runs; each start() replaces it, so close() kills the latest process.
     */
    Process process;
    private final Path dir;

    Node(Path parent, int port, List<Integer> ring, String properties) throws IOException {
        this.port = port;
        // createDirectories does not fail if the folder already exists.
        dir = Files.createDirectories(parent.resolve(String.valueOf(port)));
        Files.write(dir.resolve("servers.txt"),
                ring.stream().map(p -> "127.0.0.1:" + p).collect(Collectors.toList()));
        Files.writeString(dir.resolve("server.properties"), properties);
    }

    /** Starts a node whose servers.txt lists only itself. */
    static Node single(Path parent, String properties) throws Exception {
        int port = freePort();
        return new Node(parent, port, List.of(port), properties).start();
    }

    /**
     * Binding to port 0 lets the OS pick an unused UDP port, and closing the socket frees it for
     * the node to bind.
     */
    static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the process and waits until it answers IS_ALIVE. */
    Node start() throws Exception {
        // The child runs on the same Java runtime as the test.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The one argument is the node's own host:port, and the working folder is the node's
        // folder, so relative paths resolve there; stdout and stderr both go to out.log.
        process = new ProcessBuilder(java, "-Xmx64m", "-cp", System.getProperty("java.class.path"),
                App.class.getName(), "127.0.0.1:" + port)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile())
                .start();
        // A process that exits keeps the condition false until the 20-second deadline fails the
        // test; each poll can take up to a second, since request() returns null when no reply
        // comes.
        await(20, () -> process.isAlive() && request(Command.IS_ALIVE) != null);
        return this;
    }

    /** Polls the condition until it holds, failing once the seconds have passed. */
    static void await(int seconds, Callable<Boolean> condition) throws Exception {
        // The long literal keeps seconds times 1000 from overflowing int.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that holds at once returns without
        // sleeping; exceptions from it propagate.
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    static ByteString bytes(String text) {
        return ByteString.copyFromUtf8(text);
    }

    /**
     * Returned unbuilt so callers can add a value or version first.
     */
    static Message.KVRequest.Builder kv(int command, String key) {
        return Message.KVRequest.newBuilder().setCommand(command).setKey(bytes(key));
    }

    Message.KVResponse put(String key, String value, int version) throws IOException {
        return request(kv(Command.PUT, key).setValue(bytes(value)).setVersion(version).build());
    }

    Message.KVResponse get(String key) throws IOException {
        return request(kv(Command.GET, key).build());
    }

    int membershipCount() throws IOException {
        Message.KVResponse response = request(Command.GET_MEMBERSHIP_COUNT);
        // -1 for no reply lets await conditions that compare counts stay false instead of
        // throwing.
        return response == null ? -1 : response.getMembershipCount();
    }

    Message.KVResponse request(int command) throws IOException {
        return request(Message.KVRequest.newBuilder().setCommand(command).build());
    }

    Message.KVResponse request(Message.KVRequest request) throws IOException {
        // Port 0 goes into the id; getID's random bytes and nanoTime make each call's id differ.
        ByteString id = MessageUtil.getID(new Pair<>(LOOPBACK, 0));
        return send(MessageUtil.makeMessage(id, request.toByteArray()));
    }

    /** Sends the message and returns the reply that carries its id, or null after a second. */
    Message.KVResponse send(Message.Msg message) throws IOException {
        // A new socket per send means late replies to earlier requests land on closed sockets.
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout covers each receive, so replies with other ids restart the one-second
            // wait.
            socket.setSoTimeout(1000);
            byte[] data = message.toByteArray();
            socket.send(new DatagramPacket(data, data.length, LOOPBACK, port));
            byte[] buffer = new byte[65508];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                // copyOf trims the reused buffer to this packet, so bytes left from a longer
                // packet aren't parsed.
                Message.Msg reply = Message.Msg.parseFrom(Arrays.copyOf(buffer, packet.getLength()));
                // Replies with any other id are skipped and the loop receives again.
                if (reply.getMessageID().equals(message.getMessageID())) {
                    return Message.KVResponse.parseFrom(reply.getPayload());
                }
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (process != null) {
            // Waiting for exit means the port and folder are released before close returns.
            process.destroyForcibly().waitFor();
        }
    }
}
