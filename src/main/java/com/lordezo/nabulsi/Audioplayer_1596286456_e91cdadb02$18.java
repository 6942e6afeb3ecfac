package com.lordezo.nabulsi;

final class Audioplayer_1596286456_e91cdadb02$18 implements Runnable {

	final Audioplayer_1596286456_e91cdadb02 owner;
	
	final AudioItem item;

	Audioplayer_1596286456_e91cdadb02$18(Audioplayer_1596286456_e91cdadb02 paramAudioPlayerActivity, AudioItem paramAudioItem) {
		this.owner = paramAudioPlayerActivity;
		this.item = paramAudioItem;
		
	}

	@Override
	public final void run() {
		// Same result as the track-details listener with no details. Here access$5500 runs before
		// the info fields are filled.
		owner.removeDialog(3);
		Audioplayer_1596286456_e91cdadb02.access$5300(this.owner);
		Audioplayer_1596286456_e91cdadb02.access$5500(this.owner);
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoUrl = this.item.url;
		Audioplayer_1596286456_e91cdadb02.access$5100(this.owner);
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
