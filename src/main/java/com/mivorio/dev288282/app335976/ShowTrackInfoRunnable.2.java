/*
 * Fills the activity's track-info fields from the audio item alone, blanks artist, album, year and
 * shoutcast, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Radio217935 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio217935 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as TrackInfoReadyListener with no info.
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    // The flag is set after the views are refreshed, so showTrackInfoState runs with it already
    // true.
    this.radio.showingTrackInfo = true;
    this.radio.showTrackInfoState();
    this.radio.showDialog(2);
  }
}
