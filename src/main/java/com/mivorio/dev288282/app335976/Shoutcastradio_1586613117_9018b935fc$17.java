/*
 * Shows dialog 2 for one audio item with only its title and description, leaving artist, album,
 * year and Shoutcast empty, after removing dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613117_9018b935fc$17 implements Runnable {

    final Shoutcastradio_1586613117_9018b935fc this$0;
    final AudioItem item;

    Shoutcastradio_1586613117_9018b935fc$17(Shoutcastradio_1586613117_9018b935fc activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Unlike the callback that takes a lookup result, this prepares the dialog before the
        // fields are set. The updateTrackInfoViews call below then loads the new values.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
