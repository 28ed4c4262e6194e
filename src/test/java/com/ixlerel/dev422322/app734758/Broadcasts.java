package com.ixlerel.dev422322.app734758;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, in order.
 */
final class Broadcasts extends BroadcastReceiver {

    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        // Each instance registers with a new manager, so broadcasts it records come from the
        // running test.
        ServiceHost.freshBroadcastManager();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it lists every category the intent carries, so
        // intents that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        // Later matches overwrite earlier ones, so the last one received wins.
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Runs the main thread until a broadcast of the action has come, for at most 10 seconds. */
    Intent await(String action) throws InterruptedException {
        // 1000 rounds of 10 ms is about 10 s. Idling the main looper delivers broadcasts queued
        // for it. Returns null if none came in time.
        for (int i = 0; i < 1000 && last(action) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return last(action);
    }
}
