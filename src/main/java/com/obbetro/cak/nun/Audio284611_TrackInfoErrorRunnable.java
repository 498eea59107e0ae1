/*
 * Runnable that ends a failed track info request on Audio284611: it drops the
 * DIALOG_GET_TRACK_INFO wait dialog and shows unable_to_get_track_info as a long toast.
 */
package com.obbetro.cak.nun;

import android.widget.Toast;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611_TrackInfoErrorRunnable implements Runnable
{
	/**
	 * Set once by the constructor; run uses it both for the dialog call and as the Context the
	 * toast is built from.
	 */
	final Audio284611 owner;


//////////////////////////////////////////////////////////////////////////////
	Audio284611_TrackInfoErrorRunnable (final Audio284611 audio) {
		owner = audio;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void run ()
	{
		// Removes the wait dialog and reports the failure with a long toast. No track info fields are
		// touched.
		owner.removeDialog(Audio284611.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}		//	final class Audio284611_TrackInfoErrorRunnable
