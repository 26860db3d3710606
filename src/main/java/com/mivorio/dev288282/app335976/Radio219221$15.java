/*
 * Metadata callback for one AudioItem: received metadata is shown through showTrackInfo, and a
 * failure keeps the returned HTML in lastBadHtml only for status codes -3 and -1.
 */
package com.mivorio.dev288282.app335976;

final class Radio219221$15 implements MetadataFetchTask.AudioCallback {
	final /* synthetic */ Radio219221 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio219221$15(Radio219221 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

	@Override
	public final void onMetadataReceived(final StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
     }

	@Override
	public final void onFetchFailed(final String lastBadHtml, final int statusCode) {
        // Other status codes are ignored, and lastBadHtml keeps its previous value.
        switch (statusCode) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            }
        }
    }
}
