/*
 * Runs the fallback path of a track info request: it closes dialog 3, ends the pending lookup and
 * fills the track fields it shares with radio, then shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

/**
 * Shows dialog 2 with only the item's own title and description. Every other track field is
 * blanked.
 */
final class Radio218189AssetErrorRunnable implements Runnable {
  final Radio218189 radio;
  final AudioItem item;

  Radio218189AssetErrorRunnable(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Reset comes before the fields are filled here, so nothing it clears can overwrite them.
    radio.trackInfoTask = null;
    radio.gettingTrackItem = null;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    // Empty strings replace whatever an earlier lookup left in these fields.
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // the dialog opens at the top of the description
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
