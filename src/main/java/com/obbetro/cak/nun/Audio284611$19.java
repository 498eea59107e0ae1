package com.obbetro.cak.nun;

import android.widget.Toast;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611$19 implements Runnable
{
	final Audio284611 owner;


//////////////////////////////////////////////////////////////////////////////
	Audio284611$19 (final Audio284611 audio) {
		owner = audio;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void run ()
	{
		// Removes dialog 3 and reports the failure with a long toast. No track info fields are
		// touched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}		//	final class Audio284611$19
