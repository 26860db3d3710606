/*
 * Shows the track-info dialog without lookup data: it removes dialog 3, clears the fields and
 * fills only title and description from the item, then shows dialog 2. Unlike Radio55965$16, it
 * calls prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev288282.app335976;

final class Radio55965$17 implements Runnable
{
  final Radio55965 radio;
  final AudioItem item;

  Radio55965$17(Radio55965 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio55965.clearTrackInfo(radio);
    Radio55965.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio55965.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
