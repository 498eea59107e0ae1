package com.obbetro.cak.nun;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611$17 implements TrackInfoCallback
{
	final Audio284611 owner;

	final AudioItem item;						//	set by enclosing method

//////////////////////////////////////////////////////////////////////////////
	Audio284611$17 (final Audio284611 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and old fields cleared first, so nothing from a previous item
		// survives into dialog 2.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with empty artist, album and year rather than
		// nulls.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Fields and views are filled before the dialog is prepared and shown.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}		//	final class Audio284611$17
