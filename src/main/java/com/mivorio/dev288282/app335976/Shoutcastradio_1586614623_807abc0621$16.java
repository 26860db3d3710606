/*
 * Fills the activity's track-info fields from a lookup result after removing dialog 3, then shows
 * dialog 2. The title and description always come from the item, artist, album and year come from
 * the result or become empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614623_807abc0621$16 implements TrackInfoCallback {
    final Shoutcastradio_1586614623_807abc0621 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586614623_807abc0621$16(Shoutcastradio_1586614623_807abc0621 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Shoutcastradio_1586614623_807abc0621.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1586614623_807abc0621.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Shoutcastradio_1586614623_807abc0621.access$5400(this$0);
        this$0.showDialog(2);
    }
}
