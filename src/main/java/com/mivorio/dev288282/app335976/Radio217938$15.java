/*
 * Callback for one AudioItem that passes stream metadata to the held Radio217938 for display and
 * keeps the response HTML for two status codes.
 */
package com.mivorio.dev288282.app335976;

final class Radio217938$15 implements StreamInfoTask.AudioCallback {
    final Radio217938 this$0;
    final AudioItem val$item;

    Radio217938$15(Radio217938 radio217938, AudioItem audioItem) {
        this.this$0 = radio217938;
        this.val$item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onStreamResponse(String html, int status) {
        // Other statuses leave lastBadHtml as it was.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
