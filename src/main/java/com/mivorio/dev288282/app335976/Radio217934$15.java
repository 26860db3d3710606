/*
 * Relays track-loading results for one AudioItem to its Radio217934; a loaded Track goes with the
 * item to access$3100.
 */
package com.mivorio.dev288282.app335976;

final class Radio217934$15 implements TrackCallback {
    final Radio217934 owner;
    final AudioItem item;

    Radio217934$15(Radio217934 radio217934, AudioItem audioItem) {
        owner = radio217934;
        item = audioItem;
    }

    @Override
    public final void onLoaded(Track track) {
        Radio217934.access$3100(owner, item, track);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 store the message in lastBadTrackHtml, while -2 and every other code
        // leave the owner untouched.
        switch (i) {
            default:
                return;

            case -3:
            	owner.lastBadTrackHtml = s;
            	return;

            case -1:
        		owner.lastBadTrackHtml = s;
        		return;

            case -2:
        		break;
        }
    }
}
