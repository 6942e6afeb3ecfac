package com.lordezo.nabulsi;

/* Fills the metadata fields from the fetched track details, or leaves them empty: */
final class Audioplayer_1596288188_d79086214d$17 implements DialogListener {
	final Audioplayer_1596288188_d79086214d this$0;
	final AudioItem val$item;

	Audioplayer_1596288188_d79086214d$17(Audioplayer_1596288188_d79086214d this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackDetails trackDetails) {
		// Dialog 3 is closed before dialog 2 opens.
		this$0.removeDialog(3);
		Audioplayer_1596288188_d79086214d.access$5300(this$0);

		this$0.metaTitle = val$item.title;
		// Without details, artist, album and genre are cleared rather than keeping earlier values.
		if (trackDetails != null) {
			this$0.metaArtist = trackDetails.artist;
			this$0.metaAlbum = trackDetails.album;
			this$0.metaGenre = trackDetails.genre;
		} else {
			this$0.metaArtist = "";
			this$0.metaAlbum = "";
			this$0.metaGenre = "";
		}
		this$0.metaComment = "";
		this$0.metaPath = val$item.path;

		Audioplayer_1596288188_d79086214d.access$5100(this$0);

		// editingMetadata is set before access$5500 runs. In $18 that order is reversed.
		this$0.editingMetadata = true;
		Audioplayer_1596288188_d79086214d.access$5500(this$0);

		this$0.showDialog(2);
	}
}
