package com.mivorio.dev288282.app335976;

final class Radio239298TrackInfoCallback implements TrackInfoTask.Listener {
   final Radio239298 this$0;
   final AudioItem val$item;

   Radio239298TrackInfoCallback(Radio239298 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoReady(String title, String album, String artist, String year) {
      // Dialog 3 is removed and the lookup is cleared first, so nothing from a previous track
      // remains.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A tag the file lacks is stored as an empty string, so the views always get text.
      this.this$0.trackInfoArtist = artist != null ? artist : "";
      this.this$0.trackInfoAlbum = album != null ? album : "";
      this.this$0.trackInfoYear = year != null ? year : "";

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      // All fields are set before showDialog(2).
      this.this$0.showDialog(2);
   }
}
