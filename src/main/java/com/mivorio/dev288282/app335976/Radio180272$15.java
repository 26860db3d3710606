/*
 * Listens for the result of a metadata fetch for one audio item, passing the metadata to the
 * activity's track-info display or recording some error messages on the activity.
 */
package com.mivorio.dev288282.app335976;

final class Radio180272$15 implements MetadataFetchTask.ResultListener {

     final Radio180272 activity;
    final AudioItem audioItem;

     Radio180272$15(Radio180272 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onError(String errorMessage, int errorType) {
        // Only these two error types keep the message; every other type is ignored and leaves
        // lastBadHtml unchanged.
        if(errorType == -3 || errorType == -1) {
            this.activity.lastBadHtml = errorMessage;
        }
    }

    @Override
    public void onResult(TrackMetadata metadata) {
        Radio180272.showTrackInfo(this.activity, this.audioItem, metadata);
    }
}
