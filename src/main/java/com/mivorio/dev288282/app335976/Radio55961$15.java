/*
 * Reports a metadata lookup back to Radio55961 for the AudioItem it was built with: a result goes
 * to showTrackInfo for that item, and error messages are kept only for the two listed codes, while
 * other errors are dropped.
 */
package com.mivorio.dev288282.app335976;

/** Call back with metadata. */
final class Radio55961$15 implements MetadataFetchTask.ResultListener {
	final Radio55961 radio;
	final AudioItem item;
	
    Radio55961$15(Radio55961 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onItemResolved(TrackMetadata metadata) {
    	radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onResolveError(String message, int errorCode) {
        // keep the response text for error codes -3 and -1
    	if (errorCode == -3 ||
    			errorCode == -1) {
    		radio.lastBadHtml = message;
    	}
    }
}
