/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, clearing the
 * artist, album, year and shoutcast fields. Unlike the callback in $16, it calls access$5400
 * before filling the fields and uses no looked-up data.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614623_807abc0621$17 implements Runnable {
    final Shoutcastradio_1586614623_807abc0621 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586614623_807abc0621$17(Shoutcastradio_1586614623_807abc0621 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Shoutcastradio_1586614623_807abc0621.access$5200(this$0);
        Shoutcastradio_1586614623_807abc0621.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1586614623_807abc0621.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
