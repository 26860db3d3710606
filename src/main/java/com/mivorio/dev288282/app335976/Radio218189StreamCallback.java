/*
 * Keeps the radio and the item a stream request was made for, so metadata that arrives later is
 * applied to that item rather than to whatever is playing then.
 */
package com.mivorio.dev288282.app335976;

/**
 * Forwards fetched stream metadata to the track info lookup.
 */
final class Radio218189StreamCallback implements StreamInfoTask.Listener {
  final Radio218189 radio;
  final AudioItem item;

  Radio218189StreamCallback(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  /**
   * A null result (no status page from the stream's server) keeps the stream's uri, so the next
   * request for it skips the fetch; the dialog then shows the item's own text.
   */
  @Override
  public final void onStreamInfo(final StreamMetadata meta) {
    if (meta == null) {
      radio.lastBadHtml = item.uri;
    }
    // Called for null meta too, after lastBadHtml is set, so the bad uri is recorded before
    // fetchTrackInfo runs.
    radio.fetchTrackInfo(item, meta);
  }

}
