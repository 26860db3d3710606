/*
 * Forwards stream-info results for one audio item to the owning activity: metadata is passed to
 * showTrackInfo with that item, and some failed responses keep their body.
 */
package com.mivorio.dev288282.app335976;

final class Shoutcastradio_1586613117_9018b935fc$15 implements StreamInfoTask.AudioCallback {

    final Shoutcastradio_1586613117_9018b935fc this$0;
    final AudioItem item;

    Shoutcastradio_1586613117_9018b935fc$15(Shoutcastradio_1586613117_9018b935fc activity, AudioItem item) {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata trackMetadata) {
        this$0.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onResponse(String htmlResponse, int code) {
        // Only response codes -3 and -1 store the body in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = htmlResponse;
        }
    }
}
