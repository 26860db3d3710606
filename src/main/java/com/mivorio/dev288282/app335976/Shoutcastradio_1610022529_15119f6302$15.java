/*
 * Result listener bound to an activity and an item: onResult passes both plus the metadata to
 * access$3100, while onError only stores the HTML in lastBadHtml, and only for codes -3 and -1.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1610022529_15119f6302$15 implements TrackMetadataFetcher.ResultListener {
    final AudioItem val_item;
    final Shoutcastradio_1610022529_15119f6302 this$0;
    
    Shoutcastradio_1610022529_15119f6302$15(Shoutcastradio_1610022529_15119f6302 activity, AudioItem item) {
        this.this$0 = activity;
        this.val_item = item;
    }
    
    @Override
    public final void onResult(TrackMetadata metadata) {
        Shoutcastradio_1610022529_15119f6302.access$3100(this.this$0, this.val_item, metadata);
    }
    
    @Override
    public final void onError(String html, int code) {
        if((code == -3) || (code == -1)) {
                this.this$0.lastBadHtml = html;
        }
    }
}
