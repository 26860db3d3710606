package com.mivorio.dev288282.app335976;

/**
 * Shows dialog 2 with only the item's own title and description. Every other track field is
 * blanked.
 */
final class ShowTrackInfoTask implements Runnable {
  final Radio218189 radio;
  final AudioItem item;

  ShowTrackInfoTask(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.hideTrackInfoProgress();
    // Reset comes before the fields are filled here, so nothing it clears can overwrite them.
    radio.resetTrackInfoState();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // update the UI
    radio.updateTrackInfoUi();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

}
