package com.g1a.CPEN431.A8.state;

import com.g1a.CPEN431.A8.util.Pair;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.tinylog.Logger;

/**
 * Consistent-hash ring over the node list given at startup. The lookup maps are fixed after
 * initialize; only the active set and heartbeats change, under the instance lock.
 */
public class HashRing {
  private String localName;
  private int localHash;
  private Pair<InetAddress, Integer> localAddress;
  private ImmutableMap<Integer, Pair<InetAddress, Integer>> hashToNode;
  private ImmutableMap<String, Integer> nameToHash;
  private ImmutableMap<Integer, String> hashToName;
  private TreeSet<Integer> activeHashes = new TreeSet<>();
  private Set<String> activeNodes = new HashSet<>();
  private Map<String, Long> lastHeartbeat = new HashMap<>();

  private HashRing() {
  }

  private static boolean initialized = false;
  public static final HashRing instance = new HashRing();
  /**
   * Can run only once. gracePeriod is in milliseconds and delays the first pruning of every listed
   * node.
   */
  public static void initialize(String localName, List<String> nodes, int gracePeriod) throws UnknownHostException {
    if (initialized) {
      throw new UnsupportedOperationException("HashRing can only be initialized once!");
    }
    initialized = true;

    Map<Integer, Pair<InetAddress, Integer>> hashToNodeMutable = new HashMap<>();
    Map<String, Integer> nameToHashMutable = new HashMap<>();
    Map<Integer, String> hashToNameMutable = new HashMap<>();

    instance.localName = localName;
    instance.localHash = getHash(localName);
    // This sits outside the per-node try, so a malformed local name aborts initialization instead
    // of being skipped.
    instance.localAddress = parseNodeString(localName);
    // Heartbeats start in the future. With gracePeriod 5000 and graceDuration 2000, no node can be
    // pruned until 7000 ms after startup.
    long lastHeartbeatTime = System.currentTimeMillis() + gracePeriod;

    for (String name : nodes) {
      try {
        Pair<InetAddress, Integer> parsed = parseNodeString(name);
        int hash = getHash(name);
        // The exception is caught below, so a repeated name or colliding hash only skips this
        // entry; the first one stays in the ring.
        if (nameToHashMutable.containsKey(name) || hashToNodeMutable.containsKey(hash)) {
          Logger.error("Hash/name collision detected: {}, {}", name, hash);
          throw new RuntimeException("Hash/name collision detected");
        }
        hashToNodeMutable.put(hash, parsed);
        nameToHashMutable.put(name, hash);
        hashToNameMutable.put(hash, name);
        instance.activeHashes.add(hash);
        instance.activeNodes.add(name);
        instance.lastHeartbeat.put(name, lastHeartbeatTime);
        Logger.debug("Added node to Ring: {}", name);
      } catch (Exception e) {
        // Skip over invalid nodes but report it
        Logger.error(e);
      }
    }

    // Freeze the lookup maps so that no changes can occur
    instance.hashToNode = ImmutableMap.copyOf(hashToNodeMutable);
    instance.nameToHash = ImmutableMap.copyOf(nameToHashMutable);
    instance.hashToName = ImmutableMap.copyOf(hashToNameMutable);

    // Every structure must hold exactly one entry per node that was added.
    if (instance.activeNodes.size() != instance.activeHashes.size() ||
        instance.activeNodes.size() != hashToNodeMutable.size() ||
        instance.activeNodes.size() != nameToHashMutable.size() ||
        instance.activeNodes.size() != hashToNameMutable.size() ||
        instance.activeNodes.size() != instance.lastHeartbeat.size()) {
      Logger.error("Something went wrong with HashRing initialization! {}, {}, {}, {}, {}",
          instance.activeNodes.size(), instance.activeHashes.size(), hashToNodeMutable.size(),
          nameToHashMutable.size(), hashToNameMutable.size());
      throw new RuntimeException();
    }

    Logger.info("{} has complete HashRing initialization", localName);
  }

  // Return the name of this node
  public String getLocalName() {
    return localName;
  }

  // Return address and port number of this node
  public Pair<InetAddress, Integer> getLocalAddress() {
    return localAddress;
  }

