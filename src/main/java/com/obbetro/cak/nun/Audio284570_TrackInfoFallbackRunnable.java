/*
 * Used when an item's tags cannot be read on Audio284570. It closes the wait dialog, stops the
 * lookup task, and opens the track info dialog with only the item's own title and description. It
 * writes the activity's info fields directly, then calls updateTrackInfo so the values reach the
 * views before showDialog. The other fields get blank strings rather than null.
 */
package com.obbetro.cak.nun;

final class Audio284570_TrackInfoFallbackRunnable implements Runnable {
    private final Audio284570 activity;
    private final AudioItem item;
    
    Audio284570_TrackInfoFallbackRunnable(Audio284570 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }
    
    /**
     * Shows the item's title and description with every other field blanked. Visibility is updated
     * before showingTrackInfo is set, unlike in the track info callback.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio284570.WAIT_TRACK_INFO_DIALOG);
        activity.stopTrackInfoTask();
        activity.updateNoTrackInfoVisibility();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio284570.TRACK_INFO_DIALOG);
    }
}
