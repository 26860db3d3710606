/*
 * Callback tied to one activity and one audio item: a successful load passes the item and result
 * to Audio60035.showTrackInfo, while an error only stores its message on the activity.
 */
package com.mivorio.dev288282.app335976;

final class Audio60035$16 implements MediaLoader.PlaybackListener
{
    final Audio60035 this$0;
    final AudioItem val$a;

    Audio60035$16(Audio60035 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
    	Audio60035.showTrackInfo(this.this$0, this.val$a, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only error codes -3 and -1 keep the message
        if (code != -3 && code != -1)
        {
            return;
        }

        this$0.lastBadTrackInfoHtml = message;
    }
}
