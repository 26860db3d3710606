/*
 * Shows fetched track info for an item on Radio91887: it removes dialog 3, resets the track-info
 * fields, fills title and description from the item and artist, album and year from the info,
 * refreshes, sets showingTrackInfo, clears the views and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoCallbackListener implements TrackInfoCallback
{
    final Radio91887 radio;
    final AudioItem item;

    TrackInfoCallbackListener(Radio91887 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.radio.removeDialog(3);
        Radio91887.resetTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;

        // Null info still opens the dialog, with artist, album and year empty.
        if (info != null)
        {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio91887.refreshTrackInfo(this.radio);
        this.radio.showingTrackInfo = true;
        Radio91887.clearTrackInfoViews(this.radio);
        this.radio.showDialog(2);
    }
}
