/*
 * Receives a StreamInfoTask result for the item it was built with and hands it on to
 * radio.showTrackInfo, null included.
 */
package com.mivorio.dev288282.app335976;

/**
 * Playlog callback bound to one item; metadata is shown against that item.
 */
final class Radio239298StreamInfoCallback implements StreamInfoTask.Listener {
   final Radio239298 radio;
   final AudioItem item;

   Radio239298StreamInfoCallback(Radio239298 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * A null result (no status page from the stream's server) keeps the stream's uri, so the next
    * request for it skips the fetch; the dialog then shows the item's own text.
    */
   @Override
   public final void onStreamInfo(StreamMetadata streamMetadata) {
      if (streamMetadata == null) {
         this.radio.lastBadHtml = this.item.uri;
      }
      // A null result is not filtered here; showTrackInfo receives it after lastBadHtml is already
      // set.
      this.radio.showTrackInfo(this.item, streamMetadata);
   }
}
