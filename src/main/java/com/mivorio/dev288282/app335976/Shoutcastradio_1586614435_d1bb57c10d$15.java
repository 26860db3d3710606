/*
 * Gets the stream metadata for one AudioItem and shows the outer activity's track info dialog for
 * it. On error type -3 or -1 it keeps the returned HTML in lastBadHtml; any other error type is
 * dropped.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614435_d1bb57c10d$15 implements StreamMetadataTask.AudioCallback {

	private final Shoutcastradio_1586614435_d1bb57c10d outer;
	private final AudioItem item;

	Shoutcastradio_1586614435_d1bb57c10d$15(Shoutcastradio_1586614435_d1bb57c10d outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public void onMetadata(final StreamMetadata metadata) {
		outer.showTrackInfoDialog(item, metadata);
	}

	@Override
	public void onError(final String html, final int errorType) {
		if (errorType == -3 || errorType == -1)
			outer.lastBadHtml = html;
	}
}
