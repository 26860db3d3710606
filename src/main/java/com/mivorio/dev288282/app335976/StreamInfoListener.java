/*
 * Callback for a StreamInfoTask that hands loaded metadata, with the item it was built for, to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev288282.app335976;

final class StreamInfoListener implements StreamInfoTask.AudioCallback
{
  final Radio217935 radio;
  final AudioItem item;

  StreamInfoListener(Radio217935 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String details, int errorCode)
  {
    // Only codes -3 and -1 keep their details in lastBadHtml; any other code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.radio.lastBadHtml = details;
    }
  }
}
