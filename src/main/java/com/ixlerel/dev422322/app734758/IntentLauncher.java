package com.ixlerel.dev422322.app734758;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens a dashboard item by its class name: an activity is started, any other class is created
 * and its runIntent(Context) is run.
 */
public final class IntentLauncher {

    private static final String TAG = "IntentLauncher";

    private IntentLauncher() {
    }

    public static void launch(Activity activity, String className) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                launch(activity, new Intent(activity, target));
            } else {
                // The class needs a public no-argument constructor and a public
                // runIntent(Context).
                target.getMethod("runIntent", Context.class).invoke(target.newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to launch " + className, e);
        }
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
