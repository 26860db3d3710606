/*
 * Fills the activity's track-info fields for one audio item from a lookup result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613117_9018b935fc$16 implements TrackInfoCallback {

    final Shoutcastradio_1586613117_9018b935fc this$0;
    final AudioItem item;

    Shoutcastradio_1586613117_9018b935fc$16(Shoutcastradio_1586613117_9018b935fc activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left from earlier. Title and description always come from the item, and the
        // Shoutcast field is always blank.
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
        this$0.trackInfoDescription = item.description;
        // All fields are set before the views are refreshed and the dialog is prepared, so dialog
        // 2 shows this item's values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
