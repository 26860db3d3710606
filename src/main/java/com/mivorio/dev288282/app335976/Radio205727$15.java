/*
 * Forwards stream metadata for one AudioItem to the radio through access$3100 and stores the
 * message on the radio only for error codes -3 and -1, ignoring other codes.
 */
package com.mivorio.dev288282.app335976;

final class Radio205727$15 implements StreamInfoTask.AudioCallback {
	final Radio205727	radio;
	final AudioItem	item;

	Radio205727$15(Radio205727 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onMetadata(StreamMetadata str) {
		Radio205727.access$3100(radio, item, str);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		if (-3 == errorCode || -1 == errorCode) {
			radio.streamErrorMessage = msg;
		}
	}
}
