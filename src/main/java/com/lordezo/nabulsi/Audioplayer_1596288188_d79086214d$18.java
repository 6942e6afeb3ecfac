package com.lordezo.nabulsi;

final class Audioplayer_1596288188_d79086214d$18 implements Runnable {
	final Audioplayer_1596288188_d79086214d this$0;
	final AudioItem val$item;

	Audioplayer_1596288188_d79086214d$18(Audioplayer_1596288188_d79086214d this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same fields as $17 with every fetched value empty. Here access$5500 runs before
		// editingMetadata is set.
		this$0.removeDialog(3);
		Audioplayer_1596288188_d79086214d.access$5300(this$0);
		Audioplayer_1596288188_d79086214d.access$5500(this$0);

		this$0.metaTitle = val$item.title;
		this$0.metaArtist = "";
		this$0.metaAlbum = "";
		this$0.metaGenre = "";
		this$0.metaComment = "";
		this$0.metaPath = val$item.path;

		Audioplayer_1596288188_d79086214d.access$5100(this$0);

		this$0.editingMetadata = true;
		this$0.showDialog(2);
	}
}
