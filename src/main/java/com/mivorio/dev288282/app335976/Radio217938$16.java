/*
 * Callback that, once track info arrives for one AudioItem, clears the held Radio217938's track
 * fields, refills them from the item and the info, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio217938$16 implements TrackInfoCallback {
    final Radio217938 this$0;
    final AudioItem val$item;

    Radio217938$16(Radio217938 radio217938, AudioItem audioItem) {
        this.this$0 = radio217938;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Radio217938.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null info still leads to the dialog, with artist, album and year set blank rather than
        // left null.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio217938.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio217938.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
