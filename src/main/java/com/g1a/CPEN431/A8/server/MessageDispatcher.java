package com.g1a.CPEN431.A8.server;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.state.HashRing;
import com.g1a.CPEN431.A8.types.ErrorCode;
import com.g1a.CPEN431.A8.util.MessageUtil;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * MessageDispatcher sends out messages.
 */
public class MessageDispatcher {
    // TODO: pool objects
    private static final byte[] OKAY = Message.KVResponse.newBuilder().setErrCode(ErrorCode.OKAY).build().toByteArray();
    private static final byte[] NO_KEY = Message.KVResponse.newBuilder().setErrCode(ErrorCode.NO_KEY).build().toByteArray();
    private static final byte[] NO_SPACE = Message.KVResponse.newBuilder().setErrCode(ErrorCode.NO_SPACE).build().toByteArray();
    private static final byte[] KV_FAILURE = Message.KVResponse.newBuilder().setErrCode(ErrorCode.KV_FAILURE).build().toByteArray();
    private static final byte[] BAD_COMMAND = Message.KVResponse.newBuilder().setErrCode(ErrorCode.BAD_COMMAND).build().toByteArray();
    private static final byte[] BAD_KEY = Message.KVResponse.newBuilder().setErrCode(ErrorCode.BAD_KEY).build().toByteArray();
    private static final byte[] BAD_VALUE = Message.KVResponse.newBuilder().setErrCode(ErrorCode.BAD_VALUE).build().toByteArray();

    private int epidemicRounds, epidemicTargets;
    // TODO: delete socket pool?
    private ExecutorService service;
    private Queue<DatagramSocket> sockets;

    private MessageDispatcher() {}

    private static boolean initialized = false;
    public final static MessageDispatcher instance = new MessageDispatcher();

    public static void initialize(int maxThreads, int queueSize, int epidemicRounds, int epidemicTargets) throws IOException {
        if (initialized) {
            throw new UnsupportedOperationException("MessageDispatcher can only be initialized once!");
        }

        initialized = true;
        // TODO: rethink discarding policy according to load testing
        instance.service = new ThreadPoolExecutor(maxThreads, maxThreads,
                75, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize),
                new ThreadPoolExecutor.DiscardPolicy());
        instance.sockets = new ArrayBlockingQueue<DatagramSocket>(queueSize);
        instance.sockets.add(new DatagramSocket()); // open one socket to start out

        instance.epidemicRounds = epidemicRounds;
        instance.epidemicTargets = epidemicTargets;

