/*
 * Receives the tags a TrackInfoTask read for one item, copies them into radio's track info fields,
 * and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio218189TrackInfoCallback implements TrackInfoTask.Listener {
  final Radio218189 radio;
  final AudioItem item;

  Radio218189TrackInfoCallback(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  /**
   * Closes dialog 3, fills the track fields, then shows dialog 2. A tag the file lacks stays
   * null and its section is hidden.
   */
  @Override
  public final void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
    radio.removeDialog(3);

    // The title comes from the item, not from the title argument, so the dialog names the track as
    // the playlist does.
    radio.trackInfoTitle = item.title;
    // set the track info values
    radio.trackInfoArtist = artist;
    radio.trackInfoAlbum = album;
    radio.trackInfoYear = year;
    // Cleared on every result.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // the dialog opens at the top of the description
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;

    // Clearing trackInfoTask and gettingTrackItem marks that no lookup is running any more.
    radio.trackInfoTask = null;
    radio.gettingTrackItem = null;

    radio.showDialog(2);
  }
}
