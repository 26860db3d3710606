/*
 * Shows track info when no metadata exists: the item supplies title and description, every other
 * field is blank, dialog 2 replaces dialog 3, and an error event is logged.
 */
package com.mivorio.dev288282.app335976;

final class Radio55972$17 implements Runnable {
    final Radio55972 owner;
    final AudioItem item;

    Radio55972$17(Radio55972 radio55972, AudioItem audioItem) {
        owner = radio55972;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio55972.access$5200(owner);
        // In this path access$5400 is called before the fields are set, not after access$5000.
        Radio55972.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio55972.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
