/*
 * Forwards stream metadata for one audio item to radio.updateShoutcastTrackInfo. On error it keeps
 * the returned HTML on radio.lastBadHtml, but only for error codes -3 and -1, and ignores all
 * other codes.
 */
package com.mivorio.dev288282.app335976;

final class Radio55969$15 implements StreamInfoTask.AudioCallback {
	final AudioItem item;
	final Radio55969 radio;

	Radio55969$15(final Radio55969 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onMetadata(StreamMetadata metadata) {
		radio.updateShoutcastTrackInfo(item, metadata);
	}


	@Override
	public final void onError(String badHtml, int error) {
		if (error == -3 || error == -1) {
			radio.lastBadHtml = badHtml;			
		}
	}
}
