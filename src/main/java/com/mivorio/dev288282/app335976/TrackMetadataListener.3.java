/*
 * Forwards a metadata fetch result, paired with the audio item it belongs to, to the owner's
 * loadTrackInfo; errors never reach loadTrackInfo here.
 */
package com.mivorio.dev288282.app335976;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
	
    final Radio217936 owner;
    final AudioItem item;
    
    TrackMetadataListener(final Radio217936 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata result) {
    	owner.loadTrackInfo(item, result);
    }
    
	@Override
	public final void onError(final String error, final int errNo) {
		// Remember the error message for these two error codes
		if (errNo == -3 || errNo == -1) {
			// Any other error code is dropped without a trace, and lastBadHtml keeps its earlier
			// value.
			owner.lastBadHtml = error;
		}
		
	}
    
}
