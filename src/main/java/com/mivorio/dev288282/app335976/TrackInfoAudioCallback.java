/*
 * Forwards stream metadata for one audio item to the owner. On error codes -3 or -1 it keeps the
 * error text in the owner's lastRejectedHtml and ignores other codes.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoAudioCallback implements StreamInfoTask.AudioCallback {
	final Radio219220 owner;
	final AudioItem item;

	TrackInfoAudioCallback(final Radio219220 owner_, final AudioItem item_) {
		item = item_;
		owner = owner_;
	}

	@Override
	public final void onMetadata(StreamMetadata sm) {
		owner.handleStreamMetadata(item, sm);
	}

	@Override
	public final void onError(String string, int err) {
		if (err == -3 || err == -1) {
			owner.lastRejectedHtml = string;
		}
	}
}
