/*
 * Runnable that shows the track-info dialog for one audio item with only its title and
 * description, leaving the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev288282.app335976;

final class Radio180272$17 implements Runnable {

    final Radio180272 activity;
    final AudioItem audioItem;

     Radio180272$17(Radio180272 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Radio180272.clearTrackInfo(this.activity);
        // Unlike Radio180272$16, this runs the state reset before the fields are set, not after
        // the views are refreshed.
        Radio180272.resetTrackInfoState(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio180272.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
