package com.obbetro.cak.nun;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611$18 implements Runnable
{
	final Audio284611 owner;

	final AudioItem item;				// set by enclosing method

//////////////////////////////////////////////////////////////////////////////
	Audio284611$18 (final Audio284611 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void run ()
	{
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// shoutcast are always empty here.
		owner.removeDialog(3);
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
		owner.showDialog(2);
	}

}		//	final class Audio284611$18
