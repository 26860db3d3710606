/*
 * Copies the tags a TrackInfoTask read for one item into radio's track info fields, then replaces
 * dialog 3 with dialog 2; the item's own title and description are used rather than the title tag.
 */
package com.mivorio.dev288282.app335976;

final class Radio55964AssetInfoCallback implements TrackInfoTask.Listener {
    final Radio55964 radio;
    final AudioItem item;

    Radio55964AssetInfoCallback(Radio55964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(String title, String album, String artist, String year) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // Reset so dialog 2 opens at the top of the description.
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // A missing tag is blanked so no values from an earlier track remain.
        radio.trackInfoArtist = artist != null ? artist : "";
        radio.trackInfoAlbum = album != null ? album : "";
        radio.trackInfoYear = year != null ? year : "";

        // Cleared so no value from an earlier lookup appears with these tags.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The flag is set before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
