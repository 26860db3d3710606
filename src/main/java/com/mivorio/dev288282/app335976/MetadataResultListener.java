/*
 * Hands a metadata fetch result to Radio91887: loaded metadata goes to showTrackInfo for the
 * captured item, and on error codes -3 or -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev288282.app335976;

final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Radio91887 radio;
    final AudioItem item;

    MetadataResultListener(Radio91887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        Radio91887.showTrackInfo(this.radio, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            this.radio.lastBadHtml = html;
    }
}
