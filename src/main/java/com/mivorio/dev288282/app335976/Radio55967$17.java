/*
 * Runnable that opens the track-info dialog with only the item's title and description, clearing
 * artist, album, year and shoutcast text.
 */
package com.mivorio.dev288282.app335976;

final class Radio55967$17 implements Runnable
{
  final Radio55967 radio;
  final AudioItem item;

  Radio55967$17(Radio55967 paramRadio55967, AudioItem paramAudioItem)
  { 
	  radio = paramRadio55967;
	  item = paramAudioItem;
	}

  @Override
  public final void run()
  {		
	radio.removeDialog(3);
	Radio55967.dismissLoadingDialog(radio);

	Radio55967.prepareTrackInfoDialog(radio);	
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;

	// The refresh runs after all fields are assigned, so the view shows the blanked values.
	Radio55967.refreshTrackInfo(radio);

	radio.showingTrackInfo = true;
	radio.showDialog(2);
	}

}
