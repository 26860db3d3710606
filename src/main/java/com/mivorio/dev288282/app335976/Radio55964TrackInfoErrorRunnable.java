/*
 * Fallback for one item whose tags cannot be read: it closes dialog 3 and shows dialog 2 with only
 * the item's own title and description.
 */
package com.mivorio.dev288282.app335976;

final class Radio55964TrackInfoErrorRunnable implements Runnable {
   final Radio55964 radio;
   final AudioItem item;

   Radio55964TrackInfoErrorRunnable(Radio55964 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      // Reset so the dialog opens at the top of the description.
      radio.trackInfoScrollY = 0;
      radio.trackInfoTitle = item.title;
      // No lookup was made, so only the item's own title and description are shown.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