        Logger.info("MessageDispatcher initialized: {} max threads", maxThreads);
        Logger.info("Epidemic settings: {} targets, {} rounds", epidemicTargets, epidemicRounds);
    }

    /**
     * Send the given response to the addressee.
     *
     * @param address the IP address of the recipient
     * @param port    the port of the recipient
     * @param id      the messageID of the response being sent.
     * @param payload the message to send.
     */
    public void send(
            InetAddress address,
            int port,
            ByteString id,
            Message.KVResponse payload) {
        send(address, port, id, payload.toByteArray());
    }

    /**
     * Send the given request to the addressee.
     *
     * @param address the IP address of the recipient.
     * @param port    the port of the recipient.
     * @param id      the messageID of the request being sent.
     * @param payload the message to send.
     */
    public void send(
            InetAddress address,
            int port,
            ByteString id,
            Message.KVRequest payload) {
        send(address, port, id, payload.toByteArray());
    }

    /**
     * Forwards the given request to the responsible node.
     *
     * @param destination  the destination node that is responsible for the request.
     * @param id           the messageID of the request being sent.
     * @param payload      the message to send.
     * @param replyAddress the client's IP address.
     * @param replyPort    the client's port.
     */
    public void forward(
            Pair<InetAddress, Integer> destination, ByteString id,
            Message.KVRequest payload, InetAddress replyAddress, int replyPort) {
        // NOTE: we don't actually care about round-tripping through toByteArray
        // here. Should we just create an outbound wrapper object instead?
        Message.KVRequest newMessage = Message.KVRequest.newBuilder()
                .mergeFrom(payload)
                .setReplyAddress(ByteString.copyFrom(replyAddress.getAddress()))
                .setReplyPort(replyPort)
                .build();
        send(destination.first, destination.second, id, newMessage);
    }

    /**
     * Starts the broadcast protocol by sending the payload to a few other nodes.
     *
     * @param id      the messageID of the original message that triggered the broadcast.
     * @param payload the message to send.
     */
    public void broadcast(ByteString id, Message.KVRequest payload) {
        if (!payload.hasRound()) {
            Logger.error("Epidemic message is missing CurrentRound");
            return;
        }

        int round = payload.getRound() + 1;
        if (round > epidemicRounds) {
            Logger.debug("Epidemic ended after {} rounds", round - 1);
            return;
        }

        if (id == null) {
            id = MessageUtil.getID(HashRing.instance.getLocalAddress());
        }

        // NOTE: we don't actually care about round-tripping through toByteArray
        // here. Create an outbound wrapper object instead?
        Message.KVRequest newMessage = Message.KVRequest.newBuilder()
                .mergeFrom(payload)
                .setRound(round)
                .build();

        List<String> nodes = HashRing.instance.getMembers(false); // All the nodes, not including ourself
        Collections.shuffle(nodes);
        for (int i = 0; i < Math.min(epidemicTargets, nodes.size()); ++i) {
            String recipient = nodes.get(i);
            Pair<InetAddress, Integer> address = HashRing.instance.getAddressByName(recipient);
            instance.send(address.first, address.second, id, newMessage);
            Logger.trace("Spread epidemic info to: {}", recipient);
        }
    }

    /**
     * Sends a message indicating that the client's request was successful: the
     * <code>OK</code> message.
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are OKing
     */
    public void sendOkay(InetAddress address, int port, ByteString id) {
        send(address, port, id, OKAY);
    }

    /**
     * Sends a message indicating that the client requested an operation on a
     * non-existent key: the <code>NO_KEY</code> message. This can happen e.g.
     * when GETting or DELETting non-existent key.
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are replying to
     */
    public void sendNoKey(InetAddress address, int port, ByteString id) {
        send(address, port, id, NO_KEY);
    }

    /**
     * Sends a message indicating that there was not enough space to complete the
     * request: the <code>NO_SPACE</code> message. This can happen e.g.
     * when PUTting into a full store.
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are replying to
     */
    public void sendNoSpace(InetAddress address, int port, ByteString id) {
        // TODO: also add TOO_LARGE for keys bigger than the maximum store size
        send(address, port, id, NO_SPACE);
    }

    /**
     * Sends a message indicating that the given key string was invalid, i.e. too
     * small or too large (or perhaps contains null terminators?).
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are replying to
     */
    public void sendBadKey(InetAddress address, int port, ByteString id) {
        send(address, port, id, BAD_KEY);
    }

    /**
     * Sends a message indicating that the given value was invalid, i.e. too large
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are replying to
     */
    public void sendBadValue(InetAddress address, int port, ByteString id) {
        send(address, port, id, BAD_VALUE);
    }

    /**
     * Sends a message indicating that the given command was invalid, i.e. the command
     * ID was not in a recognized range, or with invalid enabled fields
     *
     * @param address the addressee's IP address
     * @param port    the port of the addressee
     * @param id      the ID of the request that we are replying to
     */
    public void sendBadCommand(InetAddress address, int port, ByteString id) {
        send(address, port, id, BAD_COMMAND);
    }

    /**
     * Sends a message indicating that the request could not be completed for
     * internal KV Store reasons.
     *
     * @param address the addressee's IP address
     * @param port    the port of the requester
     * @param id      the ID of the request that we are replying to
     */
    public void sendKVFailure(InetAddress address, int port, ByteString id) {
        send(address, port, id, KV_FAILURE);
    }

    private void send(InetAddress address, int port, ByteString id, byte[] payload) {
        service.submit(() -> {
            DatagramSocket socket = sockets.poll();
            if (socket == null) {
                try {
                    // TODO: reevaluate reusing sockets
                    socket = new DatagramSocket();
                } catch (IOException e) {
                    Logger.error("Failed at opening a socket??!!");
                    return;
                }
            }

            try {
                ByteString messageID = id == null ? MessageUtil.getID(HashRing.instance.getLocalAddress()) : id;
                byte[] message = MessageUtil.makeMessage(messageID, payload).toByteArray();
                DatagramPacket packet = new DatagramPacket(message, message.length, address, port);
                socket.send(packet);
            } catch (IOException e) {
                Logger.error("Error sending packet to: {}, {}", address, port);
                Logger.error(e);
            } finally {
                sockets.offer(socket);
            }
        });
    }
}
