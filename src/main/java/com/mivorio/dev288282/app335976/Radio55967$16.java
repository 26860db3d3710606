/*
 * Track-info callback for one item: it closes dialog 3, fills the radio's track-info fields from
 * the result and the item, then refreshes and opens dialog 2.
 */
package com.mivorio.dev288282.app335976;

final class Radio55967$16 implements TrackInfoCallback
{
  final Radio55967 radio;
  final AudioItem item;

  Radio55967$16(Radio55967 paramRadio55967, AudioItem paramAudioItem)
  {
	  radio = paramRadio55967;
	  item = paramAudioItem;
	}

  @Override
  public final void onTrackInfo(TrackInfo info) {

	radio.removeDialog(3); 
	Radio55967.dismissLoadingDialog(radio);
	
	radio.trackInfoTitle = item.title;
	// A null result blanks artist, album and year, so values from a previous track are not shown.
	if (info != null) {	
		radio.trackInfoArtist = info.artist;
		radio.trackInfoAlbum = info.album;
		radio.trackInfoYear = info.year;
		}	
	else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";			
		}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;

	Radio55967.refreshTrackInfo(radio);
	
	radio.showingTrackInfo = true;

	// The dialog is prepared after the fields are set and the view refreshed, then shown.
	Radio55967.prepareTrackInfoDialog(radio);
	radio.showDialog(2);		
	}
}
