/*
 * Callback that fills the activity's track-info fields for one audio item from a lookup result,
 * refreshes the views, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio180272$16 implements TrackInfoCallback {

    final Radio180272 activity;
    final AudioItem audioItem;

     Radio180272$16(Radio180272 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio180272.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The views are refreshed only after every field is set, so the dialog opened below shows
        // this item's values.
        Radio180272.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Radio180272.resetTrackInfoState(this.activity);
        this.activity.showDialog(2);
    }
}
