package com.ixlerel.dev422322.app734758;

/**
 * Fallback that shows the track-info dialog with only the item's own title and description.
 */
final class Audioplayer_1615764972_9197679f62$18 implements Runnable {
    final Audioplayer_1615764972_9197679f62 owner;
    final AudioItem item;
    Audioplayer_1615764972_9197679f62$18(Audioplayer_1615764972_9197679f62 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1615764972_9197679f62.access$5300(owner);
		Audioplayer_1615764972_9197679f62.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Blanked so values from an earlier track do not show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1615764972_9197679f62.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
