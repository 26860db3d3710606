/*
 * Shows the track-info dialog 2 for an item without fetched details after removing dialog 3: title
 * and description come from the item and every other field is empty. Unlike
 * TrackInfoCallbackListener, the views are cleared before the fields are set and refreshed, not
 * after.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoFallbackRunnable implements Runnable
{
    final Radio91887 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio91887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Radio91887.resetTrackInfo(this.radio);
        Radio91887.clearTrackInfoViews(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio91887.refreshTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
