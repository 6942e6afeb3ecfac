package com.lordezo.nabulsi;

final class Audioplayer_1596286456_e91cdadb02$17 implements DialogListener {
	
	final Audioplayer_1596286456_e91cdadb02 owner;

	final AudioItem item;

	Audioplayer_1596286456_e91cdadb02$17(Audioplayer_1596286456_e91cdadb02 paramAudioPlayerActivity,
			AudioItem paramAudioItem) {
		this.owner = paramAudioPlayerActivity;
		this.item = paramAudioItem;

	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1596286456_e91cdadb02.access$5300(this.owner);
		owner.infoTitle = this.item.title;
		// Without details, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The comment is always cleared, and the title and url always come from the item.
		owner.infoComment = "";
		owner.infoUrl = this.item.url;
		Audioplayer_1596286456_e91cdadb02.access$5100(this.owner);
		owner.showingInfo = true;
		Audioplayer_1596286456_e91cdadb02.access$5500(this.owner);
		owner.showDialog(2);
	}
}
