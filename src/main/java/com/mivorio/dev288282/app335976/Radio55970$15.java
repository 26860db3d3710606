/*
 * Callback for one radio and item: metadata goes to showTrackInfo for that item, and the raw reply
 * is kept only for two error codes.
 */
package com.mivorio.dev288282.app335976;

final class Radio55970$15 implements StreamInfoTask.AudioCallback {
	final Radio55970 radio;
	final AudioItem item;

	Radio55970$15(final Radio55970 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badData, int errorCode) {
		// Only these error codes keep the server's reply
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = badData;
		}
	}
}
