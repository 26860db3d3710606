package com.mivorio.dev288282.app335976;

final class Radio239298$16 implements TrackInfoCallback {
   final Radio239298 this$0;
   final AudioItem val$item;

   Radio239298$16(Radio239298 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed and the fields are reset first, so nothing from a previous track
      // remains.
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      if (info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         // Without info, empty strings are stored instead of null so the views always get text.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.refreshTrackInfoDialog();
      // All fields are set and refreshed before showDialog(2).
      this.this$0.showDialog(2);
   }
}
