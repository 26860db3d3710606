/*
 * Receives a metadata fetch result for one audio item, passing metadata to Radio168177.access$3100
 * and keeping error messages only for error ids -3 and -1.
 */
package com.mivorio.dev288282.app335976;

final class Radio168177$15 implements MetadataFetchTask.ResultListener {
	final Radio168177 radio;
	final AudioItem audioItem;

	Radio168177$15(Radio168177 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata md) {
		Radio168177.access$3100(this.radio, audioItem, md);
	}

	@Override
	public final void onError(String err, int errId) {
		if (errId==-3 || errId==-1) {
			//store the error message
			radio.lastErrorMessage = err;
		}
	}
}
