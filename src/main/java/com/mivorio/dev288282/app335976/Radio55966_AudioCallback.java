/*
 * Forwards stream metadata for one AudioItem to the radio's onMetadataReceived, and on results -1
 * or -3 stores the error text in radio.lastBadHtml.
 */
package com.mivorio.dev288282.app335976;

final class Radio55966_AudioCallback implements StreamMetadataReader.AudioCallback {
	final Radio55966 radio;
	final AudioItem item;

	Radio55966_AudioCallback(Radio55966 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metaData) {
		radio.onMetadataReceived(item, metaData);
	}

	@Override
	public final void onError(String text, int result) {
		if (result == -3 || result == -1)
			radio.lastBadHtml = text;
	}	
}
