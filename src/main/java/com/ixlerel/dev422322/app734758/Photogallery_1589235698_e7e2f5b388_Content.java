/*
 * Shows one photo. onCreate reads the position from the intent, builds the asset path under the
 * gallery folder, tags the image view with that path and asks the shared ImageLoader for the
 * image. A cached image is set at once; otherwise the ImageLoadTask sets it later if the view's
 * tag still matches. The remaining overrides tell the base activity the layout, toolbar, analytics
 * names and parent.
 */
package com.ixlerel.dev422322.app734758;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * One photo of the gallery at full size: the entry "index_position" of
 * R.array.Photogallery_1589235698_e7e2f5b388_photo_files.
 */
public class Photogallery_1589235698_e7e2f5b388_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Photogallery_1589235698_e7e2f5b388_activity_title);

        // A missing extra shows the first photo; a position past the end of the array throws.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1589235698_e7e2f5b388_photo_files);
        String assetFile = "Photogallery_1589235698_e7e2f5b388/gallery_4/" + photoFiles[position];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag must be set before loading, because ImageLoadTask compares it with the path.
        photo.setTag(assetFile);
        BitmapDrawable result = ImageLoader.getInstance(this).loadBitmap(assetFile, new ImageLoadTask(photo, assetFile));
        if (result != null) {
            photo.setImageDrawable(result);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1589235698_e7e2f5b388_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Photogallery_1589235698_e7e2f5b388.class.getName()};
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
