/*
 * Hands fetched metadata for its item straight to Radio174197.handleTrackMetadata. An error only
 * records its message in the owner's lastBadHtml, and only for the codes checked below.
 */
package com.mivorio.dev288282.app335976;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener
{
    final Radio174197 owner;
    final AudioItem item;

    TrackMetadataListener(Radio174197 theOwner, AudioItem theItem)
    {
        owner = theOwner;
        item = theItem;
    }

	@Override
	public final void onMetadataReceived(TrackMetadata metadata)
	{
		Radio174197.handleTrackMetadata(owner, item, metadata);
	}

	@Override
	public final void onError(String message, int errno)
	{
		// Only these two error codes keep the returned text
		if ((errno == -3) || (errno == -1))
		{
			owner.lastBadHtml = message;
		}
	}
}
