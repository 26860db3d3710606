/*
 * Receives metadata for one captured audio item and shows it in dialog 2. The order matters:
 * dialog 3 is removed and the loading state hidden first, then the activity's track-info fields
 * are set, fillTrackInfoFields and prepareTrackInfoDialog run on those fields, and only then is
 * dialog 2 shown and an analytics event logged.
 */
package com.mivorio.dev288282.app335976;

final class Audio60035$17 implements TrackInfoListener
{
    final Audio60035 this$0;
    final AudioItem val$a;

    Audio60035$17 (Audio60035 this$0, AudioItem val$a)
    {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio60035.hideLoadingState(this$0);
        this$0.trackInfoTitle = this.val$a.title;

        // A null info still opens the dialog, with artist, album and year set to empty strings
        // instead of keeping the previous track's values.
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Cleared on both branches, since neither source of values here supplies it.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio60035.fillTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio60035.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
