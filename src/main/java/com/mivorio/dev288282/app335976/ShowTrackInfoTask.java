/*
 * Removes dialog 3 and resets the owner's track info fields, setting title and description from
 * the item and artist, album, year and shoutcast to empty strings. It then refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class ShowTrackInfoTask implements Runnable {

    final Radio218188 owner;
    final AudioItem item;

    ShowTrackInfoTask(Radio218188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		Radio218188.clearTrackInfo(owner);
		Radio218188.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio218188.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

}
