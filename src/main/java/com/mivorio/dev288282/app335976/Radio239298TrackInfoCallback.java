/*
 * Applies the tags a TrackInfoTask read for one item to radio's shared track info fields and swaps
 * dialog 3 for dialog 2. The item captured at construction supplies the title and description.
 */
package com.mivorio.dev288282.app335976;

final class Radio239298TrackInfoCallback implements TrackInfoTask.Listener {
   final Radio239298 radio;
   final AudioItem item;

   Radio239298TrackInfoCallback(Radio239298 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(String title, String album, String artist, String year) {
      // Dialog 3 is removed and the lookup is cleared first, so nothing from a previous track
      // remains.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      // The title argument is not used; the item's own title is shown.
      this.radio.trackInfoTitle = this.item.title;
      // A tag the file lacks is stored as an empty string, so the views always get text.
      this.radio.trackInfoArtist = artist != null ? artist : "";
      this.radio.trackInfoAlbum = album != null ? album : "";
      this.radio.trackInfoYear = year != null ? year : "";

      // Cleared on every file result, so no earlier value remains next to these tags.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // All fields are set before showDialog(2).
      this.radio.showDialog(2);
   }
}
