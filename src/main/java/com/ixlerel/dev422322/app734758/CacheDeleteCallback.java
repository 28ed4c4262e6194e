/*
 * Delete callback that holds the service and the path of a cache file removed after a merge; its
 * onResult does nothing with the outcome.
 */
package com.ixlerel.dev422322.app734758;

final class CacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    CacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
