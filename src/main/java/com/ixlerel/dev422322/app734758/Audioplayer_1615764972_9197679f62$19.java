package com.ixlerel.dev422322.app734758;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1615764972_9197679f62$19 implements Runnable {
    final Audioplayer_1615764972_9197679f62 owner;
    Audioplayer_1615764972_9197679f62$19(Audioplayer_1615764972_9197679f62 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
