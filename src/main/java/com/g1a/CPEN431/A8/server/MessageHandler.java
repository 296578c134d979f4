/*
 * Serves incoming UDP requests on a fixed thread pool. `handle` queues the raw bytes, and a worker
 * unwraps the checksummed envelope and parses the request inside it. Store commands then pass
 * through the reply-address rewrite, the request cache, validation and a ring ownership check. A
 * request is either forwarded to its owner or applied to the local store, and that result is
 * cached under the message ID and sent. Other commands cover heartbeats, shutdown, membership
 * count, process ID and liveness. `initialize` must run once before `handle`, and the shared state
 * lives in the `KeyValueStore`, `RequestCache` and `HashRing` singletons.
 */
package com.g1a.CPEN431.A8.server;

import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.state.HashRing;
import com.g1a.CPEN431.A8.state.KeyValueStore;
import com.g1a.CPEN431.A8.state.RequestCache;
import com.g1a.CPEN431.A8.types.Command;
import com.g1a.CPEN431.A8.types.ErrorCode;
import com.g1a.CPEN431.A8.util.MessageUtil;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;
import org.tinylog.Supplier;

// TODO: handle starvation where possible
/**
 * MessageHandler deals with incoming UDP messages.
 */
public class MessageHandler {
    /**
     * Both limits are in bytes and are inclusive: a 32-byte key passes, a 33-byte key gets
     * `BAD_KEY`.
     */
    private static final int MAX_KEY_SIZE = 32, MAX_VALUE_SIZE = 10000;
    /**
     * Built once in `initialize`; until then both are null.
     */
    private static Message.KVResponse OVERLOAD, PID;

    private ExecutorService service;

    private MessageHandler() {}
    private static boolean initialized = false;

    public final static MessageHandler instance = new MessageHandler();

    /**
     * Calling this a second time throws. When all threads are busy and the queue holds `queueSize`
     * tasks, `DiscardPolicy` drops the new task, so that request gets no reply at all.
     */
    public static void initialize(int maxThreads, int queueSize, int overloadWaitTime) {
        if (initialized) {
            throw new UnsupportedOperationException("MessageHandler can only be initialized once!");
        }

        initialized = true;
        // TODO: reconsider discarding policy
        instance.service = new ThreadPoolExecutor(maxThreads, maxThreads,
                75, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueSize),
                new ThreadPoolExecutor.DiscardPolicy());

