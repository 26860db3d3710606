/*
 * Fills the track-info fields of the Radio55965 from a lookup result, using empty strings when the
 * result is null and always taking title and description from the item. It then removes dialog 3,
 * refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55965$16 implements TrackInfoCallback
{
  final Radio55965 radio;
  final AudioItem item;

  Radio55965$16(Radio55965 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio55965.clearTrackInfo(radio);
    radio.trackInfoTitle = item.title;

    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio55965.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio55965.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
