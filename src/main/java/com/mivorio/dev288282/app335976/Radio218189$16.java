package com.mivorio.dev288282.app335976;

final class Radio218189TrackInfoCallback implements TrackInfoCallback {
  final Radio218189 radio;
  final AudioItem item;

  Radio218189TrackInfoCallback(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  /**
   * Closes dialog 3 and the progress indicator, fills the track fields, then shows dialog 2. A
   * null trackInfo leaves artist, album and year empty.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();

    radio.trackInfoTitle = item.title;
    // set the track info values
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    // Cleared on every result, whether or not trackInfo is null.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // update the UI
    radio.updateTrackInfoUi();
    radio.showingTrackInfo = true;

    radio.resetTrackInfoState();

    radio.showDialog(2);
  }
}
