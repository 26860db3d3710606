package com.mivorio.dev288282.app335976;

final class Radio55962$15 implements StreamInfoTask.AudioCallback {
	final Radio55962 radio;
	
	final AudioItem item;
	
	Radio55962$15(Radio55962 activity, AudioItem item) {
    this.radio = activity;
    this.item = item;
  }
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		this.radio.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onResponse(String response, int retCode) {
		// Only responses with these two codes are kept in lastBadHtml. Other codes leave the
		// previous value in place.
		if (retCode == -3 || retCode == -1) {
			this.radio.lastBadHtml = response;
		}
	}
}
