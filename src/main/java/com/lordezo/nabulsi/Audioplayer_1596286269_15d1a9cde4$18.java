package com.lordezo.nabulsi;

/**
 * Fallback used when no track details are available: shows the info dialog with only title and
 * file name filled.
 */
final class Audioplayer_1596286269_15d1a9cde4$18 implements Runnable {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4$18(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			final Audioplayer_1596286269_15d1a9cde4 activity = this.owner;
			activity.removeDialog(3);
	    	Audioplayer_1596286269_15d1a9cde4.access$5300(activity);
			Audioplayer_1596286269_15d1a9cde4.access$5500(activity);
			// populate dialog contents
			activity.infoTitle = this.item.title;
			// Cleared so the dialog does not show values from a previously viewed track.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoComment = ""; 
			activity.infoFileName = this.item.fileName;
			Audioplayer_1596286269_15d1a9cde4.access$5100(activity);
			activity.showingInfo = true;
			// show dialog
			activity.showDialog(2);
		}
	}
