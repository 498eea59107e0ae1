/*
 * Result callback for one LiveStreamInfoTask request. It forwards a successful StreamInfo to
 * Audio284611.showTrackInfo together with the captured item, and on some failures records the url
 * in the owner.
 */
package com.obbetro.cak.nun;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611_TrackInfoLoadCallback implements LiveStreamInfoTask.ResultCallback
{
	final Audio284611 owner;

	/**
	 * Fixed at construction, so a late result still pairs with the item that was asked about
	 * rather than with whatever the owner shows when the result arrives.
	 */
	final AudioItem item;

//////////////////////////////////////////////////////////////////////////////
	Audio284611_TrackInfoLoadCallback (final Audio284611 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onResult (final StreamInfo info)
	{
		// Passes the fetched stream info on together with the item captured when this callback was
		// created.
		owner.showTrackInfo(item, info);
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onError (final String url, final int code)
	{
		// Only statuses -3 and -1 keep the first argument, the stream's url, in lastBadUrl. Any
		// other failure is dropped without changing owner state.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}

}		//	final class Audio284611_TrackInfoLoadCallback
