/*
 * Callback that passes stream metadata to the owner's showTrackInfo for the given track and keeps
 * the text of certain errors in owner.lastBadHtml.
 */
package com.mivorio.dev288282.app335976;

final class Radio55963$15 implements StreamInfoTask.AudioCallback {
    Radio55963$15(Radio55963 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    final Radio55963 owner;
    final AudioItem track;

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        owner.showTrackInfo(track, streamMetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the text; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
