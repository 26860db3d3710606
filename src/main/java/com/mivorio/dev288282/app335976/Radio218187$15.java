/*
 * Callback for one audio item's stream-info request: metadata goes to the radio's track-info
 * display, and some error bodies are kept on the radio.
 */
package com.mivorio.dev288282.app335976;

final class Radio218187$15 implements StreamInfoTask.AudioCallback {
	final Radio218187 radio;
	final AudioItem item;
	Radio218187$15( Radio218187 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamMetadata streamMetadata) {
		radio.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String errorBody, int errorCode) {
		// keep the response for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			// Any other error code leaves lastBadHtml unchanged.
			radio.lastBadHtml = errorBody;
		}
	}
}
