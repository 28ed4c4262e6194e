package com.ixlerel.dev422322.app734758;

/**
 * Marks an object that answers requests for cached audio, such as {@link AudioCacheService}.
 */
public interface CacheRequest {
}
