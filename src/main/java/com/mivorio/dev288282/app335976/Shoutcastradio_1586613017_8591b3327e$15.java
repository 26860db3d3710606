/*
 * Receives the metadata-fetch result for one audio item on the enclosing screen's behalf: on
 * success it shows the track info, and on error code -3 or -1 it keeps the returned HTML in
 * lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev288282.app335976;

final class  Shoutcastradio_1586613017_8591b3327e$15 implements  MetadataFetchTask.ResultListener {
    private final AudioItem item;
private final  Shoutcastradio_1586613017_8591b3327e this$0;

 Shoutcastradio_1586613017_8591b3327e$15( Shoutcastradio_1586613017_8591b3327e this$0,AudioItem item) {
      
      this.this$0 = this$0;
      this.item = item;
    }

	@Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        Shoutcastradio_1586613017_8591b3327e.showTrackInfo(this$0,item, metadata);
    }

	@Override
    public final void onFailure(String html, int errorCode) {
        if (errorCode == -3
        		|| errorCode == -1) {
			this$0.lastBadHtml = html;
        }
	}
}
