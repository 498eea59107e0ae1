package com.obbetro.cak.nun;

/**
 * Routes stream-info results to the activity for the given item.
 */
final class TrackInfoLoadCallback implements LiveStreamInfoTask.ResultCallback {
	
	private final Audio284604 activity;
	private final AudioItem item;
	
	TrackInfoLoadCallback( Audio284604 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult( StreamInfo streamInfo ) {
		activity.showTrackInfo( item, streamInfo );
	}

	@Override
	public final void onError( String url, int code ) {
		switch( code ) {
		// Only codes -3 and -1 keep the stream's url in lastBadUrl. Other codes are ignored.
		case -3:
		case -1: 
			activity.lastBadUrl = url;
			break;
		default:
			break;
		}
	}	
}
