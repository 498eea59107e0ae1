/*
 * Fills the activity's track-info fields from the item alone: title and description from the item,
 * with artist, album, year and shoutcast blank. It then saves the fields to preferences, marks
 * track info as showing and opens dialog 2, after dialog 3 is removed and the wake lock is
 * released and taken again.
 */
package com.obbetro.cak.nun;

final class TrackInfoFallbackRunnable implements Runnable {
	
	private final Audio284604 activity;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable( Audio284604 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog( 3 );
		activity.releaseWakeLock();
		activity.acquireWakeLock();				
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		
		activity.saveTrackInfoToPreferences();
		
		activity.showingTrackInfo = true;
		
		activity.showDialog( 2 );
	}	
}
