/*
 * Receives the tags read for one AudioItem and shows them in Audio284590's dialog 2. Title and
 * description are copied from the item, and artist, album and year from the TrackInfo, into the
 * activity's trackInfo fields. updateTrackInfo then fills the views, and showingTrackInfo is set
 * before showDialog(2), so the dialog opens with the new values.
 */
package com.obbetro.cak.nun;

final class Audio284590_TrackInfoReadyCallback implements TrackInfoCallback {
    private final Audio284590 activity;
    private final AudioItem item;
    
    Audio284590_TrackInfoReadyCallback(Audio284590 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    /**
     * Closes dialog 3 and opens dialog 2. A null trackInfo still opens it, with artist, album and
     * year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        // Title and description always come from the item, never from trackInfo.
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            // The tag strings are stored as given, so a null tag stays null in the activity's
            // field.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared even when trackInfo is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        // Here visibility is updated after showingTrackInfo is already true.
        activity.updateNoTrackInfoVisibility();
        activity.showDialog(2);
    }
}
