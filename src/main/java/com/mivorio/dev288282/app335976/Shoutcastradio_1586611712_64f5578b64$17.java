/*
 * Shows the info dialog for an item without fetched track data: closes dialog 3 and calls the
 * activity's helper methods, puts the item's title and description into the info fields with
 * artist, album, year and Shoutcast blank, then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev288282.app335976;

// Shows the info dialog for an item with only its title and description filled in.
final class Shoutcastradio_1586611712_64f5578b64$17 implements Runnable
{
	final Shoutcastradio_1586611712_64f5578b64 this$0;
	final AudioItem val$item;

	Shoutcastradio_1586611712_64f5578b64$17(Shoutcastradio_1586611712_64f5578b64 aActivity, AudioItem aItem)
	{
		this$0 = aActivity;
		val$item = aItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Shoutcastradio_1586611712_64f5578b64.access$5200(this$0);
		Shoutcastradio_1586611712_64f5578b64.access$5400(this$0);

		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;

		Shoutcastradio_1586611712_64f5578b64.access$5000(this$0);

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
