/*
 * Shows dialog 2 with only the captured item's title and description. It removes dialog 3, calls
 * the outer access$5200 and access$5400, and sets the artist, album, year and Shoutcast fields to
 * empty strings. Then it calls access$5000 and sets showingTrackInfo before showing the dialog.
 * Unlike the track info callback, it calls access$5400 before filling the fields.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586609736_0d4f548ee9$17 implements Runnable
{
    final Shoutcastradio_1586609736_0d4f548ee9 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1586609736_0d4f548ee9$17(final Shoutcastradio_1586609736_0d4f548ee9 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Shoutcastradio_1586609736_0d4f548ee9.access$5200(this.this$0);
        Shoutcastradio_1586609736_0d4f548ee9.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Shoutcastradio_1586609736_0d4f548ee9.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
