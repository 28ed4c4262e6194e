/*
 * Called with a cache item's uri and its new status.
 */
package com.ixlerel.dev422322.app734758;

import android.support.annotation.NonNull;

public interface CacheServiceListener {

    void onItemStatusChanged(@NonNull String fromUri, @NonNull CacheItem.CacheStatus status);
}
