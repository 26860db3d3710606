/*
 * Passes stream metadata for one audio item to Radio205710's showTrackInfo, and on some errors
 * stores the returned html in lastBadHtml.
 */
package com.mivorio.dev288282.app335976;

final class Radio205710$15 implements StreamInfoTask.AudioCallback {
	final Radio205710 outer;
	final AudioItem item;

	Radio205710$15(Radio205710 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html; any other error code is ignored and leaves
		// lastBadHtml unchanged.
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
