/*
 * Shows track info without metadata: title and description come from the item, the other fields
 * are blank, dialog 3 gives way to dialog 2, and an error event is logged.
 */
package com.mivorio.dev288282.app335976;

final class Radio217934$17 implements Runnable {
    final Radio217934 owner;
    final AudioItem item;

    Radio217934$17(Radio217934 radio217934, AudioItem audioItem) {
        owner = radio217934;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio217934.access$5200(owner);
        // Here access$5400 runs before the fields are written, not after access$5000 as in the
        // metadata path.
        Radio217934.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio217934.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
