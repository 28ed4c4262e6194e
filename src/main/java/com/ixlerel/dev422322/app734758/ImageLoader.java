package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * Loads images from the app's assets in the background and keeps the recent ones in memory.
 */
public final class ImageLoader {

    private static ImageLoader instance;

    final Context context;
    final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        this.context = context;
        // A quarter of the memory the app may use, counted in kilobytes.
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 4)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in kilobytes to match the maximum size: a 1000×1000 ARGB_8888 bitmap is
                // 4,000,000 bytes, or 3906.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    /**
     * Synchronized so concurrent callers share one instance.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context, so the singleton never holds an activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The image at the asset path when it is in memory; else null, and the task loads it and sets
     * it on its view if the view's tag still is that path.
     */
    public BitmapDrawable loadBitmap(String assetPath, ImageLoadTask task) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached == null) {
            // Every miss starts its own task, so two views of the same path load it twice. The
            // pool lets loads run in parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return cached;
    }
}
