/*
 * Runs on a pool thread for ImageLoader.loadBitmap. doInBackground opens the asset, decodes it and
 * stores it in the loader's cache, and onPostExecute sets it on the view on the main thread. The
 * view is held weakly, so a pending task does not keep a closed screen's view alive.
 */
package com.ixlerel.dev422322.app734758;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes one asset image for an {@link ImageLoader} and puts it in its view.
 */
public class ImageLoadTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {

    private final WeakReference<ImageView> viewReference;
    private final String assetPath;

    public ImageLoadTask(ImageView imageView, String assetPath) {
        this.viewReference = new WeakReference<>(imageView);
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageLoader... loaders) {
        ImageLoader loader = loaders[0];
        try (InputStream in = loader.context.getAssets().open(assetPath)) {
            BitmapDrawable drawable = new BitmapDrawable(loader.context.getResources(), BitmapFactory.decodeStream(in));
            // decodeStream gives a null bitmap for data it cannot decode, and nothing is cached
            // then.
            if (drawable.getBitmap() == null) {
                return null;
            }
            loader.cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            Log.e("ImageLoadTask", "Unable to load " + assetPath, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView imageView = viewReference.get();
        // Skips a view that has been collected, or whose tag has since been changed to another
        // asset path.
        if (drawable != null && imageView != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
