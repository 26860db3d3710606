package com.mivorio.dev288282.app335976;

/**
 * Shows only the item's own title and description, leaving artist, album, year and the shoutcast
 * field blank.
 */
final class Radio239298AssetErrorRunnable implements Runnable {
   final Radio239298 this$0;
   final AudioItem val$item;

   Radio239298AssetErrorRunnable(Radio239298 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      // The fields are all set before showDialog(2).
      this.this$0.showDialog(2);
   }
}
