/*
 * Shows track info for one captured AudioItem: it removes dialog 3, fills the outer class's
 * trackInfo fields and then shows dialog 2. The title and description always come from the item.
 * Artist, album and year come from trackInfo, or are set to empty strings when it is null, so no
 * values from an earlier lookup stay behind. The Shoutcast field is always cleared, and
 * showingTrackInfo is set before the outer access$5400 call and before the dialog is shown.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586609736_0d4f548ee9$16 implements TrackInfoCallback
{
    final Shoutcastradio_1586609736_0d4f548ee9 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1586609736_0d4f548ee9$16(final Shoutcastradio_1586609736_0d4f548ee9 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Shoutcastradio_1586609736_0d4f548ee9.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Shoutcastradio_1586609736_0d4f548ee9.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Shoutcastradio_1586609736_0d4f548ee9.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
