package com.lordezo.nabulsi;

final class Audioplayer_1596286269_15d1a9cde4$17 implements DialogListener {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4$17(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onDetailsLoaded(TrackDetails details) {
			// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
			this.owner.removeDialog(3);
			Audioplayer_1596286269_15d1a9cde4.access$5300(this.owner);
			// populate dialog contents
			this.owner.infoTitle = this.item.title;
			// Missing details become empty strings, so the dialog never shows values left over
			// from an earlier track.
			if (details != null) {
				this.owner.infoArtist = details.artist;
				this.owner.infoAlbum = details.album;
				this.owner.infoYear = details.year;
			} else {
				this.owner.infoArtist = "";
				this.owner.infoAlbum = "";
				this.owner.infoYear = "";
			}
			this.owner.infoComment = "";
			this.owner.infoFileName = this.item.fileName;
			Audioplayer_1596286269_15d1a9cde4.access$5100(this.owner);
			this.owner.showingInfo = true;
			Audioplayer_1596286269_15d1a9cde4.access$5500(this.owner);
			// All info fields must be assigned before this call, since the dialog is built from
			// them.
			this.owner.showDialog(2);
		}
	}
