package com.mivorio.dev288282.app335976;

/**
 * Forwards fetched stream metadata to the track info lookup.
 */
final class Radio218189StreamCallback implements MetadataFetcher.AudioCallback {
  final Radio218189 radio;
  final AudioItem item;

  Radio218189StreamCallback(final Radio218189 radio, final AudioItem item) {
    this.radio = radio; this.item = item;
  }

  @Override
  public final void onResult(final TrackMetadata meta) {
    radio.fetchTrackInfo(item, meta);
  }

  @Override
  public final void onError(final String responseStr, final int responseCode) {
    // Only these two codes keep the response text. All other errors are dropped.
    if (responseCode == -3 || responseCode == -1) {
      radio.lastBadHtml = responseStr;
    }
  }

}
