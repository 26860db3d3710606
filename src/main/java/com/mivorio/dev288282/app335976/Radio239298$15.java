package com.mivorio.dev288282.app335976;

/**
 * Playlog callback bound to one item; metadata is shown against that item.
 */
final class Radio239298$15 implements PlaylogFetcher.PlaylogCallback {
   final Radio239298 this$0;
   final AudioItem val$item;

   Radio239298$15(Radio239298 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata streamMetadata) {
      this.this$0.showTrackInfo(this.val$item, streamMetadata);
   }

   @Override
   public final void onFailure(String html, int responseCode) {
      // Keep the returned page only for the -3 and -1 results.
      if (responseCode == -3 || responseCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
