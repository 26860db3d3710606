/*
 * Passes stream metadata for one audio item to the radio for display, and keeps the response body
 * when the status reports certain failures.
 */
package com.mivorio.dev288282.app335976;

final class Radio55953StreamCallback implements StreamInfoTask.AudioCallback {
	Radio55953StreamCallback(Radio55953 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.displayMetadata(item, metadata);
	}

	@Override
	public final void onStatus(String bodyString, int status) {
		// Other status values leave lastBadHtml unchanged.
		if( status == -3 || 
				status == -1 ) {
			radio.lastBadHtml = bodyString;
		}
	}

	private final Radio55953 radio;
	private final AudioItem item;
}
