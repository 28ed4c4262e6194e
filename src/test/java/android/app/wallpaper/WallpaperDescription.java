package android.app.wallpaper;

/**
 * Test host only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * method signatures, and the SDK 35 runtime lacks it, so WallpaperManager could not be used at
 * all. An empty class lets the shadow load; nothing creates it.
 */
public final class WallpaperDescription {
}
