package com.mivorio.dev288282.app335976;

// Forwards stream metadata to the player and keeps the response text of some errors
final class TrackMetadataCallback implements StreamInfoTask.AudioCallback {
    final Radio217937 owner;
    final AudioItem audioItem;

    TrackMetadataCallback(Radio217937 owner, AudioItem item) {
        this.owner = owner;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(StreamMetadata meta) {
        // Metadata goes straight to the owner together with the item it belongs to.
        Radio217937.access$3100(this.owner, this.audioItem, meta);
    }

    @Override
    public final void onError(String html, int error) {
        // The response text is kept only for error codes -3 and -1. Other errors are dropped.
        if((error == -3) ||
                (error == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
