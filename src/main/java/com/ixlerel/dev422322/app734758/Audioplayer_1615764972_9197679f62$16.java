package com.ixlerel.dev422322.app734758;

/**
 * Listener that passes Shoutcast info for one AudioItem back to the owner.
 */
final class Audioplayer_1615764972_9197679f62$16 implements ShoutcastInfoFetcher.Listener {
    final Audioplayer_1615764972_9197679f62 owner;
    final AudioItem item;
    Audioplayer_1615764972_9197679f62$16(Audioplayer_1615764972_9197679f62 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Audioplayer_1615764972_9197679f62.access$3300(owner, item, shoutcastInfo);
	}

	@Override
	public final void onResponse(String html, int httpResponseCode) {
		// For response codes -3 and -1 the HTML is kept on the owner as lastBadHtml; the page from
		// any other code is dropped.
		if (httpResponseCode == -3 || httpResponseCode == -1)
			owner.lastBadHtml = html;
	}
}
