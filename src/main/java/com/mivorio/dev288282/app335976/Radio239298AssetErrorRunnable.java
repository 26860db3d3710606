/*
 * Fallback for a track info request with no tags: it closes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, and fills the shared track fields before showing dialog 2.
 */
package com.mivorio.dev288282.app335976;

/**
 * Shows only the item's own title and description, leaving artist, album, year and the shoutcast
 * field blank.
 */
final class Radio239298AssetErrorRunnable implements Runnable {
   final Radio239298 radio;
   final AudioItem item;

   Radio239298AssetErrorRunnable(Radio239298 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackInfoItem = null;
      this.radio.trackInfoTitle = this.item.title;
      // Empty strings replace the values a previous track left in these fields.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // Reset to 0 so the description is shown from its top rather than at an earlier scroll
      // position.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // The fields are all set before showDialog(2).
      this.radio.showDialog(2);
   }
}
