/*
 * Handles the result of a metadata fetch for one captured AudioItem. Errors with code -3 or -1
 * store the message text in the outer lastBadHtml, and other codes are ignored. Metadata goes to
 * the outer class through access$3100, together with the item.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586609736_0d4f548ee9$15 implements StreamMetadataFetcher.AudioCallback
{
    final Shoutcastradio_1586609736_0d4f548ee9 this$0;
    final AudioItem val$item;
    
    Shoutcastradio_1586609736_0d4f548ee9$15(final Shoutcastradio_1586609736_0d4f548ee9 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Shoutcastradio_1586609736_0d4f548ee9.access$3100(this.this$0, this.val$item, streamMetadata);
    }
}