        // Takes the text before `@` in the runtime name, which on common JVMs is the process ID; a
        // non-numeric prefix would make `parseInt` throw here.
        int pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        OVERLOAD = Message.KVResponse.newBuilder().setErrCode(ErrorCode.OVERLOAD).setOverloadWaitTime(overloadWaitTime).build();
        PID = Message.KVResponse.newBuilder().setErrCode(ErrorCode.OKAY).setPid(pid).build();
        Logger.info("Message handler initialized: {} max threads", maxThreads);
        Logger.debug("Current pid: {}", pid);
    }

    /**
     * Returns at once. The array is kept by reference and read later on a worker thread, so the
     * caller must not refill it for another packet.
     */
    public void handle(InetAddress address, int port, byte[] data) {
        service.submit(new HandlerThread(address, port, data));
    }

    private class HandlerThread implements Runnable {
        private InetAddress address;
        private int port;
        private byte[] data;

        public HandlerThread(InetAddress address, int port, byte[] data) {
            this.address = address;
            this.port = port;
            this.data = data;
        }

        /**
         * Serves an incoming request.
         */
        @Override
        public void run() {
            Message.Msg message;
            try {
                // TODO: buffer reuse -> Netty?
                message = Message.Msg.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                // TODO: notify requester?
                // Cannot respond since we failed to parse an ID.
                // Dropping packet silently could lead to starvation!
                Logger.warn("Unparseable msg received from {}:{}", address, port);
                // Without a parsed envelope there is no message ID to answer with, so the packet
                // is dropped.
                return;
            }

            if (!MessageUtil.validateChecksum(message)) {
                // TODO: notify requester
                Logger.warn("Corrupted message received from {}:{}", address, port);
                // A message that fails the checksum is also dropped without a reply.
                return;
            }

            ByteString requestID = message.getMessageID();
            try {
                // The payload is parsed as a second step only after the envelope checks pass, so
                // `requestID` is known and shows up in the warning below.
                Message.KVRequest request = Message.KVRequest.parseFrom(message.getPayload());
                execute(address, port, requestID, request);
            } catch (InvalidProtocolBufferException e) {
                // The suppliers are evaluated only if warn logging is enabled.
                Logger.warn("Unparseable request received: {} from {}:{}",
                        () -> MessageUtil.strFromByteString(requestID),
                        () -> address,
                        () -> port);
            }
        }
    }

    private void execute(InetAddress address, int port, ByteString id, Message.KVRequest request) {
        int command = request.getCommand();
        if (Command.isStore(command)) {
            executeStoreCommand(address, port, id, request);
        } else {
            executeOtherCommand(address, port, id, request);
        }
    }

    /**
     * Any command not matched by a case falls out of the switch to the `BAD_COMMAND` reply at the
     * end.
     */
    private void executeOtherCommand(InetAddress address, int port, ByteString id, Message.KVRequest request) {
        switch (request.getCommand()) {
            case Command.HEARTBEAT:
                doHeartbeat(id, request);
                return;
            case Command.SHUTDOWN:
                // TODO: replace with stricter authentication
                Logger.info("SHUTDOWN received from: {}", () -> String.format(
                            "%s:%d",
                            address.getHostName(),
                            port));

                // TODO: Can we prevent cancelling blocking operations?
                System.exit(0);
                // `System.exit` does not return normally, so this `break` is never reached and no
                // reply is sent.
                break;
            case Command.GET_MEMBERSHIP_COUNT:
                int membershipCount = HashRing.instance.getMembershipCount();
                Message.KVResponse response = Message.KVResponse.newBuilder()
                    .setErrCode(ErrorCode.OKAY)
                    .setMembershipCount(membershipCount)
                    .build();
                MessageDispatcher.instance.send(address, port, id, response);
                return;
            case Command.GET_PID:
                MessageDispatcher.instance.send(address, port, id, PID);
                return;
            case Command.IS_ALIVE:
                MessageDispatcher.instance.sendOkay(address, port, id);
                return;
        }

        MessageDispatcher.instance.sendBadCommand(address, port, id);
    }

    /**
     * A heartbeat gets no reply. It marks the named node as recently seen and relays the request
     * with its original ID and round, so each hop moves the epidemic one round closer to its
     * limit.
     */
    private void doHeartbeat(ByteString id, Message.KVRequest request) {
        if (!request.hasNodename()) {
            Logger.warn("Received a heartbeat with no nodename??");
            return;
        }

        HashRing.instance.touch(request.getNodename());
        MessageDispatcher.instance.broadcast(id, request);
    }

    // TODO: reduce copy/paste?
    private void executeStoreCommand(InetAddress address, int port, ByteString id, Message.KVRequest request) {
        // TODO: do command validation?
        int command = request.getCommand();
        // `WIPEOUT` is handled before the reply-address, validation and ownership steps, so it
        // clears only this node's store and answers the packet's sender.
        if (command == Command.WIPEOUT) {
            doWipeout(address, port, id);
            return;
        }

        // A forwarded request carries the client's address, so the owner replies straight to the
        // client instead of to the forwarding node. If the address bytes cannot be converted, the
        // error is logged and the reply goes to the sender.
        if (request.hasReplyAddress()) {
            if (!request.hasReplyPort()) {
                Logger.warn("Received forwarded message with no port");
                return;
            }

            try {
                address = InetAddress.getByAddress(request.getReplyAddress().toByteArray());
                port = request.getReplyPort();
            } catch (Exception e) {
                // TODO: reply with error
                Logger.error(e);
            }
        }

        // Check if this request has already been processed
        // TODO: reevaluate locking in Request cache
        Message.KVResponse response = RequestCache.instance.tryGet(id);
        // A hit means this message ID was already executed, so the stored response is resent
        // rather than applying a retransmitted `PUT` or `REMOVE` twice.
        if (response != null) {
            MessageDispatcher.instance.send(address, port, id, response);
            return;
        }

        if (!isValidRequest(address, port, id, request)) {
            return;
        }

        ByteString key = request.getKey();
        // A null result means this node owns the key and executes it locally; otherwise the
        // request is forwarded under the same ID, and the owner's cache handles any duplicates.
        String destination = HashRing.instance.getResponsibleNode(key);
        if (destination != null) {
            Pair<InetAddress, Integer> forwardingAddress = HashRing.instance.getAddressByName(destination);
            MessageDispatcher.instance.forward(forwardingAddress, id, request, address, port);
            Logger.trace("Forwarded message with key {} to node {}",
                () -> MessageUtil.strFromByteString(key), () -> destination);
            return;
        }

        // Every local result is stored in the cache, so a full cache answers `OVERLOAD` before any
        // store operation runs.
        if (RequestCache.instance.isFull()) {
            // TODO: don't send unique message for OOM?
            MessageDispatcher.instance.send(address, port, id, OVERLOAD);
            return;
        }

        switch (command) {
            case Command.PUT:
                ByteString value = request.getValue();
                // A `PUT` without a version is stored with version 0.
                int version = request.hasVersion() ? request.getVersion() : 0;
                doPut(address, port, id, key, value, version);
                break;
            case Command.GET:
                doGet(address, port, id, key);
                break;
            case Command.REMOVE:
                doRemove(address, port, id, key);
                break;
        }
    }

    /**
     * Checks run in a fixed order, and the first failure decides the reply. Example: a `PUT` with
     * a 40-byte key and a 20000-byte value gets `BAD_KEY`, not `BAD_VALUE`.
     */
    private boolean isValidRequest(InetAddress address, int port, ByteString id, Message.KVRequest request) {
        ByteString key = request.getKey();
        if (!request.hasKey() || key.size() > MAX_KEY_SIZE) {
            MessageDispatcher.instance.sendBadKey(address, port, id);
            return false;
        }

        ByteString value = request.getValue();
        if (request.hasValue() && value.size() > MAX_VALUE_SIZE) {
            MessageDispatcher.instance.sendBadValue(address, port, id);
            return false;
        }

        // GET must carry neither value nor version
        if (request.getCommand() == Command.GET
                && (request.hasValue() || request.hasVersion())) {
            MessageDispatcher.instance.sendBadCommand(address, port, id);
            return false;
        }

        // PUT must carry a value
        if (request.getCommand() == Command.PUT && !request.hasValue()) {
            MessageDispatcher.instance.sendBadCommand(address, port, id);
            return false;
        }

        return true;
    }

    /**
     * Consults the cache first so that a retransmitted `WIPEOUT` with the same ID resends the
     * cached reply instead of clearing the store again.
     */
    private void doWipeout(InetAddress address, int port, ByteString id) {
        Message.KVResponse response = RequestCache.instance.tryGet(id);
        if (response != null) {
            MessageDispatcher.instance.send(address, port, id, response);
            return;
        }

        KeyValueStore.instance.clear();
        RequestCache.instance.putOkay(id);
        MessageDispatcher.instance.sendOkay(address, port, id);

        // TODO: replace with stricter authentication
        Logger.info("Executed WIPEOUT command from: {}", () -> String.format("%s:%d", address.getHostName(), port));
    }

    /** Execute the given put command in the KV store. */
    private void doPut(InetAddress address, int port,
            ByteString id, ByteString key,
            ByteString value, int version) {
        // Both outcomes are cached before replying, so a retry gets the same answer even if space
        // has since been freed.
        if (KeyValueStore.instance.put(key, value, version)) {
            RequestCache.instance.putOkay(id);
            MessageDispatcher.instance.sendOkay(address, port, id);
        } else {
            RequestCache.instance.putNoSpace(id);
            MessageDispatcher.instance.sendNoSpace(address, port, id);
        }
    }

    /** Execute the given get command in the KV store. */
    private void doGet(InetAddress address, int port, ByteString id, ByteString key) {
        // A null result means the key is absent. The `NO_KEY` reply is cached like any other
        // result, so a retry of that ID keeps getting `NO_KEY` even after a later `PUT` of the
        // key.
        Pair<ByteString, Integer> result = KeyValueStore.instance.get(key);
        if (result == null) {
            Logger.info("GET request for nonexistent key: {}", () -> MessageUtil.strFromByteString(key));
            RequestCache.instance.putNoKey(id);
            MessageDispatcher.instance.sendNoKey(address, port, id);
            return;
        }

        Message.KVResponse response = Message.KVResponse.newBuilder()
                .setErrCode(ErrorCode.OKAY)
                .setValue(result.first)
                .setVersion(result.second)
                .build();
        // The cache receives the stored pair along with the built response.
        RequestCache.instance.put(id, response, result);
        MessageDispatcher.instance.send(address, port, id, response);
    }

    /** Execute the given remove command in the KV store. */
    private void doRemove(InetAddress address, int port, ByteString id, ByteString key) {
        // A false result means the key was absent; it is answered with `NO_KEY` and cached the
        // same way as a successful removal.
        if (KeyValueStore.instance.remove(key)) {
            RequestCache.instance.putOkay(id);
            MessageDispatcher.instance.sendOkay(address, port, id);
        } else {
            Logger.info("REMOVE request for nonexistent key: {}", () -> MessageUtil.strFromByteString(key));
            RequestCache.instance.putNoKey(id);
            MessageDispatcher.instance.sendNoKey(address, port, id);
        }
    }
}
