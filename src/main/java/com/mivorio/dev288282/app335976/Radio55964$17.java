package com.mivorio.dev288282.app335976;

final class Radio55964$17 implements Runnable {
   final Radio55964 radio;
   final AudioItem item;

   Radio55964$17(Radio55964 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Radio55964.resetTrackInfoState(radio);
      // Unlike the lookup callback, the dialog is prepared before the fields are filled in.
      Radio55964.prepareTrackInfoDialog(radio);
      radio.trackInfoTitle = item.title;
      // No lookup was made, so only the item's own title and description are shown.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio55964.refreshTrackInfoViews(radio);
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
