/*
 * Shows bundled image assets as a grid of square thumbnails, opens a detail screen when one is
 * tapped, and offers a long-press menu to set the picture as wallpaper or share it. PhotoAdapter
 * reads asset file names from a string array resource and asks a shared image loader for each
 * thumbnail. Wallpaper requests first pass a storage permission check. They then either stream the
 * asset straight to WallpaperManager, or copy it to the public Pictures folder, register it with
 * MediaStore and hand it to an attach-data chooser. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast when a wallpaper change arrives while
 * wallpaperChangePending is set.
 */
package com.ixlerel.dev422322.app734758;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Photogallery_1589235698_e7e2f5b388 extends AndromoActivity implements ItemClickListener {
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        String[] photoFiles;
        private final LayoutInflater inflater;
        private ImageLoader imageLoader = null;
        int photoFilesResId = R.array.Photogallery_1589235698_e7e2f5b388_photo_index_files;
        Resources resources;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            // The names are read once, at construction, and getItemCount returns their count, so
            // the number of grid cells never changes while the adapter lives.
            photoFiles = resources.getStringArray(photoFilesResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one of its two actions
                // is enabled, so with both off a long press opens no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is a square whose side is the column width computed in
                    // onCreate, for example 360 px on a 1080 px wide screen with three columns.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes the menu item id and the group id selects the
                // action: Menu.FIRST (1) for wallpaper, 3 for share. onContextItemSelected reads
                // both back, and a position of -1 goes to the superclass.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(Menu.FIRST, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder == null) {
                return;
            }

            if (photoHolder.thumbnail == null) {
                return;
            }

            // Thumbnail paths are relative to the app's assets folder, under the gallery's own
            // subfolder.
            String assetFileName = "Photogallery_1589235698_e7e2f5b388/gallery_4/" + photoFiles[position];
            ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, assetFileName);
            // The tag holds the asset path the view is waiting for. A non-null result means the
            // bitmap was ready at once, so it is shown and the tag cleared. On null, the tag keeps
            // the path and the task passed to loadBitmap is the only other holder of the view.
            photoHolder.thumbnail.setTag(assetFileName);
            BitmapDrawable result = imageLoader.loadBitmap(assetFileName, task);
            if (result != null) {
                photoHolder.thumbnail.setImageDrawable(result);
                photoHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches item views itself. The parent is
            // still passed so the layout's parameters are resolved against it.
            View photoView = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(photoView, thumbnailSize, clickListener);
        }
    }

    PhotoAdapter adapter;
    /**
     * -1 means no theme chosen yet, and onCreate then fills in the app default.
     */
    int themeId = -1;
    private int currentIndex = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int columnWidth = 0;
    private int spanCount = 0;
    /**
     * 1 selects a grid with spacing decoration. 0, or any other value, selects a vertical list.
     */
    private int layoutMode = 1;

    private Uri prepareImageFile(int position, boolean isWallpaper) {
        Uri fileUri = null;
        File file = null;
        String assetFile = getPhotoAssetPath(position);
        if (!"".equals(assetFile)) {
            fileUri = Uri.parse(assetFile);
        } else {
            fileUri = null;
        }

        if (fileUri == null) {
            return null;
        }

        String fileName = fileUri.getLastPathSegment();
        // The extension keeps its dot: "gallery_4/sunset.png" gives ".png".
        String ext = fileName.substring(fileName.lastIndexOf("."));

        if (isWallpaper) {
            if (fileName != null && ! "".equals(fileName)) {
                ext = fileName.substring(fileName.lastIndexOf("."));
                // For wallpapers only the base name changes, so "sunset.png" is saved as
                // wallpaper.png, or wallpaper1.png if that already exists.
                fileName = "wallpaper";
            } else {
                fileName = "wallpaper";
                ext = ".jpg";
            }
        } else {
            if (fileName == null || "".equals(fileName)) {
                fileName = "image";
                ext = ".jpg";
            }
        }

        File picFolder = null;
        // getExternalStoragePublicDirectory exists from API 8, and older builds build the same
        // Pictures path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            picFolder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), File.separator + "Shuraim Complete Quran Offline");
        } else {
            picFolder = new File(Environment.getExternalStorageDirectory() + File.separator +
                    "Pictures" + File.separator + "Shuraim Complete Quran Offline");
        }

        if(!picFolder.exists()) {
            // mkdirs also creates any missing parent folders.
            picFolder.mkdirs();
        }

        String destDirectory = picFolder.getAbsolutePath();
        String destFileUriString;
        if (destDirectory != null) {
            destFileUriString = uniqueFileName(destDirectory, fileName, ext);
        } else {
            destFileUriString = null;
        }

        Uri destFileUri = null;
        if (destFileUriString != null) {
            destFileUri = Uri.parse(destFileUriString);
            if (destFileUri != null) {
                file = new File(destFileUri.getPath());
            }
        }

        if (file != null) {
            try {
                copyAsset(getResources().getAssets().openFd(assetFile), file);
                // The scan broadcast lets the media database and gallery apps see the new file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destFileUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return destFileUri;
    }

    /**
     * Returns the MediaStore content URI for a file, looking it up first by its DATA path so
     * repeated calls reuse one row. If no row exists, it inserts one, but only when the file
     * exists. Otherwise it returns null. The cursor is closed on every branch before returning.
     */
    private static Uri insertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static String uniqueFileName(String directory, String fileName, String extension) {
        String name = fileName + extension;
        File file = new File(directory, name);

        int n = 0;
        while(file.exists()) {
            n++;
            name = fileName + n + extension;
            file = new File(directory, name);
        }

        return "file://" + directory + File.separator + name;
    }

    /**
     * Streams the asset in 8 KB chunks. Any read or write error is logged and rethrown. The
     * finally block closes input before output, and a failure while closing is rethrown as well.
     */
    private static void copyAsset(AssetFileDescriptor assetDescriptor, File destinationFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        byte[] buf = null;

        try {
            buf = new byte[8192];
            in = new BufferedInputStream(assetDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int n = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch(IOException exception) {
            exception.printStackTrace();
            throw exception;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Callers treat the empty string as "no image at this position" and skip their action.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1589235698_e7e2f5b388_photo_files);
        if (!"".equals(photoFiles[position])) {
            return "Photogallery_1589235698_e7e2f5b388/gallery_4/" + photoFiles[position];
        }
        return "";
    }

    /**
     * These flags are static, so they are evaluated once per process and shared by every instance
     * and by the static view holder.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private static boolean shareEnabled = true;
    private static AndromoActivity.ActivityFeatureChecker featureChecker = new AndromoActivity.ActivityFeatureChecker();

    /**
     * Before API 9, and unless the chooser is forced, the asset is streamed directly into the
     * wallpaper. Otherwise it goes through the copy-and-attach path.
     */
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && ! WallpaperHelper.isChooserForced()) {
            String assetFile = getPhotoAssetPath(position);
            if (!"".equals(assetFile)) {
                try {
                    // The pending flag is raised before setStream so the ACTION_WALLPAPER_CHANGED
                    // broadcast that follows finds it set. It is lowered again if the stream
                    // fails.
                    wallpaperChangePending = true;
                    InputStream is = this.getResources().getAssets().open(assetFile);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(is);
                    is.close();
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            attachAsWallpaper(position);
        }
    }

    /**
     * Set just before a wallpaper is applied and cleared after one toast, so later wallpaper
     * changes made elsewhere raise no message.
     */
    private boolean wallpaperChangePending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    /**
     * Lets the user choose an app to use the image, via a copy on public storage that MediaStore
     * exposes as a content URI. If no chooser activity exists, it falls back to a helper or to
     * setting the wallpaper directly.
     */
    private void attachAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String assetFile = getPhotoAssetPath(position);
        if ("".equals(assetFile)) {
            return;
        }

        // wallpaperEnabled is always true here because of the guard above, so the copy is named
        // "wallpaper" plus its extension.
        Uri destFileUri = prepareImageFile(position, wallpaperEnabled);
        File destinationFile = new File(destFileUri.getPath());
        Uri destContentUri = insertMediaUri(Photogallery_1589235698_e7e2f5b388.this, destinationFile);
        if (destContentUri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(destContentUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // The grant flags let whichever app is picked open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // NEW_TASK starts the chooser in its own task rather than stacking it on this activity's
        // task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getActivityTitleForAnalytics();

        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (WallpaperHelper.hasFallbackHandler()) {
                WallpaperHelper.runFallbackHandler(this);
            } else {
                // no chooser available: set the wallpaper directly
                try {
                    if (!"".equals(assetFile)) {
                        wallpaperChangePending = true;
                        InputStream is = this.getResources().getAssets().open(assetFile);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(is);
                        is.close();
                        getActivityTitleForAnalytics();
                    }
                } catch (IOException ioException) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                } catch (NullPointerException e1) {
                    // ignore
                }
            }
        }
    }

    private int selectedPosition;
    /**
     * Holds the request code the rationale dialog sends when OK is pressed. It is set to 2 before
     * the dialog, so the answer lands in the wallpaper case below.
     */
    int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the storage request for wallpaper. selectedPosition was saved before asking,
        // so a grant resumes with the same picture, and a denial does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in PhotoViewHolder.onCreateContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case Menu.FIRST:
                // Set wallpaper
                if (wallpaperEnabled) {
                    permissionRequestCode = 2;
                    selectedPosition = position;
                    // Write access to external storage is needed because the attach path writes a
                    // copy into the public Pictures folder.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String rationale = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    switch (whichButton) {
                                        // OK falls through to the shared break after requesting
                                        // permission, and Cancel only closes the dialog.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Photogallery_1589235698_e7e2f5b388.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };

                            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                            android.support.v7.app.AlertDialog dialog = dialogBuilder.setMessage(rationale)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .create();
                            dialog.show();
                        } else {
                            // Without a rationale to show, the permission is requested at once
                            // with the same code 2.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    } else {
                        setAsWallpaper(selectedPosition);
                    }
                }
                return true;
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = shareEnabled ? createSharingIntent(position) : null;
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wraps an ACTION_SEND image intent in a chooser. The stream is a content URI made from the
     * provider authority plus the asset path, so nothing is copied to storage. It returns null
     * when the position has no asset or sharing is off.
     */
    private Intent createSharingIntent(int position) {
        Intent intent = null;
        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String assetFile = getPhotoAssetPath(position);
            if (!"".equals(assetFile)) {
                intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.ixlerel.dev422322.app734758.provider.FileAssetProvider/" + assetFile));
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            } else {
                intent = null;
            }
        }
        return intent;
    }

    /**
     * Opens the detail activity by class name, passing the tapped position as "index_position".
     * CLEAR_TOP reuses an existing instance of that activity in the back stack. If the class
     * cannot be found, the tap is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        Class<?> targetClass;
        try {
            targetClass = Class.forName("com.ixlerel.dev422322.app734758.Photogallery_1589235698_e7e2f5b388_Content");
            Intent intent = new Intent(this, targetClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            IntentLauncher.launch(Photogallery_1589235698_e7e2f5b388.this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Photogallery_1589235698_e7e2f5b388_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only when the "material" feature check passes.
        return featureChecker.isFeatureEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered for the whole life of the activity, so a change finished
        // while the chooser or wallpaper app is in front is still seen.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, wallpaperFilter);
        
        if (themeId == -1) {
            this.themeId = AppHelper.getDefaultThemeId(this);
        }

        setToolbarTitle(R.string.Photogallery_1589235698_e7e2f5b388_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager)getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The cell size is a third of the shorter side. At 1080x1920 it is 360, giving 3
            // columns of 360 px. At 1920x1080 it is also 360, and 1920/360 = 5.33 rounds up to 6
            // columns of 320 px.
            int size = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / size;
            // round the column count up so the thumbnails fill the whole width
            if (spanCount < display.getWidth() / (double) size) {
                spanCount++;
            }
            columnWidth = display.getWidth() / spanCount;

            // Fixed size is allowed because the item count never changes after the adapter is
            // built.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // The activity is its own click listener, so a thumbnail tap reaches onItemClick with
            // the adapter position.
            adapter = new PhotoAdapter(this, columnWidth, this);
            if (layoutMode == 1) {
                // Spacing is added only in grid mode, with a spacing value of 4.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        // The banner goes into contentAdLayout, and onDelayedAdLoad repeats the same call when the
        // base class triggers a later load.
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
