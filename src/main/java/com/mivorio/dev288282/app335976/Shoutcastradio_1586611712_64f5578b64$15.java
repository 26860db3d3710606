package com.mivorio.dev288282.app335976;

// Callback for the metadata lookup of an audio item. Passes the result on to the activity
// and remembers the error text for the error codes -3 and -1.
final class Shoutcastradio_1586611712_64f5578b64$15 implements MetadataFetcher.AudioCallback
{
	final Shoutcastradio_1586611712_64f5578b64 this$0;
	final AudioItem val$item;

	Shoutcastradio_1586611712_64f5578b64$15(Shoutcastradio_1586611712_64f5578b64 aActivity, AudioItem aItem)
	{
		this$0 = aActivity;
		val$item = aItem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		// The item captured at construction is passed on, not the item that is current when the
		// result arrives.
		Shoutcastradio_1586611712_64f5578b64.access$3100(this$0, val$item, metadata);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Any other status code is ignored, so lastBadHtml keeps what an earlier -3 or -1 error
		// stored.
		if ( statusCode == -3 || statusCode == -1 )
		{
			this$0.lastBadHtml = html;
		}
	}
}
