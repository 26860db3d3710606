/*
 * Copies the item and the received TrackInfo into the owner's track-info fields, then replaces
 * dialog 3 with dialog 2 and logs a MediaMetadata analytics event. The access$5200, access$5000
 * and access$5400 calls stay in their places around the field writes.
 */
package com.mivorio.dev288282.app335976;

final class Radio55972$16 implements TrackInfoListener {
    final Radio55972 owner;
    final AudioItem item;

    Radio55972$16(Radio55972 radio55972, AudioItem audioItem) {
        owner = radio55972;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio55972.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // Without TrackInfo, artist, album and year become empty strings rather than nulls.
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
        Radio55972.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio55972.access$5400(owner);
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
