/*
 * Callback that turns a TrackInfo lookup for one AudioItem into Audio284611's track info dialog.
 * Title and description always come from the captured item, and artist, album and year come from
 * the lookup. Shoutcast is always left empty. The callback writes straight into the owner's
 * trackInfo fields, then has the owner refresh its views and show DIALOG_TRACK_INFO.
 */
package com.obbetro.cak.nun;

//////////////////////////////////////////////////////////////////////////////
final class Audio284611_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio284611 owner;

	final AudioItem item;

//////////////////////////////////////////////////////////////////////////////
	Audio284611_TrackInfoReadyCallback (final Audio284611 audio, final AudioItem item) {
		owner = audio;
		this.item = item;
	}

//////////////////////////////////////////////////////////////////////////////
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	{
		// The wait dialog is removed and old fields cleared first, so nothing from a previous item
		// survives into the track info dialog.
		owner.removeDialog(Audio284611.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the track info dialog, with empty artist, album and year
		// rather than nulls.
		if (trackInfo != null) {
			// Values are copied as they are, so a null artist, album or year inside a non-null
			// trackInfo stays null.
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
		owner.showDialog(Audio284611.DIALOG_TRACK_INFO);
	}

}		//	final class Audio284611_TrackInfoReadyCallback
