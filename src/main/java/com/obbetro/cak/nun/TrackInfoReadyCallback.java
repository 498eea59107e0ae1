/*
 * Takes fetched track details and shows them: it removes dialog 3 and releases the wake lock,
 * fills the activity's fields, saves them to preferences, marks track info as showing, then takes
 * the wake lock again and opens dialog 2.
 */
package com.obbetro.cak.nun;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	private final Audio284604 activity;
	private final AudioItem item;
	
	TrackInfoReadyCallback( Audio284604 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		
		activity.removeDialog( 3 );
		
		activity.releaseWakeLock();
		
		activity.trackInfoTitle = item.title;
		
		// The title and description always come from the item. A null trackInfo gives empty
		// artist, album and year rather than null.
		if( trackInfo != null ) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";					
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.saveTrackInfoToPreferences();
		
		activity.showingTrackInfo = true;
		
		activity.acquireWakeLock();
		
		activity.showDialog( 2 );
	}	
}
