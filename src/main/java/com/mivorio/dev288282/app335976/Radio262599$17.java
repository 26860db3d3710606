/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev288282.app335976;

final class Radio262599$17
    implements Runnable
{

    Radio262599$17(Radio262599 radio262599, AudioItem audioitem)
    {
        this$0 = radio262599;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio262599.access$5200(this$0);
        // Unlike Radio262599$16, access$5400 runs here before the fields are filled rather than
        // after showingTrackInfo is set.
        Radio262599.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio262599.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio262599 this$0;
    private final AudioItem item;
}
