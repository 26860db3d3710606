/*
 * Handles stream lookup results for one AudioItem: metadata is passed to Radio55965.showTrackInfo,
 * and error codes -3 or -1 store the URL in lastBadUrl, while other codes are ignored.
 */
package com.mivorio.dev288282.app335976;

final class Radio55965$15 implements StreamInfoTask.AudioCallback
{
  final Radio55965 radio;
  final AudioItem item;

  Radio55965$15(Radio55965 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Radio55965.showTrackInfo(radio, item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      radio.lastBadUrl = url;
  }
}
