/*
 * Metadata listener for one audio item that hands a successful result to Radio55967.showTrackInfo
 * with the activity and item captured at construction.
 */
package com.mivorio.dev288282.app335976;

final class Radio55967$15 implements MetadataFetchTask.ResultListener
{
  final Radio55967 radio;
  final AudioItem item;

  Radio55967$15(Radio55967 paramRadio55967, AudioItem paramAudioItem)
  {
    radio = paramRadio55967;
	item = paramAudioItem;
	}

  @Override
  public final void onResult(TrackMetadata result) {
	Radio55967.showTrackInfo(radio, item, result);		
	}

  @Override
  public final void onError(String message, int errorType) {
	  // Only error types -3 and -1 store the message in lastBadHtml; all other errors are dropped.
	  if ( errorType==-3 || errorType==-1 )
		  radio.lastBadHtml = message;
	}
}
