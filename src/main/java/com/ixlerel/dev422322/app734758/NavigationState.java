package com.ixlerel.dev422322.app734758;

/**
 * Which navigation item is selected, across screens.
 */
public final class NavigationState {

    /**
     * Static, so every screen shares these for as long as the process lives.
     */
    public static boolean selected;
    public static int selectedPosition;

    private NavigationState() {
    }
}
