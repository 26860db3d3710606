/*
 * Forwards stream metadata for one item to the activity through access$3100; on error codes -3 or
 * -1 it keeps the raw response in the activity's lastBadHtml, and it ignores every other error
 * code.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586614623_807abc0621$15 implements StreamMetadataFetcher.AudioCallback {
    final Shoutcastradio_1586614623_807abc0621 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586614623_807abc0621$15(Shoutcastradio_1586614623_807abc0621 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        Shoutcastradio_1586614623_807abc0621.access$3100(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String response, int code) {
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = response;
        }
    }
}
