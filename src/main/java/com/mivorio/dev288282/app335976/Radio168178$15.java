/*
 * Passes the fetched metadata for one item to Radio168178.access$3100, and keeps the error text
 * only for error codes -3 and -1.
 */
package com.mivorio.dev288282.app335976;

final class Radio168178$15 implements MetadataFetchTask.ResultListener {
	final Radio168178 outer;
	final AudioItem item;

	Radio168178$15(Radio168178 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Radio168178.access$3100(this.outer, this.item, metadata);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			this.outer.errorMessage = error;
	}
}
