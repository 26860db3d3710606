/*
 * Runnable that shows the held Radio217938's track details for one AudioItem using only its title
 * and description, with every other track field blanked.
 */
package com.mivorio.dev288282.app335976;

final class Radio217938$17 implements Runnable {
    final Radio217938 this$0;
    final AudioItem val$item;

    Radio217938$17(Radio217938 radio217938, AudioItem audioItem) {
        this.this$0 = radio217938;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio217938.clearTrackInfo(this.this$0);
        // prepareTrackInfo runs before the fields are filled, so it sees them as clearTrackInfo
        // left them.
        Radio217938.prepareTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio217938.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
