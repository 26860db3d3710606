package com.mivorio.dev288282.app335976;

// Called once the track info of an item has been looked up; fills the info fields and shows the info dialog.
final class Shoutcastradio_1586611712_64f5578b64$16 implements TrackInfoCallback
{
	final Shoutcastradio_1586611712_64f5578b64 this$0;
	final AudioItem val$item;

	Shoutcastradio_1586611712_64f5578b64$16(Shoutcastradio_1586611712_64f5578b64 aActivity, AudioItem aItem)
	{
		this$0 = aActivity;
		val$item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Shoutcastradio_1586611712_64f5578b64.access$5200(this$0);

		this$0.infoTitle = val$item.title;
		// A null info still opens the dialog. Artist, album and year are blanked so they do not
		// carry over from an earlier item.
		if ( info != null ) 
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}

		// The Shoutcast field is always cleared here, whatever the looked-up info holds.
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;

		Shoutcastradio_1586611712_64f5578b64.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Shoutcastradio_1586611712_64f5578b64.access$5400(this$0);
		this$0.showDialog(2);
	}
}
