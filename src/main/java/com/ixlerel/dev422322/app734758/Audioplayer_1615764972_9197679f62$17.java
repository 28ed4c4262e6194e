package com.ixlerel.dev422322.app734758;

/**
 * Fills the owner's track-info fields for one AudioItem and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1615764972_9197679f62$17 implements TrackInfoListener {
    final Audioplayer_1615764972_9197679f62 owner;
    final AudioItem item;
    Audioplayer_1615764972_9197679f62$17(Audioplayer_1615764972_9197679f62 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1615764972_9197679f62.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared so Shoutcast text from an earlier item is not shown with this track.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1615764972_9197679f62.access$5100(owner);
		owner.showingTrackInfo = true;
		// Here access$5500 runs after showingTrackInfo is set; in $18 it runs before.
		Audioplayer_1615764972_9197679f62.access$5500(owner);
		owner.showDialog(2);
	}
}
