/*
 * Shows the track-info dialog using only the AudioItem's title and description, with artist,
 * album, year and shoutcast blanked, after removing dialog 3, hiding the progress indicator and
 * resetting the track-info state on Radio205687.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio205687 radio;
    
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio205687 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);
        Radio205687.hideTrackInfoProgress(radio);
        Radio205687.resetTrackInfoState(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Fields are filled and pushed to the view before dialog 2 is shown.
        Radio205687.refreshTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }
}
