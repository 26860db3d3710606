/*
 * Callback that copies a fetched TrackInfo, plus the item's title and description, into the
 * activity's track-info fields, refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class TrackInfoReadyListener
  implements TrackInfoCallback
{
  final Radio217935 radio;
  final AudioItem item;

  TrackInfoReadyListener(Radio217935 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // A null info leaves artist, album and year as empty strings, matching what
    // ShowTrackInfoRunnable sets.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Shoutcast text is cleared even when info is present.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showTrackInfoState();
    this.radio.showDialog(2);
  }
}
