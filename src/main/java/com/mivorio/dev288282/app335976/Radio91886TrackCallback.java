/*
 * Callback for UrlProbeTask that passes a resolved track, with its audio item, to the owning
 * Radio91886 and keeps bad HTML for some errors.
 */
package com.mivorio.dev288282.app335976;

final class Radio91886TrackCallback implements UrlProbeTask.TrackCallback {
   final Radio91886 owner;
   final AudioItem item;

   Radio91886TrackCallback(Radio91886 radio, AudioItem audioItem) {
      this.owner = radio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackResolved(Track track) {
      Radio91886.access$3100(this.owner, this.item, track);
   }

   @Override
   public final void onError(String badHtml, int error) {
      switch(error) {
      // Only error codes -3 and -1 store the HTML on the owner; other codes are ignored.
      case -3:
      case -1:
         this.owner.lastBadHtml = badHtml;
      default:
      }
   }
}
