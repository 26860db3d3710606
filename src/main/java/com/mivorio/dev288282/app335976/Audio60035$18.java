/*
 * Fallback that opens the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast empty. It follows the same order of steps as the metadata
 * callback in Audio60035$17, but its analytics event carries an error label.
 */
package com.mivorio.dev288282.app335976;

final class Audio60035$18 implements Runnable
{
    final Audio60035 this$0;
    final AudioItem val$a;

    Audio60035$18 (Audio60035 this$0, AudioItem val$a)
    {
    	this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	Audio60035.hideLoadingState(this$0);
    	this$0.trackInfoTitle = val$a.title;
    	this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
    	this$0.trackInfoShoutcast = "";
    	this$0.trackInfoDescription = val$a.description;
    	Audio60035.fillTrackInfoFields(this$0);
    	this$0.showingTrackInfo = true;
    	Audio60035.prepareTrackInfoDialog(this$0);
    	this$0.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
