/*
 * Read-only content provider that serves files bundled in the app's assets. The URI path, without
 * its leading slash, is the asset name. openAssetFile and openTypedAssetFile return a descriptor
 * from AssetManager.openFd, and query returns a single metadata row. Every file is reported as
 * "image/jpeg". Insert, update and delete change nothing.
 */
package com.ixlerel.dev422322.app734758;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every open and query call.
     */
    private AssetManager assets;

    private static String errorForUri(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The type does not depend on the URI, so a non-JPEG asset is still reported as JPEG.
        return "image/jpeg";
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // substring(1) drops the leading slash, so a URI path "/images/a.jpg" opens the asset
        // "images/a.jpg".
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(errorForUri(uri));
        }
        try {
            // openFd works only on assets stored uncompressed; for any other asset the IOException
            // becomes a FileNotFoundException carrying the URI.
            return assets.openFd(path);
        }
        catch (IOException e) {
            throw new FileNotFoundException(errorForUri(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Ignores mimeTypeFilter and opts and opens the asset the same way openAssetFile does.
        String path = uri.getPath().substring(1);
        if (path == null) {
            throw new FileNotFoundException(errorForUri(uri));
        }
        try {
            return assets.openFd(path);
        }
        catch (IOException e) {
            throw new FileNotFoundException(errorForUri(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Plain file opens get null; callers must go through the asset-descriptor methods.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // fileSize stays 0 when the asset cannot be opened, and also for an empty asset.
        long fileSize = 0;
        String path = uri.getPath().substring(1);

        if (path != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(path);
                if (afd != null) {
                    fileSize = afd.getLength();
                    // The descriptor is opened only to read its length, so it is closed right
                    // away.
                    afd.close();
                }
            }
            catch (IOException e) {
                // Ignore
            }
        }

        String[] columns;
        // With size 0 the SIZE column is left out, so callers see three columns instead of four.
        if (fileSize == 0) {
			columns = new String[]{
					OpenableColumns.DISPLAY_NAME,
					"mime_type",
                    MediaStore.Images.Media.DATA
            };
		}
        else {
            columns = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
					"mime_type",
                    MediaStore.Images.Media.DATA,
            };
        }

		MatrixCursor cursor = new MatrixCursor(columns);
        if (fileSize == 0) {
			cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
					"image/jpeg",
                    uri.getLastPathSegment()
			});
        }
        else {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    Long.valueOf(fileSize),
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is stored, so update and delete report 0 rows changed.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
