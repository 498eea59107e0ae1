/*
 * Runnable that opens Audio284611's track info dialog when only the item's own text is known. It
 * works entirely on owner state: it drops the wait dialog, clears old values and prepares the
 * dialog first, then sets the fields, refreshes the views, raises showingTrackInfo and shows
 * DIALOG_TRACK_INFO.
 */
package com.obbetro.cak.nun;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611_TrackInfoFallbackRunnable implements Runnable
{
	final Audio284611 owner;

	/**
	 * Captured at construction; its title and description are read when run executes, not when the
	 * runnable was made.
	 */
	final AudioItem item;

//////////////////////////////////////////////////////////////////////////////
	Audio284611_TrackInfoFallbackRunnable (final Audio284611 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void run ()
	{
		// Shows the track info dialog with only the item's title and description. Artist, album, year and
		// shoutcast are always empty here.
		owner.removeDialog(Audio284611.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio284611.DIALOG_TRACK_INFO);
	}

}		//	final class Audio284611_TrackInfoFallbackRunnable
