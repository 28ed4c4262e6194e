/*
 * Robolectric tests of the gallery screen that the dashboard opens: the thumbnail grid, opening
 * one photo, the long-press menu and its two actions. Each test starts from openFromDashboard,
 * which installs MediaStoreProvider as the media store and clicks the dashboard's third item. The
 * gallery field is the activity built from the intent that click records. Wallpaper actions copy a
 * bundled asset to the public pictures folder, insert its path into the media store and open a
 * chooser, while share hands a stream URI to a chooser. Helpers build menu items, poll for images
 * decoded off the main thread, and unwrap a chooser's target.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    /**
     * Asset folder of the gallery's photos; copied and shared bytes are compared with files here,
     * e.g. FOLDER + "photo2.jpg" for position 1.
     */
    private static final String FOLDER = "Photogallery_1589235698_e7e2f5b388/gallery_4/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test by openFromDashboard.
     */
    private Photogallery_1589235698_e7e2f5b388 gallery;
    /**
     * Collects the DATA paths inserted into the media store, in insertion order.
     */
    private MediaStoreProvider mediaStore;

    /** Opens the gallery the way a user does: its item on the dashboard. */
    @Before
    public void openFromDashboard() {
        // Registered under MediaStore.AUTHORITY so media store queries and inserts through the
        // content resolver reach MediaStoreProvider, whose paths list the tests read.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Runs pending main-thread work before position 2 is looked up, since
        // findViewHolderForAdapterPosition gives null for a position not yet laid out.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) dashboard.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // The click only records the intent, so the gallery is built from it to keep its extras.
        Intent open = shadowOf(dashboard).getNextStartedActivity();
        gallery = Robolectric.buildActivity(Photogallery_1589235698_e7e2f5b388.class, open).setup().get();
    }

    /**
     * Polls at most 100 times, 20 ms apart (about 2 seconds), draining the main looper so an image
     * decoded elsewhere can be set; it returns quietly on timeout and leaves the caller's
     * assertion to fail.
     */
    private static void idleUntilLoaded(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Reads the whole asset as the expected bytes; try-with-resources closes the stream.
     */
    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private RecyclerView.ViewHolder holder(int position) {
        return ((RecyclerView) gallery.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position);
    }

    /**
     * The item id carries the photo position, and the group id picks the action: Menu.FIRST for
     * wallpaper, 3 for share in these tests.
     */
    private static MenuItem action(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * getNextStartedActivity also removes the start from the queue, so each call consumes one
     * chooser.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void showsTheThumbnailGrid() throws Exception {
        assertEquals(4, ((RecyclerView) gallery.findViewById(R.id.recycler)).getAdapter().getItemCount());
        ImageView thumbnail = (ImageView) holder(0).itemView.findViewById(R.id.thumbnail);
        idleUntilLoaded(thumbnail);
        // Thumbnails come out 160 pixels wide, the full photo below 640, so the width shows which
        // size was loaded.
        assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void tapShowsThatPhoto() throws Exception {
        // Position 2 travels as the index_position extra to the content activity.
        holder(2).itemView.performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("index_position", -1));
        Photogallery_1589235698_e7e2f5b388_Content content =
                Robolectric.buildActivity(Photogallery_1589235698_e7e2f5b388_Content.class, open).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.photo);
        idleUntilLoaded(photo);
        assertEquals(640, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void longPressOffersWallpaperAndShare() {
        // A real menu builder collects what the item's listener adds, so order, titles and ids can
        // be checked.
        ContextMenu menu = new ContextMenuBuilder(gallery);
        holder(1).itemView.createContextMenu(menu);
        assertEquals(2, menu.size());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), menu.getItem(0).getTitle());
        assertEquals(Menu.FIRST, menu.getItem(0).getGroupId());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), menu.getItem(1).getTitle());
        // For holder(1) the share entry's item id equals that position, 1.
        assertEquals(1, menu.getItem(1).getItemId());
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersTheChooser() throws Exception {
        // Granted up front so the wallpaper action runs at once instead of asking for storage
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onContextItemSelected(action(Menu.FIRST, 1));
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // MediaStoreProvider returns the list size as the new row id, so the first insert gives
        // EXTERNAL_CONTENT_URI/1.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), attach.getData());

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Shuraim Complete Quran Offline");
        assertArrayEquals(asset(FOLDER + "photo2.jpg"), Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));
        // The copy's absolute path is what went into the DATA column.
        assertEquals(new File(folder, "wallpaper.jpg").getPath(), mediaStore.paths.get(0));
        // A second copy takes the next free number.
        gallery.onContextItemSelected(action(Menu.FIRST, 2));
        // Only consumed here; this step checks which file name the second copy gets.
        chosen();
        assertArrayEquals(asset(FOLDER + "photo3.jpg"), Files.readAllBytes(new File(folder, "wallpaper1.jpg").toPath()));
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperIsSetDirectly() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities(true), a start that no installed activity resolves fails, so the
        // chooser cannot open and the wallpaper is set through WallpaperManager.
        shadowOf(app).checkActivities(true);
        gallery.onContextItemSelected(action(Menu.FIRST, 0));
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // The test sends ACTION_WALLPAPER_CHANGED itself and idles the main looper so the
        // gallery's receiver runs and shows the toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperWaitsForTheStoragePermission() {
        // Storage is not granted and a rationale is due, so a dialog explains before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(action(Menu.FIRST, 0));
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Request code 2 marks the storage request; the results below must carry it.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Discards the start recorded by the permission request, so the null check below concerns
        // only the denial.
        shadowOf(gallery).getNextStartedActivity();

        // Denied: nothing is copied and no chooser opens.
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // Granted: the wallpaper action goes on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen().getAction());
    }

    @Test
    public void shareSendsThePhotoThroughTheAssetProvider() throws Exception {
        // Group 3 shares; item id 3 is the fourth photo, photo4.jpg.
        gallery.onContextItemSelected(action(3, 3));
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI back through the app's resolver checks that the provider serves the
        // asset's exact bytes.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(asset(FOLDER + "photo4.jpg"), in.readAllBytes());
        }
    }

    /** A gallery whose photo list has an empty entry, as resources give it. */
    public static class GalleryWithEmptyEntry extends Photogallery_1589235698_e7e2f5b388 {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Same assets, metrics and configuration as the real resources; only getStringArray
            // differs.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Every array id gets this list, so position 0 is an empty entry while
                    // positions 1 to 3 name real photos.
                    return new String[]{new String(""), "photo2.jpg", "photo3.jpg", "photo4.jpg"};
                }
            };
        }
    }

    @Test
    public void emptyPhotoEntryIsNeitherSharedNorSetAsWallpaper() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Built straight from the subclass, with no intent, so the photo list comes from the
        // override.
        Photogallery_1589235698_e7e2f5b388 empty = Robolectric.buildActivity(GalleryWithEmptyEntry.class).setup().get();
        // Share, then wallpaper, both at position 0, the empty entry.
        empty.onContextItemSelected(action(3, 0));
        empty.onContextItemSelected(action(Menu.FIRST, 0));
        assertNull(shadowOf(empty).getNextStartedActivity());
        // No file named wallpaper, without extension, appears in the pictures folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Shuraim Complete Quran Offline/wallpaper").exists());
    }
}
