package com.g1a.CPEN431.A8.state;

import com.g1a.CPEN431.A8.util.Pair;
import com.google.protobuf.ByteString;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.tinylog.Logger;

/**
 * Sizes count only key and value bytes, not map or object overhead.
 */
public class KeyValueStore {
  private static ConcurrentMap<ByteString, Pair<ByteString, Integer>> kvStore = new ConcurrentHashMap<>();
  private AtomicInteger currentSize = new AtomicInteger(0);
  private int maxSize = 38_000_000;

  private KeyValueStore() {
  }

  private static boolean initialized = false;
  public static final KeyValueStore instance = new KeyValueStore();
  public static void initialize(int memoryLimit) {
    if (initialized) {
      throw new UnsupportedOperationException("KeyValueStore can only be initialized once!");
    }
    initialized = true;

    // The limit must be at least 1 byte; zero is rejected too.
    if (memoryLimit < 1) {
      throw new IllegalArgumentException("Cannot set a negative size.");
    }
    instance.maxSize = memoryLimit;
    Logger.info("KeyValueStore initialized, max size: {} B", memoryLimit);
  }

  // Retrieve value of key and version from the table
  public Pair<ByteString, Integer> get(ByteString key) {
    return kvStore.get(key);
  }

  // Store a new value with specified key and version
  public synchronized boolean put(ByteString key, ByteString value, int version) {
    // Reject if the new entry doesn't fit; an overwrite adds only the difference of the value
    Pair<ByteString, Integer> current = kvStore.get(key);
    int added = current == null ? key.size() + value.size() : value.size() - current.first.size();
    if (currentSize.get() + added > maxSize) {
      return false;
    }

    Pair<ByteString, Integer> old = kvStore.put(key, new Pair<>(value, version));
    if (old == null) {
      // Account for whole entry
      currentSize.getAndAdd(key.size() + value.size());
    } else {
      // Add difference of the value
      currentSize.getAndAdd(value.size() - old.first.size());
    }
    return true;
  }

  // Remove a key and value from the table
  public synchronized boolean remove(ByteString key) {
    Pair<ByteString, Integer> value = kvStore.remove(key);
    if (value == null) {
      // Key was not present
      return false;
    }
    // Subtract whole entry from size
    currentSize.getAndAdd(-key.size()-value.first.size());
    return true;
  }

  public synchronized void clear() {
    // The map is cleared before the counter is reset to zero.
    kvStore.clear();
    currentSize.set(0);
  }

  // Return total number of bytes of stored key-value pairs
  public int sizeBytes() {
    return currentSize.get();
  }

  // Return the keys of all stored pairs
  public Set<ByteString> keys() {
    return kvStore.keySet();
  }

  // Return total number of key-value pairs stored
  public int sizeEntries() {
    return kvStore.size();
  }
}
