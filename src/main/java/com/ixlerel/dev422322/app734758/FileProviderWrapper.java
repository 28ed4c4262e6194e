/*
 * Subclass of FileProvider that adds no members of its own.
 */
package com.ixlerel.dev422322.app734758;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
