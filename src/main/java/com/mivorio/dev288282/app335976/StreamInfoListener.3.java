/*
 * Hands stream metadata for one AudioItem to the radio's showTrackInfo. On error codes -3 or -1 it
 * keeps the error string in lastBadHtml and ignores all other codes.
 */
package com.mivorio.dev288282.app335976;

final class StreamInfoListener implements StreamInfoTask.AudioCallback {
	final Radio91889 radio;
	final AudioItem item;

	StreamInfoListener(Radio91889 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String s, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = s;
		}
	}
}
