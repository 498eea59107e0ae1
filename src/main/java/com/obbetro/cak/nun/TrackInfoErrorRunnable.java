/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.obbetro.cak.nun;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio284604 activity;
	
	TrackInfoErrorRunnable( Audio284604 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
