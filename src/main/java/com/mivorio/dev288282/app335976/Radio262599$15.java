/*
 * Stream info callback tied to one Radio262599 and one AudioItem. Metadata goes with the item to
 * Radio262599.access$3100, and only error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev288282.app335976;

final class Radio262599$15 implements StreamInfoTask.AudioCallback {

	final Radio262599 this$0;
	
	private final AudioItem item;
	
	Radio262599$15(Radio262599 radio262599, AudioItem audioitem) {
		this$0 = radio262599;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		Radio262599.access$3100(this$0, item, streammetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			this$0.lastBadHtml = html;
	}
}
