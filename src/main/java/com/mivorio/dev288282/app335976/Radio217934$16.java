/*
 * Fills the owner's track-info fields from the item and the received TrackInfo, then swaps dialog
 * 3 for dialog 2 and logs a MediaMetadata analytics event. The access$5200, access$5000 and
 * access$5400 calls keep their places around the field writes.
 */
package com.mivorio.dev288282.app335976;

final class Radio217934$16 implements TrackInfoListener {
    final Radio217934 owner;
    final AudioItem item;

    Radio217934$16(Radio217934 radio217934, AudioItem audioItem) {
        owner = radio217934;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio217934.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, not nulls, for artist, album and year.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio217934.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio217934.access$5400(owner);
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
