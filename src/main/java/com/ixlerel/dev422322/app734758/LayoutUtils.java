package com.ixlerel.dev422322.app734758;

import android.content.Context;

/**
 * The grid settings of a dashboard: whether its column count follows the width, and the width
 * (in pixels) at which its default column count fits, its minimum span size for each column.
 */
public final class LayoutUtils {

    private LayoutUtils() {
    }

    public static boolean isAutoColumnCount(Context context) {
        return context instanceof DashboardActivity && ((DashboardActivity) context).getLayoutMatchNaturalSpanSize();
    }

    public static int getReferenceWidth(Context context) {
        if (!(context instanceof DashboardActivity)) {
            // Any context that is not a dashboard gives 0.
            return 0;
        }
        DashboardActivity dashboard = (DashboardActivity) context;
        float density = context.getResources().getDisplayMetrics().density;
        // With a 120 dp span, 3 columns and density 2.0, this is 720 px.
        return Math.round(dashboard.getLayoutMinSpanSize() * dashboard.getLayoutColumns() * density);
    }
}
