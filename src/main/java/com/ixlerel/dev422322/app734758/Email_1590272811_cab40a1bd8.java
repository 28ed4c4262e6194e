/*
 * Sends a preset email whose address, subject and body come from string resources, through
 * DeviceCapabilities.sendEmail.
 */
package com.ixlerel.dev422322.app734758;

import android.content.Context;
import android.content.res.Resources;

public class Email_1590272811_cab40a1bd8 {
    public void runIntent(Context context) {
        // Resources come from the application context.
        Resources res = context.getApplicationContext().getResources();

        DeviceCapabilities.sendEmail(
                context,
                res.getString(R.string.Email_1590272811_cab40a1bd8_address),
                res.getString(R.string.Email_1590272811_cab40a1bd8_subject),
                res.getString(R.string.Email_1590272811_cab40a1bd8_text));
    }
}
