/*
 * Sends the results of a metadata fetch for one captured AudioItem back to its owner: metadata
 * goes to showTrackInfo, and certain errors are recorded on the owner.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613444_b0e9937a7a$15 implements StreamMetadataFetcher.AudioCallback {

	final Shoutcastradio_1586613444_b0e9937a7a owner;
	final AudioItem item;

	Shoutcastradio_1586613444_b0e9937a7a$15(Shoutcastradio_1586613444_b0e9937a7a shoutcastradio_1586613444_b0e9937a7a, AudioItem audioItem)
	{
		super();
		owner = shoutcastradio_1586613444_b0e9937a7a;
		item = audioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata stream)
	{
		owner.showTrackInfo(item, stream);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the message; any other code is ignored, and lastBadHtml
		// keeps its earlier value.
		if(i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
}
