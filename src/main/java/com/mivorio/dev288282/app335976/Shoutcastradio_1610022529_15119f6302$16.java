/*
 * Callback bound to an activity and an item that, when track info arrives, removes dialog 3, calls
 * access$5200, fills the activity's info fields from the item and the trackInfo, calls
 * access$5000, sets showingTrackInfo, calls access$5400 and then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1610022529_15119f6302$16 implements TrackInfoCallback {
    final AudioItem val_item;
    final Shoutcastradio_1610022529_15119f6302 this$0;
    
    Shoutcastradio_1610022529_15119f6302$16(Shoutcastradio_1610022529_15119f6302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val_item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Shoutcastradio_1610022529_15119f6302.access$5200(this.this$0);
        this.this$0.infoTitle = this.val_item.title;
        // A null trackInfo blanks artist, album and year so no values from an earlier item remain,
        // while title and description always come from the item.
        if(trackInfo != null) {
                this.this$0.infoArtist = trackInfo.artist;
                this.this$0.infoAlbum = trackInfo.album;
                this.this$0.infoYear = trackInfo.year;
        }
        else {
                this.this$0.infoArtist = "";
                this.this$0.infoAlbum = "";
                this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val_item.description;
        Shoutcastradio_1610022529_15119f6302.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Shoutcastradio_1610022529_15119f6302.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
