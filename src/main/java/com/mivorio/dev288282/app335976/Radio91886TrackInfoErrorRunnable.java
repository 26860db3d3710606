/*
 * Runnable that, when track info can't be read, closes dialog 3 and shows dialog 2 filled only
 * from the audio item.
 */
package com.mivorio.dev288282.app335976;

final class Radio91886TrackInfoErrorRunnable implements Runnable {
   final Radio91886 owner;
   final AudioItem item;

   Radio91886TrackInfoErrorRunnable(Radio91886 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Radio91886.access$5200(this.owner);
      Radio91886.access$5400(this.owner);
      // Only title and description come from the item; the other fields are cleared.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Radio91886.access$5000(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
