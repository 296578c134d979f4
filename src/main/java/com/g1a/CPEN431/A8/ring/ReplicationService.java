package com.g1a.CPEN431.A8.ring;

import com.g1a.CPEN431.A8.Config;
import com.g1a.CPEN431.A8.proto.Message;
import com.g1a.CPEN431.A8.server.MessageDispatcher;
import com.g1a.CPEN431.A8.state.HashRing;
import com.g1a.CPEN431.A8.state.KeyValueStore;
import com.g1a.CPEN431.A8.types.Command;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Hands each stored key that another node now owns to that node, so keys follow their owner back
 * into the ring.
 */
public class ReplicationService {
	private ScheduledExecutorService service;

	public ReplicationService() {
		service = Executors.newSingleThreadScheduledExecutor();
	}

	public void start() {
		int interval = Config.cfg.heartbeatInterval;
		service.scheduleWithFixedDelay(this::copyKeys, interval, interval, TimeUnit.SECONDS);
	}

	private void copyKeys() {
		try {
			for (ByteString key : KeyValueStore.instance.keys()) {
				String owner = HashRing.instance.getResponsibleNode(key);
				if (owner == null) {
					continue;
				}

				Pair<ByteString, Integer> entry = KeyValueStore.instance.get(key);
				Message.KVRequest request = Message.KVRequest.newBuilder()
						.setCommand(Command.PUT)
						.setKey(key)
						.setValue(entry.first)
						.setVersion(entry.second)
						.build();
				Pair<InetAddress, Integer> address = HashRing.instance.getAddressByName(owner);
				MessageDispatcher.instance.send(address.first, address.second, null, request);
				// A copy left here would be sent again on every run and overwrite a newer value.
				KeyValueStore.instance.remove(key);
				Logger.trace("Handed key to node {}", owner);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

}
