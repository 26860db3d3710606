/*
 * Receives the outcome of a metadata fetch for one AudioItem and passes it back to the owning
 * Radio55957.
 */
package com.mivorio.dev288282.app335976;

final class Radio55957$15
    implements com.mivorio.dev288282.app335976.MetadataFetchTask.ResultListener {

    final Radio55957 this$0;
    final AudioItem val$item;

	@Override
	public final void onError(String source, int code) {
		// Only error codes -3 and -1 keep the source text in lastBadHtml; every other code is
		// ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = source;
	}

	@Override
    public final void onResult(final TrackMetadata metadata) {
		Radio55957.access$3100(this$0, val$item, metadata);
    }

    Radio55957$15(Radio55957 activity, AudioItem audioitem) {
        this.this$0 = activity;
        this.val$item = audioitem;
    }
}
