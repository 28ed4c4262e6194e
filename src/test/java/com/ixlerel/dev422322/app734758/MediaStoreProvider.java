package com.ixlerel.dev422322.app734758;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host only: the media store as an app targeting SDK 28 has it, rows found and added by
 * their file path (Robolectric's own media provider refuses the DATA column of newer SDKs).
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Row ids are list positions plus one, so the path at index 0 is row 1.
     */
    final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
        // Only the first selection argument is read, and it is taken to be the file path; an
        // unknown path gives an empty cursor.
        int index = paths.indexOf(selectionArgs[0]);
        if (index >= 0) {
            cursor.addRow(new Object[]{index + 1});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // The id is the new list size, so the first insert returns id 1, matching query's index +
        // 1.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
