/*
 * Receives StreamInfoTask results for one AudioItem. Metadata goes straight to
 * Radio262600.showTrackInfo. On an error, the HTML is kept in lastBadHtml only for status codes -3
 * and -1.
 */
package com.mivorio.dev288282.app335976;

final class StreamInfoListener implements StreamInfoTask.AudioCallback {
	final Radio262600 activity;
	final AudioItem item;

	StreamInfoListener(Radio262600 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata streamMetadata)
	{
				Radio262600.showTrackInfo(activity, item, streamMetadata);
		}

	@Override
	public final void onError(String html, int statusCode)
	{
					if ((statusCode == -3) || (statusCode == -1))
	        	activity.lastBadHtml = html;
		}
}
