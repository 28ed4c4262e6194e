/*
 * Checks how FileAssetProvider answers a content URI whose asset does not exist. Opening it fails
 * with the app's formatted message. A query still returns one row, with a display name but no size
 * column, and the type comes from the extension.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    @Test
    public void missingAssetIsNotFoundAndHasNoSize() throws Exception {
        Uri uri = Uri.parse("content://com.ixlerel.dev422322.app734758.provider.FileAssetProvider/none/missing.jpg");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail("a missing asset opened");
        } catch (FileNotFoundException e) {
            // The message is the unable_to_open_file string with the full URI filled in.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // An index of -1 means the row has no SIZE column at all, while the display name is
            // the URI's last segment.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
    }
}
