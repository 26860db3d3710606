/*
 * Listener that receives a TrackInfo for an audio item and shows it in dialog 2 after closing
 * dialog 3.
 */
package com.mivorio.dev288282.app335976;

final class Radio91886TrackInfoListener implements TrackInfoListener {
   final Radio91886 owner;
   final AudioItem item;

   Radio91886TrackInfoListener(Radio91886 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      Radio91886.access$5200(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      // With no TrackInfo, artist, album and year are set to empty strings; title and description
      // still come from the item.
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Radio91886.access$5000(this.owner);
      this.owner.showingTrackInfo = true;
      Radio91886.access$5400(this.owner);
      this.owner.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
