/*
 * Fallback for Audio284590 when an item's tags cannot be read. It removes dialog 3, stops the
 * lookup task, and fills the trackInfo fields with only the item's title and description. It then
 * calls updateTrackInfo and shows dialog 2. The other fields get blank strings, not null, so their
 * sections read as empty.
 */
package com.obbetro.cak.nun;

final class Audio284590_TrackInfoFallbackRunnable implements Runnable {
    private final Audio284590 activity;
    private final AudioItem item;
    
    Audio284590_TrackInfoFallbackRunnable(Audio284590 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }
    
    /**
     * Shows the item's title and description with every other field blanked. Visibility is updated
     * before showingTrackInfo is set, unlike in the track info callback.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        activity.updateNoTrackInfoVisibility();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
