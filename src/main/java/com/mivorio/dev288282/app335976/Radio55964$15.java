package com.mivorio.dev288282.app335976;

final class Radio55964$15 implements StreamInfoTask.AudioCallback {
    final Radio55964 radio;
    final AudioItem item;

    Radio55964$15(Radio55964 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Radio55964.showTrackInfo(radio, item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }
}