  // Given a key, returns the name of the node this key should be stored at using consistent hashing
  public String getResponsibleNode(ByteString key) {
    // If there is only one node part of the ring, this node is the responsible node
    if (activeNodes.size() == 1) {
      return null;
    }

    Integer keyHash = getHash(key);
    synchronized (this) {
      // Find the node above the key hash, wrapping around to the first node
      Integer nodeHash = activeHashes.ceiling(keyHash);
      if (nodeHash == null) {
        nodeHash = activeHashes.first();
      }

      // Return null if it is this node to avoid RPC
      if (nodeHash.equals(localHash)) {
        return null;
      }
      return hashToName.get(nodeHash);
    }
  }

  // Return the number of nodes participating in this ring
  public int getMembershipCount() {
    return activeNodes.size();
  }

  // Return copy of the set of node names
  public List<String> getMembers(boolean includeSelf) {
    synchronized (this) {
      if (includeSelf) {
        return new ArrayList<>(activeNodes);
      }
      return activeNodes.stream().filter(x -> !x.equals(localName)).collect(Collectors.toList());
    }
  }

  // Given a node name (host:port), return the address as a pair object
  public Pair<InetAddress, Integer> getAddressByName(String name) {
    // The name must be in the startup list; otherwise unboxing the missing hash throws
    // NullPointerException.
    int hash = nameToHash.get(name);
    return hashToNode.get(hash);
  }

  // Return the next node after this one on the ring, wrap around if this is the highest node
  public synchronized String getSuccessor() {
    // higher is strict, so this works whether or not the local hash is active. If the local node
    // is the only active member, this returns its own name.
    Integer hash = activeHashes.higher(localHash);
    if (hash == null) {
      hash = activeHashes.first();
    }
    return hashToName.get(hash);
  }

  // Return the previous node before this one on the ring, wrap around if this is the lowest node
  public synchronized String getPredecessor() {
    Integer hash = activeHashes.lower(localHash);
    if (hash == null) {
      hash = activeHashes.last();
    }
    return hashToName.get(hash);
  }

  // Update the heartbeat for a node
  public void touch(String name) {
    // Names outside the startup list are ignored, since the lookup maps cannot grow.
    if (!nameToHash.containsKey(name)) {
      Logger.error("Unknown node tried to join the ring: {}", name);
      return;
    }
    long now = System.currentTimeMillis();
    synchronized (this) {
      // max keeps a future startup heartbeat from being pulled back to now.
      lastHeartbeat.put(name, Math.max(now, lastHeartbeat.get(name)));
      if (!activeNodes.contains(name)) {
        activeNodes.add(name);
        activeHashes.add(nameToHash.get(name));
        Logger.info("New ring member: {}", name);
      }
    }
  }

  // Remove inactive nodes from the active set
  public void pruneInactiveNodes(int graceDuration) {
    // If there are no other nodes, skip the pruning
    if (activeNodes.size() == 1) {
      Logger.debug("Skipping pruning because there are no other nodes");
      return;
    }

    Set<String> pruned;
    synchronized (this) {
      long now = System.currentTimeMillis();

      // Select all candidate nodes for pruning
      pruned = activeNodes.stream()
          .filter(x -> !x.equals(localName))
          .filter(x -> (lastHeartbeat.get(x) + graceDuration) < now)
          .collect(Collectors.toSet());

      // Remove the dead nodes
      activeNodes.removeAll(pruned);
      pruned.forEach(x -> activeHashes.remove(nameToHash.get(x)));
    }

    if (pruned.size() > 0) {
      Logger.info("Removed dead nodes: {}", () -> String.join(", ", pruned));
    } else {
      Logger.debug("No dead nodes found");
    }
  }

  private static int getHash(String key) {
    return getHash(key.getBytes());
  }

  private static int getHash(ByteString key) {
    return getHash(key.toByteArray());
  }

  private static int getHash(byte[] key) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(key);
      // The hash is the first four digest bytes, read big-endian as an int and passed through
      // Math.abs.
      int hash = ByteBuffer.wrap(md5.digest(), 0, 4).getInt();
      return Math.abs(hash);
    } catch (NoSuchAlgorithmException e) {
      System.out.println("Invalid MessageDigest Algorithm");
      Logger.error(e);
      // On this path every key hashes to -1.
      return -1;
    }
  }

  private static Pair<InetAddress, Integer> parseNodeString(String nodename) throws UnknownHostException {
    // Expects "host:port". A missing port throws ArrayIndexOutOfBoundsException, and a non-numeric
    // port throws NumberFormatException.
    String[] split = nodename.split(":");
    InetAddress address = InetAddress.getByName(split[0]);
    int port = Integer.parseInt(split[1]);
    return new Pair<>(address, port);
  }
}
