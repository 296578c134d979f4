/*
 * Remembers the reply to each request id for five seconds after it is written, so a repeated
 * request can be answered again. Small replies are kept whole; larger ones keep only the stored
 * value/version pair and are rebuilt on lookup. Status-only replies share three prebuilt
 * instances. initialize sets both limits once; until then they are zero.
 */
package com.g1a.CPEN431.A8.state;

import com.g1a.CPEN431.A8.proto.Message.KVResponse;
import com.g1a.CPEN431.A8.types.ErrorCode;
import com.g1a.CPEN431.A8.util.MessageUtil;
import com.g1a.CPEN431.A8.util.Pair;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.protobuf.ByteString;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class RequestCache {
  /**
   * Holds either a full response or a value/version pair, depending on which constructor built it.
   */
  private class CacheableResponse {
    KVResponse response;
    Pair<ByteString, Integer> pair;

    CacheableResponse(Pair<ByteString, Integer> pair) {
      this.pair = pair;
    }
    CacheableResponse(KVResponse response) {
      this.response = response;
    }

    /**
     * A pair-backed entry builds a fresh OKAY response from its value and version on every call.
     */
    KVResponse getResponse() {
      if (response != null) {
        return response;
      } else {
        return KVResponse.newBuilder()
            .setErrCode(ErrorCode.OKAY)
            .setValue(pair.first)
            .setVersion(pair.second)
            .build();
      }
    }
  }

  /**
   * Shared by every id, since these replies carry no per-request data.
   */
  private final CacheableResponse OKAY = new CacheableResponse(KVResponse.newBuilder()
      .setErrCode(ErrorCode.OKAY).build());
  private final CacheableResponse NO_KEY = new CacheableResponse(KVResponse.newBuilder()
      .setErrCode(ErrorCode.NO_KEY).build());
  private final CacheableResponse NO_SPACE = new CacheableResponse(KVResponse.newBuilder()
      .setErrCode(ErrorCode.NO_SPACE).build());

  private static final int REQUEST_TTL_SECONDS = 5;

  private Cache<ByteString, CacheableResponse> cache;
  private int maxEntries;
  private int maxEntrySize;

  private RequestCache() {
    // Entries expire five seconds after their latest put; another put on the same id restarts that
    // time.
    cache = CacheBuilder.newBuilder().expireAfterWrite(REQUEST_TTL_SECONDS, TimeUnit.SECONDS).build();
  }

  private static boolean initialized = false;
  public static final RequestCache instance = new RequestCache();
  public static void initialize(int maxEntries, int maxEntrySize) {
    if (initialized) {
      throw new UnsupportedOperationException("RequestCache can only be initialized once!");
    }
    initialized = true;

    instance.maxEntries = maxEntries;
    instance.maxEntrySize = maxEntrySize;
    Logger.info("Cache initialized, max {} entries, max {} B per entry", maxEntries, maxEntrySize);
  }

  // Check if the cache is full
  public boolean isFull() {
    // Strictly greater, so with maxEntries 100 the cache counts as full only from the 101st entry.
    return cache.size() > maxEntries;
  }

  // Insert entry into the cache
  public void put(ByteString id, KVResponse response, Pair<ByteString, Integer> pair) {
    // Insert entire response into the cache, or keep reference to key-value map entry
    if (response.getSerializedSize() < maxEntrySize) {
      // Strict less-than: with maxEntrySize 1000, a 1000-byte response goes to the pair branch
      // instead.
      cache.put(id, new CacheableResponse(response));
    } else if (pair != null){
      cache.put(id, new CacheableResponse(pair));
    } else {
      Logger.warn("Caching failed, response is too big and no object references were provided: {}",
          () -> MessageUtil.strFromByteString(id));
    }
  }
  public void putOkay(ByteString id) {
    cache.put(id, OKAY);
  }
  public void putNoKey(ByteString id) {
    cache.put(id, NO_KEY);
  }
  public void putNoSpace(ByteString id) {
    cache.put(id, NO_SPACE);
  }

  // Try to retrieve entry from the cache
  public KVResponse tryGet(ByteString id) {
    CacheableResponse response = cache.getIfPresent(id);
    // Null means no unexpired entry exists for this id.
    return (response == null) ? null : response.getResponse();
  }
}
