/*
 * Opens the owner's track info dialog using only the audio item: it removes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and the shoutcast field, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio217937 owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Radio217937 owner, AudioItem item) { 
	    this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void run() {
            owner.removeDialog(3);
            Radio217937.access$5200(this.owner);
            Radio217937.access$5400(this.owner);
            this.owner.trackInfoTitle = audioItem.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = audioItem.description;
            Radio217937.access$5000(this.owner);
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(2);
    }
}
