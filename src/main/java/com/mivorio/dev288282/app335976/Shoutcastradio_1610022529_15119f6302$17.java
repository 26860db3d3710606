/*
 * Runnable bound to an activity and an item that removes dialog 3 and shows dialog 2 with only the
 * item's title and description, every other info field blank.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1610022529_15119f6302$17 implements Runnable {
    final AudioItem val_item;
    final Shoutcastradio_1610022529_15119f6302 this$0;
    
    Shoutcastradio_1610022529_15119f6302$17(Shoutcastradio_1610022529_15119f6302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val_item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1610022529_15119f6302.access$5200(this.this$0);
        // Unlike the trackInfo callback, access$5400 runs here before the info fields are filled
        // rather than after.
        Shoutcastradio_1610022529_15119f6302.access$5400(this.this$0);
        this.this$0.infoTitle = this.val_item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val_item.description;
        Shoutcastradio_1610022529_15119f6302.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
