/*
 * Receives the tags read for one AudioItem and shows them in Audio284570's track info dialog.
 * Title and description are copied from the item, and artist, album and year from the TrackInfo,
 * into the activity's info fields. updateTrackInfo then pushes the fields into the views, and
 * showingTrackInfo is set before showDialog, so the dialog opens with the new values.
 */
package com.obbetro.cak.nun;

final class Audio284570_TrackInfoReadyCallback implements TrackInfoCallback {
    private final Audio284570 activity;
    private final AudioItem item;
    
    Audio284570_TrackInfoReadyCallback(Audio284570 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    /**
     * Closes the wait dialog and opens the track info dialog. A null trackInfo still opens it, with
     * artist, album and year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio284570.WAIT_TRACK_INFO_DIALOG);
        activity.stopTrackInfoTask();
        // Title and description always come from the item, never from trackInfo.
        activity.infoTitle = item.title;
        if(trackInfo != null) {
            // The tag strings are stored as given, so a null tag stays null in the activity's
            // field.
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Shoutcast text is cleared even when trackInfo is present.
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        // Here visibility is updated after showingTrackInfo is already true, so the update sees
        // the dialog as showing.
        activity.updateNoTrackInfoVisibility();
        activity.showDialog(Audio284570.TRACK_INFO_DIALOG);
    }
}
